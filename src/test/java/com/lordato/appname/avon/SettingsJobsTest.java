/*
 * Exercises the Settings screen's three tabs, Preferences, Notifications and Contact, checking
 * each save both in the local current-user row and on the server. Server state is read by logging
 * in over HTTP, which makes the app's token stale, so each test calls onServer only after the
 * app's own saves. Running saves are followed through SettingsFragment's static task fields: a
 * field is non-null while its save runs, and the helpers poll until they are null. Calling get()
 * on a task waits only for its background work; its result reaches the UI once the main looper
 * runs, which lets tests switch tabs or rebuild the activity in between.
 */
package com.lordato.appname.avon;

import static com.lordato.appname.avon.AppRule.*;
import static com.lordato.appname.avon.SettingsFragment.*;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordato.appname.avon.data.AppContract;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Rule
	public AppRule app = new AppRule();

	/**
	 * Checks each tab value along with both check boxes, which the row stores as 1 and the server
	 * as true.
	 */
	@Test
	public void preferencesSavePostsProfileAndStoresItInTheUserRow() throws Exception {
		MainActivity activity = app.start();
		signUp(activity, "ana", "secret1");
		View prefs = tab(activity, "Preferences");
		type(prefs, R.id.email_txt, "ana.new@mail.test");
		type(prefs, R.id.phone_txt, "555 0101");
		type(prefs, R.id.address_txt, "1 Main St");
		type(prefs, R.id.zip_txt, "12345");
		click(prefs, R.id.auto_delete_checkbox);
		click(prefs, R.id.vibrate_setting_checkbox);
		save(prefs, R.id.save_preferences_btn);

		// Once the save ends, the form shows again in place of the progress view.
		assertEquals(View.VISIBLE, prefs.findViewById(R.id.preference_page_form).getVisibility());
		assertEquals("ana.new@mail.test|555 0101|1 Main St|12345|1|1", row(activity, "email", "phone", "address", "zipcode", "autoDeleteMessage", "vibrateOnNewMessage"));
		assertEquals("ana.new@mail.test|555 0101|1 Main St|12345|true|true",
				onServer("ana", "secret1", "Email", "Phone", "Address", "ZipCode", "AutoDeleteMessage", "VibrateOnNewMessage"));
	}

	@Test
	public void changedPasswordIsConfirmedStoredAndAcceptedOnNextLogIn() throws Exception {
		MainActivity activity = app.start();
		signUp(activity, "bea", "old-pass");
		View prefs = tab(activity, "Preferences");
		changePassword(prefs, "new-pass");

		// A mismatching confirmation reopens the dialog with an error on its field.
		confirm("typo");
		EditText reopened = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_password_edit_txt);
		assertEquals("Passwords Don't Match", String.valueOf(reopened.getError()));
		confirm("new-pass");
		waitFor(() -> "new-pass".equals(row(activity, "password")));

		// The old password must now be refused with status 400.
		http(400, "POST", "/api/authenticate?username=bea&password=old-pass", null, null);
		// The new password logs in, and the email registered at sign-up is unchanged.
		assertEquals("bea@mail.test", onServer("bea", "new-pass", "Email"));
	}

	/** Fails without the mend that clears the pending change once the server accepted it. */
	@Test
	public void afterAPasswordChangeSaveAndLogOutWorkOnTheSameScreen() throws Exception {
		MainActivity activity = app.start();
		signUp(activity, "cleo", "old-pass");
		View prefs = tab(activity, "Preferences");
		changePassword(prefs, "new-pass");
		AlertDialog dialog = confirm("new-pass");
		waitFor(() -> "new-pass".equals(row(activity, "password")));

		type(prefs, R.id.phone_txt, "555 0103");
		click(prefs, R.id.save_preferences_btn);
		waitFor(() -> "555 0103".equals(row(activity, "phone")));
		// The latest dialog is still the confirm dialog, so the Save opened no new one.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		click(prefs, R.id.log_out_btn);
		assertTrue(screen(activity) instanceof LoginFragment);
		// Logging back in is allowed only with the new password.
		logIn(activity, "cleo", "new-pass");
		waitForScreen(activity, MessageFragment.class);
		assertEquals("555 0103", row(activity, "phone"));
	}

	@Test
	public void notificationsTickTheUsersProductsAndSaveTheNewChoice() throws Exception {
		MainActivity activity = app.start();
		// The profile selects products 2 and 4, which must show as the second and fourth boxes.
		logInToSettings(activity, "dora", "{\"Profiles\":[2,4]}");
		View notes = tab(activity, "Notifications");
		Map<String, CheckBox> boxes = products(notes);
		assertEquals("[Skin Care, Fragrance, Make-up, Jewellery]", boxes.keySet().toString());
		assertEquals("[false, true, false, true]", boxes.values().stream().map(box -> "" + box.isChecked()).collect(joining(", ", "[", "]")));

		// Unticks product 2 and ticks product 1.
		boxes.get("Fragrance").performClick();
		boxes.get("Skin Care").performClick();
		save(notes, R.id.save_notifications_btn);

		// The server keeps the remaining id first and the added one after it, while the local set
		// sorts to [1, 4].
		assertEquals("[4,1]", onServer("dora", "pw-dora", "Profiles"));
		assertEquals("[1, 4]", userProducts(activity));
	}

	/** The name is not ASCII: fails when the body is not written as UTF-8. */
	@Test
	public void contactShowsTheStoredContactAndSavesANonAsciiName() throws Exception {
		MainActivity activity = app.start();
		logInToSettings(activity, "eva", "{\"RepresentativeName\":\"Rita Lopes\",\"RepresentativeNumber\":\"555 0199\"}");
		View contact = tab(activity, "Contact");
		// The third value is a fixed label on the tab and not part of the stored profile.
		assertEquals("Rita Lopes|555 0199|+1 555 0100", text(contact, R.id.contact_name_txt, R.id.avon_contact_phone_txt, R.id.call_center_number_lbl));

		type(contact, R.id.contact_name_txt, "José Ñúñez");
		type(contact, R.id.avon_contact_phone_txt, "555 0142");
		save(contact, R.id.save_contacts_pref_btn);

		assertEquals("José Ñúñez|555 0142", row(activity, "avonContactName", "avonContactPhone"));
		assertEquals("José Ñúñez|555 0142", onServer("eva", "pw-eva", "RepresentativeName", "RepresentativeNumber"));
	}

	@Test
	public void refusedSavesShowTheFailureToastAndChangeNoRow() throws Exception {
		MainActivity activity = app.start();
		signUp(activity, "fay", "secret1");
		// Every save that follows is refused because of the stale token.
		authenticate("fay", "secret1"); // the app's token is now stale
		// A snapshot of the row, compared at the end to show that no refused save changed it.
		String before = row(activity, "email", "phone", "avonContactName", "password");

		View prefs = tab(activity, "Preferences");
		type(prefs, R.id.phone_txt, "555 0106");
		save(prefs, R.id.save_preferences_btn);
		assertEquals("Falied to Update Data", ShadowToast.getTextOfLatestToast());

		View notes = tab(activity, "Notifications");
		products(notes).get("Make-up").performClick();
		save(notes, R.id.save_notifications_btn);
		// Toast counts rise by one for each refused save.
		assertEquals(2, ShadowToast.shownToastCount());

		View contact = tab(activity, "Contact");
		type(contact, R.id.contact_name_txt, "Rita Lopes");
		save(contact, R.id.save_contacts_pref_btn);
		assertEquals(3, ShadowToast.shownToastCount());

		prefs = tab(activity, "Preferences");
		changePassword(prefs, "new-pass");
		confirm("new-pass");
		// The password change fails asynchronously, so the test waits for its toast.
		waitFor(() -> "Falied to Update Password".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(before, row(activity, "email", "phone", "avonContactName", "password"));
		assertEquals("[]", userProducts(activity));
		// Read last, because logging in here also renews the token; the server still has no phone,
		// no contact and no products.
		assertEquals("null|null|[]", onServer("fay", "secret1", "Phone", "RepresentativeName", "Profiles"));
	}

	@Test
	public void onlyOneSaveOfAKindRunsAndSwitchingTabsDuringSavesLeavesNoSpinner() throws Exception {
		MainActivity activity = app.start();
		signUp(activity, "gus", "secret1");
		View prefs = tab(activity, "Preferences");
		type(prefs, R.id.phone_txt, "555 0107");
		prefs.findViewById(R.id.save_preferences_btn).performClick();
		// The progress view replaces the form while the save runs.
		assertEquals(View.VISIBLE, prefs.findViewById(R.id.save_preferences_progress).getVisibility());

		View contact = tab(activity, "Contact");
		type(contact, R.id.contact_name_txt, "Rita Lopes");
		contact.findViewById(R.id.save_contacts_pref_btn).performClick();
		// Kept to show later that a second Save did not replace the running task.
		Object running = userSaveContactTask;
		// Each task's background work is done, but its result waits on the main looper, which has
		// not run yet.
		userSavePreferenceTask.get(5, TimeUnit.SECONDS); // answered, not yet delivered
		userSaveContactTask.get(5, TimeUnit.SECONDS);

		tab(activity, "Preferences");
		// Going through the Preferences tab and back rebuilds the Contact form while its save is
		// still pending.
		contact = tab(activity, "Contact"); // shows its form again while its save runs: a second Save is ignored
		type(contact, R.id.contact_name_txt, "Other Name");
		contact.findViewById(R.id.save_contacts_pref_btn).performClick();
		assertSame(running, userSaveContactTask);
		// Both saves are delivered only now, so the spinner has to be cleared on a view built
		// after the save began.
		waitFor(() -> userSaveContactTask == null && userSavePreferenceTask == null);

		prefs = tab(activity, "Preferences");
		assertEquals(View.GONE, prefs.findViewById(R.id.save_preferences_progress).getVisibility());
		assertEquals(View.VISIBLE, prefs.findViewById(R.id.preference_page_form).getVisibility());
		assertEquals("555 0107|Rita Lopes", row(activity, "phone", "avonContactName"));
		assertEquals("555 0107|Rita Lopes", onServer("gus", "secret1", "Phone", "RepresentativeName"));
	}

	@Test
	public void refusedSavesThatEndAfterSettingsWasLeftStillShowTheirToast() throws Exception {
		MainActivity activity = app.start();
		signUp(activity, "ida", "secret1");
		authenticate("ida", "secret1"); // the app's token is now stale
		tab(activity, "Preferences").findViewById(R.id.save_preferences_btn).performClick();
		tab(activity, "Notifications").findViewById(R.id.save_notifications_btn).performClick();
		tab(activity, "Contact").findViewById(R.id.save_contacts_pref_btn).performClick();
		// All three saves run at once, one of each kind.
		for (AsyncTask<?, ?, ?> task : Arrays.asList(userSavePreferenceTask, userSaveNotificationTask, userSaveContactTask)) {
			task.get(5, TimeUnit.SECONDS); // answered, not yet delivered
		}
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
		// Settings is gone before any result arrives, yet each of the three results must still
		// show its toast.
		activity.getSupportFragmentManager().executePendingTransactions(); // Messages replaces Settings
		idle();
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Falied to Update Data", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSaveThatEndsAfterTheScreenWasRebuiltRestoresTheNewForm() throws Exception {
		// A controller is used here so that the activity can be recreated later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		signUp(controller.get(), "jon", "secret1");
		// Notifications goes first, then Preferences, each across its own rebuild.
		saveAcrossRebuild(controller, "Notifications", R.id.save_notifications_btn, R.id.notifications_page_form);
		saveAcrossRebuild(controller, "Preferences", R.id.save_preferences_btn, R.id.preference_page_form);
	}

	/** Shows a Settings tab without idling (task results stay pending) and returns its view. */
	private static View tab(MainActivity activity, String tag) {
		SettingsFragment settings = (SettingsFragment) screen(activity);
		((FragmentTabHost) settings.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Makes the tab's fragment and view exist right away, without running the pending task
		// results that idle() would deliver.
		settings.getChildFragmentManager().executePendingTransactions();
		// The static currentTab must follow the tab that was selected.
		assertEquals(tag, SettingsFragment.currentTab);
		return settings.getChildFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Registers over HTTP, posts the given profile fields, logs in through the app and opens Settings. */
	private static void logInToSettings(MainActivity activity, String name, String profile) throws Exception {
		// Registers over HTTP and uses the token from the reply to post the profile before the app
		// logs in.
		JsonNode reply = http(200, "POST", "/api/user/register", "{\"Email\":\"" + name + "@mail.test\",\"UserName\":\"" + name
				+ "\",\"FirstName\":\"Ana\",\"LastName\":\"Lima\",\"Password\":\"pw-" + name + "\"}", null);
		http(200, "POST", "/api/user", profile, reply.get("token").asText());
		logIn(activity, name, "pw-" + name);
		// The message screen is where the app lands after logging in; drawer row 3 then opens
		// Settings.
		waitForScreen(activity, MessageFragment.class);
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(3);
		idle();
	}

	/** Presses a tab's Save and waits until no save is running. */
	private static void save(View tab, int button) throws Exception {
		click(tab, button);
		// Waits on all three task fields, so it also waits out any other save still running.
		waitFor(() -> userSavePreferenceTask == null && userSaveNotificationTask == null && userSaveContactTask == null);
	}

	/** Saves on a tab, rebuilds the screen as on rotation before the result arrives, and checks the new tab's form is back. */
	private static void saveAcrossRebuild(ActivityController<MainActivity> controller, String tag, int save, int form) throws Exception {
		tab(controller.get(), tag).findViewById(save).performClick();
		(tag.equals("Notifications") ? userSaveNotificationTask : userSavePreferenceTask).get(5, TimeUnit.SECONDS);
		controller.recreate();
		View rebuilt = tab(controller.get(), tag);
		// The result arrives after the rebuild, so it must restore the form on the new tab's view.
		waitFor(() -> userSaveNotificationTask == null && userSavePreferenceTask == null);
		assertEquals(tag, View.VISIBLE, rebuilt.findViewById(form).getVisibility());
	}

	/** Change, type the new password, leave the field: the confirm dialog opens. */
	private static void changePassword(View prefs, String password) {
		click(prefs, R.id.change_pass_btn);
		type(prefs, R.id.password_txt, password);
		// confirm() reads the latest dialog, so it must be called after this step.
		prefs.findViewById(R.id.email_txt).requestFocus();
	}

	/** Types into the latest confirm dialog and presses OK. */
	private static AlertDialog confirm(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.confirm_password_edit_txt)).setText(password);
		// idle() then runs the work the OK button posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	private static String text(View root, int... ids) {
		// Every id must name a TextView; the texts are joined in the order of the ids.
		return Arrays.stream(ids).mapToObj(id -> ((TextView) root.findViewById(id)).getText()).collect(joining("|"));
	}

	/** The product check boxes by name, once the loader (a background thread) filled the list. */
	private static Map<String, CheckBox> products(View notes) throws Exception {
		ListView list = (ListView) notes.findViewById(R.id.notification_listview);
		// Rows appear only once the background loader has finished.
		waitFor(() -> list.getChildCount() > 0);
		Map<String, CheckBox> boxes = new LinkedHashMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.product_chkbx);
			// Keyed by each box's label; the LinkedHashMap keeps list order, which the tests
			// compare as text.
			boxes.put(box.getText().toString(), box);
		}
		return boxes;
	}

	/** The current user's row, the given columns joined by "|". */
	private static String row(MainActivity activity, String... columns) {
		// Asks only for the given columns, so index i is columns[i].
		try (Cursor c = activity.getContentResolver().query(AppContract.UserEntry.CONTENT_URI, columns, "isCurrentUser = 1", null, null)) {
			assertTrue("a current user row", c.moveToFirst());
			return IntStream.range(0, columns.length).mapToObj(c::getString).collect(joining("|"));
		}
	}

	/** The user's fields on the server (read by logging in over HTTP), joined by "|". */
	private static String onServer(String name, String password, String... fields) throws Exception {
		JsonNode user = authenticate(name, password).get("user");
		// Arrays keep their JSON text, such as [4,1]; a JSON null becomes "null" through asText.
		return Arrays.stream(fields).map(f -> user.get(f).isArray() ? user.get(f).toString() : user.get(f).asText()).collect(joining("|"));
	}

	private static String userProducts(MainActivity activity) {
		Set<Integer> ids = new TreeSet<>();
		String userId = String.valueOf(LordaToApp.getCurrentUser().getId());
		// The current user's id is passed as a bound argument.
		try (Cursor c = activity.getContentResolver().query(AppContract.UserProductEntry.CONTENT_URI, null, "user_id = ?", new String[]{userId}, null)) {
			while (c.moveToNext()) ids.add(c.getInt(c.getColumnIndex("product_id")));
		}
		// The ids come out sorted, or "[]" when the user has no products.
		return ids.toString();
	}

	/** Logs in over HTTP, which makes the app's token stale. */
	private static JsonNode authenticate(String name, String password) throws Exception {
		return http(200, "POST", "/api/authenticate?username=" + name + "&password=" + password, null, null);
	}
}
