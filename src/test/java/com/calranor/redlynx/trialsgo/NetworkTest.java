/*
 * Runs NetworkController's fetch, send, download and cancel calls against a JDK HttpServer on an
 * ephemeral loopback port, with one handler per path. Results are read back through Engine, which
 * returns every line logged so far, so expected lists include earlier lines. The received latch
 * tells the test a stalled request has arrived, and release lets that handler finish.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Server data fetched and sent, files downloaded, requests cancelled, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	private static final String[] NO_HEADERS = {};
	private HttpServer server;
	private String base;
	/**
	 * Counts hits on /timeout; one request plus three retries gives 4.
	 */
	private final AtomicInteger timeouts = new AtomicInteger();
	private final CountDownLatch received = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startAppAndServer() throws Exception
	{
		Launcher.launch();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the X-Token header, so the body shows whether request headers were sent: "hello
		// abc" is 9 bytes, and a missing header prints as "hello null", 10 bytes.
		server.createContext("/hello", exchange -> answer(exchange, 200, ("hello " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes()));
		server.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestBody().readAllBytes()));
		server.createContext("/missing", exchange -> answer(exchange, 404, new byte[0]));
		server.createContext("/moved", redirect("/hello"));
		server.createContext("/moved-twice", redirect("/moved"));
		server.createContext("/timeout", exchange -> {
			timeouts.incrementAndGet();
			answer(exchange, 408, new byte[0]);
		});
		server.createContext("/file", exchange -> answer(exchange, 200, new byte[10000]));
		// Declares 10000 bytes but sends 100 and closes, so the client sees the body end early.
		server.createContext("/short", exchange -> {
			exchange.sendResponseHeaders(200, 10000);
			exchange.getResponseBody().write(new byte[100]);
			exchange.close();
		});
		server.createContext("/stall", exchange -> {
			received.countDown();
			await(release);
			answer(exchange, 200, "late".getBytes());
		});
		// Sends the first 4096 bytes at once, so one chunk can be reported before the handler
		// blocks on release.
		server.createContext("/slow-file", exchange -> {
			exchange.sendResponseHeaders(200, 10000);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[4096]);
			body.flush();
			await(release);
			body.write(new byte[10000 - 4096]);
			exchange.close();
		});
		// A pooled executor lets a stalled handler wait while other requests are served, which the
		// concurrent get-and-set test depends on.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		// Releasing first lets any handler still blocked on the latch finish instead of waiting
		// out its ten seconds.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void getServerDataAnswersWithTheBodyOrTheStatus() throws Exception
	{
		NetworkController.getServerData(base + "/hello", new String[] {"X-Token"}, new String[] {"abc"}, "GET");
		NetworkController.getServerData(base + "/missing", NO_HEADERS, NO_HEADERS, "GET");
		// The port from closedPort has no listener, so the connection fails and the status is
		// reported as 0.
		NetworkController.getServerData("http://127.0.0.1:" + closedPort() + "/", NO_HEADERS, NO_HEADERS, "GET");

		assertEquals(Arrays.asList("loadComplete 9 hello abc", "loadError 404", "loadError 0"), Engine.lines(3));
	}

	@Test
	public void getServerDataFollowsOneRedirectAndRetriesTimeoutsThreeTimes() throws Exception
	{
		NetworkController.getServerData(base + "/moved", NO_HEADERS, NO_HEADERS, "GET");
		// The second hop's 302 is reported as an error, so only one redirect is followed.
		NetworkController.getServerData(base + "/moved-twice", NO_HEADERS, NO_HEADERS, "GET");
		NetworkController.getServerData(base + "/timeout", NO_HEADERS, NO_HEADERS, "GET");

		assertEquals(Arrays.asList("loadComplete 10 hello null", "loadError 302", "loadError 408"), Engine.lines(3));
		assertEquals(4, timeouts.get());
	}

	@Test
	public void setServerDataPostsTheBodyAndRetriesTimeouts() throws Exception
	{
		NetworkController.setServerData(base + "/echo", "score=10".getBytes(), new String[] {"Content-Type"}, new String[] {"text/plain"}, "POST");
		NetworkController.setServerData(base + "/missing", "score=10".getBytes(), NO_HEADERS, NO_HEADERS, "POST");
		NetworkController.setServerData(base + "/timeout", "score=10".getBytes(), NO_HEADERS, NO_HEADERS, "POST");

		assertEquals(Arrays.asList("loadComplete 8 score=10", "loadError 404", "loadError 408"), Engine.lines(3));
		assertEquals(4, timeouts.get());
	}

	@Test
	public void getAndSetRunningAtOnceEachAnswerWithTheirOwnResult() throws Exception
	{
		// The GET is held by /stall until release, while the POST finishes first and must report
		// its own body, not the stalled one's.
		NetworkController.getServerData(base + "/stall", NO_HEADERS, NO_HEADERS, "GET");
		assertTrue(received.await(10, TimeUnit.SECONDS));
		NetworkController.setServerData(base + "/echo", "score=10".getBytes(), NO_HEADERS, NO_HEADERS, "POST");
		assertEquals(Arrays.asList("loadComplete 8 score=10"), Engine.lines(1));

		release.countDown();

		assertEquals(Arrays.asList("loadComplete 8 score=10", "loadComplete 4 late"), Engine.lines(2));
	}

	@Test
	public void cancelDropsTheCurrentRequest() throws Exception
	{
		NetworkController.getServerData(base + "/stall", NO_HEADERS, NO_HEADERS, "GET");
		assertTrue(received.await(10, TimeUnit.SECONDS));
		Thread.sleep(200);

		NetworkController.cancel();

		// A cancelled fetch is expected to report loadError 0, the same as a failed connection.
		assertEquals(Arrays.asList("loadError 0"), Engine.lines(1));
	}

	@Test
	public void downloadArrivesInChunksThenCompletes() throws Exception
	{
		NetworkController.getDownloadServerData(base + "/file", NO_HEADERS, NO_HEADERS, "GET", 7);

		List<String> lines = Engine.linesUntil("downloadComplete 7");
		int total = 0;
		// Every line but the last is a chunk report, and the chunk sizes must add up to the 10000
		// bytes served.
		for (String line : lines.subList(0, lines.size() - 1))
		{
			assertTrue(line, line.startsWith("downloadLoadComplete 7 "));
			total += Integer.parseInt(line.substring("downloadLoadComplete 7 ".length()));
		}
		assertEquals(10000, total);
		assertTrue(lines.size() > 2);
		assertEquals("downloadComplete 7", lines.get(lines.size() - 1));
	}

	@Test
	public void downloadOfAShortBodyOrAnErrorStatusEndsInAnError() throws Exception
	{
		NetworkController.getDownloadServerData(base + "/missing", NO_HEADERS, NO_HEADERS, "GET", 8);
		assertEquals(Arrays.asList("downloadLoadError 404 8"), Engine.lines(1));

		NetworkController.getDownloadServerData(base + "/short", NO_HEADERS, NO_HEADERS, "GET", 9);
		// Index 0 is the earlier 404 line, since Engine returns all lines; the truncated body
		// gives one 100-byte chunk, then an error carrying the 200 status.
		List<String> lines = Engine.lines(3);
		assertEquals("downloadLoadComplete 9 100", lines.get(1));
		assertEquals("downloadLoadError 200 9", lines.get(2));
	}

	@Test
	public void downloadWaitingForAnAnswerHasTheTimeout() throws Exception
	{
		NetworkController.getDownloadServerData(base + "/stall", NO_HEADERS, NO_HEADERS, "GET", 6);
		assertTrue(received.await(10, TimeUnit.SECONDS));

		// Reads the per-id downloader map and its connection by reflection to check the 60000 ms
		// connect and read timeouts while the request is still open.
		Map<Integer, NetworkFileDownloader> downloaders = ReflectionHelpers.getStaticField(NetworkController.class, "m_fileDownloaderHash");
		HttpURLConnection connection = ReflectionHelpers.getField(downloaders.get(6), "m_downloadUrlConnection");
		assertEquals(60000, connection.getConnectTimeout());
		assertEquals(60000, connection.getReadTimeout());

		release.countDown();
		assertTrue(Engine.linesUntil("downloadComplete 6").contains("downloadComplete 6"));
	}

	@Test
	public void cancelledDownloadReportsMinusOneAndNeverCompletes() throws Exception
	{
		NetworkController.getDownloadServerData(base + "/slow-file", NO_HEADERS, NO_HEADERS, "GET", 5);
		assertTrue(Engine.lines(1).get(0).startsWith("downloadLoadComplete 5 "));

		// Cancelling id 42, which has no download, must not affect download 5.
		NetworkController.cancelDownloadableConnection(42);
		NetworkController.cancelDownloadableConnection(5);
		// The count taken right after cancel must already end in the -1 error line, and no line
		// may follow once the rest of the body is released.
		int linesAtCancel = Engine.lines(1).size();
		release.countDown();
		Thread.sleep(500);

		List<String> lines = Engine.lines(1);
		assertEquals("downloadLoadError -1 5", lines.get(linesAtCancel - 1));
		assertEquals(linesAtCancel, lines.size());
		assertFalse(lines.contains("downloadComplete 5"));
	}

	private static HttpHandler redirect(String to)
	{
		return exchange -> {
			// Builds the Location from the request's Host header, so the redirect stays on this
			// server and port.
			exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + to);
			answer(exchange, 302, new byte[0]);
		};
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		// A length of -1 tells HttpServer there is no body, where 0 would mean a chunked body of
		// unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Waits at most ten seconds and restores the interrupt flag instead of throwing, since a
	 * handler may only throw IOException.
	 */
	private static void await(CountDownLatch latch)
	{
		try
		{
			latch.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Binds an ephemeral port and closes it on return, leaving a port number that normally has no
	 * listener.
	 */
	private static int closedPort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
