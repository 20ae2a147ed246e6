/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads. onCreate builds the list from
 * resource arrays or asks Audio484724_PlaylistManager to load or expand it. Those results arrive
 * as local broadcasts that replace the shared playlist field and hand it to the service. onStart
 * binds both services and registers the receivers; onStop saves the list, cancels the cache sync
 * and undoes both. Playback broadcasts drive the seek bar, times, title and play/pause buttons,
 * and per-track context actions cover sound settings, sharing, downloads and a track info dialog.
 */
package com.dev.app.nabil.cha3il;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.app.nabil.cha3il.AudioService.PlaybackState;
import com.dev.app.nabil.cha3il.Playlist.RepeatMode;
import com.dev.app.nabil.cha3il.Playlist.PlaybackMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons
 * and every PlaylistAdapter row report back into onClick, onItemClick and onCreateItemContextMenu
 * here.
 */
public class Audio484724
    extends
        AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills the
     * dialog by switching on these two values.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * These codes serve twice: as pendingPermissionType while a request is open, and as the
     * runtime permission request code, so onRequestPermissionsResult can map the code back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * startActivityForResult code for the system write-settings screen; onActivityResult matches
     * on it to resume the pending sound request.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Static, so one instance is shared by every Audio484724 created in the process;
     * isParentReachable asks it with the "material" key.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * Stays -1 until onCreate resolves the app name resource through AppUtils; the share actions
     * use it for their fallback text.
     */
    int appTitleRes = -1;

    /**
     * Maps a RingtoneManager type to the localized label shown in setAsSound's error toasts. Any
     * other value throws IllegalArgumentException; setAsSound is only ever called with the three
     * constants handled here.
     */
    private String getRingtoneTypeName(int type)
    {
        int res;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Stores statusText even when the view is missing, because onSaveInstanceState saves it and
     * several handlers compare it with the no_track string. The view is looked up lazily since
     * onStop and playTrack reset trackTitleView to null.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds the share text for one item. With title "Song", album "A", no artist and year "2001"
     * the result inside the listening_to string is "Song (A, 2001)", followed by a space and the
     * uri when hasShareableUri is true. A null item gives an empty description, which is still
     * passed through listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;

                // These flags choose the bracket contents: album leads when present, otherwise
                // artist, otherwise the date alone; with none of them no brackets are added.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                s = item.title;
                if (hasAlbum || hasArtist || hasDate)
                {
                    s += " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasDate)
                            s += ", " + date;
                    }
                    else if (hasArtist)
                    {
                        s += artist;
                        if (hasDate)
                            s += ", " + date;
                    }
                    else if (hasDate)
                    {
                        s += date;
                    }
                    s += ")";
                }

                // The uri is added only for items that report a shareable uri, separated from the
                // title part by one space.
                if (item.hasShareableUri())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone becomes the description, and this branch does not
                // check hasShareableUri.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    s = item.uri;
            }
        }

        // The description is wrapped in the listening_to format string in every case, including
        // when it is empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Hold the sound request across asynchronous steps (rationale dialog, system settings screen,
     * runtime permission prompt); -1 in both means nothing is pending, and each outcome path
     * resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second stage of setting a sound, after write-settings access is settled. It records the
     * request first, because the asynchronous permission paths read the track index back from
     * pendingTrackIndex. With storage permission already granted it calls setAsSound straight
     * away.
     */
    private void setSoundWithPermission(final int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        int writePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the method returns early; the sound is then set from
        // onRequestPermissionsResult once the user answers.
        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the confirm dialog runs first; OK issues
            // the request with pendingPermissionType as code, and Cancel, another button or
            // dismissal clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio484724.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // The request code equals the requested type, which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return;
        }

        // pendingTrackIndex was set from the index argument at the top, so it equals index here;
        // an unknown type matches no case and just clears the pending state.
        switch (type)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is finished here, so the pending fields go back to -1 and a later settings
        // result cannot replay it.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: mounted
     * external storage, a playlist, a valid index, a non-live item and, for ringtones only, a
     * phone radio. The actual work is done by SetRingtoneService.
     */
    private void setAsSound(int index, int type)
    {
        // The storage check runs before the playlist is touched, so a missing card reports storage
        // even when the index is bad.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            // An invalid index leaves item null and falls to the could-not-get-item toast rather
            // than throwing.
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
                // Live streams have no finite file to assign, so they are refused with a toast
                // naming the requested sound type.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds are
                // still allowed on devices where hasTelephony is false.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the RingtoneManager type
                // as extras; its result comes back as a local broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio484724_PlaylistManager to read the saved JSON playlist, with the given age limit
     * as an extra. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, which registers in onStart.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.LOAD",
            null, this, Audio484724_PlaylistManager.class);

        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484724_playlist.json");
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * One Toast is reused, so repeated shuffle or repeat toggles update the same toast instead of
     * stacking new ones.
     */
    private Toast toast = null;

    /**
     * Null or empty text is ignored, which is how setRepeatMode and setShuffleMode skip the toast
     * when called with null from the options menu.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints written by applyTheme and read by the indicator updaters; the indicators show the
     * intended colors only after applyTheme has run at least once.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Header color from onToolbarSwatchReady, also used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Tints the playback controls: primaryColor for play, pause, previous, next and the time and
     * title texts, secondaryColor for the shuffle and repeat indicators. A color of -1 means no
     * swatch color, so the primary text color of the toolbar theme is used; if that theme
     * attribute does not resolve, primaryColor keeps its previous value.
     */
    private void applyTheme(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // The secondary tint starts as the primary one and is replaced only when the toolbar theme
        // resolves, so without a theme both indicators match the other controls.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes),
                primaryColor);
        }

        // Each view is looked up by id and skipped when absent, so layouts without some of these
        // controls still work.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the muted secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Applies player-service broadcasts to the controls. Every broadcast is ignored while
     * isPlaylistActive is false, that is while the service holds a different playlist, so its
     * playback does not show up on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The activity check comes before the action test, so even ERROR and position updates
            // are dropped for a foreign playlist.
            if (!isPlaylistActive())
                return;

            if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
                intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so the sender must put a valid
                // PlaybackState name in the STATE extra.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // A new track is loading: the title is taken from the service, the pause
                    // button shows, blinking stops and the position resets to 0:00 before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideBlink();

                        // seekBar can be null here after onStop cleared it; the Stopped case looks
                        // it up again, this case does not.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // refreshPlayerUi reads duration and position and restarts the once-a-second
                    // progressUpdater.
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    }

                    // onStop sets seekBar to null, so it is looked up again before resetting it to
                    // zero.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();

                        // The title is cleared on stop unless it already shows the no_track text,
                        // which is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While paused the blinker flashes the current time; every other state calls
                    // hideBlink to stop it and leave the time visible.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }

                // Notify the playlist adapter, so it can update item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is applied only while seekBar is cached; a missing extra reads as 0
                // and shows 0:00.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. A real text is blanked when the service is
                // stopped and the title currently shows something other than no_track, so a
                // stopped player does not show a stale title.
                String text = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == PlaybackState.Stopped)
                {
                    // Example: service stopped, title shows "Song A", broadcast text "Song B": the
                    // title becomes empty. If the title showed no_track, "Song B" is shown.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line; a broadcast without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the results of playlist load and expand requests and installs the new playlist in
     * the activity, the adapter and, where appropriate, the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the old one; true when the service has no playlist or holds one that
                // isSameAs ours, and false whenever audioService is null.
                boolean serviceHasOldPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // The stored repeat and shuffle choices are read first and copied onto the
                // received list, so a reload does not reset the user's modes.
                RepeatMode repeat = getRepeatMode();
                PlaybackMode shuffle = getShuffleMode();
                // The manager hands the playlist over through its static current playlist rather
                // than through the intent; a null result leaves everything as it was.
                Playlist received = Audio484724_PlaylistManager.getCurrentPlaylist();
                if (received != null)
                {
                    playlist = received;
                    playlist.repeatMode = repeat;
                    playlist.playbackMode = shuffle;

                    // MergePlaylistWithService carries the service's current track and state into
                    // the new list and passes the list to the service.
                    playlist = MergePlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved straight back through the manager, which also
                    // publishes it as the manager's current playlist.
                    savePlaylist();

                    // audioService is known to be non-null here because serviceHasOldPlaylist is
                    // false when it is null.
                    if (serviceHasOldPlaylist)
                    {
                        // Replace the service's playlist by the new one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Once the list is installed the controls are refreshed, and a paused active
                    // service restarts the time blink.
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the list is rebuilt from the resource arrays
                // through the manager; its answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as PLAYLIST_LOADED but without calling savePlaylist, since
                // expandPlaylist asked the manager to save after expanding.
                boolean serviceHasOldPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeat = getRepeatMode();
                PlaybackMode shuffle = getShuffleMode();
                Playlist expanded = Audio484724_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.playbackMode = shuffle;

                    playlist = MergePlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same service handover as for a loaded list: the service gets the new list
                    // and starts from position 0.
                    if (serviceHasOldPlaylist)
                    {
                        // Replace the service's playlist by the new one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist was delivered.
                stopRefreshAnim();
            }
            else if ("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus; a missing extra is ignored.
                String statusString = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has a visible effect, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands list to the service and carries over the service's current track and player state. If
     * the service holds a different playlist, list is returned untouched and the service keeps its
     * own. Callers assign the playlist field to list before calling, so the matches test
     * compares against list itself.
     */
    private Playlist MergePlaylistWithService(Playlist list)
    {
        // With no service connected, or no list, nothing is merged and the list is returned as it
        // is.
        if (audioService == null || list == null)
            return list;

        // Copy the service's current track and state into the new playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no service playlist the list is handed over as it is, with no track or state
        // carried across.
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(list))
                    return list;

                // The service's own index is trusted only if it points at the item the service is
                // actually playing; otherwise the item is searched in the new list, first as an
                // item and then by uri.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    // The index may be stale, so look the current item up
                    // in the new list
                    if (serviceItem != null)
                    {
                        // Example: the service plays item X at index 4 of its old list; if the new
                        // list holds X at index 2, trackIndex becomes 2, and if neither lookup
                        // finds it, it stays -1 and no current track is set.
                        trackIndex = list.indexOf(serviceItem);
                        if (trackIndex == -1)
                            trackIndex = list.indexOfUri(serviceItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // Only set the current track if it's valid in the new list
                if (list.isValidIndex(trackIndex))
                    list.setCurrentIndex(trackIndex);
            }

            // The player state is copied whenever the service has a playlist, including the path
            // where matches returned true and no track was copied.
            list.playerState = audioService.getState();
        }

        // On every path that reaches here the service receives the list and starts the next track
        // from position 0.
        audioService.setPlaylist(list);
        audioService.startPosition = 0;

        return list;
    }

    /**
     * Reads the repeat mode from getPrefs, defaulting to OFF. valueOf never returns null, so the
     * fallback chain below runs only when getPrefs returns null; a stored name that no longer
     * matches a constant throws.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeString = prefs.getString(PREFS_REPEAT_MODE,
                RepeatMode.OFF.name());
            repeat = RepeatMode.valueOf(repeatModeString);
        }

        // Fallback order: the local playlist, then the service, then OFF.
        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default value and
     * the last fallback.
     */
    private PlaybackMode getShuffleMode()
    {
        PlaybackMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString(PREFS_PLAYLIST_MODE,
                PlaybackMode.SEQUENTIAL.name());
            shuffle = PlaybackMode.valueOf(modeString);
        }

        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.playbackMode;
            else if (audioService != null)
                shuffle = audioService.getPlaybackMode();
            else
                shuffle = PlaybackMode.SEQUENTIAL;
        }
        return shuffle;
    }

    // ====================================================================
    // Playback control UI

    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind request from onStart or playTrack is outstanding, so onStart does not issue
     * a second bind; onStop clears it.
     */
    private boolean serviceStarting = false;
    private AudioServiceReceiver serviceReceiver;

    /**
     * Set when the cache service connects; CacheSyncTask and the download context actions use it,
     * with intent-based fallbacks for several actions while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; the three receivers register with it in onStart and unregister in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cached controls; null means not yet looked up, and the setters look them up on demand.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    private boolean retainingConfig;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Flipped by each blinker tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Switches for the three sound actions; each gates both whether onCreateItemContextMenu adds
     * the entry and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareVisible decides whether the toolbar share action exists; shareEnabled gates the share
     * entry of the row context menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Created with the activity on the main thread, so runnables posted from background metadata
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Binding callbacks for the player service, the point where this screen and the service first
     * share a playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance comes out of the binder's serviceRef; a null result leaves
            // audioService null, which the following checks allow for.
            ServiceBinder binder = (ServiceBinder)(service);
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so they reflect the service's state even if no
            // playlist has been loaded yet.
            refreshPlayerUi();
            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Keep our playlist in sync with the service's playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours is adopted, so both sides mutate one
                // object; an empty or missing service list is replaced by ours; a different
                // non-empty list is left with the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // After adoption the adapter is pointed at the same instance, so row states
                    // follow the service's current track.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From now on, share the service's playlist instance
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service gets our list but playback does not start here, because
                    // auto-resume is switched off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A start-up auto-play request is honoured here when the service connects after
                // the playlist is ready, and cleared so refreshList does not repeat it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; connecting also kicks off the cache sync if the
     * playlist is already present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)(service);
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The shared CACHE_FILENAME becomes the service's current cache, and this screen's own
            // cache file is merged into it.
            cacheService.setCurrent(CACHE_FILENAME);
            cacheService.mergeCache("Audio484724_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the cache state on disconnect; cacheService itself keeps its last value.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick toggles the current time view; hideBlink stops the timer and forces the view
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag flips after the view is updated, so the first tick applies the flag's
                // initial value, which is invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update seek bar progress (only while service is playing)
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable reschedules itself through seekBar, so it stops once the service stops
            // playing or onStop drops the seekBar reference.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 means the position is unknown
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Keep updating only while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when both a service and a local playlist exist and the service's playlist isSameAs
     * ours; most UI updates and the prev and next buttons depend on it.
     */
    private boolean isPlaylistActive()
    {
        boolean active = false;
        if (audioService != null && playlist != null)
        {
            active = playlist.isSameAs(audioService.getPlaylist());
        }

        return active;
    }

    /**
     * Rebuilds the control area from the service. With an active playlist it enables the bar,
     * copies duration, position and title, and installs the seek listener. Otherwise it shows the
     * idle state: disabled bar, 0:00 times, no_track title, no blink. When the layout has no seek
     * bar nothing at all is updated.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Seeking is offered only while the service plays this playlist.
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when none is shown or it shows no_track, so an
                    // error message or a broadcast title stays until replaced.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service reports -1 for an unknown position, which is shown as 0:00 with
                    // the bar at 0.
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The progress updater is started only while playing; Paused and Stopped
                    // states leave the bar where it is.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call, so only one ever reacts
                // to the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags are forwarded; progress set by the code itself does not
                        // cause seeks back into the service.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // With an active playlist the method ends here, so the list is not redrawn on this
                // path.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: no seeking, 0:00 times, the no_track title, and a list redraw so rows
            // drop any playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    // ====================================================================

    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These two keys live in the named file from getPrefs, shared by any activity that opens the
     * same name.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These keys live in the per-activity file from getPreferences, written by
     * savePlaylistPosition; refreshList reads the top index back.
     */
    private static final String PREFS_TOP_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Name set as the cache service's current cache when it connects; the screen's own cache file
     * is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * refreshList or onServiceConnected first has both playlist and service consumes it and resets
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * Looks the total time view up lazily and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle icon in the muted secondary tint; SHUFFLE
     * only switches the tint to primaryColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(PlaybackMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon muted, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Of the two color filters set here, the second call replaces the first, so
                // ALL_TRACKS ends up tinted with primaryColor.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the stored preference, in that order; a null or empty toastText suppresses the toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // commit writes synchronously, so getRepeatMode reads the new value right after this
        // returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator and stores the choice. Switching to SEQUENTIAL only sets the mode fields; this
     * method reorders nothing in that case.
     */
    private void setShuffleMode(PlaybackMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.playbackMode = mode;
            if (mode == PlaybackMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list is treated separately because it may be a different object holding
        // the same tracks.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackMode = mode;
            if (mode == PlaybackMode.SHUFFLE)
            {
                boolean listIdentical = playlist != null ?
                    servicePlaylist.hasSameTracks(playlist) : false;

                // Shuffle the service's playlist only if it isn't the
                // one that was already shuffled above
                if (!listIdentical)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check and
     * rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the playlist is built by the manager rather than directly from resources; decided in
     * onCreate, kept in the saved state, and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter; replaced by the manager receivers, and after
     * onServiceConnected possibly the very instance the service plays.
     */
    private Playlist playlist;

    /**
     * Named private file; repeat and shuffle modes are stored here, unlike the scroll position,
     * which goes to getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row plus the player state and current index, so refreshList
     * can scroll back; called from onPause and before a manual refresh.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView reports -1 when no row is fully visible, for example with one tall row,
            // and that is stored as 0.
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREFS_TOP_INDEX, firstVisibleIndex);

                    // Also save the player state and current track
                    if (playlist != null)
                    {
                        // The state is stored by enum name and the current index as returned, -1
                        // included.
                        PlaybackState status = playlist.playerState;
                        editor.putString(PREFS_PLAYER_STATE, status.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(PREFS_CURRENT_TRACK, trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * player service is doing. It reads the activity's fields from the worker thread and returns a
     * Boolean telling onPostExecute whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reaches the playlist and both services
         * only through this reference.
         */
        Audio484724 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;

            // Set whenever any cache entry is changed, so the UI redraws at most once per pass.
            boolean cacheChanged = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass, so a change during the pass applies only
                // from the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // When the service is playing, its current item determines
                // which list item shows as playing
                if (activity.audioService != null)
                {
                    boolean activePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is compared
                    // instead, so no item counts as the service's current one.
                    AudioItem serviceItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early when onStop cancels the task; entries already handled
                    // keep their changes.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem activityItem = playlist.getItem(i);
                        if (activityItem == null)
                            continue;

                        String uri = activityItem.uri;
                        // Compared with the placeholder from AudioItem.empty() when the playlist
                        // is inactive, so this stays false for every row in that case.
                        boolean serviceCurrent = activityItem.isSameAs(serviceItem);

                        // Only uris the cache already knows are reconciled; tracks without an
                        // entry are skipped in this block.
                        if (activity.cacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone, or any pinned entry while caching
                            // is off, is unpinned.
                            if (cacheItem.pinned)
                            {
                                // With cacheEnabled off, this is false for every item, so every
                                // saved entry is marked unsaved.
                                boolean exists = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!exists)
                                {
                                    activity.cacheService.setPinned(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is pinned when its file exists and reset to
                                // NONE otherwise; either way the entry counts as changed.
                                boolean exists = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (exists)
                                    activity.cacheService.setPinned(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                cacheChanged = true;
                            }

                            // Start queued downloads
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded only with auto-download on and only
                            // for downloadable, non-live items.
                            if (autoDownload &&
                                cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (activityItem.isDownloadable() && !activityItem.type.isLiveStream())
                                {
                                    activity.cacheService.download(activityItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // Example: track 3 was STREAMING but the service has moved to
                                // track 4, so track 3 is set to STOPPED; every row gets this when
                                // the playlist is not the service's.
                                if (!activePlaylist || !serviceCurrent)
                                {
                                    // No longer playing
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // Save state of playing track
                        if (activePlaylist && serviceCurrent)
                        {
                            // The service's current track is stamped STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its entry
                            // untouched.
                            boolean isPlaying = activity.audioService.isPlaying();
                            if (isPlaying)
                            {
                                CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                                activity.cacheService.setStatus(uri, cacheState);
                                cacheChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the pinned and DOWNLOADED reconciliation
                    // runs: no downloads start and no play states are written.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                boolean exists = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!exists)
                                {
                                    activity.cacheService.setPinned(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (exists)
                                    activity.cacheService.setPinned(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so the untyped AsyncTask can return the flag through Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean cacheChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && cacheChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stays set after the task finishes, so startCacheSync runs the sync at most once between two
     * onStop calls, which clear it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingCacheTask;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Last text given to setTrackTitle; it is saved and restored across recreation and compared
     * against no_track by the receivers and refreshPlayerUi.
     */
    private String statusText;

    /**
     * startProgress records a refresh animation requested before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgress;

    /**
     * Whether the refresh action stays in the options menu; true when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Bundle keys for the menu and status fields saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Builds the string "audio_event" from its two literal parts.
     */
    private static String getEventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio484724_activity_title);
    }

    /**
     * Expands the refresh item's action view as the busy indicator, or remembers the request in
     * startProgress when the menu has not been created yet.
     */
    private void startRefreshAnim()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    /**
     * Collapses the indicator if there is one and drops any remembered request, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnim()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgress = false;
    }

    /**
     * Rebuilds the playlist from the track resource arrays in Audio484724_PlaylistManager. A
     * Playlist carrying only path, modes and owner is published as the manager's current playlist,
     * then the EXPAND request carries the resource ids; the result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio484724_PlaylistManager.class);

        // Unlike the non-expandable path in onCreate, fromResources is not called here; the track
        // arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio484724/playlist_916103_532887_484724";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Published before startService so the manager finds this playlist when it handles the
        // request.
        Audio484724_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio484724_track_files);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio484724_track_titles);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio484724_track_descriptions);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio484724_track_types);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484724_playlist.json");
        // Makes the manager save the expanded list, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnim();
    }

    /**
     * Pushes the current playlist into the adapter, restores the saved scroll position, starts the
     * cache sync and, with a connected service, handles a pending auto-play request. Without a
     * RecyclerView it does nothing.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio484724));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved top row comes from getPreferences, defaulting to 0, which scrolls to the
        // start.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int topVisibleIndex = prefs.getInt(PREFS_TOP_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topVisibleIndex);
        }

        // Does nothing while the cache service is unbound; the cache connection callback starts it
        // later in that case.
        startCacheSync();

        // Without a service the auto-play request stays pending for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; otherwise the request is dropped. Example: the service is playing
                // another list, so nothing starts and autoPlayTrack goes back to -1.
                if ((audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private boolean autoPlayPending;

    /**
     * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask == null && playlist != null && cacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Saves through the manager service, which reads the list from its static current playlist
     * rather than from the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.SAVE",
            null, this, Audio484724_PlaylistManager.class);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484724_playlist.json");

        // Published before the request, so the manager saves this exact list.
        Audio484724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a track: sets it as current, hands the playlist to the service and sends the play
     * action with the index. Nothing happens when the adapter has no item at that index or no
     * service is connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is taken from the adapter rather than the playlist; a null adapter means no
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // The service gets this playlist before the play intent so the index refers to the
            // right list.
            audioService.setPlaylist(playlist);

            // Force stop
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The action comes from the service instance, and the same intent both starts the
            // service and, if needed, binds it.
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            // While bound the controls refresh at once; otherwise they refresh when
            // onServiceConnected runs.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /* =============================== */
    /* For displaying track information */
    /* =============================== */

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Keys under which the track info fields are saved, so the dialog's contents survive
     * recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_Y = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Vertical scroll of the info dialog, saved on recreation and reapplied in onPrepareDialog;
     * showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; onCreate uses
     * it to decide the playlist load age.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; it is saved as a Parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * Restored from and saved to the bundle; hasNewHtml compares item uris against it.
     */
    volatile String lastBadHtml;

    /**
     * The running metadata task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoLoader pendingTask;

    /**
     * Inflated in onCreateDialog and filled each time in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * True for any non-null string that differs from lastBadHtml, so with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when metadata is ready, possibly off the main thread, so the UI work is posted to
     * uiHandler. The pending fields are cleared at once, before the posted work runs.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing these first means a recreation from here on does not restart the fetch.
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the info dialog appears so both are
                    // not shown together.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcastInfo = "";

                    // No stream data: the title is the item's own title and the stream section
                    // stays empty, which hides it.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio X".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                            (item.title + nl + nl + info.getSongTitle()) : item.title;

                        // Five lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the toolbar menu from audio_list_options_menu, then adjusts the share and refresh
     * entries to the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A visible share action is forced into the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a refresh animation requested
        // before the menu existed starts now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress)
                startRefreshAnim();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView's no-position value -1, are ignored.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; previous and next go to
     * the service when it plays this list and otherwise just move the local current track; the
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and sends the current index, or 0 without a
            // playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // With the service on another list, only the local current track moves and the rows
            // redraw; nothing starts playing.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE even
            // before a playlist exists.
            if (getShuffleMode() == PlaybackMode.SEQUENTIAL)
                setShuffleMode(PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the controls and list, restores the saved state, then picks how the playlist
     * arrives: wait for a manager already working, ask it to load, or build the list directly from
     * resources. The theme is applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio484724_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Must set include layout before inflating it, or inflate will fail
            viewStub.setLayoutResource(R.layout.music_controls);

            // NO_ID makes the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);

            // If inflation returns nothing the stub is hidden, and the control lookups that follow
            // find nothing.
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The list view is required: it is used without a null check here and elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (appTitleRes == -1)
            appTitleRes = AppUtils.getAppNameRes(this);

        boolean trackInfoRequested = false;

        // A dialog that was showing or a fetch that was under way sets trackInfoRequested, which
        // later makes the load use an age limit of 0.
        if (savedInstanceState != null)
        {
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoRequested;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A restored pending item means the metadata fetch was interrupted; onPrepareDialog
            // starts it again when the dialog is shown.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_Y);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title is applied at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // AutoPlayTrack is read on every creation, so a recreated activity sees the extra of its
        // original intent again.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made; its result
        // arrives through the receiver registered in onStart.
        boolean loadingOrExpanding = Audio484724_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingOrExpanding)
        {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio484724_track_types,
                    R.array.Audio484724_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion in progress shows the refresh animation; a plain load does not.
            if (Audio484724_PlaylistManager.isExpanding(this))
                startRefreshAnim();
        }
        else
        {
            // The expandable check reads the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio484724_track_types,
                R.array.Audio484724_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // The MAX_AGE_ONE_DAY_MILLISECS limit applies normally; 0 is passed while the
                // track info dialog is showing or requested.
                if (!this.showingTrackInfo && !trackInfoRequested)
                    loadPlaylist(Audio484724_PlaylistManager.MAX_AGE_ONE_DAY_MILLISECS);
                else
                    loadPlaylist(0);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio484724.this);
                expander.path = "Audio484724/playlist_916103_532887_484724";
                expander = expander.fromResources(this,
                    R.array.Audio484724_track_files, R.array.Audio484724_track_titles,
                    R.array.Audio484724_track_descriptions, R.array.Audio484724_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playbackMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Let the volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, layout);

        WindowManager wm = (WindowManager)getSystemService(
            Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 selects the toolbar theme's colors; onToolbarSwatchReady calls applyTheme again with
        // the swatch color.
        applyTheme(-1);
    }

    private int rotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, layout);
    }

    /**
     * Called with colors taken from the toolbar; -1 for the header leaves the controls' background
     * alone, and -1 for the title makes applyTheme use theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int titleColor)
    {
        if (headerColor != -1)
        {
            toolbarColor = headerColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Runs even when headerColor is -1, so the title color still reaches the controls.
        applyTheme(titleColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The menu item id carries the track index and the group id carries the action. The groups
     * must match those added in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 marks an item that carries no track index, which goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            int menuGroupId = item.getGroupId();
            Intent intent = null;

            switch (menuGroupId)
            {
                // Ringtone
                case 1:
                {
                    // A disabled sound action breaks out of the switch; the method then still
                    // returns true.
                    if (!ringtoneEnabled)
                        break;

                    // Setting system sounds needs write-settings access first; without it the user
                    // is sent to the system screen and onActivityResult continues with
                    // setSoundWithPermission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                    }
                    return true;
                }

                // Notification
                case 2:
                {
                    if (!notificationEnabled)
                        break;

                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }

                // Alarm
                case 3:
                {
                    if (!alarmEnabled)
                        break;

                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    }
                    return true;
                }

                // Show track info
                case 6:
                {
                    // Track info only records the item and shows the progress dialog;
                    // onPrepareDialog for that dialog starts the metadata fetch.
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
                            listItem.type.isLiveStream();
                            pendingItem = listItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }

                // Share
                case 4:
                {
                    if (!shareEnabled)
                        break;

                    // Share builds its text from describeItem and falls back to the app name when
                    // the text is empty.
                    String text = "";
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
                            text = describeItem(listItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }

                    break;
                }

                // Download and play when done
                case 11:
                {
                    // Download-then-play: the play request is wrapped in a PendingIntent and
                    // handed over with the download, to be fired once the file is ready. Only
                    // downloadable, non-live items qualify.
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null &&
                            listItem.isDownloadable() &&
                            !listItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh code from IdGenerator, so a new
                            // request does not reuse an earlier PendingIntent with equal contents.
                            int playRequestCode = IdGenerator.next();

                            String title = listItem.title;

                            intent = new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY",
                                null, this, AudioService.class);
                            intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio484724_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", title);

                            // Lets the service reload the playlist
                            Intent loadIntent = Audio484724_PlaylistManager.createLoadIntent(this,
                                "Audio484724_playlist.json");
                            // A second PendingIntent carries a playlist load request.
                            intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // A null PendingIntent aborts with a toast, and the item still counts
                            // as handled.
                            PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (playIntent == null)
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the uri, the autoplay flag and the play
                            // PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(listItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", listItem.uri);
                                downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }

                    break;
                }

                // Download
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null &&
                            listItem.isDownloadable() &&
                            !listItem.type.isLiveStream())
                        {
                            // Plain download: a direct call when bound, otherwise a DOWNLOAD
                            // intent with autoplay off.
                            if (cacheService != null)
                            {
                                cacheService.download(listItem.uri);
                                return true;
                            }

                            intent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
                }

                // Cancel download
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the action falls
                    // through to the final return true and does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
                            cacheService.cancelDownload(listItem.uri);
                            return true;
                        }
                    }

                    break;
                }

                // Play track
                case 14:
                // Both groups start the track the same way.
                case 15:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause track
                case 16:
                {
                    // Pause applies only when the service plays this list and the row is its
                    // current track.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                        startService(intent);
                        return true;
                    }
                    break;
                }

                // Stop track
                case 17:
                {
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                        startService(intent);
                        return true;
                    }
                    break;
                }

                // Restart track
                case 18:
                {
                    // Restart rewinds the current track of the active list and resets its cached
                    // progress; for another row it only resets the cached progress, which needs
                    // the cache service.
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;

                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (isCurrentItem)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            restarted = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            restarted = true;
                        }

                        // The list redraws so the row shows its reset progress.
                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Delete download
                case 19:
                {
                    // Delete removes the cached file directly when bound, otherwise through a
                    // DELETE intent with the uri.
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(listItem.uri);
                                return true;
                            }

                            intent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", listItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Unknown groups belong to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every case that breaks out of the switch ends here and counts as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the result returns through onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestType, int index)
    {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The same listener serves OK and Cancel; only OK opens the settings screen,
                    // anything else clears the pending request.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
                            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Returning from the write-settings screen, access is checked again with canWriteSettings; if
     * granted and a request is pending, it continues with the storage permission step, otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
            {
                // The pending fields are cleared inside setSoundWithPermission, or in the
                // permission callbacks when a prompt is shown.
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a row's context menu: each entry's group id names the action and its item id carries
     * the row index, which is what onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        // A null item gets a generic header and no track info entry; the sound and share entries
        // are still added.
        AudioItem listItem = playlist.getItem(index);
        if (listItem == null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else
        {
            menu.setHeaderTitle(listItem.title);

            menu.add(6,
                index, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry is offered only on devices with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1,
                index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2,
                index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3,
                index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4,
                index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * For the info dialog, fills each section and hides its heading, rule and text when the value
     * is empty. For the progress dialog, starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every showDialog, so the reused dialog shows the current track info fields.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist, album, year, stream and description follow the same pattern: shown when
                // non-empty, GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // Copied into a final local so the callbacks keep this item even if pendingItem
            // changes.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams go to UrlMetadataTask unless their uri equals lastBadHtml, in which
                // case the dialog opens at once without stream data.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;

                        UrlMetadataTask task = new UrlMetadataTask(new TrackStreamCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Bundled assets are read through an AssetFileDescriptor; other items go to
                    // StreamMetadataTask with their uri.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoResultListener(this, item));
                        pendingTask = task;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "sounds" and uri
                            // "a.mp3" open the asset "sounds/a.mp3".
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoResultListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without a pending item, for example after the fetch fields were cleared,
                // TrackInfoErrorRunnable is posted instead.
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Builds a two-button confirmation; one listener gets both buttons and tells them apart by the
     * which argument, while back or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String msg, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * Creates the two dialogs on first use; their contents are filled or their work started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog = null;

        switch (id)
        {
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog; with no
                // task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any metadata fetch and drops the service reference so late callbacks find nothing to
     * act on.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; items marked unhandled are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = true;

        switch (id)
        {
            // The scroll position is saved before expansion so refreshList can restore it on the
            // rebuilt list.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
            {
                // Scroll to the current track; without one, say there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Repeat options need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            // Both shuffle options apply the mode and then still pass the item to the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(PlaybackMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Stop goes to the service whatever playlist it holds.
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                break;
            }

            // Share prefers what the service is playing, plus a shareable uri; otherwise it
            // describes the playlist's current track, and as a last resort the app name.
            case R.id.share:
            {
                String text = "";

                // When the service has a track, describe what it is playing
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                // Otherwise describe the playlist's current track
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                // With no track text, the share falls back to listening_to with the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }

            default:
                handled = false;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * The pause button shows only when the service is playing and plays this playlist; otherwise
     * play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isServicePlaying)
    {
        // Example: the service plays another list and passes true here, yet isPlaylistActive is
        // false, so the play button stays visible.
        boolean showPause = isServicePlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the blink and forces the time visible, since a tick may have left it hidden; nothing
     * happens while the time view has not been looked up.
     */
    private void hideBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Highlight current item in Shuffle and Repeat submenus
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                PlaybackMode mode = getShuffleMode();
                int id = mode == PlaybackMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    // Unknown repeat modes are shown as OFF.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type. A grant sets the sound for pendingTrackIndex; an
     * empty result array counts as refusal, and the pending fields are cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saving here keeps the scroll position when the screen is left by any route.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current list position
        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again, SAVED reloads with the one-day age limit,
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio484724_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Audio484724_PlaylistManager.MAX_AGE_ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the menu flags and the title so onCreate can rebuild the screen
     * and any pending metadata fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);

        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's live scroll offset is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_Y, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services, registers the three broadcast receivers once each, and
     * refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The preferred player type is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The START intent binds the player unless a bind is done or already requested;
        // onServiceConnected then syncs the playlists.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.dev.app.nabil.cha3il.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its callback begins the cache sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;

        // Each receiver is registered only while its field is null, and onStop nulls it again, so
        // one registration stays active per start.
        if (serviceReceiver == null)
        {
            filter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this shows the idle state; onServiceConnected refreshes
        // again.
        refreshPlayerUi();
    }

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Undoes onStart: saves the list, cancels the cache sync, unbinds both services, unregisters
     * the receivers and drops cached views and the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio484724_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelling and clearing the task lets startCacheSync run a fresh pass after the next
        // start.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets onStart bind again next time.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgress, so a refresh animation is not replayed when the menu is
        // rebuilt.
        stopRefreshAnim();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
