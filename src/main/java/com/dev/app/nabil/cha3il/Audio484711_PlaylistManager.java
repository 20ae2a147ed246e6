/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * result through local broadcasts. The current status sits in a volatile field and is also written
 * to private SharedPreferences, so the static helpers such as readStatus can query it from other
 * components without a service instance. A load reads a file through a PlaylistLoader, checks its
 * age, then hands the playlist to AudioService and the static loadedPlaylist. An expand builds a
 * new playlist from that loaded one plus four string-array resources, optionally saving it
 * afterwards. A cancel request reaches onStartCommand on the main thread and sets flags that the
 * worker checks once a load or expand returns.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio484711_PlaylistManager extends IntentService {
		
	/**
	 * Action and broadcast names are built on this prefix, while extras use extraPrefix, which
	 * lacks the Audio484711 segment; receivers must match these exact strings.
	 */
	private static final String prefix = "com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.";
	private static final String extraPrefix = "com.dev.app.nabil.cha3il.PlaylistManager.extra.";

	public static String prefix() {return prefix;}

	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = prefix + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

	private static final String PREFS_FILE_NAME = "com.dev.app.nabil.cha3il.Audio484711.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 86400000L;
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so the stale check is
	 * skipped; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio484711_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio484711_PlaylistManager() {
		super("Audio484711_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the playlist being written, so it is not marked
		// cancelled; in any other status a pending or running load is.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the persisted status rather than the field, so it gives the last value written by any
	 * instance; without the key it returns UNKNOWN, and an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (sharedPrefs==null) return status;
		if (sharedPrefs.contains(PREFS_STATUS)) {
			String statusName = sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

    private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Returns null when the load is cancelled or fails, when the playlist is stale or missing, or
	 * on an IO error. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist loadedPlaylist = null;
		// Stored in the field before load starts so onStartCommand and onDestroy can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader==null) return loadedPlaylist;
		try {
			// Taken before load so the age is measured from when loading began.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled()||loader.hasFailed()) return loadedPlaylist;
			long ageMillis =currentTimeMillis-loader.timestamp;
			// With a max age of 86400000 and a timestamp 25 hours old, ageMillis is 90000000, so
			// the status becomes STALE and null is returned; a timestamp in the future gives a
			// negative age and is stale too.
			if (maxPlaylistAgeMillis>0 && (ageMillis<0||ageMillis>maxPlaylistAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {		
				loadedPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		}
		catch (FileNotFoundException ignore) {
			// A missing file is reported as NOT_FOUND, separately from other IO errors.
			setStatus(PlaylistStatus.NOT_FOUND); 
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	private volatile Playlist.PlaylistExpander expander;
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean OK = true;
		// A null playlist or a null or empty filename skips SAVING and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist==null || filename==null || "".equals(filename)) OK = false;
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, which is why onDestroy
			// leaves it alone during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) return;
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				OK = false;
			}
		}
		if (OK) {
			setStatus(PlaylistStatus.SAVED);	
			Intent okIntent = new Intent();
			okIntent.setAction(ACTION_PLAYLIST_SAVED);
			okIntent.addCategory(Intent.CATEGORY_DEFAULT);
			okIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(okIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		}
	}
	
	/**
	 * The field is set first so a following broadcastError reports the new status; commit writes
	 * synchronously, so readStatus in other components sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE_NAME,MODE_PRIVATE);
		if (sharedPrefs==null) return;
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if (prefsEditor==null) return;
		prefsEditor.putString(PREFS_STATUS, status.name());
		prefsEditor.commit();
	}		
	
	/**
	 * Takes its status from the field, so callers set the status before calling this; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);		
	}

	/**
	 * Static so it outlives a single service instance; set after each successful load and expand,
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {		
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;		
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;		
	}

	/**
	 * Set by onStartCommand on the main thread while the worker may be inside a load or expand.
	 */
	volatile private boolean cancelRequested;
	
	@Override
    protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent==null) return;
		String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Set before the filename is checked so isLoadingOrExpanding reports true as soon as
        	// handling starts.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
        	if (filename==null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
        	// Any of the three cancel signals overrides the status loadPlaylist left and sends an
        	// error broadcast instead of a result.
        	if (cancelRequested || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
        	}
        	if (playlist==null) {
            	Intent notLoadedIntent = new Intent();
            	notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(notLoadedIntent);
        	}
        	else {
            	if (playlist!=null) {
                	Intent okIntent = new Intent();
                	okIntent.setAction(ACTION_PLAYLIST_LOADED);
                	okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Stored before the broadcast so receivers calling getLoadedPlaylist get this
                	// playlist.
                	setLoadedPlaylist(playlist);
                	okIntent.putExtra(EXTRA_FILENAME, filename);
                	okIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	broadcastManager.sendBroadcast(okIntent);            		
            	}
            }
        } 
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist priorPlaylist = getLoadedPlaylist();
        	// Expanding needs a playlist already loaded or expanded by an earlier intent.
        	if (priorPlaylist==null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
        	}
        	Playlist playlist = null;
        	String priorPlaylistID = null;
        	if (priorPlaylist!=null) priorPlaylistID = priorPlaylist.id;
        	// Each id defaults to 0, which is never a valid resource id, so getStringArray throws
        	// Resources.NotFoundException unless all four are supplied.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test, but savePlaylist then rejects it with
        	// ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);        	
        	// Checked before the resources are read, so an early cancel avoids the expansion
        	// entirely.
        	if (cancelRequested) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, priorPlaylist.id);
    			return;
        	}
        	else if (priorPlaylist!=null) {
        		Resources res = getResources();
        		if (res!=null) {
            		// Kept in the field so a cancel can reach it; the expanded playlist keeps the
            		// prior id and name.
            		expander = new Playlist.PlaylistExpander(priorPlaylist.id, priorPlaylist.name);
            		if (expander!=null ) {
                		String filesArr[] = res.getStringArray(filesResId);
                		String titlesArr[] = res.getStringArray(titlesResId);
                		String descriptionsArr[] = res.getStringArray(descriptionsResId);
                		String trackTypesArr[] = res.getStringArray(trackTypesResId);
                		// Carries the author, category, description and language over into the
                		// expanded playlist.
                		expander.author = priorPlaylist.author;
                		expander.description = priorPlaylist.description;
                		expander.category = priorPlaylist.category;
                		expander.language = priorPlaylist.language;
                		playlist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
            		}
            	}
        	}
        	// A cancel that arrives during expand is only noticed here, after expand and build
        	// return.
        	if ((expander!=null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, priorPlaylistID);
    			return;
        	}
        	// Order matters: status EXPANDED, AudioService notified, static playlist replaced,
        	// broadcast sent, then the optional save, which moves the status on to SAVED or
        	// ERROR_SAVING.
        	if (playlist!=null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(playlist);
        		if (playlist!=null) {
                	Intent okIntent = new Intent();
                	okIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                	okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	setLoadedPlaylist(playlist);
                	okIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);        			
                	broadcastManager.sendBroadcast(okIntent);            		
            	}
        		if (saveAfterExpanding) savePlaylist(playlist, saveToFilename);
        	}
        	else {
        		// A null result, including when getResources returns null, is reported as
        		// ERROR_EXPANDING.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, priorPlaylistID);
        		return;
        	}    				
        }
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever the static field holds; with nothing loaded this ends in
        	// ERROR_SAVING.
        	savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent; the CANCEL intent itself is still queued and
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader!=null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander!=null) expander.cancel();
			// Stops the service, so onDestroy runs and cancels any pending or running loader and
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
