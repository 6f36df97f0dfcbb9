/*
 * The reply of a code lookup: its status, plus data with the code's details.
 */
package app.chat.common;

public class CodeQueryResponse extends CommonResponse {
    public CodeQueryData data;
}
