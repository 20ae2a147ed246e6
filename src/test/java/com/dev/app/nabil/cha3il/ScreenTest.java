/*
 * Runs the same screen jobs against each listed screen class. Every test gets a fresh ScreenHost,
 * starts the screen through it, and drives it with taps, clicks, menu items and context menus.
 * Each action is followed by settle, so the services the screen starts have run before the checks.
 * Expected titles, descriptions and files come from the screen's own resource arrays, found by its
 * class name. Dialogs, toasts, media metadata, ringtones and the cache records are checked through
 * Robolectric's shadows.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/* The jobs of a screen that README's "Screens" section lists, for each screen in the build, started
 * as the manifest starts it */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Every test runs once per class, and the name pattern labels each run with the class.
		return Arrays.asList(new Object[][] { { Audio484710.class }, { Audio484711.class }, { Audio484713.class }, { Audio484714.class }, { Audio484717.class }, { Audio484719.class }, { Audio484720.class }, { Audio484721.class }, { Audio484722.class }, { Audio484724.class }, { Audio484725.class } });
	}

	private final Class<? extends AndromoActivity> screenClass;
	private ScreenHost host;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;
	/**
	 * Started only by serveStream and stopped after the test; requests counts the hits so a test
	 * can tell whether the stream was asked again.
	 */
	private HttpServer server;
	private int requests;

	public ScreenTest(Class<? extends AndromoActivity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void startScreen() {
		host = new ScreenHost();
		start();
	}

	/* The screen stops, so its receivers leave the app-wide LocalBroadcastManager before the next test */
	@After
	public void stopScreen() {
		controller.pause().stop().destroy();
		// Only track-info tests start the server.
		if (server != null) server.stop(0);
	}

	private void start() {
		controller = host.start(screenClass);
		screen = controller.get();
	}

	private List<String> arrayOf(String kind) {
		// Arrays are found by name: for Audio484710 the titles are "Audio484710_track_titles". So
		// each screen is checked against its own resources.
		return Arrays.asList(screen.getResources().getStringArray(screen.getResources().getIdentifier(
				screenClass.getSimpleName() + "_track_" + kind, "array", screen.getPackageName())));
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
		// on screen can be tapped.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private AudioItem item(int index) {
		// Tests change fields on the returned item, such as uri and title, and the screen's later
		// lookups use the changed values.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
	}

	private void tap(int index) {
		row(index).performClick();
		host.settle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	/* Long-presses a row and picks the context menu's item with that title */
	private void contextMenu(int index, int title) {
		pick(index, title);
		host.settle();
	}

	/* Picks the item, leaving what it starts to run */
	private void pick(int index, int title) {
		// The long press must be handled. The context menu opens as an AlertDialog whose list
		// entries are MenuItems, matched by their title text.
		assertTrue(row(index).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(screen.getString(title))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + screen.getString(title));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/* The shown track-info dialog's view */
	private View info(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	private String infoText(int id) {
		View view = info(id);
		// A hidden field reads as null, so tests can assert that a piece of info is absent.
		return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
	}

	/* Closes the track-info dialog with its button. Robolectric's ShadowActivity prepares a managed
	 * dialog only when it creates it, where Activity.showDialog prepares it each time: removing it has
	 * the next showDialog create and prepare it again */
	private void closeInfo() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		screen.removeDialog(2);
	}

	/* A live stream's server answering its status page; the stream's uri points at it */
	private void serveStream(AudioItem stream, int code, String status) throws Exception {
		// Port 0 picks a free port. Every request, whatever its path, gets the same code and body
		// and adds one to requests.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			byte[] body = status.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Pointing the item's uri at the server makes the track-info lookup fetch from it.
		stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void open() throws Exception {
		// Starting the screen shows the resource titles in order and writes the screen's own
		// playlist file.
		assertEquals(arrayOf("titles"), ScreenHost.listTitles(screen));
		File saved = new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
		assertTrue(saved.exists());

		// the next start loads the saved file
		controller.pause().stop().destroy();
		host.settle();
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The first title is replaced in the file. The next start showing "Saved title" proves the
		// list came from the file and not from the arrays.
		Files.write(saved.toPath(), json.replace(arrayOf("titles").get(0), "Saved title").getBytes(StandardCharsets.UTF_8));
		start();
		assertEquals("Saved title", ScreenHost.listTitles(screen).get(0));
	}

	@Test
	public void play() {
		// Tapping row 1 plays it. ScreenHost gives every track 60000 ms, so the seek bar's max is
		// 60000 and the total reads 1:00.
		tap(1);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		assertEquals(arrayOf("titles").get(1), host.audio.getCurrentItem().title);
		assertEquals(arrayOf("titles").get(1), text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void transport() {
		tap(1);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		assertTrue(visible(R.id.play));
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		assertTrue(visible(R.id.pause));
		click(R.id.pause);
		// From paused index 1, next moves to 2 and prev back to 1. The stop menu item leaves no
		// current track, shown as no_track with the play button visible.
		click(R.id.next);
		assertEquals(arrayOf("titles").get(2), text(R.id.track_title));
		assertEquals(arrayOf("titles").get(2), host.audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(arrayOf("titles").get(1), host.audio.getCurrentItem().title);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void seek() {
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called as a user drag would call it, with progress 75000 / 2 = 37500 ms.
		// The current time reads 0:37, in whole seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 75000 / 2, true);
		host.settle();
		assertEquals(37500, host.audio.getPosition());
		assertEquals("0:37", text(R.id.time_current));

		// paused, the time blinks
		click(R.id.pause);
		assertTrue(visible(R.id.time_current));
		// While paused, the current time hides after 500 ms and returns 500 ms later. Once playing
		// again it stays visible after a full second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(visible(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(visible(R.id.time_current));
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(visible(R.id.time_current));
	}

	@Test
	public void modes() {
		tap(1);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// The shuffle indicator shows its mode by color filter, so the filter before the change is
		// kept to compare. The repeat indicator is checked by the drawable resource it was made
		// from.
		ColorFilter sequential = shuffle.getColorFilter();
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaybackMode.SHUFFLE, host.audio.getPlaybackMode());
		ColorFilter shuffled = shuffle.getColorFilter();
		assertNotEquals(sequential, shuffled);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// still set on the next start
		controller.pause().stop().destroy();
		host.settle();
		// A fresh screen on the same host shows the same filter and drawable, and the service
		// keeps both modes.
		start();
		assertEquals(shuffled, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals(Playlist.PlaybackMode.SHUFFLE, host.audio.getPlaybackMode());
	}

	@Test
	public void trackInfo() throws Exception {
		// a file by URI: the tags of the file
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextMenu(1, R.string.audio_context_menu_track_info);
		assertEquals(arrayOf("titles").get(1), infoText(R.id.title_text));
		assertEquals("Band", infoText(R.id.artist_text));
		assertEquals("Album", infoText(R.id.album_text));
		assertEquals("1999", infoText(R.id.year_text));
		assertEquals(arrayOf("descriptions").get(1), infoText(R.id.description_text));
		closeInfo();

		// an asset: what the playlist knows of it
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals(arrayOf("titles").get(0), infoText(R.id.title_text));
		assertNull(infoText(R.id.artist_text));
		assertEquals(arrayOf("descriptions").get(0), infoText(R.id.description_text));
		closeInfo();

		// a live stream: its server's status
		serveStream(item(2), 200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
		contextMenu(2, R.string.audio_context_menu_track_info);
		String line = System.getProperty("line.separator");
		assertEquals(arrayOf("titles").get(2) + line + line + "Band - Song", infoText(R.id.title_text));
		String status = infoText(R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
		assertNull(infoText(R.id.artist_text));
	}

	/* Sets whether the app may change the system settings */
	private void allowWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid. MODE_ERRORED makes the screen ask for
		// it, and MODE_ALLOWED lets a sound be set.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void ringtone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_ringtone);

		// the app asks for the write-settings permission, and the settings screen grants it
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The dialog's positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result, and no
		// ringtone is set yet.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		// The op is allowed before RESULT_OK is delivered, so the screen's result handling can set
		// the ringtone that was asked for.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// With the op already allowed, the alarm sound is set without a dialog.
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	/* A live stream can't be a sound, nor can anything without storage */
	@Test
	public void soundRefusals() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 2 is the stream, which is refused with a toast naming the sound kind.
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Unmounted storage refuses even the asset at row 0. Neither refusal starts a service or
		// sets a notification sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void share() {
		contextMenu(1, R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The context menu shares listening_to, formatted with the track's title and file joined
		// by a space.
		String listening = screen.getString(R.string.listening_to, arrayOf("titles").get(1) + " " + arrayOf("files").get(1));
		assertEquals(listening, shared.getStringExtra(Intent.EXTRA_TEXT));

		// nothing playing: the app is shared; playing: the track
		menu(R.id.share);
		// With nothing playing, the share menu names the app.
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(1);
		menu(R.id.share);
		assertEquals(listening, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refresh() {
		AudioItem before = item(0);
		// The refresh item lives in the action bar. Its action view stays expanded while the
		// reload runs and collapses once settle has finished it.
		android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
		MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		// After the reload the first item is a new object, while the titles are unchanged.
		assertNotSame(before, item(0));
		assertEquals(arrayOf("titles"), ScreenHost.listTitles(screen));
	}

	@Test
	public void gotoCurrentTrack() {
		menu(R.id.goto_current_track);
		// Before anything has played, the menu item only toasts no_current_track.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		tap(2);
		// the list shows one row, the first
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is made one row high, so only row 0 is laid out until the menu item scrolls to
		// the playing row 2.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row(0).getHeight()));
		host.settle();
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		assertEquals(0, rows.findLastVisibleItemPosition());
		menu(R.id.goto_current_track);
		assertEquals(2, rows.findLastVisibleItemPosition());
	}

	@Test
	public void rotation() {
		ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		tap(1);
		menu(R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_on);
		contextMenu(1, R.string.audio_context_menu_track_info);

		// recreate builds a new activity instance, so screen is read again from the controller.
		controller.recreate();
		host.settle();
		screen = controller.get();
		assertEquals(arrayOf("titles").get(1), text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.PlaybackMode.SHUFFLE, host.audio.getPlaybackMode());
		// Robolectric keeps managed dialogs in its ShadowActivity, out of the saved state: the dialog is
		// shown again here as Activity.restoreManagedDialogs does
		screen.showDialog(2);
		assertEquals(arrayOf("titles").get(1), infoText(R.id.title_text));
		assertEquals("Band", infoText(R.id.artist_text));
	}

	/* Rotated while an asset's track info is fetched: the progress dialog comes back before the
	 * playlist does */
	@Test
	public void rotationWhileFetching() {
		// pick leaves the lookup unsettled, so the activity is recreated mid-fetch. Progress
		// dialog 3 is shown on the new instance, and settle then completes the lookup into the
		// info dialog.
		pick(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3);
		host.settle();
		assertEquals(arrayOf("titles").get(0), infoText(R.id.title_text));
	}

	/* A failed lookup shows what the playlist knows, and the stream is not asked again; with nothing to
	 * look up, the progress dialog closes with its toast */
	@Test
	public void failedLookups() throws Exception {
		serveStream(item(2), 404, "");
		contextMenu(2, R.string.audio_context_menu_track_info);
		// After the 404 no progress dialog remains, and the info shows only the title with no
		// stream status.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(arrayOf("titles").get(2), infoText(R.id.title_text));
		assertNull(infoText(R.id.shoutcast_text));
		closeInfo();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals(arrayOf("titles").get(2), infoText(R.id.title_text));
		// The second lookup shows the title again while requests stays at 1.
		assertEquals(1, requests);

		// Showing dialog 3 with no lookup pending makes it close at once and toast
		// unable_to_get_track_info.
		screen.showDialog(3);
		host.settle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackWithoutTitle() {
		item(0).title = "";
		contextMenu(0, R.string.audio_context_menu_track_info);
		// An empty title is shown as track_has_no_title.
		assertEquals(screen.getString(R.string.track_has_no_title), infoText(R.id.title_text));
	}

	/* Each start brings the cache's records of the tracks in line with the files and the player */
	@Test
	public void cacheSync() {
		// The record claims pinned and PLAYING, although no file was downloaded and nothing plays.
		host.cache.setPinned(item(1).uri, true);
		host.cache.setStatus(item(1).uri, CacheItem.CacheState.PLAYING);
		// The screen is stopped and restarted, not destroyed. The sync on its next start leaves
		// the record unpinned and STOPPED.
		controller.pause().stop();
		host.settle();
		controller.restart().resume();
		host.settle();
		CacheItem record = host.cache.getCacheItem(item(1).uri);
		assertFalse(record.pinned);
		assertEquals(CacheItem.CacheState.STOPPED, record.state);
	}
}
