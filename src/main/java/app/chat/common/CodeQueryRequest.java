/*
 * The body sent to look up one activation code, holding only that code.
 */
package app.chat.common;

public class CodeQueryRequest {
    public String code;

    public CodeQueryRequest(String code) {
        this.code = code;
    }
}
