/*
 * AsyncTask that fetches the status page from the stream's own host and port in the background,
 * parses its comma-separated line into a StreamInfo and reports on the main thread. Failures are
 * recorded in fields during doInBackground and read back in onPostExecute, which reports them
 * through onResponse before calling onStreamInfo(null).
 */
package com.dev.app.nabil.cha3il;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status (the SHOUTcast page /7.html on the stream's host and port)
 */
public class UrlMetadataTask extends TrackInfoLoader<String, StreamInfo> {

	/** Receives the result on the main thread */
	public interface StreamInfoListener {

		/** null when the status could not be read */
		void onStreamInfo(StreamInfo streamInfo);

		/** A failed lookup, before onStreamInfo(null): the stream's uri, with -1 when the server
		 * could not be reached or answered with an error, -3 when its answer was no status line */
		void onResponse(String response, int responseCode);
	}

	private final StreamInfoListener callback;
	private String uri;
	/**
	 * -1 or -3 for the last failure, meaningful only when the result is null.
	 */
	private int failure;

	public UrlMetadataTask(StreamInfoListener callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		uri = uris[0];
		String body;
		try {
			URL stream = new URL(uri);
			// Keeps the protocol, host and port and replaces the path with /7.html; a uri without
			// a port gives -1, which URL treats as the default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// SHOUTcast servers answer a browser with the page and anything else with the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15 seconds each for connecting and for reading, so a silent server ends the task
			// instead of blocking it.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder text = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; ) {
					// Lines are joined without separators, so a page spread over several lines
					// becomes one string.
					text.append(line);
				}
				body = text.toString();
			}
			finally {
				// Disconnects whether the read succeeded or not.
				connection.disconnect();
			}
		}
		catch (IOException e) {
			failure = -1;
			return null;
		}
		// "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
		String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		}
		catch (RuntimeException e) {
			// Fewer than seven fields, or a count that is not a number, gives -3.
			failure = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		if (streamInfo == null) {
			// onResponse comes first, so a listener can record the failure before it sees null.
			callback.onResponse(uri, failure);
		}
		callback.onStreamInfo(streamInfo);
	}
}
