/*
 * Gives each test a fresh app state and a running local BackendServer, and offers static helpers
 * the tests share for driving views and calling the server. before resets the statics the app
 * keeps across activity instances, starts the server on the port of the server_url string and
 * installs the server's TLS socket factory as the HTTPS default; after stops the server. The view
 * helpers idle the main looper after each click, while waitFor polls with sleeps for work done
 * over the network. http sends its requests to the same base URL the app uses.
 */
package com.lordato.appname.avon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;

/**
 * Runs each test from the app's start against the backend stand-in at the server_url setting,
 * and clears the state the app keeps in statics between tests.
 */
public class AppRule extends ExternalResource {

	/**
	 * Sample data the server is loaded from each time it starts.
	 */
	private final File dataFile;
	private BackendServer server;

	public AppRule() {
		// The default path is relative to the working directory the tests run in.
		this(new File("stubs/backend/sample-data.json"));
	}

	public AppRule(File dataFile) {
		this.dataFile = dataFile;
	}

	@Override
	protected void before() throws IOException {
		// Statics survive between tests in one JVM, so the current user, selections, filter and
		// pending settings tasks are reset before any activity starts.
		LordaToApp.removeCurrentUser();
		AppModel.getInstance().clearSelectedItems();
		// Selected message ids come back as strings and are removed one by one as ints.
		for (String id : AppModel.getInstance().getSelectedMessagesAsArray()) {
			AppModel.getInstance().removeSelectedMessage(Integer.parseInt(id));
		}
		AppModel.getInstance().setFavoriteFilter(false);
		SettingsFragment.userSavePreferenceTask = SettingsFragment.userSaveNotificationTask = SettingsFragment.userSaveContactTask = null;
		SettingsFragment.IsUserSavePreferenceTaskCompleted = SettingsFragment.IsUserSaveNotificationTaskCompleted = SettingsFragment.IsUserSaveContactTaskCompleted = true;
		try {
			// The flag is private, so it is reset by reflection; if the field is renamed the
			// lookup fails and the test stops with an AssertionError.
			Field pending = PreferencesFragment.class.getDeclaredField("isPasswordChangeActive");
			pending.setAccessible(true);
			pending.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		String serverUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		// The port comes from server_url so the app and http reach this server; a URL without an
		// explicit port gives -1 here.
		server = new BackendServer(Uri.parse(serverUrl).getPort(), dataFile);
		server.start();
		// The phone trusts the stand-in's certificate, as it would a real server's.
		HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.tls().getSocketFactory());
	}

	@Override
	protected void after() {
		// Stops the server after each test, since before starts a new one on the same port.
		server.stop();
	}

	public MainActivity start() {
		// setup takes the activity through create, start and resume and makes it visible before
		// the looper is idled.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		// Runs the tasks queued on the main looper until none is left; work still running on other
		// threads is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for tasks that do real HTTP. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 400 times with 25 ms sleeps, about ten seconds, idling after each so results
		// posted to the main thread get delivered; the final check makes a timeout fail with a
		// message.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue("condition not reached", condition.call());
	}

	public static Fragment screen(MainActivity activity) {
		// The current screen is the fragment in content_frame, or null when none has been added.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static void waitForScreen(final MainActivity activity, final Class<? extends Fragment> type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(screen(activity));
			}
		});
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		// Idles right after the click so navigation and view updates queued by the click handler
		// are done before the caller looks.
		root.findViewById(id).performClick();
		idle();
	}

	/** Signs up from the Log in screen and waits for Settings. */
	public static void signUp(MainActivity activity, String userName, String password) throws Exception {
		// Starts from the login screen, whose sign-up link it clicks; the names are always the
		// same and the email is userName + "@mail.test".
		click(screen(activity).getView(), R.id.signup_link);
		View form = screen(activity).getView();
		type(form, R.id.firstNametxt, "Ana");
		type(form, R.id.lastNametxt, "Lima");
		type(form, R.id.singupEmailtxt, userName + "@mail.test");
		type(form, R.id.signup_username_txt, userName);
		type(form, R.id.signup_password_txt, password);
		type(form, R.id.signup_confirm_assword_txt, password);
		click(form, R.id.signup_btn);
		waitForScreen(activity, SettingsFragment.class);
	}

	/** Logs in from the Log in screen and waits for the given outcome to show. */
	public static void logIn(MainActivity activity, String userName, String password) {
		// Only types and clicks; any reply from the server has to be awaited by the caller.
		View form = screen(activity).getView();
		type(form, R.id.login_username_txt, userName);
		type(form, R.id.login_password_txt, password);
		click(form, R.id.login_btn);
	}

	/** A request to the backend stand-in at the server_url setting; asserts the status and returns the JSON reply. */
	public static JsonNode http(int status, String method, String path, String body, String token) throws Exception {
		// Uses the app's own server_url, so for an HTTPS base the connection uses the default
		// socket factory set in before.
		String base = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (token != null) {
			// The token goes in as a Bearer authorization header; null sends no header.
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (body != null) {
			// Output is turned on only for a non-null body, so a null body sends a request without
			// one.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// Asserting the status first gives a failure naming method and path instead of an
		// IOException from reading the stream.
		assertEquals(method + " " + path, status, connection.getResponseCode());
		// Codes of 400 and above carry their body on the error stream; the reply is parsed as JSON
		// and the connection is closed either way.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new ObjectMapper().readTree(in);
		} finally {
			connection.disconnect();
		}
	}
}
