/*
 * Exercises HttpUtils's direct, threaded and download calls against a com.sun HttpServer bound to
 * a free loopback port. Four contexts cover an echo of method, body and header, a 404, and a
 * 20000-byte body sent with and without Content-Length. Results gathers listener callbacks into a
 * one-slot queue that each threaded test polls with a ten-second limit. All tests share the server
 * through static fields set once in startServer and cleared in stopServer.
 */
package net.norrera.httputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.norrera.io.StreamReader;

/**
 * Runs every request against a server on 127.0.0.1 that the test starts.
 */
public class HttpUtilsTest {
	/**
	 * 20000 bytes span three 8192-byte reads, which the progress assertions rely on.
	 */
	private static final byte[] FILE = new byte[20000];
	private static HttpServer server;
	private static String base;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws IOException {
		for (int i = 0; i < FILE.length; i++) {
			// Values run 0 to 250 and repeat, so a shifted, dropped or doubled chunk shows as a
			// mismatch.
			FILE[i] = (byte) (i % 251);
		}
		// Port 0 lets the system pick a free port and the second 0 takes the default backlog; base
		// reads the chosen port back after start.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers the method and the request body, and hands the X-Test header back as X-Echo.
		server.createContext("/echo", exchange -> {
			// ISO-8859-1 maps each byte to one char and back, so raw bytes such as 0xff survive
			// the echo that postDataSendsRawBytes checks.
			String echo = exchange.getRequestMethod() + ":" + new String(new StreamReader().readStream(exchange.getRequestBody()), "ISO-8859-1");
			// String.valueOf turns a missing X-Test header into the text "null" instead of
			// failing.
			exchange.getResponseHeaders().add("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
			send(exchange, 200, echo.getBytes("ISO-8859-1"), true);
		});
		server.createContext("/missing", exchange -> send(exchange, 404, "not here".getBytes("UTF-8"), true));
		server.createContext("/sized", exchange -> send(exchange, 200, FILE, true));
		// A chunked body, with no Content-Length.
		server.createContext("/unsized", exchange -> send(exchange, 200, FILE, false));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, boolean sized) throws IOException {
		// For this server a length of 0 selects chunked encoding with no Content-Length, which is
		// how /unsized is served.
		exchange.sendResponseHeaders(status, sized ? body.length : 0);
		exchange.getResponseBody().write(body);
		// Closing the exchange ends the response, including the chunked body.
		exchange.close();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Collects what the thread forms and downloads hand their listeners.
	 */
	private static class Results implements OnRequestFinishedListener, DownloadListener {
		/**
		 * With room for one item, add throws if a second result arrives before next has taken the
		 * first.
		 */
		BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(1);
		List<String> updates = new ArrayList<String>();

		public void onFinished(Response response) {
			results.add(response);
		}

		public void onError(HttpRequestException exception) {
			results.add(exception);
		}

		public void onDownloadUpdate(long fileLength, long currentProgress) {
			updates.add(fileLength + "/" + currentProgress);
		}

		public void onDownloadError(Exception e) {
			results.add(e);
		}

		Object next() throws InterruptedException {
			// Returns null when nothing arrives within ten seconds, so a missing callback fails
			// the test instead of hanging it.
			return results.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void getSendsHeadersAndReturnsTheResponseHeaders() {
		// The trailing null entry checks that a null header does not stop the request.
		Response response = new HttpUtils().get(base + "/echo", new HttpHeader[] { new HttpHeader("X-Test", "sent"), null });
		assertEquals(200, response.getStatusCode());
		assertEquals("GET:", response.getContent());
		boolean echoed = false;
		for (HttpHeader header : response.getHeaders()) {
			// Names are compared ignoring case because the server normalises header name case.
			echoed |= "X-Echo".equalsIgnoreCase(header.getHeader()) && "sent".equals(header.getValue());
		}
		assertTrue(echoed);
	}

	@Test
	public void getGivesAnErrorStatusWithItsBody() {
		Response response = new HttpUtils().get(base + "/missing");
		assertEquals(404, response.getStatusCode());
		assertEquals("not here", response.getContent());
	}

	@Test
	public void getInThread() throws Exception {
		Results results = new Results();
		new HttpUtils().getInThread(base + "/echo", results);
		assertEquals("GET:", ((Response) results.next()).getContent());
	}

	@Test
	public void postEncodesValuesAndLeavesOutNullOnes() {
		PostParameter[] parameters = { new PostParameter("a", "x y&z"), new PostParameter("b", null), new PostParameter("c", "1") };
		// "x y&z" form-encodes to "x+y%26z", the pair with a null value is dropped, and the
		// remaining pairs are joined by '&'.
		assertEquals("POST:a=x+y%26z&c=1", new HttpUtils().post(base + "/echo", parameters).getContent());
	}

	@Test
	public void postInThread() throws Exception {
		Results results = new Results();
		new HttpUtils().postInThread(base + "/echo", new PostParameter[] { new PostParameter("k", "v") }, results);
		assertEquals("POST:k=v", ((Response) results.next()).getContent());
	}

	@Test
	public void postDataSendsRawBytes() {
		byte[] data = { 0, 1, (byte) 0xff, '&' };
		byte[] answer = new HttpUtils().postData(base + "/echo", data).getBytes();
		// The echo starts with "POST:", five bytes, so everything from index 5 must equal the sent
		// data.
		assertArrayEquals(data, Arrays.copyOfRange(answer, 5, answer.length));
	}

	@Test
	public void httpDownloadWithContentLengthReportsProgress() throws Exception {
		File file = folder.newFile();
		Results results = new Results();
		new HttpUtils().httpDownload(base + "/sized", file, results);
		assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
		// Progress grows 8192, 16384, then the last 3616 bytes reach 20000, each update paired
		// with the Content-Length of 20000.
		assertEquals(Arrays.asList("20000/8192", "20000/16384", "20000/20000"), results.updates);
	}

	@Test
	public void httpDownloadWithoutContentLengthCopiesTheWholeBody() throws Exception {
		File file = folder.newFile();
		new HttpUtils().httpDownload(base + "/unsized", file);
		assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
		Results results = new Results();
		// Downloading again into the same file must replace its content, since append is off by
		// default.
		new HttpUtils().httpDownload(base + "/unsized", file, results);
		assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
		// With no Content-Length, a single "-1/-1" update is expected instead of per-read
		// progress.
		assertEquals(Arrays.asList("-1/-1"), results.updates);
	}

	@Test
	public void setDownloaderAppendAddsToTheFile() throws Exception {
		File file = folder.newFile();
		HttpUtils utils = new HttpUtils();
		utils.setDownloaderAppend(true);
		utils.httpDownload(base + "/sized", file);
		utils.httpDownload(base + "/sized", file);
		// Two 20000-byte downloads into one file with append on leave 40000 bytes.
		assertEquals(2 * FILE.length, file.length());
	}

	@Test
	public void downloadInThread() throws Exception {
		File file = folder.newFile();
		// join waits at most ten seconds for the returned thread before the file is read.
		new HttpUtils().downloadInThread(base + "/sized", file).join(10000);
		assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void lengthOf() {
		assertEquals(FILE.length, new HttpUtils().lengthOf(base + "/sized"));
	}

	@Test
	public void aRefusedConnectionFailsWithStatusZero() throws Exception {
		// Binding to port 0 and closing at once leaves a loopback port with nothing listening, so
		// connecting there is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String refused = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		try {
			// The direct form throws instead of returning a Response when no connection is made.
			new HttpUtils().get(refused);
			fail();
		} catch (HttpRequestException e) {
			assertEquals(0, e.getStatusCode());
		}
		Results results = new Results();
		new HttpUtils().getInThread(refused, results);
		assertEquals(0, ((HttpRequestException) results.next()).getStatusCode());
		new HttpUtils().postInThread(refused, new PostParameter[0], results);
		assertEquals(0, ((HttpRequestException) results.next()).getStatusCode());
		// httpDownload reports the failure through onDownloadError with an IOException rather than
		// through onError.
		new HttpUtils().httpDownload(refused, folder.newFile(), results);
		assertTrue(results.next() instanceof IOException);
	}
}
