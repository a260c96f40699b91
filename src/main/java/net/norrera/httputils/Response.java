/*
 * Holds a finished request's raw body bytes, header list and status code. getContent decodes the
 * bytes as UTF-8 unless a charset name is given, and an unknown charset becomes
 * IllegalArgumentException. getBytes and getHeaders return the stored objects themselves, so
 * changes a caller makes to them show through.
 */
package net.norrera.httputils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Response {
	private byte[] content = null;
	private ArrayList<HttpHeader> headers = null;
	private int statusCode = 0;
	public Response(byte[] content, ArrayList<HttpHeader> headers, int statusCode) {
		this.content = content;
		this.headers = headers;
		this.statusCode = statusCode;
	}
	public String getContent() {
		return getContent("UTF-8");
	}
	
	public String getContent(String charsetName) {
		try {
			return new String(content, charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());
		}
	}
	
	public byte[] getBytes() {
		return content;
	}
	
	public ArrayList<HttpHeader> getHeaders() {
		return headers;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
