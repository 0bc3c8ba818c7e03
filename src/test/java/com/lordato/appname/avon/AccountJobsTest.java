/*
 * Drives the account screens of MainActivity end to end under Robolectric, typing into and
 * clicking the real views of each screen. Every test starts the app through the AppRule field,
 * which launches a fresh local BackendServer for that test. Each test then checks which fragment
 * is showing, any toast or dialog, and the rows the app stored through its ContentResolver. What
 * the server kept is checked by calling the same server directly through AppRule.http, with
 * register and login building those requests. currentUser leaves its cursor open, so each caller
 * closes it after reading.
 */
package com.lordato.appname.avon;

import static com.lordato.appname.avon.AppRule.click;
import static com.lordato.appname.avon.AppRule.http;
import static com.lordato.appname.avon.AppRule.screen;
import static com.lordato.appname.avon.AppRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.lordato.appname.avon.data.AppContract;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Sign up, log in, forgot password and log out, each from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * JUnit runs the rule's before and after around every test, so each test gets a server freshly
	 * loaded from the sample data file and app statics cleared of the previous test's state.
	 */
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void signUpStoresTheUserAndShowsSettings() throws Exception {
		// start runs the activity through its lifecycle and idles the main looper, so the first
		// screen is attached before anything is clicked.
		MainActivity activity = app.start();
		click(screen(activity).getView(), R.id.signup_link);
		assertTrue(screen(activity) instanceof SignUpFragment);
		// Checks the fragment manager's tag as well as the class in the content frame, so a
		// sign-up screen added without the tag "10" fails here.
		assertEquals(screen(activity), activity.getSupportFragmentManager().findFragmentByTag("10"));

		// Arguments follow fillSignUp's field order: first name, last name, email, username,
		// password, confirmation.
		fillSignUp(screen(activity).getView(), "Ana", "Lima", "ana@mail.test", "ana", "secret", "secret");
		click(screen(activity).getView(), R.id.signup_btn);
		// Sign-up talks to the server over real HTTP, so one idle is not enough; waitForScreen
		// polls until Settings shows or fails after about ten seconds.
		AppRule.waitForScreen(activity, SettingsFragment.class);

		ContentResolver resolver = activity.getContentResolver();
		// The four products must be stored after sign-up; column sorts rows by _id, so the
		// expected list is in _id order.
		assertEquals("[Skin Care, Fragrance, Make-up, Jewellery]", column(resolver, AppContract.ProductEntry.CONTENT_URI, "productName", null).toString());
		Cursor user = currentUser(resolver);
		assertEquals("ana", text(user, "username"));
		assertEquals("secret", text(user, "password"));
		// The four columns are joined with "|" so one assertion reports every mismatched field at
		// once.
		assertEquals("ana@mail.test|Ana|Lima|+1 555 0100", text(user, "email") + "|" + text(user, "firstName") + "|" + text(user, "lastName") + "|" + text(user, "callCenterNumber"));
		// The server keeps the account and the stored token is the one it issued.
		http(200, "GET", "/api/message", null, text(user, "authtoken"));
		// Logging in again with the typed credentials must yield the same server Id the app
		// stored, which ties the local row to the account just created.
		assertEquals(text(user, "serverUserId"), login("ana", "secret").get("user").get("Id").getTextValue());
		// A new account has no products yet, so the join table holds no rows for this user's local
		// _id.
		assertEquals("[]", column(resolver, AppContract.UserProductEntry.CONTENT_URI, "product_id", "user_id = " + text(user, "_id")).toString());
		// currentUser hands back an open cursor; it is closed only after every column above has
		// been read.
		user.close();
	}

	@Test
	public void signUpFormChecksShowTheirErrorsAndSendNothing() throws Exception {
		MainActivity activity = app.start();
		click(screen(activity).getView(), R.id.signup_link);
		View form = screen(activity).getView();
		// fields, errors and forms are parallel: row bad of forms breaks exactly field bad, and
		// errors[bad] is the message expected on that field alone.
		int[] fields = {R.id.firstNametxt, R.id.lastNametxt, R.id.singupEmailtxt, R.id.signup_username_txt, R.id.signup_password_txt, R.id.signup_confirm_assword_txt};
		String[] errors = {"First Name Can't be empty", "Last Name Can't be empty", "Invalid Email Address", "Username Can't be empty", "password too short", "Passwords Don't Match"};
		String[][] forms = {
				{"", "Lima", "ana@mail.test", "ana", "secret", "secret"},
				{"Ana", "", "ana@mail.test", "ana", "secret", "secret"},
				{"Ana", "Lima", "ana@mail", "ana", "secret", "secret"},
				{"Ana", "Lima", "ana@mail.test", "", "secret", "secret"},
				{"Ana", "Lima", "ana@mail.test", "ana", "12345", "12345"},
				{"Ana", "Lima", "ana@mail.test", "ana", "secret", "secreT"}};
		// The same form view is reused for every row, so the inner loop also proves that an error
		// set by the previous row is cleared once that field is valid again.
		for (int bad = 0; bad < fields.length; bad++) {
			fillSignUp(form, forms[bad]);
			click(form, R.id.signup_btn);
			for (int f = 0; f < fields.length; f++) {
				CharSequence error = ((EditText) form.findViewById(fields[f])).getError();
				// Expects the message only on field bad and null everywhere else; with bad = 2 the
				// email field must say "Invalid Email Address" while the other five carry no
				// error.
				assertEquals("form " + bad + " field " + f, f == bad ? errors[bad] : null, error == null ? null : error.toString());
			}
			// A refused submit must leave the form visible.
			assertEquals(View.VISIBLE, form.findViewById(R.id.signup_form).getVisibility());
		}
		// Idles once more so a toast posted late by any of the six submits would be seen before
		// asserting that none was shown.
		AppRule.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(screen(activity) instanceof SignUpFragment);
		// Nothing reached the server: the name and email are still free.
		register("ana", "secret");
	}

	@Test
	public void signUpWithATakenUserNameToastsTheServerMessage() throws Exception {
		// The name is taken on the server before the app starts, so the app's sign-up below
		// collides with it.
		register("ana", "secret");
		MainActivity activity = app.start();
		click(screen(activity).getView(), R.id.signup_link);
		fillSignUp(screen(activity).getView(), "Other", "Person", "other@mail.test", "ana", "secret2", "secret2");
		click(screen(activity).getView(), R.id.signup_btn);

		// The server's refusal arrives over HTTP after the click's idle has returned, so the test
		// polls until some toast exists.
		AppRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Name ana is already taken.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(activity) instanceof SignUpFragment);
		assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.signup_form).getVisibility());
		// A refused sign-up stores no user row at all.
		assertEquals("[]", column(activity.getContentResolver(), AppContract.UserEntry.CONTENT_URI, "username", null).toString());
	}

	@Test
	public void logInStoresTheUserWithItsProductsAndShowsMessages() throws Exception {
		// Registers on the server, then sets profiles 2 and 4 and a phone with that token, so
		// login must bring down data the app never typed.
		JsonNode registered = register("bea", "secret1");
		String oldToken = registered.get("token").getTextValue();
		http(200, "POST", "/api/user", "{\"Profiles\":[2,4],\"Phone\":\"555 0199\"}", oldToken);

		MainActivity activity = app.start();
		// logIn only types and clicks; the wait for the message screen is done here.
		AppRule.logIn(activity, "bea", "secret1");
		AppRule.waitForScreen(activity, MessageFragment.class);

		ContentResolver resolver = activity.getContentResolver();
		// Only the count of product rows is checked after login.
		assertEquals(4, column(resolver, AppContract.ProductEntry.CONTENT_URI, "_id", null).size());
		Cursor user = currentUser(resolver);
		assertEquals(registered.get("user").get("Id").getTextValue(), text(user, "serverUserId"));
		assertEquals("bea|secret1|bea@mail.test|555 0199", text(user, "username") + "|" + text(user, "password") + "|" + text(user, "email") + "|" + text(user, "phone"));
		String token = text(user, "authtoken");
		// Login stores a fresh token, so it must differ from the registration token and still be
		// accepted by the message endpoint below.
		assertNotEquals(oldToken, token);
		http(200, "GET", "/api/message", null, token);
		// The profile ids set on the server become join-table rows for the local user's _id,
		// listed in _id order.
		assertEquals("[2, 4]", column(resolver, AppContract.UserProductEntry.CONTENT_URI, "product_id", "user_id = " + text(user, "_id")).toString());
		user.close();
		// The in-memory current user must hold the same profiles as the stored rows.
		assertEquals("[2, 4]", LordaToApp.getCurrentUser().getProfiles().toString());
	}

	@Test
	public void logInRefusesEmptyFieldsAndWrongCredentials() throws Exception {
		register("bea", "secret1");
		MainActivity activity = app.start();
		View form = screen(activity).getView();
		EditText name = (EditText) form.findViewById(R.id.login_username_txt);
		EditText password = (EditText) form.findViewById(R.id.login_password_txt);

		// An empty username is refused on the client with a field error.
		AppRule.logIn(activity, "", "secret1");
		assertEquals("Username Can't be empty", name.getError().toString());
		AppRule.logIn(activity, "bea", "");
		// The second attempt clears the username error set by the first, since the name is now
		// filled.
		assertNull(name.getError());
		assertEquals("Password Can't be empty", password.getError().toString());
		// Idles before checking, so a toast from either refused attempt would surface; none means
		// neither reached the server.
		AppRule.idle();
		assertNull(ShadowToast.getTextOfLatestToast());

		// A filled but wrong password reaches the server, whose message is toasted while the login
		// form stays.
		AppRule.logIn(activity, "bea", "wrong1");
		AppRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen(activity) instanceof LoginFragment);
		assertEquals(View.VISIBLE, form.findViewById(R.id.login_form).getVisibility());
		// A refused login stores no user row.
		assertEquals("[]", column(activity.getContentResolver(), AppContract.UserEntry.CONTENT_URI, "username", null).toString());
	}

	@Test
	public void forgotPasswordForAKnownEmailShowsTheDialogWhoseOkReturnsToLogIn() throws Exception {
		register("bea", "secret1");
		MainActivity activity = app.start();
		click(screen(activity).getView(), R.id.forgot_pass_link);
		assertTrue(screen(activity) instanceof ForgotPassFragment);
		assertEquals(screen(activity), activity.getSupportFragmentManager().findFragmentByTag("11"));

		type(screen(activity).getView(), R.id.reset_pass_email_txt, "bea@mail.test");
		click(screen(activity).getView(), R.id.reset_password_btn);
		// The dialog appears only after the server answers, so the test polls for it instead of
		// idling once.
		AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Pressing the dialog's positive button must bring back the login screen under tag "4".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRule.idle();

		assertTrue(screen(activity) instanceof LoginFragment);
		assertEquals(screen(activity), activity.getSupportFragmentManager().findFragmentByTag("4"));
	}

	@Test
	public void forgotPasswordRefusesABadEmailAndToastsTheServerMessageForAnUnknownOne() throws Exception {
		MainActivity activity = app.start();
		click(screen(activity).getView(), R.id.forgot_pass_link);
		View form = screen(activity).getView();
		EditText email = (EditText) form.findViewById(R.id.reset_pass_email_txt);

		// A string without "@" fails the client check and the form stays visible.
		type(form, R.id.reset_pass_email_txt, "zed.mail.test");
		click(form, R.id.reset_password_btn);
		assertEquals("Invalid Email Address", email.getError().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.email_reset_pass_form).getVisibility());

		// A well-formed but unregistered email reaches the server; its message is toasted and no
		// dialog is shown.
		type(form, R.id.reset_pass_email_txt, "zed@mail.test");
		click(form, R.id.reset_password_btn);
		AppRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No user is registered with the email zed@mail.test.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(screen(activity) instanceof ForgotPassFragment);
		assertEquals(View.VISIBLE, form.findViewById(R.id.email_reset_pass_form).getVisibility());
	}

	@Test
	public void logOutLeavesNoCurrentUserAndShowsLogIn() throws Exception {
		MainActivity activity = app.start();
		// signUp types userName + "@mail.test" as the email, which is the value checked next.
		AppRule.signUp(activity, "ana", "secret");
		assertEquals("ana@mail.test", LordaToApp.getCurrentUser().getEmail());

		click(activity.findViewById(android.R.id.content), R.id.log_out_btn);

		ContentResolver resolver = activity.getContentResolver();
		// Log out clears the current-user flag but keeps the row: no row is current, yet ana is
		// still stored.
		assertEquals("[]", column(resolver, AppContract.UserEntry.CONTENT_URI, "_id", "isCurrentUser = 1").toString());
		assertEquals("[ana]", column(resolver, AppContract.UserEntry.CONTENT_URI, "username", null).toString());
		assertNull(LordaToApp.getCurrentUser());
		assertTrue(screen(activity) instanceof LoginFragment);
		assertEquals(screen(activity), activity.getSupportFragmentManager().findFragmentByTag("4"));
	}

	/**
	 * values needs at least six strings in the order of ids; fewer throws
	 * ArrayIndexOutOfBoundsException, extra ones are ignored.
	 */
	private static void fillSignUp(View form, String... values) {
		int[] ids = {R.id.firstNametxt, R.id.lastNametxt, R.id.singupEmailtxt, R.id.signup_username_txt, R.id.signup_password_txt, R.id.signup_confirm_assword_txt};
		for (int i = 0; i < ids.length; i++) {
			type(form, ids[i], values[i]);
		}
	}

	/**
	 * Asserts exactly one row is flagged current and returns the cursor positioned on it; the
	 * caller must close it.
	 */
	private static Cursor currentUser(ContentResolver resolver) {
		Cursor cursor = resolver.query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = 1", null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * getColumnIndexOrThrow makes a misspelled column fail with IllegalArgumentException instead
	 * of reading index -1.
	 */
	private static String text(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	/**
	 * Reads one column from every row matching where, null meaning all rows, sorted by _id; an
	 * empty result prints as "[]".
	 */
	private static List<String> column(ContentResolver resolver, Uri uri, String column, String where) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = resolver.query(uri, null, where, null, "_id");
		while (cursor.moveToNext()) {
			values.add(text(cursor, column));
		}
		cursor.close();
		return values;
	}

	private static JsonNode register(String userName, String password) throws Exception {
		return http(200, "POST", "/api/user/register", "{\"Email\":\"" + userName + "@mail.test\",\"UserName\":\"" + userName
				+ "\",\"FirstName\":\"F\",\"LastName\":\"L\",\"Password\":\"" + password + "\"}", null);
	}

	/**
	 * Credentials go into the query string unencoded, so they must be URL-safe; the reply holds
	 * the user with its Id.
	 */
	private static JsonNode login(String userName, String password) throws Exception {
		return http(200, "POST", "/api/authenticate?username=" + userName + "&password=" + password, null, null);
	}
}
