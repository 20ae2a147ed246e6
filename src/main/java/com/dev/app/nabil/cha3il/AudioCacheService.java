/*
 * Runs as an Android service that owns the cache map for the current cache file, records download
 * status in it, and coordinates helper services that download audio and load, save or update cache
 * files. Callers use the public methods or start intents. Requests go out as service intents
 * carrying file names and URIs, and results come back as local broadcasts. Four inner receivers
 * handle those results, update the map and rebroadcast AudioCache events to the app. A static
 * registry keys maps by cache file name so a map outlives a file switch and this instance. While a
 * download started here is outstanding the service stays in the foreground, and when the counter
 * reaches zero it saves the map if it changed and leaves the foreground.
 */
package com.dev.app.nabil.cha3il;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * savingFile and loadingFile hold the name of the save or load in flight, so a second request
	 * for the same name is ignored until a reply clears them to "". currentFile names the file
	 * cacheMap belongs to. A non-empty pendingFile is loaded once a save reply arrives.
	 */
	private String savingFile, loadingFile, currentFile = "", pendingFile = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose download is counted as outstanding. The set is set back to null whenever it
	 * empties, so isPending must treat null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per download handed to FileDownloader and lowered by each DOWNLOADED, CANCELLED
	 * or ERROR reply that settles a pending URI. It is clamped at zero when lowered, so a stray
	 * reply cannot drive it negative.
	 */
	private int activeDownloads;

	/**
	 * lastChangeMillis is stamped by every status change and by completed loads, and
	 * lastSaveMillis only by a matching SAVED reply; hasChanges compares the two.
	 */
	private long lastChangeMillis, lastSaveMillis;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Static, so every instance shares it and a registered map remains after the service is
	 * destroyed. A ConcurrentHashMap accepts no null values, which is why putCacheMap removes the
	 * entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * When set, it receives every status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener listener;

	/**
	 * A null or empty name is ignored. A null map removes the name's entry, and a non-null one
	 * replaces any map already registered under that name. The registry is created on first use.
	 */
	public static void putCacheMap(final String fileName, final AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name has no entry.
	 */
	public static AudioCacheMap getCacheMap(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(fileName);
		return null;
	}

	/**
	 * Does nothing unless a status changed after the last confirmed save, and startSaver also
	 * skips the save if the same file is already being saved.
	 */
	private void saveCurrent()
	{
		if (hasChanges())
		{
			final long now = System.currentTimeMillis();
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Sets a private preference flag "notfound_" plus the file name. mergeCache reads this flag
	 * and does not try to merge that file again. apply() writes asynchronously.
	 */
	private static void markNotFound(final Context context, final String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the map is first registered under that name in the
	 * shared registry. savingFile then blocks a duplicate save of the same file until a SAVED,
	 * CANCELLED or ERROR reply clears it. ContextCompat uses startForegroundService on Android O
	 * and later and startService on older versions.
	 */
	private void startSaver(final String fileName, final AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile))
		{
			final Intent i = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, map);
			i.putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * With no registered map, an empty map (the current one when merging) is registered and a load
	 * is started. The LOADED reply calls this again with merge true and then finds a registered
	 * map. Listeners are reattached because a registered map may carry none or another service's.
	 */
	private void switchTo(final String fileName, final boolean merge)
	{
		// A registered map means the file was loaded or used before in this process, so no load is
		// needed.
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null)
		{
			// When merging, the current map serves as the placeholder, so entries recorded before
			// the load are kept in the map registered for the new name.
			if (!merge || cacheMap == null)
				cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		else
		{
			newMap.deleteListener = mapListener;
			newMap.statusListener = statusListener;
			// When the LOADED reply finds the same placeholder object, nothing is merged. Only a
			// separate map produced by the load absorbs the placeholder's entries.
			if (merge && cacheMap != null && newMap != cacheMap)
				newMap.merge(cacheMap);
			cacheMap = newMap;
		}
		// Set even while the load is still running, so the LOADED reply passes the currentFile
		// check and downloads started meanwhile carry the new name.
		currentFile = fileName;
	}

	/**
	 * For example, a change at 1000 and a save confirmed at 900 give true. After a SAVED reply at
	 * 1200 the result is false until the next status change.
	 */
	private boolean hasChanges()
	{
		return (lastChangeMillis > lastSaveMillis);
	}

	/**
	 * One builder is reused, so progress updates rebuild the same notification. "audio_cache" must
	 * match the channel id created in onCreate. With setOnlyAlertOnce, repeated progress updates
	 * do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the current map under the given name, which can differ from currentFile when
	 * SAVE_CACHE names a file.
	 */
	private void startSave(final String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Adding a URI that is already present has no effect, because it is a set.
	 */
	private void addPending(final String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Sends an ERROR event whose FILE extra is empty and which has no ERROR_MESSAGE extra.
	 */
	final void broadcastGenericError()
	{
		Intent intent = new Intent();
		intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.cha3il.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Ignores the request when the same name is already loading, and loadingFile stays set until a
	 * loader reply for it arrives. Clearing a matching pendingFile stops a later save reply from
	 * loading the file a second time.
	 */
	final void loadFile(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
		{
			final Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(i);
			if (fileName.equals(pendingFile))
				pendingFile = "";
		}
	}

	public final void setProgress2(final String fromUri, final int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}

	public final void setStatus(final String fromUri, final CacheItem.CacheState status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.sample.cha3il.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Pinning is stored as the map's downloaded flag for the given key.
	 */
	public final void setPinned(final String fileName, final boolean doPin)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(fileName, doPin);
	}

	/**
	 * Returns true when the URI is already pending, when a cached file still exists on disk, or
	 * when a download was handed to FileDownloader. Returns false when there is no map, the URI is
	 * empty, or storage is unavailable. A cached entry whose file has disappeared falls through
	 * and is downloaded again.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
			return true;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			String toPath;
			if (!overwrite && cacheMap.isCached(fromUri))
			{
				toPath = cacheMap.getPath(fromUri);
				final File file = new File(toPath);
				if (file.exists())
				{
					// The existing file is reported through ALREADY_IN_CACHE and no download or
					// counter change takes place.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", fromUri);
					intent.putExtra("com.dev.app.sample.cha3il.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (StorageUtil.isAvailable())
			{
				final Notification notification = getNotificationBuilder().setContentText("").build();
				// Each increment must be matched by exactly one decrement in a receiver, or the
				// service never leaves the foreground.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// The map's directory is created before a path inside it is generated and stored
				// on the entry. The downloader then receives the stored path.
				final File appCacheDir = new File(cacheMap.getDirectory());
				appCacheDir.mkdirs();
				toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", fromUri);
				intent.putExtra("com.dev.app.sample.cha3il.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.dev.app.sample.cha3il.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", autoplay);
				// The current cache file name travels with the request and comes back in
				// downloader broadcasts. The receiver uses it to decide whether a result belongs
				// to the map that is active now.
				intent.putExtra("com.dev.app.sample.cha3il.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.dev.app.sample.cha3il.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.dev.app.sample.cha3il.extra.OVERWRITE", false);
				// A server reply typed text/html is listed as unacceptable for an audio download.
				final ArrayList<String> badMimeTypes = new ArrayList<>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.dev.app.sample.cha3il.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(intent);
				// Added after the downloader is started, so a repeated call for the same URI
				// returns true at the top without starting a second download.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", fromUri);
		intent.putExtra("com.dev.app.sample.cha3il.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE, so its LOADED reply folds
	 * that file into the current map and deletes the file. Skipped for the current file and for
	 * files flagged earlier by markNotFound. loadingFile is not set, so these loads do not block
	 * ordinary loads.
	 */
	public final void mergeCache(final String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			final int length = fileName.length();
			if (length > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
					notFound =  prefs.getBoolean("notfound_" + fileName, false);
			}
			if (!notFound)
			{
				if (!fileName.equals(currentFile))
				{
					final Intent i = new Intent(this, AudioCacheLoader.class);
					i.putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
					i.putExtra("com.dev.app.sample.cha3il.extra.MERGE_AND_DELETE", true);
					startService(i);
				}
			}
		}
	}

	/**
	 * The FILE extra carries the URI that failed, and ERROR_MESSAGE carries the text.
	 */
	final void broadcastError(final String fromUri, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.cha3il.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dev.app.sample.cha3il.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The same name does nothing. With a named current file, its map is registered and saved under
	 * the old name before switching. With a map but no name yet, switchTo merges so entries made
	 * before any file was chosen move into the new file. With no map, a plain switch is made.
	 * Example: from "a", setCurrent("b") saves "a" and then switches to b.
	 */
	public final void setCurrent(final String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFile))
					return;
				if (currentFile != null && currentFile.length() > 0)
				{
					putCacheMap(currentFile, cacheMap);
					startSave(currentFile);
				}
				else
				{
					switchTo(fileName, true);
					return;
				}
			}
			switchTo(fileName, false);
		}
	}

	final boolean isPending(final String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Downloader replies are applied to the current map when they carry the current file name or
	 * when the map already has an entry for the URI. Replies that match neither are ignored,
	 * except DOWNLOADED, which is still forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = (fileName != null && fileName.equals(currentFile));
			if ("com.dev.app.sample.cha3il.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
				// The URI is marked pending but activeDownloads is not raised here. Later
				// decrements are clamped at zero, which keeps a URI the service did not start from
				// making the counter negative.
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(fromUri)))
				{
					final String toPath = intent.getStringExtra("com.dev.app.sample.cha3il.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPending(fromUri);
					Intent intent2 = new Intent();
					intent2.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.DOWNLOADING");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", fromUri);
					intent2.putExtra("com.dev.app.sample.cha3il.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent2);
				}
			}
			if ("com.dev.app.sample.cha3il.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Both this block and the updater forwarding below run when the reply names
					// another file but the current map holds the URI.
					if (forCurrentFile || cacheMap.hasEntry(fromUri))
					{
						final String toPath = intent.getStringExtra("com.dev.app.sample.cha3il.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false))
						{
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the URI is removed from the set. A reply for another file
						// that was never pending here leaves the counter alone.
						final boolean dontProcess = !forCurrentFile && !isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (!dontProcess)
						{
							--activeDownloads;
							// When the last download finishes, the map is saved if its status
							// changed, and the foreground notification is removed.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// All downloader extras are copied first, then the file name, key and path are
					// set. The copied extras include AUTOPLAY and its PendingIntent.
					if (!forCurrentFile)
					{
						// the download belongs to another cache file: let the updater record it there
						final String toPath = intent.getStringExtra("com.dev.app.sample.cha3il.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0)
						{
							if (fromUri != null && fromUri.length() > 0)
							{
								if (toPath != null && toPath.length() > 0)
								{
									final Intent intent2 = new Intent("com.dev.app.sample.cha3il.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										intent2.putExtras(intent.getExtras());
									intent2.putExtra("com.dev.app.sample.cha3il.extra.AUDIO_CACHE_FILENAME", fileName);
									intent2.putExtra("com.dev.app.sample.cha3il.extra.KEY", fromUri);
									intent2.putExtra("com.dev.app.sample.cha3il.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, intent2);
								}
							}
						}
					}
				}
				// DOWNLOADED is fully handled, so the remaining action checks are skipped.
				return;
			}
			if ("com.dev.app.sample.cha3il.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(fromUri)))
				{
					final long progressBytes = intent.getLongExtra("com.dev.app.sample.cha3il.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.dev.app.sample.cha3il.extra.TOTAL_BYTES", 0L);
					final String toPath = intent.getStringExtra("com.dev.app.sample.cha3il.extra.TO_PATH");
					// The notification text is the last path segment. For example,
					// "/sdcard/cache/a.mp3" becomes "a.mp3", with a backslash tried only when no
					// slash is found. A null path leaves the text empty.
					String title = "";
					if (toPath != null)
					{
						title = toPath;
						int offset = title.lastIndexOf('/');
						if (offset < 0)
							offset = title.lastIndexOf('\\');
						if (offset >= 0)
							title = title.substring(offset + 1);
					}
					// Posting under the id passed to startForeground replaces the foreground
					// notification in place.
					Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					// The counter is released only for current-file downloads or pending URIs,
					// matching the rule used for DOWNLOADED.
					if (forCurrentFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.dev.app.sample.cha3il.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded in the FILE extra. Otherwise the
					// generic error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.ERROR");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.dev.app.sample.cha3il.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(intent2);
					}
					else
						broadcastGenericError();
					if (forCurrentFile || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Loader replies for a merge are told apart by MERGE_AND_DELETE. Replies for ordinary loads
	 * count only while they match currentFile or loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					final boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean remove = false;
						if (fileName.length() > 0 && !fileName.equals(currentFile))
						{
							// The loaded file's map is looked up under its own name. If nothing is
							// registered there, nothing is merged and no LOADED event is sent.
							AudioCacheMap loadedMap = getCacheMap(fileName);
							if (loadedMap != null)
							{
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = statusListener;
								final boolean finalMapMerge = (loadedMap != cacheMap);
								if (finalMapMerge && cacheMap != null)
								{
									loadedMap.merge(cacheMap);
								}
								// The loaded map, now holding the current entries as well, becomes
								// the current map and is registered under the current file name.
								cacheMap = loadedMap;
								putCacheMap(currentFile, cacheMap);

								// The merged file in the app's private file storage is deleted in
								// the background, and the result is not used.
								final File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
								final String finalFileName = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean status) {
											// the result of deleting the merged file is ignored
										}
									}).execute(finalFileName);
								}
								// The merged file is flagged and dropped from the registry, so
								// mergeCache does not load it again and later lookups do not find
								// it.
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null)
									cacheMaps.remove(fileName);
								remove = true;
							}
						}
						if (remove)
						{
							// Marks the merged map as unsaved, so the next saveCurrent writes it
							// out.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFile))
					{
						// Adopts the map the load produced and merges the placeholder registered
						// by switchTo into it. A LOADED reply for a file that is no longer current
						// is ignored.
						switchTo(fileName, true);
						if (fileName.equals(pendingFile))
							pendingFile = "";
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					}
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);
					loadingFile = "";
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A missing merge source is flagged, so mergeCache skips it from then on, and
					// no error is broadcast.
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastGenericError();
					loadingFile = "";
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently. Only the load in flight reports a
				// generic error.
				if (!mergeAndDelete)
				{
					if (fileName != null && fileName.equals(loadingFile))
					{
						broadcastGenericError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Replies are acted on only for the file in savingFile. Each outcome clears it and starts any
	 * load left waiting in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					// Confirms the save. For example, a change at 1000 and SAVED at 1500 make
					// hasChanges false until the next change.
					lastSaveMillis = System.currentTimeMillis();
					Intent intent2 = new Intent();
					intent2.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent2);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastGenericError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean download(final String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The status becomes CANCELLED only when the
	 * downloader's CANCELLED broadcast arrives. The current file name is sent so that reply counts
	 * as one for the current file.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			final CacheItem.CacheState downloadState = cacheMap.getStatus(fromUri);
			if (downloadState == CacheItem.CacheState.QUEUED || downloadState == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent intent = new Intent("com.dev.app.sample.cha3il.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", fromUri);
				intent.putExtra("com.dev.app.sample.cha3il.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dev.app.sample.cha3il.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the entry is cached, even if its path is empty or the file is already
	 * gone, and false when there is no map, the name is empty, storage is unavailable, or the
	 * entry is not cached. An existing file is deleted in the background, and the map and DELETED
	 * broadcast wait for success. A missing file only has its flags reset, with no broadcast.
	 */
	public final boolean deleteCached(final String fileName)
	{
		if (cacheMap != null && fileName != null && fileName.length() > 0 && StorageUtil.isAvailable())
		{
			if (cacheMap.isCached(fileName))
			{
				final String cachedFile = cacheMap.getPath(fileName);
				if (cachedFile != null && cachedFile.length() > 0)
				{
					final File file = new File(cachedFile);
					if (file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean status) {
								if (status)
								{
									cacheMap.setDownloaded(fileName, false);
									cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
									broadcastDeleted(fileName, cachedFile);
								}
								else
								{
									broadcastError(fileName, getString(R.string.unable_to_delete_file, cachedFile));
								}
							}
						}).execute(cachedFile);
						return true;
					}
					else
					{
						cacheMap.setDownloaded(fileName, false);
						cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a map, an empty item is returned instead of null.
	 */
	public final CacheItem getCacheItem(final String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean hasEntry(final String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.hasEntry(fromUri);
		return false;
	}

	public final boolean isCached(final String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	/**
	 * Without a map, an empty string is returned instead of null.
	 */
	public final String getCachePath(final String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	final void broadcastLoaded(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Set in onCreate and used for every event, so the broadcasts stay inside this app's process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * The map for currentFile. It is null after onDestroy and may be shared through the static
	 * registry.
	 */
	AudioCacheMap cacheMap;

	/**
	 * Attached as the delete listener to every map this service adopts, so map-side deletions are
	 * reported like deleteCached results.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String fileName, String filePath, boolean status)
		{
			if (status)
				broadcastDeleted(fileName, filePath);
			else
				broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Attached to every adopted map. Each status change stamps lastChangeMillis, which is what
	 * makes hasChanges true and triggers later saves, and is then broadcast as STATUS_CHANGE with
	 * the state's enum name.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void setStatus(String fileName, CacheItem.CacheState status)
		{
			lastChangeMillis = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dev.app.sample.cha3il.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dev.app.sample.cha3il.extra.STATUS", status.name());
			intent.putExtra("com.dev.app.sample.cha3il.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.setStatus(fileName, status);
		}
	};

	// Binding methods
	@Override
	public IBinder onBind(Intent arg0)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind instead of onBind for clients that bind
		// again.
		return true;
	}

	// Service methods
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, and this one has low importance, is
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the EMPTY placeholder is replaced with a fresh map, so the service
		// always starts with a writable map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = statusListener;

		// Each receiver is registered once, and its filter includes the default category that
		// every sender adds to its broadcasts.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.sample.cha3il.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.sample.cha3il.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dev.app.sample.cha3il.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dev.app.sample.cha3il.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dev.app.sample.cha3il.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Receivers are already unregistered, so a SAVED reply from this save reaches no receiver
		// of this instance. Listeners are then detached so a map still held in the static registry
		// no longer calls into the destroyed service.
		saveCurrent();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every action returns START_NOT_STICKY, so Android does not recreate the service after
		// killing it. START and SET_ITEM only make sure the service is running.
		final String action = intent.getAction();
		if (action.equals("com.dev.app.sample.cha3il.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}
		if (action.equals("com.dev.app.sample.cha3il.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
			// A missing file name falls back to the current file. With ONLY_IF_CHANGED, the save
			// is skipped unless a status changed after the last save.
			if (fileName == null || fileName.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			if (!intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
				startSave(fileName);
			}
			return START_NOT_STICKY;
		}
		if (action.equals("com.dev.app.sample.cha3il.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				if (currentFile != null && currentFile.length() > 0)
					fileName = currentFile;
			loadFile(fileName);
			return START_NOT_STICKY;
		}
		if (action.equals("com.dev.app.sample.cha3il.AudioCache.action.SET_ITEM"))
		{
			return START_NOT_STICKY;
		}
		if (action.equals("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		if (action.equals("com.dev.app.sample.cha3il.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FROM_URI");
			deleteCached(fromUri);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles replies from the updater started for downloads of other cache files, releasing the
	 * download counter only for URIs still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					final String toPath = intent.getStringExtra("com.dev.app.sample.cha3il.extra.PATH");
					if (intent.getBooleanExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false))
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// For a URI that is not pending, only the DOWNLOADED event is sent and the
					// counter is left alone.
					final boolean dontProcess = !isPending(fromUri);
					if (dontProcess)
					{
						broadcastDownloaded(fromUri, toPath);
						return;
					}
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Cancelled or failed updates release the counter only for pending URIs, and
					// no event is broadcast for them.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.dev.app.sample.cha3il.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
