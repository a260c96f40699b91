package net.norrera.httputils;

/**
 * One header: its name and a single value.
 */
public class HttpHeader {
	private String header = null;
	private String value = null;

	public HttpHeader(String header, String value) {
		this.header = header;
		this.value = value;
	}

	public String getHeader() {
		return header;
	}

	public String getValue() {
		return value;
	}
}
