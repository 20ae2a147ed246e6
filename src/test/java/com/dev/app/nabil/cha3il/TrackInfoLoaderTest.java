package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/* Serves one 7.html answer; returns the uri of a stream on that server */
	private String serve(int code, String body) throws Exception {
		stopServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = exchange.getRequestURI().getPath().equals("/7.html") ? body.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private void lookUp(String uri) {
		new UrlMetadataTask(new UrlMetadataTask.FileChooserCallback() {
			@Override
			public void onStreamInfo(StreamInfo streamInfo) {
				results.add(streamInfo);
			}

			@Override
			public void onResponse(String response, int responseCode) {
				results.add(response);
				results.add(responseCode);
			}
		}).execute(uri);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusLineBecomesStreamInfo() throws Exception {
		lookUp(serve(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"));
		assertEquals(1, results.size());
		StreamInfo info = (StreamInfo) results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, live", info.getSongTitle());
	}

	@Test
	public void failuresReportTheStreamWithTheirCode() throws Exception {
		String missing = serve(404, "");
		lookUp(missing);
		String unreadable = serve(200, "<html><body>not a status</body></html>");
		lookUp(unreadable);
		List<Object> expected = new ArrayList<>();
		expected.add(missing);
		expected.add(-1);
		expected.add(null);
		expected.add(unreadable);
		expected.add(-3);
		expected.add(null);
		assertEquals(expected, results);
	}

	@Test
	public void tagsOfAFileAndOfAnAsset() throws Exception {
		TrackInfoListener listener = results::add;
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		new StreamMetadataTask(listener).execute("/music/a.mp3");

		File file = File.createTempFile("track", ".mp3");
		// Robolectric on Java 17 can't close a real descriptor; this one records that it was closed
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10) {
			@Override
			public void close() {
				results.add("closed");
			}
		};
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 10),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		new AssetMetadataTask(listener).execute(afd);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
				new IllegalArgumentException());
		new StreamMetadataTask(listener).execute("/music/bad.mp3");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("closed", results.get(0));
		TrackInfo tags = (TrackInfo) results.get(1);
		assertEquals("Song", tags.title);
		assertEquals("Band", tags.artist);
		assertNull(tags.album);
		assertEquals("1999", tags.year);
		assertEquals("Album", ((TrackInfo) results.get(2)).album);
		assertNull(results.get(3));
		assertEquals(4, results.size());
		file.delete();
	}
}
