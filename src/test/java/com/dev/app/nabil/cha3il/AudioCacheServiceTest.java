/*
 * Drives AudioCacheService through its intent actions. Each test sends commands through a
 * Robolectric service controller, hands the service that the command started (FileDownloader,
 * AudioCacheLoader or AudioCacheSaver) on to Robolectric, then waits on the main looper for the
 * local broadcast that ends the step. A local HTTP server on a free port answers the downloads.
 * Broadcasts collect in a shared list that await drains one intent at a time. tearDown destroys
 * every controller that service() built, unregisters the receiver and stops the server.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService started by intent, with the services it starts handed on as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Every action, extra and broadcast name is built by appending a short name to this prefix.
	 */
	private static final String P = "com.dev.app.sample.cha3il.";
	/**
	 * Returned for any .mp3 path; tests compare the cached file with these bytes, so they need not
	 * be real audio.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	/**
	 * Filled by the receiver as the main looper delivers broadcasts. await removes each intent it
	 * returns, so a later await for the same action waits for a new one.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Every controller made by service(), kept so tearDown can destroy it. A test that destroys
	 * one itself also removes it here so it is not destroyed twice.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage is reported as mounted before any service is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		// An intent matches a filter only if all of its categories are in the filter, so DEFAULT
		// is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Port 0 asks the system for a free port, which is read back into base once the server is
		// running.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in .mp3 gets AUDIO with an audio type, and any other path gets an HTML
			// page. A path starting with /missing gets status 404. So "/page" is a refused type
			// with status 200, while "/missing.mp3" has an audio type but status 404.
			byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> c : services)
			c.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private ServiceController<AudioCacheService> service() {
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
		services.add(c);
		return c;
	}

	private static void command(ServiceController<AudioCacheService> c, String action, String extra, String value) {
		c.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
	}

	/** Starts the next service that was started, as Android hands its intent on. */
	private void handOn(Class<? extends Service> type) {
		// The next started intent must exist and name the expected class, or the test fails here.
		// A fresh controller is then built with that intent and started once, as the system would
		// do.
		Intent next = shadowOf(app).getNextStartedService();
		assertNotNull(type.getSimpleName() + " not started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		Robolectric.buildService(type, next).create().startCommand(0, 1);
	}

	/** Runs the main looper until the broadcast arrives, for at most ten seconds. */
	private Intent await(String action) throws InterruptedException {
		// Each pass idles the main looper so queued broadcasts reach the receiver, then scans
		// received. The 5 ms sleep between passes makes the ten-second limit wall-clock time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (intent.getAction().equals(P + action)) {
					// The method returns straight after the removal, so the loop never goes on
					// over the changed list.
					received.remove(intent);
					return intent;
				}
		}
		// fail throws, so the return is there only to satisfy the compiler.
		fail("no " + action);
		return null;
	}

	/**
	 * Runs the whole DOWNLOAD chain and returns the full URI, which is the key cache items and
	 * paths are looked up by.
	 */
	private String download(ServiceController<AudioCacheService> c, String path) throws InterruptedException {
		command(c, "DOWNLOAD", "FROM_URI", base + path);
		handOn(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED");
		return base + path;
	}

	@Test
	public void downloadLandsInTheMapAndIsSavedThenAnsweredFromCache() throws Exception {
		ServiceController<AudioCacheService> c = service();
		AudioCacheService svc = c.get();
		// With the map for audio_cache.dat set to null before setCurrent, the loader started next
		// finds no file and answers ERROR.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		svc.setCurrent("audio_cache.dat");
		handOn(AudioCacheLoader.class);
		await("AudioCache.broadcast.ERROR"); // no cache file yet
		String uri = base + "/track.mp3";
		// Passed as AUTOPLAY_INTENT, this broadcast is sent once the download completes; the check
		// on the first broadcast intent confirms it.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		c.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 2);
		handOn(FileDownloader.class);
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");

		// getCachePath maps the URI to the file the download wrote, and the DOWNLOADED broadcast
		// carries the same path in TO_PATH.
		File file = new File(svc.getCachePath(uri));
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
		CacheItem item = svc.getCacheItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// The item's fileName maps to that same path.
		assertEquals(file.getPath(), svc.getCachePath(item.fileName));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(svc).isForegroundStopped());

		// After the download the service starts AudioCacheSaver. Its SAVED broadcast comes once
		// audio_cache.dat exists in the app's files.
		handOn(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A second download of the same URI is answered from the map with ALREADY_IN_CACHE and the
		// path, and no new service is started.
		command(c, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void refusedTypeAndFailedRequestEndInErrorWithNoFile() throws Exception {
		ServiceController<AudioCacheService> c = service();
		AudioCacheService svc = c.get();
		// Each failing path ends in an ERROR broadcast whose FILE extra names the content type or
		// the status. The item is left unpinned in ERROR and no file remains.
		for (String path : new String[] {"/page", "/missing.mp3"}) {
			command(c, "DOWNLOAD", "FROM_URI", base + path);
			handOn(FileDownloader.class);
			String message = await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
			assertTrue(message, message.contains(path.equals("/page") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheState.ERROR, svc.getCacheItem(base + path).state);
			assertFalse(svc.getCacheItem(base + path).pinned);
			assertFalse(new File(svc.getCachePath(base + path)).exists());
		}
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndItsMark() throws Exception {
		ServiceController<AudioCacheService> c = service();
		AudioCacheService svc = c.get();
		String uri = download(c, "/gone.mp3");
		File file = new File(svc.getCachePath(uri));
		assertTrue(file.exists());

		// DELETE removes the file and leaves the item unpinned in READY, with the path in the
		// DELETED broadcast.
		command(c, "DELETE", "FROM_URI", uri);
		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(svc.getCacheItem(uri).pinned);
		assertEquals(CacheItem.CacheState.READY, svc.getCacheItem(uri).state);
	}

	@Test
	public void saveCacheAndLoadCacheRoundTripTheMap() throws Exception {
		ServiceController<AudioCacheService> first = service();
		String uri = download(first, "/kept.mp3");
		// A progress of 42 is recorded so the round trip can show that it is kept.
		first.get().setProgress2(uri, 42);
		command(first, "SAVE_CACHE", "FILENAME", "round.dat");
		handOn(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		// The first service is destroyed and dropped from services so tearDown does not destroy it
		// again. Clearing round.dat's map means the second service can only get the map back from
		// the file.
		first.destroy();
		services.remove(first);
		AudioCacheService.putCacheMap("round.dat", null);

		ServiceController<AudioCacheService> second = service();
		command(second, "LOAD_CACHE", "FILENAME", "round.dat");
		handOn(AudioCacheLoader.class);
		await("AudioCacheLoader.broadcast.LOADED");
		AudioCacheService svc = second.get();
		// setCurrent selects round.dat's map as the one getCacheItem reads.
		svc.setCurrent("round.dat");
		CacheItem item = svc.getCacheItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(42, item.progress);
		assertTrue(new File(svc.getCachePath(uri)).exists());
	}
}
