/*
 * An empty class with no fields or methods, so it holds no data.
 */
package app.chat.common;

public class RawRequest {
}
