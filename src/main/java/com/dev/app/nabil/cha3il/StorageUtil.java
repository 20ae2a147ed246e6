/*
 * One static check of the external storage state, in which a read-only mount counts as unavailable
 * because only MEDIA_MOUNTED passes.
 */
package com.dev.app.nabil.cha3il;

import android.os.Environment;

final class StorageUtil {

	/** True when external storage, where AudioCacheMap keeps the downloads, can be written. */
	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
