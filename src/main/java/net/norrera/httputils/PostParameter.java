/*
 * One key/value pair for a form POST. post URL-encodes the value with this charset, UTF-8 by
 * default, unless encoding is disabled; it skips the pair when the value is null.
 */
package net.norrera.httputils;

public class PostParameter {
	private String key = null;
	private String value = null;
	private String encoding = "UTF-8";
	private boolean encodingStatus = true;

	public PostParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setEncodingEnabled(boolean status) {
		this.encodingStatus = status;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean getEncodingStatus() {
		return encodingStatus;
	}
}
