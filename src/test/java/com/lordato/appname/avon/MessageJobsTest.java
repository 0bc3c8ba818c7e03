/*
 * Drives message syncing and the message list through the real sync service, content provider and
 * UI under Robolectric. The sync helper binds the service and starts a sync the way the system
 * would, while the value, update and titles helpers read and write provider rows directly. UI
 * tests share state set up by openMessages: the activity and list fields, a signed-up user and one
 * completed sync, so the three messages from DATA are on screen. Before each test, a reflective
 * reset clears the adapter the service keeps, so every sync is built on that test's Application.
 */
package com.lordato.appname.avon;

import static org.junit.Assert.*;
import static com.lordato.appname.avon.AppRule.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.os.Process;
import android.support.v7.widget.ShareActionProvider;
import android.view.*;
import android.widget.*;

import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.sync.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

/** Issue 5: messages synced from the backend stand-in and the message list's jobs. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/** Two current messages (15 Mar and 4 Apr 2024, noon UTC) and one that expired in 2015. */
	private static final File DATA = write("""
			{"products": [{"Id": 1, "Name": "Skin Care"}], "messages": [
			 {"Id": 11, "Title": "Welcome", "Text": "<p>Hello <b>there</b></p>", "CreatedDate": 1710504000, "ExpirationDate": 4102444800},
			 {"Id": 12, "Title": "Spring sale", "Text": "<p>Half price</p>", "CreatedDate": 1712232000, "ExpirationDate": 4102444800},
			 {"Id": 13, "Title": "Old offer", "Text": "<i>Ended</i>", "CreatedDate": 1420113600, "ExpirationDate": 1422748800}]}""");
	/**
	 * The helpers query these provider URIs directly rather than going through app code.
	 */
	private static final Uri USERS = AppContract.UserEntry.CONTENT_URI, MESSAGES = AppContract.MessageEntry.CONTENT_URI;
	/**
	 * All three messages from DATA, in the order titles() returns them, sorted by local _id.
	 */
	private static final List<String> ALL = List.of("Welcome", "Spring sale", "Old offer");

	/**
	 * The rule is given DATA's file, and the sync tests expect its messages to end up stored.
	 */
	@Rule
	public AppRule app = new AppRule(DATA);

	/**
	 * Set by signedUp, and reused by every helper that reads views or the menu.
	 */
	private MainActivity activity;
	/**
	 * Set by openMessages, and read again after back navigation because the message screen builds
	 * a new list view.
	 */
	private ListView list;

	@Before
	public void freshSyncAdapter() throws Exception {
		// AvonSyncService keeps its adapter, made with an earlier test's Application, in a static.
		field(AvonSyncService.class, "sAvonSyncAdapter").set(null, null);
	}

	/**
	 * The second sync must match the existing rows rather than insert copies, so the row count
	 * stays at three.
	 */
	@Test
	public void syncInsertsNewMessagesAndUpdatesChangedOnesWithoutDuplicates() throws Exception {
		signedUp();
		sync();
		assertEquals(ALL, titles());
		// Title, favourite and read flag are changed locally; the next sync must restore the
		// server's title but keep both local flags.
		update(MESSAGES, "title = 'Welcome'", "title", "Stale", "favorite", "1", "isRead", "1");
		sync();
		assertEquals(ALL, titles());
		assertEquals("1", message("Welcome", "favorite"));
		assertEquals("1", message("Welcome", "isRead"));
	}

	@Test
	public void staleTokenIsRenewedAndTheNextSyncSucceeds() throws Exception {
		signedUp();
		String stale = user("authtoken");
		// Logging in directly over HTTP gives the server a new token, so the token stored in the
		// app goes stale.
		http(200, "POST", "/api/authenticate?username=ana&password=secret12", null, null);
		// The first sync only renews the token and stores no messages; the messages arrive on the
		// second sync.
		sync();
		String renewed = user("authtoken");
		assertNotEquals(stale, renewed);
		assertEquals(renewed, LordaToApp.getCurrentUser().getToken());
		assertEquals(List.of(), titles());
		sync();
		assertEquals(ALL, titles());
	}

	@Test
	public void rejectedReauthenticationKeepsTheTokenAndStoresNoMessages() throws Exception {
		signedUp();
		String token = user("authtoken");
		// The password is changed on the server with the app's own token, then a login with the
		// new password makes that token stale.
		http(200, "POST", "/api/user/manage", "{\"OldPassword\":\"secret12\",\"NewPassword\":\"other123\"}", token);
		http(200, "POST", "/api/authenticate?username=ana&password=other123", null, null);
		// The app still holds the old password, so its re-authentication is refused on both syncs.
		sync();
		sync();
		assertEquals(token, user("authtoken"));
		assertEquals(List.of(), titles());
	}

	@Test
	public void autoDeleteRemovesExpiredMessages() throws Exception {
		signedUp();
		// With auto-delete on, the third message in DATA, whose expiration time is already past,
		// is not kept.
		update(USERS, "isCurrentUser = 1", "autoDeleteMessage", "1");
		sync();
		assertEquals(List.of("Welcome", "Spring sale"), titles());
	}

	@Test
	public void vibratesOnlyWhenASyncBringsNewMessages() throws Exception {
		signedUp();
		update(USERS, "isCurrentUser = 1", "vibrateOnNewMessage", "1");
		// The vibrator shadow records the state and duration of the last vibration.
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		sync();
		assertTrue(vibrator.isVibrating());
		assertEquals(500, vibrator.getMilliseconds());
		// Lets the 500 ms vibration run out, so the later assertFalse reflects only the second
		// sync.
		settle();
		// Nothing new arrives this time, so no vibration may start.
		sync();
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void listShowsMessagesWithPreviewDateUnreadMarkerAndDrawerCount() throws Exception {
		openMessages();
		assertEquals("Welcome", text(row(0), R.id.message_title_text));
		// The preview is the message text with its HTML tags removed.
		assertEquals("Hello there", text(row(0), R.id.message_description_text));
		assertEquals("15 Mar", text(row(0), R.id.message_date_text));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_status_indicator).getVisibility());
		// Drawer row 2 carries the unread count: all three messages start unread.
		assertEquals("3", badge());
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		View recycled = drawer.getAdapter().getView(0, drawer.getChildAt(2), drawer); // the badge row reused for row 0
		assertEquals("Gallery", text(recycled, R.id.menu_title));
		// A reused view must not keep the badge background from the messages row.
		assertNull(recycled.findViewById(R.id.unread_msg_count).getBackground());
		// A null where marks every message read, and the badge must empty and lose its background
		// without the screen being reopened.
		update(MESSAGES, null, "isRead", "1");
		assertEquals("", badge());
		assertNull(drawer.getChildAt(2).findViewById(R.id.unread_msg_count).getBackground());
	}

	@Test
	public void tappingARowOpensTheMessageAndMarksItRead() throws Exception {
		openMessages();
		row(0).performClick();
		idle();
		// The detail screen is looked up by the fragment tag "7" under which the app adds it.
		View detail = activity.getSupportFragmentManager().findFragmentByTag("7").getView();
		assertEquals("Welcome", text(detail, R.id.detail_title));
		assertEquals("Hello there", text(detail, R.id.detail_text).trim());
		assertEquals("15 Mar", text(detail, R.id.detail_date));
		assertEquals("1", message("Welcome", "isRead"));
		// Opening marked one message read, so the count drops from 3 to 2.
		assertEquals("2", badge());
	}

	@Test
	public void longPressSelectsAndOpenIsEnabledForExactlyOneDeleteForAnyAlsoAfterBack() throws Exception {
		openMessages();
		assertMenu(false, false);
		row(0).performLongClick();
		assertEquals(activity.getColor(R.color.selected_grey), ((ColorDrawable) row(0).getBackground()).getColor());
		// Open needs exactly one selected row, while delete needs at least one.
		assertMenu(true, true);
		row(1).performLongClick();
		assertMenu(false, true);
		// A second long press deselects row 0, which leaves only Spring sale selected, as the open
		// that follows shows.
		row(0).performLongClick();
		assertEquals(activity.getColor(R.color.whitish_grey), ((ColorDrawable) row(0).getBackground()).getColor());
		assertMenu(true, true);
		menu(R.id.action_msg_open);
		assertEquals("Spring sale", text(screen(activity).getView(), R.id.detail_title));
		activity.onBackPressed();
		idle();
		// Going back rebuilds the message screen, so the list is fetched again; the selection must
		// survive for the menu to stay enabled.
		list = (ListView) activity.findViewById(R.id.message_list);
		waitForRows(3);
		assertMenu(true, true);
	}

	@Test
	public void shareHandsSelectedMessagesToTheChosenAppAndLogsTheEvent() throws Exception {
		ComponentName sender = new ComponentName("com.example.mail", "com.example.mail.Send");
		ShadowPackageManager packages = shadowOf(getApplication().getPackageManager());
		// The label is the app name that the logged share event must contain.
		packages.addActivityIfNotPresent(sender).applicationInfo.nonLocalizedLabel = "Mail App";
		// The only activity that accepts an HTML send, so the provider's default action picks it.
		packages.addIntentFilterForActivity(sender, new IntentFilter(Intent.ACTION_SEND, "text/html"));

		openMessages();
		row(0).performLongClick();
		row(1).performLongClick();
		// The provider is read from the fragment's private field by reflection.
		Object provider = field(MessageFragment.class, "mShareActionProvider").get(screen(activity));
		assertTrue(((ShareActionProvider) provider).onPerformDefaultAction());

		Intent shared = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(sender, shared.getComponent());
		String text = shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Both selected messages must appear, with their titles and their tag-free text.
		for (String part : List.of("Welcome", "Hello there", "Spring sale", "Half price")) {
			assertTrue(text, text.contains(part));
		}
		// The share is logged under tag GAv4 with both the event name and the chosen app's label.
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream()
				.anyMatch(log -> log.msg.contains("Message Share") && log.msg.contains("Mail App")));
	}

	@Test
	public void deleteAsksThenHidesTheSelectedMessage() throws Exception {
		openMessages();
		row(0).performLongClick();
		// Answering no must leave all three rows in place.
		deleteFromMenu(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, list.getAdapter().getCount());
		deleteFromMenu(AlertDialog.BUTTON_POSITIVE);
		waitForRows(2);
		assertEquals("Spring sale", text(row(0), R.id.message_title_text));
		// A delete only flags the row, which stays in the table but leaves the list.
		assertEquals("1", message("Welcome", "deleted"));
	}

	@Test
	public void afterDeletingTheSelectionOpenAndDeleteAreDisabled() throws Exception {
		openMessages();
		row(0).performLongClick();
		row(1).performLongClick();
		// Deleting both selected rows empties the selection, so both menu items are disabled
		// again.
		deleteFromMenu(AlertDialog.BUTTON_POSITIVE);
		waitForRows(1);
		assertMenu(false, false);
		row(0).performLongClick();
		assertMenu(true, true);
	}

	@Test
	public void starTogglesFavouriteAndTheFilterShowsOnlyFavouritesWhileFollowingChanges() throws Exception {
		openMessages();
		star(1);
		waitFor(() -> starred(1));
		assertEquals("1", message("Spring sale", "favorite"));
		menu(R.id.action_msg_favorite);
		waitForRows(1);
		assertEquals("Spring sale", text(row(0), R.id.message_title_text));
		star(0); // no longer a favourite: leaves the filtered list
		waitForRows(0);
		assertEquals("0", message("Spring sale", "favorite"));
		menu(R.id.action_msg_favorite);
		waitForRows(3);
		// Starring still works after the filter has been turned off.
		star(2);
		waitFor(() -> starred(2));
	}

	@Test
	public void swipingARowRevealsDeleteAndCancel() throws Exception {
		openMessages();
		swipeLeft(0);
		// Once released, the row rests shifted left by the full width of the buttons behind it,
		// within half a pixel.
		assertEquals(-behind(0, R.id.buttons_container).getWidth(), row(0).getTranslationX(), 0.5f);
		behind(0, R.id.btnDelete).performClick();
		waitForRows(2);
		assertEquals("1", message("Welcome", "deleted"));

		swipeLeft(1);
		assertTrue(row(1).getTranslationX() < 0);
		behind(1, R.id.btnCancel).performClick();
		// After cancel, the row must slide fully back to zero.
		settle();
		assertEquals(0f, row(1).getTranslationX(), 0f);
	}

	private void signedUp() throws Exception {
		activity = app.start();
		signUp(activity, "ana", "secret12");
	}

	/**
	 * Syncs before opening so the list has three rows; drawer row 2 is the message screen.
	 */
	private void openMessages() throws Exception {
		signedUp();
		sync();
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
		idle();
		list = (ListView) activity.findViewById(R.id.message_list);
		waitForRows(3);
	}

	/** Syncs as the framework does: AvonSyncService's binder, startSync, then wait for onFinished. */
	private static void sync() throws Exception {
		// A fresh binder each time, taken from a service set up by Robolectric.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(AvonSyncService.class).onBind(new Intent()));
		AtomicBoolean finished = new AtomicBoolean();
		// The caller's uid is set to the system uid only for this call and is restored right after
		// it.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // startSync only answers the system
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {}
			public void onFinished(SyncResult result) { finished.set(true); }
		}, AppContract.CONTENT_AUTHORITY, AvonSyncAdapter.getSyncAccount(getApplication()), new Bundle());
		ShadowBinder.setCallingUid(Process.myUid());
		// Polls until onFinished flips the flag; sendHeartbeat is ignored.
		waitFor(finished::get);
	}

	private void waitForRows(int n) throws Exception {
		// Both counts are needed: the adapter can update before the list has laid out its
		// children.
		waitFor(() -> list.getAdapter().getCount() == n && list.getChildCount() == n);
	}

	/** The front view of a list row. */
	private View row(int position) {
		idle();
		// getChildAt takes a child index, which equals the adapter position only while the list is
		// scrolled to the top.
		return list.getChildAt(position).findViewById(R.id.listRowContainerx);
	}

	/** A view behind the row's front view. */
	private View behind(int position, int id) {
		// The front view's parent also holds the views that a swipe reveals.
		return ((View) row(position).getParent()).findViewById(id);
	}

	/**
	 * Needs the buttons to be laid out, since a width of zero gives a swipe of zero length.
	 */
	private void swipeLeft(int position) {
		int buttons = behind(position, R.id.buttons_container).getWidth();
		assertTrue(buttons > 0);
		// The touch starts 10 px inside the list's right edge, at the vertical middle of the row.
		float x = list.getWidth() - 10, y = list.getChildAt(position).getTop() + row(position).getHeight() / 2f;
		// The gesture moves left by 40% and then 75% of the button width and lifts there; with 200
		// px buttons and x = 1070, it goes 1070, 990, 920, 920.
		float[] xs = {x, x - buttons * 0.4f, x - buttons * 0.75f, x - buttons * 0.75f};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		long t = SystemClock.uptimeMillis();
		// The events are 10 ms apart, all sharing one down time, as in a single gesture.
		for (int i = 0; i < 4; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], y, 0));
		settle();
	}

	/** Lets animations (and the vibrator) run their course. */
	private static void settle() {
		// Advances the main looper's clock by one second and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void menu(int item) {
		shadowOf(activity).clickMenuItem(item);
		idle();
	}

	private void star(int position) {
		row(position).findViewById(R.id.favorite_indicator_msg).performClick();
	}

	private boolean starred(int position) {
		// The star is read from the resource id its background drawable was created from.
		return shadowOf(row(position).findViewById(R.id.favorite_indicator_msg).getBackground()).getCreatedFromResId() == R.drawable.black_star;
	}

	private void deleteFromMenu(int answer) {
		menu(R.id.action_msg_delete);
		// Takes the button from the dialog that the delete item just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		idle();
	}

	private void assertMenu(boolean open, boolean delete) {
		idle();
		// The shadow returns the menu the activity last built, after idle() has let any
		// invalidation run.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("open enabled", open, menu.findItem(R.id.action_msg_open).isEnabled());
		assertEquals("delete enabled", delete, menu.findItem(R.id.action_msg_delete).isEnabled());
	}

	private String badge() {
		idle();
		// The unread count is read from drawer child 2, the message row.
		return text(((ListView) activity.findViewById(R.id.left_drawer)).getChildAt(2), R.id.unread_msg_count);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static ContentResolver resolver() {
		return getApplication().getContentResolver();
	}

	private static String value(Uri uri, String where, String column) {
		try (Cursor c = resolver().query(uri, null, where, null, null)) {
			// Fails with the where clause as the message if no row matches; only the first
			// matching row is read.
			assertTrue(where, c.moveToFirst());
			return c.getString(c.getColumnIndex(column));
		}
	}

	private static String user(String column) {
		return value(USERS, "isCurrentUser = 1", column);
	}

	private static String message(String title, String column) {
		return value(MESSAGES, "title = '" + title + "'", column);
	}

	/** Sets columns as the app stores them (a user's settings as a saved profile does). */
	private static void update(Uri uri, String where, String... columnsAndValues) {
		ContentValues values = new ContentValues();
		// Arguments alternate column and value, so an odd count throws on the last name; every
		// value is stored as a string.
		for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		resolver().update(uri, values, where, null);
	}

	/** The current user's message titles, in row order. */
	private static List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Limited to the current user's messages and sorted by _id, so the order matches ALL.
		try (Cursor c = resolver().query(MESSAGES, null, "user_id = " + user("_id"), null, "_id")) {
			while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex("title")));
		}
		return titles;
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// Needed because the fields read this way are private.
		field.setAccessible(true);
		return field;
	}

	private static File write(String json) {
		try {
			// Written once at class load; the file is removed when the JVM exits.
			File file = Files.writeString(Files.createTempFile("messages", ".json"), json).toFile();
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			// Unchecked, so the call can sit in a static field initializer.
			throw new UncheckedIOException(e);
		}
	}
}
