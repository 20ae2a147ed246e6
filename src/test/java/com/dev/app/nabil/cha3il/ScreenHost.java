/*
 * Builds one AudioService and one AudioCacheService and registers their binders with the
 * application shadow, so screens that bind get these same instances. settle pumps the main looper
 * and runs each service start the screens made. Starts for the two bound services go to the shared
 * instances; any other service is built fresh. AsyncTask background work runs inline. listTitles
 * reads the titles of a screen's recycler list.
 */
package com.dev.app.nabil.cha3il;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/* Hosts the screens under Robolectric as the system would: it binds the services they bind, runs the
 * services they start, runs their background tasks and delivers their local broadcasts */
final class ScreenHost {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The instances that every binding returns and every start of their class reaches, so tests
	 * can read their state directly.
	 */
	final AudioService audio;
	final AudioCacheService cache;
	/* Robolectric lists a bound service as started too: these bindings are not run as starts */
	private final List<Intent> bindings = new ArrayList<>();
	/**
	 * Incremented on each start settle runs, so every onStartCommand gets a new id.
	 */
	private int startId;

	ScreenHost() {
		// The paused AsyncTask shadow runs each task's background work directly on the calling
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// every track plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		ShadowApplication shadow = shadowOf(app);
		// The audio binding carries the START action. The loop below tells it from the cache's
		// binding, which has no action, by that alone.
		bindings.add(new Intent("com.dev.app.nabil.cha3il.audio.action.START", null, app, AudioService.class));
		bindings.add(new Intent(app, AudioCacheService.class));
		for (Intent binding : bindings) {
			Service service = (binding.getAction() != null) ? audio : cache;
			// Each binding intent is paired with its component and the binder its own service
			// returns.
			shadow.setComponentNameAndServiceForBindServiceForIntent(binding, binding.getComponent(), service.onBind(binding));
		}
		// playTrack binds with its PLAY intent while the screen is not bound yet
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(audio.getPlayAction(), null, app,
				AudioService.class), new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	/* Starts a screen as the launcher does, then lets it settle */
	<T extends Activity> ActivityController<T> start(Class<T> screen) {
		// setup() runs create, start, postCreate, resume and visible; settle then runs what those
		// steps started.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
		settle();
		return controller;
	}

	/* Runs what the screens started until nothing is left to run */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void settle() {
		// Capped at 100 rounds: a longer chain is taken as services starting each other without
		// end, and the test fails.
		for (int round = 0; round < 100; round++) {
			// Idling first delivers pending broadcasts and posted work, which may start more
			// services before the next one is taken.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			// Skipping these keeps a bind from also being run as a start.
			if (isBinding(intent)) {
				continue;
			}
			Class<?> service;
			try {
				service = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (service == AudioService.class) {
				// Starts of the two shared services go to the instances the screens are bound to,
				// not to new ones.
				audio.onStartCommand(intent, 0, ++startId);
			}
			else if (service == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, ++startId);
			}
			else if (IntentService.class.isAssignableFrom(service)) {
				// An IntentService handles the intent on a fresh instance that is then destroyed.
				// Any other service gets a fresh instance and a single start.
				Robolectric.buildIntentService((Class) service, intent).create().handleIntent().destroy();
			}
			else {
				Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, ++startId);
			}
		}
		throw new AssertionError("the services keep starting each other");
	}

	private boolean isBinding(Intent intent) {
		for (Intent binding : bindings) {
			if (binding.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/* The titles the screen's list shows, row by row */
	static List<String> listTitles(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		List<String> titles = new ArrayList<>();
		// A list with no adapter yields no titles.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}
}
