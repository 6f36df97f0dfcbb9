/*
 * An empty class with no fields or methods, so it holds no request data.
 */
package app.chat.common;

public class PromptRequest {
}
