/*
 * Wraps HttpURLConnection for blocking GET, form-encoded POST, raw-byte POST and file downloads,
 * plus variants that run each on its own thread. Each get, post and postData call opens a
 * connection and applies headers and this instance's redirect and timeout settings. For https it
 * can swap in a socket factory built from the platform trust store. It then reads status, headers
 * and body into a Response, and any failure is rethrown as HttpRequestException carrying the
 * status code seen so far. The setters change instance fields that are read at each call, so they
 * only affect requests started afterwards. downloadInThread returns its thread; interrupting that
 * thread stops the copy between chunks without a callback.
 */
package net.norrera.httputils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.norrera.io.StreamReader;
import net.norrera.io.StreamWriter;

public class HttpUtils {
	/**
	 * Connect timeout in milliseconds, passed to every connection; 0, the default, makes
	 * HttpURLConnection wait without limit.
	 */
	private int timeout = 0;
	/**
	 * Read timeout in milliseconds; 0 likewise means no limit.
	 */
	private int readTimeout = 0;
	/**
	 * Redirect following for get, and also for httpDownload, lengthOf and DownloadThread, which
	 * all read this same flag.
	 */
	private boolean getIsRedirect = true;
	/**
	 * Redirect following for post and postData.
	 */
	private boolean postIsRedirect = true;
	/**
	 * Passed as the append flag to the download's file output, so true adds to an existing file
	 * and false replaces its contents.
	 */
	private boolean downloaderAppend = false;

	public void setGetFollowRedirect(boolean status) {
		this.getIsRedirect = status;

	}

	public void setPostFollowRedirect(boolean status) {
		this.postIsRedirect = status;

	}

	public void setConnectTimeout(int timeout) {
		this.timeout = timeout;

	}

	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;

	}

	public void setDownloaderAppend(boolean append) {
		this.downloaderAppend = append;
	}

	/**
	 * The shorter get overloads fill in null headers and checkSSL false.
	 */
	public Response get(String URL) throws HttpRequestException {
		return get(URL, null, false);
	}

	public Response get(String URL, boolean checkSSL) throws HttpRequestException {
		return get(URL, null, checkSSL);
	}

	public Response get(String URL, HttpHeader[] headers) throws HttpRequestException {
		return get(URL, headers, false);
	}

	/**
	 * Returns body, headers and status even for error statuses, because the error stream is read
	 * when the normal stream cannot be opened.
	 */
	public Response get(String address, HttpHeader[] headers,
			boolean checkSSL) throws HttpRequestException {
		// Stays 0 if the failure happens before a response code is read, so the thrown exception
		// then reports 0.
		int statusCode = 0;
		try {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// Null entries are skipped; when a name appears twice, setRequestProperty keeps only
			// the later value.
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					if (headers[i] != null) {
						connection.setRequestProperty(headers[i].getHeader(),
								headers[i].getValue());
					}
				}
			}
			connection.setInstanceFollowRedirects(this.getIsRedirect);
			connection.setConnectTimeout(this.timeout);
			connection.setReadTimeout(this.readTimeout);
			// The trust store is applied only when checkSSL is set and the text before the first
			// colon is exactly the lowercase "https"; the cast holds because https URLs open an
			// HttpsURLConnection.
			if (checkSSL && address.substring(0, address.indexOf(":")).equals("https")) {
				useDefaultTrustStore((HttpsURLConnection) connection);
				connection.connect();
			} else connection.connect();
			
			// getResponseCode sends the request if needed and blocks until the status line arrives
			// or the read timeout expires.
			statusCode = connection.getResponseCode();
			// Each header name maps to a list of values, and every value becomes its own
			// HttpHeader, so a header sent twice appears twice in the Response.
			Map<String, List<String>> fields = connection.getHeaderFields();
			Set<String> names = fields.keySet();
			ArrayList<HttpHeader> responseHeaders = new ArrayList<HttpHeader>();
			Iterator<String> iterator = names.iterator();
			for (int i = 0; i < names.size(); i++) {
				String name = iterator.next();
				List<String> values = fields.get(name);
				for (int j = 0; j < values.size(); j++) {
					responseHeaders.add(new HttpHeader(name, values.get(j)));
				}

			}
			StreamReader stream = new StreamReader();
			DataInputStream in = null;
			// getInputStream throws for error statuses such as 404, so the body is then taken from
			// the error stream instead.
			try {
				in = new DataInputStream(connection.getInputStream());
			} catch(Exception e) {
				in = new DataInputStream(connection.getErrorStream());
			}
			byte content[] = stream.readStream(in);
			// The connection is released only after the whole body has been read.
			connection.disconnect();

			return new Response(content, responseHeaders, statusCode);
		} catch (Exception e) {
			// A malformed URL, a timeout or an I/O error all end here, keeping the original
			// message text and stack trace.
			HttpRequestException exception = new HttpRequestException(
					statusCode, e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	/**
	 * Returns at once; the request runs on a new GetURLThread, and the listener is called on that
	 * thread.
	 */
	public void getInThread(String URL, OnRequestFinishedListener listener) {
		GetURLThread get = new GetURLThread();
		get.prepare(URL, null, false, listener);
		get.start();
	}

	public void getInThread(String URL, boolean checkSSL, final OnRequestFinishedListener listener) {
		GetURLThread get = new GetURLThread();
		get.prepare(URL, null, checkSSL, listener);
		get.start();
	}
	
	public void getInThread(String URL, HttpHeader[] headers,
										boolean checkSSL, final OnRequestFinishedListener listener) {
		GetURLThread get = new GetURLThread();
		get.prepare(URL, headers, checkSSL, listener);
		get.start();
	}

	public void getInThread(String URL, HttpHeader[] headers,
			final OnRequestFinishedListener listener) {
		GetURLThread get = new GetURLThread();
		get.prepare(URL, headers, false, listener);
		get.start();
	}
	
	public void getInThread(String URL, HttpHeader[] headers, String encoding, boolean checkSSL,
								final OnRequestFinishedListener listener) {
		
		GetURLThread get = new GetURLThread();
		get.prepare(URL,headers, checkSSL, listener);
		get.start();
	
	}
	
	
	
	/**
	 * Holds one request's arguments; prepare must be called before start, because run reads the
	 * fields it sets.
	 */
	private class GetURLThread extends Thread {
		private String URL = null;
		private HttpHeader[] headers = null;
		private boolean checkSSL = false;
		private OnRequestFinishedListener listener = null;

		public void prepare(String URL, HttpHeader[] headers, boolean checkSSL,
				OnRequestFinishedListener listener) {
			this.URL = URL;
			this.headers = headers;
			this.checkSSL = checkSSL;
			this.listener = listener;
		}

		/**
		 * onFinished receives the Response, or onError receives the wrapped failure.
		 */
		@Override
		public void run() {
			try {
				HttpUtils get = new HttpUtils();
				Response response = get.get(URL, headers, checkSSL);
				listener.onFinished(response);
			} catch (HttpRequestException e) {
				listener.onError(e);
			}
			this.interrupt();
			return;
		}

	}

	/**
	 * The shorter post overloads pass null headers and checkSSL false.
	 */
	public Response post(String URL, PostParameter[] parameters) throws HttpRequestException {
		return post(URL, parameters, null);
	}

	public Response post(String URL, PostParameter[] parameters, HttpHeader[] headers) throws HttpRequestException {
		return post(URL, parameters, headers, false);
	}

	public Response post(String URL, PostParameter[] parameters, boolean checkSSL) throws HttpRequestException {
		return post(URL, parameters, null, checkSSL);
	}

	/**
	 * Sends the parameters as a body of key=value pairs joined by "&", then reads the reply the
	 * same way get does.
	 */
	public Response post(String address, PostParameter[] parameters, HttpHeader[] headers, boolean checkSSL)
															throws HttpRequestException {
		int statusCode = 0;
		try {
			URL url = new URL(address);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// The method and doOutput must be set before connect, because request settings cannot
			// change once the connection is open.
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(this.postIsRedirect);
			connection.setConnectTimeout(this.timeout);
			connection.setReadTimeout(this.readTimeout);
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					connection.setRequestProperty(headers[i].getHeader(),
							headers[i].getValue());
				}
			}
			// A null array is rejected before connecting and reaches the caller as
			// HttpRequestException with status 0.
			if (parameters == null) {
				throw new IllegalArgumentException("Illegal arguments");
			} else {
				if (checkSSL && address.substring(0, address.indexOf(":")).equals("https")) {
					useDefaultTrustStore((HttpsURLConnection) connection);
					connection.connect();
				} else connection.connect();
				DataOutputStream out = new DataOutputStream(
						connection.getOutputStream());
				// Null entries and entries with a null value are skipped. Example: (a, "x y") and
				// (b, "1"), both encoded, give a=x+y&b=1.
				for (int i = 0; i < parameters.length; i++) {
					if(parameters[i] != null) {
						if(parameters[i].getValue() == null) continue;
					} else continue;
					
					// The first pair written, whatever its index, has no "&" before it.
					if (out.size() == 0) {
						// Only the value is URL-encoded, using the parameter's own charset, and
						// the key is written as given; writeBytes keeps only the low byte of each
						// char, so non-ASCII text sent unencoded does not arrive intact.
						if (parameters[i].getEncodingStatus()) {
							out.writeBytes(new StringBuilder()
									.append(parameters[i].getKey())
									.append("=")
									.append(URLEncoder.encode(
											parameters[i].getValue(),
											parameters[i].getEncoding()))
									.toString());
						} else
							out.writeBytes(new StringBuilder()
									.append(parameters[i].getKey())
									.append("=")
									.append(parameters[i].getValue())
									.toString());
					} else {
						if (parameters[i].getEncodingStatus()) {
							out.writeBytes(new StringBuilder()
									.append("&")
									.append(parameters[i].getKey())
									.append("=")
									.append(URLEncoder
											.encode(parameters[i].getValue(),
													parameters[i].getEncoding()))
									.toString());
						} else
							out.writeBytes(new StringBuilder()
									.append("&")
									.append(parameters[i].getKey())
									.append("=")
									.append(parameters[i].getValue())
									.toString());
					}
				}
				// Closing the output completes the body before the response is requested.
				out.close();
			}
			// From here on, response handling is the same as in get.
			statusCode = connection.getResponseCode();
			Map<String, List<String>> fields = connection.getHeaderFields();
			Set<String> names = fields.keySet();
			ArrayList<HttpHeader> responseHeaders = new ArrayList<HttpHeader>();
			Iterator<String> iterator = names.iterator();
			for (int i = 0; i < names.size(); i++) {
				String name = iterator.next();
				List<String> values = fields.get(name);
				for (int j = 0; j < values.size(); j++) {
					responseHeaders.add(new HttpHeader(name, values.get(j)));
				}
			}
			StreamReader stream = new StreamReader();
			DataInputStream in = null;
			try {
				in = new DataInputStream(connection.getInputStream());
			} catch(Exception e) {
				in = new DataInputStream(connection.getErrorStream());
			}
			byte content[] = stream.readStream(in);
			connection.disconnect();
			return new Response(content, responseHeaders, statusCode);
		} catch(Exception e) {
			HttpRequestException exception = new HttpRequestException(statusCode, e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}
	
	/**
	 * The shorter postData overloads default to no headers and no trust-store swap.
	 */
	public Response postData(String URL, byte[] postData) {
		return postData(URL, postData, null);
	}
	
	public Response postData(String URL, byte[] postData, HttpHeader[] headers) {
		return postData(URL, postData, headers, false);
	}
	
	/**
	 * Writes postData unchanged as the body. It throws HttpRequestException without declaring it,
	 * which the compiler allows only because that type is unchecked.
	 */
	public Response postData(String address, byte[] postData, HttpHeader[] headers, boolean checkSSL) {
		int statusCode = 0;
		try {
			URL url = new URL(address);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(this.postIsRedirect);
			connection.setConnectTimeout(this.timeout);
			connection.setReadTimeout(this.readTimeout);
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					connection.setRequestProperty(headers[i].getHeader(),
							headers[i].getValue());
				}
			}
			if (checkSSL && address.substring(0, address.indexOf(":")).equals("https")) {
				useDefaultTrustStore((HttpsURLConnection) connection);
				connection.connect();
			} else connection.connect();
			// A null postData fails in write and is reported as HttpRequestException.
			DataOutputStream out = new DataOutputStream(
						connection.getOutputStream());
			out.write(postData);
			out.close();
			statusCode = connection.getResponseCode();
			Map<String, List<String>> fields = connection.getHeaderFields();
			Set<String> names = fields.keySet();
			ArrayList<HttpHeader> responseHeaders = new ArrayList<HttpHeader>();
			Iterator<String> iterator = names.iterator();
			for (int i = 0; i < names.size(); i++) {
				String name = iterator.next();
				List<String> values = fields.get(name);
				for (int j = 0; j < values.size(); j++) {
					responseHeaders.add(new HttpHeader(name, values.get(j)));
				}
			}
			StreamReader stream = new StreamReader();
			DataInputStream in = null;
			try {
				in = new DataInputStream(connection.getInputStream());
			} catch(Exception e) {
				in = new DataInputStream(connection.getErrorStream());
			}
			byte content[] = stream.readStream(in);
			connection.disconnect();
			return new Response(content, responseHeaders, statusCode);
		} catch(Exception e) {
			HttpRequestException exception = new HttpRequestException(statusCode, e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	/**
	 * Runs post on a new PostThread and calls the listener on that thread; the call returns
	 * immediately.
	 */
	public void postInThread(String URL, PostParameter[] params,
			final OnRequestFinishedListener listener) {
		PostThread post = new PostThread();
		post.prepare(URL, params, null, false, listener);
		post.start();

	}

	public void postInThread(String URL, PostParameter[] params, boolean checkSSL,
			final OnRequestFinishedListener listener) {
		PostThread post = new PostThread();
		post.prepare(URL, params, null, checkSSL, listener);
		post.start();

	}

	public void postInThread(String URL, PostParameter[] params,
			HttpHeader[] headers, final OnRequestFinishedListener listener) {
		PostThread post = new PostThread();
		post.prepare(URL, params, headers, false, listener);
		post.start();

	}

	public void postInThread(String URL, PostParameter[] params,
			HttpHeader[] headers, boolean checkSSL,
			final OnRequestFinishedListener listener) {
		PostThread post = new PostThread();
		post.prepare(URL, params, headers, checkSSL, listener);
		post.start();

	}

	public void postInThread(String URL, PostParameter[] params,
								HttpHeader[] headers, String encoding,
								boolean checkSSL,
								final OnRequestFinishedListener listener) {
		PostThread post = new PostThread();
		post.prepare(URL, params, headers, checkSSL, listener);
		post.start();

	}

	/**
	 * Carries one POST's arguments to run; prepare must be called before start.
	 */
	private class PostThread extends Thread {
		private String URL = null;
		private PostParameter[] parameters = null;
		private HttpHeader[] headers = null;
		private boolean checkSSL = false;
		private OnRequestFinishedListener listener = null;

		public void prepare(String URL, PostParameter[] parameters,
				HttpHeader[] headers, boolean checkSSL,
				OnRequestFinishedListener listener) {
			this.URL = URL;
			this.parameters = parameters;
			this.headers = headers;
			this.checkSSL = checkSSL;
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				HttpUtils post = new HttpUtils();
				Response response = post.post(URL, parameters, headers, checkSSL);
				listener.onFinished(response);
			} catch (HttpRequestException e) {
				listener.onError(e);
			}

			this.interrupt();
			return;
		}

	}

	/**
	 * Installs a TLS socket factory whose trust managers come from the default trust store. It
	 * must run before connect, because the factory is used when the handshake starts.
	 */
	private static void useDefaultTrustStore(HttpsURLConnection connection) {
		// Validate server certificates against the platform's default trust store.
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the runtime's default trust material.
			factory.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), new SecureRandom());
			connection.setSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			// If setup fails, the stack trace is printed and the connection keeps its existing
			// socket factory, so the request still goes ahead.
			e.printStackTrace();
		}

	}

	/**
	 * The shorter httpDownload overloads fill in null headers, checkSSL false and no listener as
	 * needed.
	 */
	public void httpDownload(String URL, File saveFile) throws IllegalStateException {
		httpDownload(URL, saveFile, null, false, null);
	}

	public void httpDownload(String URL, File saveFile, DownloadListener listener) 
																throws IllegalStateException {
		this.httpDownload(URL, saveFile, null, false, listener);

	}

	public void httpDownload(String URL, File saveFile, HttpHeader[] headers) 
																throws IllegalStateException {
		httpDownload(URL, saveFile, headers, false, null);
	}

	public void httpDownload(String URL, File saveFile, HttpHeader[] headers,
			DownloadListener listener) throws IllegalStateException {
		this.httpDownload(URL, saveFile, headers, false, listener);
	}

	public void httpDownload(String URL, File saveFile, boolean checkSSL) throws IllegalStateException {
		httpDownload(URL, saveFile, null, checkSSL, null);
	}

	public void httpDownload(String URL, File saveFile, boolean checkSSL, DownloadListener listener) 
														throws IllegalStateException {
		this.httpDownload(URL, saveFile, null, checkSSL, listener);
	}

	public void httpDownload(String URL, File saveFile, HttpHeader[] headers,
			boolean checkSSL)  {
		httpDownload(URL, saveFile, headers, checkSSL, null);
	}

	/**
	 * Streams the body into saveFile, reporting progress after each 8192-byte chunk when a
	 * listener is given. Errors go to onDownloadError, or become IllegalStateException when there
	 * is no listener.
	 */
	public void httpDownload(String URL, File saveFile, HttpHeader[] headers,
								boolean checkSSL, DownloadListener listener) throws IllegalStateException {
		DataOutputStream saveOutput = null;
		DataInputStream in = null;
		try {
			URL url = new URL(URL);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					if(headers[i] != null)
						connection.setRequestProperty(headers[i].getHeader(),
								headers[i].getValue());
				}
			}
			connection.setInstanceFollowRedirects(this.getIsRedirect);
			connection.setConnectTimeout(this.timeout);
			connection.setReadTimeout(this.readTimeout);
			// Same case-sensitive scheme test as in get.
			if(checkSSL && URL.substring(0, URL.indexOf(":")).equals("https")) {
				useDefaultTrustStore((HttpsURLConnection) connection);
				connection.connect();
			} else connection.connect();
			// The IllegalArgumentException for status 416 is caught below and handled like any
			// other failure.
			if (connection.getResponseCode() == 416)
				throw new IllegalArgumentException("Range is too big or too small.");
			String contentValue = connection.getHeaderField("Content-Length");
			// Without a length, the whole body is copied at once, and a listener gets a single
			// (-1, -1) update instead of progress.
			if (contentValue == null) {
				StreamWriter writer = new StreamWriter();
				writer.writeStream(connection.getInputStream(),
						saveFile,
						downloaderAppend);
				if (listener != null)
					listener.onDownloadUpdate(-1, -1);
				return;
			}
			// A non-numeric Content-Length throws NumberFormatException, which is reported like
			// other failures.
			long length = Long.parseLong(contentValue);
			long progress = 0;

			// Full chunks are read with readFully, which blocks until the buffer is full or throws
			// EOFException if the stream ends early.
			int bufferSize = 8192;

			byte[] fileData = new byte[bufferSize];

			in = new DataInputStream(
					connection.getInputStream());
			saveOutput = new DataOutputStream(new FileOutputStream(
					saveFile,
					downloaderAppend));

			// Copies length / bufferSize full chunks, then the remainder. Example: length 20000
			// gives 2 chunks (progress 16384) and a 3616-byte tail, so the listener sees 8192,
			// 16384, then 20000.
			for (int i = 0; i < length / bufferSize; i++) {
				// sleep throws InterruptedException if this thread has been interrupted, which
				// lets an interrupt from a downloadInThread caller stop the copy between chunks.
				Thread.sleep(0);
				in.readFully(fileData);
				saveOutput.write(fileData);
				progress += bufferSize;
				if (listener != null) {
					listener.onDownloadUpdate(length, progress);
				}
			}
			// The tail is always smaller than bufferSize, so the int cast cannot overflow. When
			// length is an exact multiple the tail is empty, and the last update repeats the last
			// progress value.
			byte end[] = new byte[(int) (length - progress)];
			in.readFully(end);
			saveOutput.write(end);
			progress += end.length;
			if (listener != null) {
				listener.onDownloadUpdate(length, progress);
			}

			in.close();

			saveOutput.close();

		} catch (Exception e) {
			// An interrupt ends the download with no callback and no exception, and the partly
			// written file stays on disk.
			if(e instanceof InterruptedException) return;
			// Only the message is carried over; the cause and its stack trace are not attached.
			if(listener == null) throw new IllegalStateException(e.getMessage());
			listener.onDownloadError(e);

		} finally {
			// Both streams are closed on failure and cancellation too.
			try {
				if (in != null) in.close();
			} catch (Exception e) {}
			try {
				if (saveOutput != null) saveOutput.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Each downloadInThread overload starts a DownloadThread and returns it at once, so callers
	 * can join it to wait or interrupt it to cancel.
	 */
	public Thread downloadInThread(String URL, File saveFile) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, null, saveFile, false, null);
		dt.start();
		return dt;
	}
	
	public Thread downloadInThread(String URL, File saveFile, boolean checkSSL) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, null, saveFile, checkSSL, null);
		dt.start();
		return dt;
	}
	
	public Thread downloadInThread(String URL, HttpHeader[] headers, File saveFile, boolean checkSSL) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, headers, saveFile, checkSSL, null);
		dt.start();
		return dt;
	}

	public Thread downloadInThread(String URL, File saveFile,
			HttpHeader[] headers) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, headers, saveFile, false, null);
		dt.start();
		return dt;
	}

	public Thread downloadInThread(String URL, File saveFile,
			DownloadListener listener) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, null, saveFile, false, listener);
		dt.start();
		return dt;
	}
	
	public Thread downloadInThread(String URL, File saveFile,
			boolean checkSSL, DownloadListener listener) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, null, saveFile, checkSSL, listener);
		dt.start();
		return dt;
	}

	public Thread downloadInThread(String URL, File saveFile,
			HttpHeader[] headers, boolean checkSSL, DownloadListener listener) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, headers, saveFile, checkSSL, listener);
		dt.start();
		return dt;
	}
	
	public Thread downloadInThread(String URL, HttpHeader[] headers,
			File saveFile, boolean checkSSL, DownloadListener listener) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, headers, saveFile, checkSSL, listener);
		dt.start();
		return dt;
	}

	public Thread downloadInThread(String URL, File saveFile,
			HttpHeader[] headers, DownloadListener listener) {
		DownloadThread dt = new DownloadThread();
		dt.prepare(URL, headers, saveFile, false, listener);
		dt.start();
		return dt;
	}
	
	/**
	 * Issues a plain GET rather than HEAD, and always applies useDefaultTrustStore for https.
	 * Returns -1 on any failure, and also when the response has no Content-Length.
	 */
	public long lengthOf(String URL) {
		try {
			long length = 0;
			URL url = new URL(URL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(getIsRedirect);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(readTimeout);
			if(URL.substring(0, URL.indexOf(":")).equals("https")) {
				HttpUtils.useDefaultTrustStore((HttpsURLConnection) connection);
				connection.connect();
				length = connection.getContentLengthLong();
			} else {
				connection.connect();
				length = connection.getContentLengthLong();
			}
			// Only the headers are used; the body is never read before disconnecting.
			connection.disconnect();
			return length;
		} catch(Exception e) {
			return -1;
		}
	}

	/**
	 * Runs httpDownload on its own thread through a fresh HttpUtils. That instance copies the
	 * outer instance's timeouts, redirect flag and append flag when run begins, not when the
	 * thread is created.
	 */
	private class DownloadThread extends Thread {
		private String URL = null;
		private HttpHeader[] headers = null;
		private File saveFile = null;
		private boolean checkSSL = false;
		private DownloadListener listener = null;

		public void prepare(String URL, HttpHeader[] headers, File saveFile,
				boolean checkSSL, DownloadListener listener) {
			this.URL = URL;
			this.headers = headers;
			this.saveFile = saveFile;
			this.checkSSL = checkSSL;
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				HttpUtils utils = new HttpUtils();
				utils.setConnectTimeout(timeout);
				utils.setReadTimeout(readTimeout);
				utils.setGetFollowRedirect(getIsRedirect);
				utils.setDownloaderAppend(downloaderAppend);
				utils.httpDownload(URL, saveFile, headers, checkSSL, listener);
			} catch(Exception e) {
				// With no listener, httpDownload throws on failure and this catch swallows it, so
				// the thread ends silently. With a listener, this branch is reached only when
				// onDownloadError itself throws.
				if(listener != null)
					listener.onDownloadError(e);
			}
		}
	}
}
