package net.norrera.httputils;

/**
 * Unchecked, so that postData throws it with no throws clause. The status code is 0 when the
 * failure came before a response.
 */
public class HttpRequestException extends RuntimeException {
	private int statusCode = 0;

	public HttpRequestException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
