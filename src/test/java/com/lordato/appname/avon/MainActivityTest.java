/*
 * Starts the main activity through the shared rule and checks that the log-in screen comes first.
 * It then clicks each of the first four drawer rows in turn and checks which fragment each row
 * shows.
 */
package com.lordato.appname.avon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public AppRule app = new AppRule();

	@Test
	public void startsOnLogInAndEachDrawerRowOpensItsScreen() {
		MainActivity activity = app.start();
		assertTrue(AppRule.screen(activity) instanceof LoginFragment);

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Indexed by drawer row, so the order here must match the order of the drawer's rows.
		Class<?>[] screens = {ImageGridFragment.class, FacebookFragment.class, MessageFragment.class, SettingsFragment.class};
		for (int row = 0; row < screens.length; row++) {
			shadowOf(drawer).performItemClick(row);
			AppRule.idle();
			Fragment shown = AppRule.screen(activity);
			assertTrue(row + " shows " + shown, screens[row].isInstance(shown));
		}
	}
}
