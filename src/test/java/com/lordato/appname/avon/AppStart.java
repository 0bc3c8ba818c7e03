package com.lordato.appname.avon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app (with the backend stand-in running) and prints
 * which screen is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public AppRule app = new AppRule();

	@Test
	public void start() {
		MainActivity activity = app.start();
		// Prints "Log in" for LoginFragment, otherwise the fragment's simple class name. Throws
		// NullPointerException if no fragment fills content_frame.
		String screen = AppRule.screen(activity) instanceof LoginFragment ? "Log in" : AppRule.screen(activity).getClass().getSimpleName();
		System.out.println("Screen showing: " + screen);
	}
}
