/*
 * Finds every activity of this app that answers MAIN with LAUNCHER, starts each through
 * ScreenHost, and prints its title followed by its list's track titles, indented. It makes no
 * assertions of its own; its output is the point.
 */
package com.dev.app.nabil.cha3il;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The start command (README): starts each launcher screen of the manifest and prints its title and list */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	@Test
	@SuppressWarnings("unchecked")
	public void startEachLauncherScreen() throws Exception {
		ScreenHost host = new ScreenHost();
		// setPackage limits the query to this app's own launcher activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo screen : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// The activity's class is loaded by the name the package manager reports.
			Activity activity = host.start((Class<? extends Activity>) Class.forName(screen.activityInfo.name)).get();
			System.out.println(activity.getTitle());
			for (String title : ScreenHost.listTitles(activity)) {
				System.out.println("  " + title);
			}
		}
	}
}
