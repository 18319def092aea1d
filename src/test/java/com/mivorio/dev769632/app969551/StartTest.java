/*
 * Finds the app's launcher activities through the package manager and starts each as a
 * MivorioActivity with a launcher intent. After the host runs, the track list is laid out so its
 * rows exist, and the action-bar title and each row's text are printed. The test expects exactly
 * two entries, each titled by its manifest label, with no Up arrow and at least three rows.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example: opens each launcher entry as the launcher would and prints what its screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensEachScreenWithItsTracks() throws Exception {
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		List<String> names = new ArrayList<>();
		for (ResolveInfo entry : entries) {
			names.add(entry.activityInfo.name);
		}
		assertEquals(2, names.size());
		for (String name : names) {
			// The copy keeps the MAIN action and LAUNCHER category and names the one component, as
			// a launcher would.
			Intent intent = new Intent(launcher).setClassName(RuntimeEnvironment.getApplication(), name);
			MivorioActivity activity = (MivorioActivity) Robolectric.buildActivity(
					Class.forName(name).asSubclass(MivorioActivity.class), intent).setup().get();
			// The host runs for 1000 ms so the screen's playlist is loaded before the list is
			// read.
			host.run(1000);
			RecyclerView list = activity.findViewById(R.id.recycler);
			// RecyclerView creates row views only after measure and layout; a 1000 by 2000 box
			// leaves room for several rows.
			list.measure(0, 0);
			list.layout(0, 0, 1000, 2000);
			ActionBar bar = activity.getSupportActionBar();
			System.out.println("== " + bar.getTitle());
			// labelRes comes from the activity's manifest entry, and the action bar must show that
			// string.
			assertEquals(activity.getString(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes), bar.getTitle());
			// Masking the display options with DISPLAY_HOME_AS_UP gives 0 only when the Up arrow
			// is off.
			assertEquals("no Up arrow", 0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < list.getChildCount(); i++) {
				// Only laid-out rows are children, so this counts rows that fit the 2000 px
				// height.
				rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
			}
			for (String row : rows) {
				System.out.println("  " + row);
			}
			assertTrue(name + " lists its tracks", rows.size() >= 3);
		}
	}
}
