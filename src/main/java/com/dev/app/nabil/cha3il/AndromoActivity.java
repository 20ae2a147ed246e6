/*
 * Provides the shared setup for the app's screens. onCreate first lets the subclass set its
 * layout, then sets up the support action bar from the subclass's answers to isToolbarEnabled and
 * isParentReachable, and finally posts onDelayedAdLoad so that it runs after onCreate returns.
 * ParentReachability checks a screen's parent class names against the package manager.
 */
package com.dev.app.nabil.cha3il;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the screens: sets their content view and toolbar, and offers the hooks they override */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen to go up to */
	public static class ParentReachability {

		/** True when one of the screen's parent classes is a screen of this app */
		public boolean isReachable(AndromoActivity activity, String themeFamily) {
			// Names are tried in array order, and the first one that resolves ends the search with
			// true, so an empty array gives false.
			for (String name : activity.getParentClassNamesArray()) {
				try {
					// getActivityInfo throws NameNotFoundException when no activity component
					// matches the name, and the catch below turns that into a move to the next
					// name.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; onCreate calls it before the screen looks up its views */
	protected abstract void setContentView();

	/** Colours taken from the toolbar's image, -1 for none */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Called once the screen is up, for ads that wait until then */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// getSupportActionBar returns null when the theme provides no action bar, and then both
		// branches are skipped.
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else {
				toolbar.hide();
			}
		}
		// Posting to the decor view queues the call on the main thread, so onDelayedAdLoad runs
		// after onCreate and the current startup work finish, not inside onCreate.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screens inflate their menu themselves; the menu is then shown */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		// Returns true whatever the inflated flag says.
		return true;
	}
}
