/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action and reporting each outcome as a local broadcast. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll progress through readStatus and the isLoading, isExpanding and isSaving
 * helpers. The playlist being worked on is kept in a static field shared by every instance; expand
 * and save read it, so they report an error unless a load, expand or setPlaylist has filled it
 * first. Cancel requests are handled on the main thread in onStartCommand, which sets a flag and
 * stops the running loader or expander; onHandleIntent checks for this once the work returns.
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

public class Audio484719_PlaylistManager
  extends IntentService
{
  /**
   * Each action and broadcast string below starts with this prefix; getActionPrefix returns it.
   */
  static final String ACTION_BASE = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.";
  static final String ACTION_LOAD = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.SAVE";
  static final String ACTION_EXPAND = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.EXPAND";
  static final String ACTION_CANCEL = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Zero or a negative value turns off the age check in loadPlaylist; if the extra is absent, a
   * load uses DEFAULT_MAX_AGE_MILLISECS.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = "com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS";
  private static final String PREFS_NAME = "com.dev.app.nabil.cha3il.Audio484719.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is widened
   * to long.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  
  // Playlist most recently loaded or expanded.
  private static Playlist currentPlaylist;
  
  // Work in progress, also accessed from the main thread by onStartCommand()
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Created on the worker thread during an expand, but read on the main thread by onStartCommand
   * and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Never cleared in this class, so once a cancel arrives, every later load or expand handled by
   * this same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
   * it, so broadcasts stay within the app process.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send its
   * name as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status;
  
	public Audio484719_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super( "Audio484719_PlaylistManager" );
		
		// Assigned directly rather than through setStatus, so the stored preference keeps the
		// previous run's value until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix()
	{
	    return ACTION_BASE;
	}
    
    static Intent buildLoadIntent( Context applicationContext, String filename )
    {
        final Intent result = new Intent( ACTION_LOAD, null, applicationContext, Audio484719_PlaylistManager.class );
        result.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 skips the staleness check, so a saved playlist loads whatever its age.
        result.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return result;
    }
    
    static PlaylistStatus readStatus( ContextWrapper applicationContext )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = applicationContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        // A missing key yields UNKNOWN; a stored string that is not an enum constant name would
        // make valueOf throw IllegalArgumentException.
        if( settings != null && settings.contains( PREFS_STATUS ) )
        {
            result = PlaylistStatus.valueOf( settings.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return result;
    }
    
    /**
     * Loads, expands or saves the current playlist. Broadcasts an intent when done.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            
            if( ACTION_LOAD.equals( action ) )
            {            	
            	// LOADING is stored before the filename is checked, so isLoading reports true as
            	// soon as the request starts.
            	setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
                
                // A null filename gives an error broadcast with no EXTRA_FILENAME, since
                // broadcastError skips null values.
                if( filename == null || "".equals( filename ) )
                {
                	setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    // Blocks this worker thread; for not-found, stale and failed loads it returns
                    // null and has already stored the matching status.
                    final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
                    // Cancellation takes precedence over a successful load; by this point
                    // loadPlaylist may already have stored FRESH and notified AudioService.
                    if( cancelled || ( ( loader != null && loader.isCancelled() )
                                       || ( expander != null && expander.isCancelled() ) ) )
                    {
                    	setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( playlist != null )
                    {
                        if( playlist != null )
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            
                            // The shared playlist is replaced only on success, so a failed or
                            // cancelled load leaves the previous playlist in place.
                            currentPlaylist = playlist;

                            broadcast.putExtra( EXTRA_FILENAME, filename );
                            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            
                            broadcaster.sendBroadcast( broadcast );
                        }
                    }
                    else
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    	
                    	// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
                    	// loadPlaylist, which lets receivers tell the cases apart.
                    	broadcast.putExtra( EXTRA_STATUS, status.name() );
                    	broadcast.putExtra( EXTRA_FILENAME, filename );
                    	
                    	broadcaster.sendBroadcast( broadcast );
                    }
                }
            }
            else if( ACTION_EXPAND.equals( action ) )
            {
            	// While EXPANDING is stored, isLoading and isSaving also return true.
            	setStatus( PlaylistStatus.EXPANDING );
            	
            	Playlist playlist = getCurrentPlaylist();
            	
            	if( playlist != null )
            	{
                	String playlistId = playlist.id;
                	
                    // Every id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException if a sender left one out.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                    // Needs the flag to be true and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                     
                    Playlist expandedList = null;

                    // A cancel that arrived earlier ends the request here, before any resources
                    // are read, and the shared playlist is left unchanged.
                    if( cancelled )
                    {
                    	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else
                    {
                        if( playlist != null )
                        {
                        	Resources resources = getResources();
                            if( resources != null )
                            {
                                // Stored in the field before expand runs, so a cancel on the main
                                // thread can reach it during the expand.
                                expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                                if( expander != null )
                                {
                                    final String[] files = resources.getStringArray( filesResId );
                                    final String[] titles = resources.getStringArray( titlesResId );
                                    final String[] descriptions = resources.getStringArray( descriptionsResId );
                                    final String[] trackTypes = resources.getStringArray( trackTypesResId );
                                    // Carries the author, category, description and language
                                    // over into the expanded playlist.
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.language = playlist.language;
                                    // If the expand is cancelled partway, the check below reports
                                    // cancellation whether or not build returned a list.
                                    expandedList = expander.expand( files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }
                    }
                    // Checked before expandedList, so a cancel wins even when a list was built.
                    if( expander != null && expander.isCancelled() )
                    {
                    	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        // Uses the id captured before expanding, which is the id of the playlist
                        // as it was before the expand.
                        broadcastError( null, playlistId );
                    }
                    else if( expandedList != null )
                    {
                    	// Order: status EXPANDED, then AudioService is notified, then the shared
                    	// playlist is replaced and PLAYLIST_EXPANDED is sent; any save follows, so
                    	// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                    	setStatus( PlaylistStatus.EXPANDED );
                    	
                    	AudioService.onPlaylistExpanded( expandedList );
                        
                        final Intent broadcast = new Intent();
                        broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        
                        currentPlaylist = expandedList;

                        broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedList.id );
                        broadcaster.sendBroadcast( broadcast );
                        
                        if( savePlaylistAfterExpanding )
                        {
                            savePlaylist( expandedList, fileName );
                        }
                    }
                    else
                    {
                    	// Reached when no list was built, for example when getResources returned
                    	// null.
                    	setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
				}
                else
                {
                	// With no current playlist, the error broadcast carries neither a filename nor
                	// a playlist id.
                	setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( ACTION_SAVE.equals( action ) )
            {
            	// onDestroy checks for SAVING so it does not cancel the loader that is writing the
            	// file.
            	setStatus( PlaylistStatus.SAVING );
                
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                // Saves whatever playlist is current; a null playlist or a missing filename makes
                // savePlaylist store ERROR_SAVING and broadcast an error.
                savePlaylist( playlist, filename );
            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // This will be handled differently in onStartCommand()
            }
        }
    }
   
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy()
    {
        // While saving, the loader wraps the playlist being written and is left alone; otherwise a
        // pending or running load is marked cancelled.
        if( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) )
        {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if( expander != null && ( expander.isRunning() || expander.isPending() ) )
        {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
    	// Cancelling is handled here rather than in onHandleIntent(): set a flag that is
    	// checked once loading or expanding completes, and stop any work in progress
    	if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
    	{
        	// Runs on the main thread while the worker may still be inside onHandleIntent; the
        	// volatile fields make these writes visible to it.
        	cancelled = true;
        	
            if( loader != null )
            {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if( expander != null )
            {
            	expander.cancel();
            }
            // Asks the service to stop; the cancelled load or expand still returns and broadcasts
            // its cancellation.
            stopSelf();
    	}
        // Cancel intents are also passed on and queued for onHandleIntent, where the ACTION_CANCEL
        // branch does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file. The
     * status is set for each case except the first.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        Playlist result = null;
        
        // Stored in the field before load runs, so onStartCommand can mark it cancelled during the
        // load.
        loader = new Playlist.PlaylistLoader();
        if( loader != null )
        {
            try
            {
                // Captured before the load, so the age is measured from the moment the request
                // started.
                final long now = System.currentTimeMillis();
                
                loader.load( this, filename );
                
                if( loader.isCancelled() || loader.hasFailed() )
                {
                    // Cancelled or error loading
                    if( loader.hasFailed() )
                    {
                    	setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                }
                else
                {                
                    // With a max age of 86,400,000 and an age of 90,000,000 the playlist is STALE;
                    // a timestamp later than now gives a negative age, which is also treated as
                    // stale.
                    final long playlistAge = now - loader.timestamp;
                    if( maxAgeMillisecs > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillisecs ) )
                    {
                    	setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        result = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        
                        // Notifies AudioService before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded( result );
                    }
                }
            }
            catch( final FileNotFoundException exc )
            {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to get its own NOT_FOUND status.
            	setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( final IOException exc )
            {
                exc.printStackTrace();
                
            	setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }
    
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        // Empty or null inputs fail at once with ERROR_SAVING and never reach the loader.
        if( playlist == null || filename == null || "".equals( filename ) )
        {
        	setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
        else
        {
        	setStatus( PlaylistStatus.SAVING );
            
            // Replaces the loader field with one that wraps the playlist to be written, so a later
            // cancel or onDestroy acts on this loader.
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader != null )
            {
                try
                {
                    loader.save( this, filename );
                    
                    // SAVED is stored only after save returns without an exception.
                    setStatus( PlaylistStatus.SAVED );
                    
                    final Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    
                    broadcast.putExtra( EXTRA_FILENAME, filename );
                    
                    broadcaster.sendBroadcast( broadcast );
                }
                catch( final IOException exc )
                {
                    exc.printStackTrace();
                    
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }
            }
        }
    }
    
    private void setStatus( final PlaylistStatus status )
    {
    	this.status = status;
    	// commit writes synchronously, so once setStatus returns, readStatus in other components
    	// sees the new value.
    	final SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    	if( settings != null )
    	{
	        final SharedPreferences.Editor editor = settings.edit();
	        if( editor != null )
	        {
	            editor.putString( PREFS_STATUS, status.name() );
	            editor.commit();
	        }
    	}
    }
    
    private void broadcastError( String filename, String playlistId )
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        
        // Sends the current status, which is why every caller calls setStatus before
        // broadcastError.
        broadcast.putExtra( EXTRA_STATUS, status.name() );
        
        if( filename != null )
        {
            broadcast.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null )
        {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        
        broadcaster.sendBroadcast( broadcast );
    }
    
    /**
     * Static and held only in memory, so it outlives this service but not the process. It is null
     * until a load, an expand or setPlaylist().
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Installs a playlist that later expand and save requests will act on, without a load.
     */
    static void setPlaylist( Playlist playlist )
    {
    	currentPlaylist = playlist;
    }
     
    static boolean isExpanding( ContextWrapper applicationContext )
    {
    	return ( readStatus( applicationContext ) == PlaylistStatus.EXPANDING );
    }
    
    static boolean isLoading( ContextWrapper applicationContext )
    {
    	final PlaylistStatus status = readStatus( applicationContext );
    	// EXPANDING counts as loading as well as expanding.
    	return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }
    
    static boolean isSaving( ContextWrapper applicationContext )
    {
    	final PlaylistStatus status = readStatus( applicationContext );
    	// EXPANDING also counts as saving, since an expand may end with a save.
    	return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }
}
