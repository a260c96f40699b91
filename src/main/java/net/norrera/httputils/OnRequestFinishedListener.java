/*
 * Receives a threaded get or post result, called on the worker thread.
 */
package net.norrera.httputils;

public interface OnRequestFinishedListener {
	public void onFinished(Response response);
	public void onError(HttpRequestException exception);
}
