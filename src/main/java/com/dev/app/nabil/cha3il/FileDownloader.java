/*
 * Each start request is queued on one worker thread, so downloads run in arrival order. The
 * cancels map is shared: the main thread registers URIs and sets the flag, while the worker checks
 * it before connecting, between reads and at the end. The running count lives on the main thread
 * only, so the service stops itself after the last queued download reports.
 */
package com.dev.app.nabil.cha3il;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread, sending
 * ACCEPT_HEADER as Accept and refusing a reply whose type is in UNACCEPTABLE_MIME_TYPES. Tells
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE) by local broadcast, each with the request's extras. Action CANCEL stops the
 * download of FROM_URI, queued or running; a partial file is removed.
 */
public class FileDownloader extends Service {

	private static final String EXTRA = "com.dev.app.sample.cha3il.extra.";
	private static final String BROADCAST = "com.dev.app.sample.cha3il.FileDownloader.broadcast.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** URI -> cancel asked, for each download queued or running */
	private final ConcurrentHashMap<String, Boolean> cancels = new ConcurrentHashMap<>();
	private Handler handler;
	/**
	 * Downloads queued or running; changed only on the main thread, so it needs no lock.
	 */
	private int running;

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(getMainLooper());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("com.dev.app.sample.cha3il.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			if (fromUri != null)
				cancels.replace(fromUri, true);
			// stopSelf(startId) does nothing when a later start has already arrived.
			if (running == 0)
				stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (fromUri != null)
			cancels.put(fromUri, false);
		running++;
		worker.execute(new Runnable() {
			@Override
			public void run()
			{
				download(intent, fromUri);
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						if (--running == 0)
							stopSelf();
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	private void download(final Intent request, final String fromUri)
	{
		final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;
		try {
			// A cancel that arrived while the request was queued ends it here, before any
			// connection or file is made.
			if (Boolean.TRUE.equals(cancels.get(fromUri)))
			{
				send(request, "CANCELLED");
				return;
			}
			send(request, "DOWNLOADING");
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status but 200 becomes an ERROR broadcast through the catch.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			final String type = connection.getContentType();
			final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased and without parameters: "Text/HTML;
			// charset=utf-8" is checked as "text/html", so list entries must be lower case.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type);
			final long total = connection.getContentLength();
			// The system makes the app's own external folder, where the map puts downloads; the
			// app itself may not make it on Android 11 and later.
			getExternalFilesDir(null);
			file.getParentFile().mkdirs();
			long done = 0, lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// Checked before each write, so a cancel stops the copy within one 8192-byte
					// buffer.
					if (Boolean.TRUE.equals(cancels.get(fromUri)))
						break;
					out.write(buffer, 0, n);
					done += n;
					final long now = System.currentTimeMillis();
					// At most one progress broadcast per 500 ms, and the first chunk always
					// reports since lastReport starts at 0; a copy of the request carries the
					// progress extras.
					if (now - lastReport >= 500)
					{
						lastReport = now;
						send(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
					}
				}
			}
			// A cancel during the copy, even one after the last read, removes the file.
			if (Boolean.TRUE.equals(cancels.get(fromUri)))
			{
				file.delete();
				send(request, "CANCELLED");
			}
			else
				send(request, "DOWNLOADED");
		} catch (Exception e) {
			// Any failure, including a refused status or type, removes whatever was written.
			file.delete();
			send(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
		} finally {
			if (connection != null)
				connection.disconnect();
			// Removing the flag keeps the map to live downloads only, so a later CANCEL for this
			// URI does nothing.
			cancels.remove(fromUri);
		}
	}

	private void send(final Intent request, final String what)
	{
		final Intent intent = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		// shutdown lets running and queued tasks finish; it does not interrupt them.
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
