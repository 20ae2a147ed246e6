/*
 * Tests UrlMetadataTask and StreamMetadataTask under Robolectric. The tasks' background work runs
 * at once on the test thread, and idling the main looper delivers their results. Every listener
 * callback appends to the shared results list, so the list records both the values and the order
 * of the calls. serve starts a local HTTP server on a free port and gives back a stream uri on it.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

	private HttpServer server;
	private final List<Object> results = new ArrayList<>();

	@Before
	public void runTasksAtOnce() {
		// Runnable::run runs the background step synchronously, so one idle of the main looper is
		// then enough to reach the listeners.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// The server is null in tests that never call serve.
		if (server != null) server.stop(0);
	}

	/* Serves one 7.html answer; returns the uri of a stream on that server */
	private String serve(int code, String body) throws Exception {
		// Any earlier server is stopped first, so only one is ever running.
		stopServer();
		// Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /7.html gets the body. Any other path, such as /live, gets the same code with
			// an empty body, sent as a zero-length chunked reply.
			byte[] bytes = exchange.getRequestURI().getPath().equals("/7.html") ? body.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The uri names /live, so the body is reached only if the task itself asks for /7.html.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private void lookUp(String uri) {
		new UrlMetadataTask(new UrlMetadataTask.StreamInfoListener() {
			@Override
			public void onStreamInfo(StreamInfo streamInfo) {
				results.add(streamInfo);
			}

			@Override
			public void onResponse(String response, int responseCode) {
				// onResponse appends two entries, the response and then its code.
				results.add(response);
				results.add(responseCode);
			}
		}).execute(uri);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failuresReportTheStreamWithTheirCode() throws Exception {
		String unreadable = serve(200, "<html><body>not a status</body></html>");
		lookUp(unreadable);
		List<Object> expected = new ArrayList<>();
		// The expected order is the stream uri and -3 from onResponse, then null from
		// onStreamInfo.
		expected.add(unreadable);
		expected.add(-3);
		expected.add(null);
		assertEquals(expected, results);
	}

	@Test
	public void aFailedReadGivesNull() {
		TrackInfoListener listener = results::add;
		// The shadow retriever throws when it is given this path as its data source, so no real
		// file is needed.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
				new IllegalArgumentException());
		new StreamMetadataTask(listener).execute("/music/bad.mp3");
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one callback is made, and it carries null.
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
