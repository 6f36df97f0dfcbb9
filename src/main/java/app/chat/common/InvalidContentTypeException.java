/*
 * Signals a rejected content type, keeping the offending value and passing 2003 and 1 to
 * ApiException.
 */
package app.chat.common;

public final class InvalidContentTypeException extends ApiException {
	public InvalidContentTypeException(String contentType, ErrorInfo errorInfo) {
		super("Invalid content type: " + contentType, errorInfo, 2003, 1);

		this.contentType = contentType;
	}

	public final String contentType;
}
