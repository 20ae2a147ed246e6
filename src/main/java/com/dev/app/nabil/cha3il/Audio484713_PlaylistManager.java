/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each request is picked
 * by an action string built from getActionPrefix(). Every step records a PlaylistStatus in the
 * status field and also in private SharedPreferences under "STATUS", so the static isLoading,
 * isSaving and isExpanding can read it from any context. Results go out as local broadcasts, and
 * load and expand results also go to AudioService. A successful load or expand stores the result
 * in the static currentPlaylist, which EXPAND and SAVE then read, so one of those (or
 * setCurrentPlaylist) must run first. CANCEL is handled on the main thread in onStartCommand,
 * which sets flags the worker checks between steps.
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

public class Audio484713_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate, and every broadcast of this class goes through it, so receivers must
	 * register with LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the latest loader, or the saver from savePlaylist, so that onStartCommand and
	 * onDestroy can mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a service instance that stops between intents, for as long
     * as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Starts as UNKNOWN for each instance, and updateStatus keeps it equal to the stored
     * preference value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio484713_PlaylistManager() {		
		super("Audio484713_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check; a LOAD intent without this extra
	 * would instead use the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context                   context,
                                   String                    filename
		                          ) {
		
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio484713_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // always load
		
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader condition
	 * below is not met. The loader is kept in the loader field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String fileName,
		                          long   maxAgeMillSecs
		                         ) {
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is read before load, so the file age also counts the time the load
				// took.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    // For example, with a maxAge of 86400000 and a file timestamp two days old,
				    // fileAge is 172800000, which is larger than maxAge, so the result is STALE
				    // and null. A timestamp in the future gives a negative age and is also treated
				    // as stale.
				    long fileAge = now - loader.timestamp;
				
				    if ((maxAgeMillSecs > 0) && 
				        (fileAge < 0 || fileAge > maxAgeMillSecs)
				       ) {
				    	updateStatus(PlaylistStatus.STALE);
				    	
				    	return null;
				    }
				    
				    Playlist playlist = loader.createPlaylist(this);
				    
				    updateStatus(PlaylistStatus.FRESH);
				
				    // AudioService learns of the playlist before onHandleIntent sets
				    // currentPlaylist or broadcasts.
				    AudioService.onPlaylistLoaded(playlist);
				
				    return playlist;
				}
				else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fne) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}

    /**
     * Returns UNKNOWN when the key has never been written. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return storedStatus;
	}

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example prefix +
     * "action.LOAD".
     */
    public static String getActionPrefix() {
		return "com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist, or a null or empty fileName, skips straight to the ERROR_SAVING path. An
     * IOException from save goes the same way, so each call ends in either SAVED with
     * PLAYLIST_SAVED or ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist              playlist,
            		          String                fileName
            		         ) {
    	
		boolean savedPlaylist = false;
		
		if (    playlist  != null
    		 && fileName  != null
		     && !"".equals(fileName)
		    ) {
			updateStatus(PlaylistStatus.SAVING);
			
            // Stored in the loader field as well, but onDestroy leaves the loader alone while the
            // status is SAVING.
            Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
			
			if (saver != null) {
				try {
					saver.save(this, fileName);
					
					updateStatus(PlaylistStatus.SAVED);
					
					// Tell the world
				    Intent broadcastIntent = new Intent();
			    
				    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    
                    broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", fileName);
				    
				    broadcaster.sendBroadcast(broadcastIntent);
				    
				    savedPlaylist = true;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();				
				}
			}
		}
		
		if (!savedPlaylist) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here, in which case broadcastError leaves out the FILENAME
            // extra.
            broadcastError(fileName, null);
		}		
	}
	
	/**
	 * The field is set first and then the preference. commit() writes synchronously, so a
	 * readStatus that runs after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		
		this.status = status;
		
		prefs = getSharedPreferences("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * The STATUS extra comes from the current status field, so each caller sets the specific error
     * status with updateStatus just before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so either check reports
	 * true while an expansion runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (    currentStatus == PlaylistStatus.LOADING 
				 || currentStatus == PlaylistStatus.EXPANDING
			   );
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (    currentStatus == PlaylistStatus.SAVING
				 || currentStatus == PlaylistStatus.EXPANDING
			   );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the saver, which is left to finish. In any other
		// status, a running or pending loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (   loader != null
			    && (   loader.isRunning()
			    	|| loader.isPending()
			       )
			   ) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (   expander != null
			&& (   expander.isRunning() 
				|| expander.isPending()
			   )
		   ) {
				  expander.cancel();	    
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
		        // When the extra is absent, files older than one day count as stale.
		        long maxAgeMillSecs = intent.getLongExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                                                  86400000L);  // one day
						
				if (   filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					
                    broadcastError(filename, null);
                    
				    return;
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillSecs);
					
					// A CANCEL can arrive while loadPlaylist runs, so the flags are checked
					// afterwards. A cancelled run reports CANCELLED_LOADING even when a playlist
					// was returned.
					if (    !cancelled
						 && (   loader  == null
						     || !loader.isCancelled()
						    )
						 && (   expander == null
						     || !expander.isCancelled()
						    )
						) {
						if (playlist != null) {
						    if (playlist != null) {
							    // Tell the world
						    	Intent broadcastIntent = new Intent();
							    
							    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    
						        // currentPlaylist changes only on this success path, so a failed
						        // or stale load keeps the previous playlist.
						        currentPlaylist = playlist;						    
							
							    broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
							    broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							    
					            broadcaster.sendBroadcast(broadcastIntent);
						    }
							
							return;
						}
						else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// For a null playlist that was not cancelled, this carries STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", status.name());
						    broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);

						    broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						
                        broadcastError(filename, null);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from a snapshot of currentPlaylist and copies its language,
				// author, description and category.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				
				if (oldPlaylist != null) {
				    String playlistId;	
					playlistId = oldPlaylist.id;
					
					// Each id defaults to 0, which is not a valid resource, so getStringArray
					// below throws Resources.NotFoundException unless the caller supplies all four
					// ids.
					int filesResId        = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",       0);
				    int titlesResId       = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",      0);
				    int descriptionsResId = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				    int trackTypesResId   = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				    
				    String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
				    
				    // An empty filename turns saving off. A null filename passes this test and
				    // reaches savePlaylist, which then records ERROR_SAVING.
				    boolean saveAfterExpanding = (   !"".equals(filename)
				                                  && intent.getBooleanExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				                                                             false)
				                                 );
				
				    // A cancel that arrived before expansion started ends the request with
				    // CANCELLED_EXPANDING and the old playlist's id.
				    if (cancelled) {
					    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
                        broadcastError(null, oldPlaylist.id);
                        
                        return;
					}
					else if (oldPlaylist != null) {
					    Resources resources = getResources();
					
					    if (resources != null) {
					    	expander = new Playlist.PlaylistExpander(oldPlaylist.id,
					    			                                 oldPlaylist.name
					    			                                );
					    	
					    	if (expander != null) {
					    		String[] newTracks = resources.getStringArray(filesResId);
					    		String[] titles    = resources.getStringArray(titlesResId);
					    		String[] descr     = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes= resources.getStringArray(trackTypesResId);
					    		
					    		Playlist.PlaylistExpander expanding = expander;
					    		expanding.language = oldPlaylist.language;
					    		expanding.author = oldPlaylist.author;
					    		expanding.description = oldPlaylist.description;
					    		expanding.category = oldPlaylist.category;
					    		
					            newPlaylist = expanding.expand(newTracks,
					    				                   titles,
					    				                   descr,
					    				                   trackTypes
					    				                  ).build();						    
					    	}				    
					    }
					}
					
					// This checks for a cancel that arrived during expand, so a cancelled
					// expansion never replaces currentPlaylist.
					if (    expander != null
						 && expander.isCancelled()
						) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
                        broadcastError(null, playlistId);
					    
						return;
					}
					
				    if (newPlaylist != null) {
					    updateStatus(PlaylistStatus.EXPANDED);
					    
					    AudioService.onPlaylistExpanded(newPlaylist);
					    
					    if (newPlaylist != null) {
					    	// Tell the world
					    	Intent broadcastIntent = new Intent();
						    
						    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					        // currentPlaylist is replaced only after AudioService has been told
					        // about the new playlist.
					        currentPlaylist = newPlaylist;
					        
					        broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						
						    broadcaster.sendBroadcast(broadcastIntent);
					    }
					    
					    // The save runs after the EXPANDED broadcast, so the status moves on to
					    // SAVING and then to SAVED or ERROR_SAVING.
					    if (saveAfterExpanding) {
				    	    savePlaylist(newPlaylist, filename);
					    }
				    }
				    else {
					    updateStatus(PlaylistStatus.ERROR_EXPANDING);
						
                        broadcastError(null, playlistId);
				    }
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					
                    broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds now; when it is null, savePlaylist records
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename  = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do here, appropriate actions have been taken in
				// onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier intent is still being handled on the worker.
		if (   intent != null
			&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())
		   ) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		
		    if (expander != null) {
	            expander.cancel();	    
		    }

		    // stopSelf() without a start id stops the service even with intents still queued, and
		    // onDestroy then repeats the cancel on the loader and the expander.
		    stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
