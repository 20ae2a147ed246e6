/*
 * doInBackground runs on AsyncTask's worker; onPostExecute then hands the result to the callback
 * on the main thread.
 */
package com.dev.app.nabil.cha3il;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports on it whether the file was deleted. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleted(boolean status);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; false means the file was missing or could not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean status)
	{
		callback.onDeleted(status);
	}
}
