/*
 * Exercises the image gallery grid and the image pager of MainActivity under Robolectric, using
 * real 8x8 PNG files and their thumbnails written into the app's album folder. Each test starts
 * the app through AppRule, writes the files, opens the gallery from the first drawer entry and
 * waits until the grid adapter lists exactly those files. Interaction goes through grid cell views
 * and the options menu. Results are read back from the album directory, AppModel's selection, the
 * adapter's URLs and the image loader's memory cache. The @Before method points external storage
 * at one fixed folder and empties the album, so every test starts with no files.
 */
package com.lordato.appname.avon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lordato.appname.avon.adapter.GalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Gallery and image pager, from the app's start with real PNGs in the album folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

	/**
	 * Each test gets a fresh server and cleared app statics, including AppModel's selection and
	 * favourite filter.
	 */
	@Rule
	public AppRule app = new AppRule();

	/** One phone storage for the whole run (FileProvider keeps its roots in a static), emptied per test. */
	private static final File STORAGE = new File("target/gallery-storage").getAbsoluteFile();

	/**
	 * A "_fav_" before the extension marks a favourite; openGallery writes its thumbnail under the
	 * name without it.
	 */
	private static final String A = "screenCapture1.png", B = "screenCapture2.png", FAV = "screenCapture3_fav_.png",
			FAV4 = "screenCapture4_fav_.png";

	@Before
	public void phoneStorage() {
		// on a phone the public Pictures folder lies in the external storage that FileProvider's
		// external-path names; Robolectric gives each its own folder
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		// Deletes every file so album() lists only what this test writes; a file that cannot be
		// deleted fails the test here.
		for (File f : AppModel.getAlbumStorageDir().listFiles()) {
			assertTrue(f.delete());
		}
		// the paths are the same in every test: drop the image loader's tasks and bitmaps of the last one
		ImageLoader.getInstance().stop();
		ImageLoader.getInstance().clearMemoryCache();
	}

	@Test
	public void gridListsTheCapturesAndShowsEachCellsThumbnail() throws Exception {
		MainActivity activity = openGallery(A, B, FAV);
		// Grid order is A, B, FAV, and none of the thumb_ files appear as grid items.
		assertEquals(Arrays.asList(url(A), url(B), url(FAV)), shownUrls(activity));
		// a favourite's thumbnail is named without "_fav_"
		for (final String thumb : new String[]{"thumb_" + A, "thumb_" + B, "thumb_screenCapture3.png"}) {
			// Waits, up to about ten seconds each, until each thumbnail bitmap is in the memory
			// cache; FAV's thumbnail is screenCapture3.png.
			AppRule.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return loaded(url(thumb));
				}
			});
		}
		// The grid loads only thumbnails, so the full-size A is not cached.
		assertFalse(loaded(url(A)));
	}

	@Test
	public void tapSelectsAndOpensThePagerAndBackReturnsToTheGrid() throws Exception {
		MainActivity activity = openGallery(A, B);
		// With nothing selected, a plain tap selects the image and opens the pager with just that
		// one page.
		click(cell(activity, 1, R.id.image));
		assertEquals(Arrays.asList(url(B)), AppModel.getInstance().getSelectedImages());
		// The pager screen is recognised by its tag "5".
		assertEquals("5", AppRule.screen(activity).getTag());
		assertEquals(1, pager(activity).getAdapter().getCount());

		// Back returns to the grid with the selection kept, so B's mark is visible and open and
		// delete are enabled.
		activity.onBackPressed();
		AppRule.idle();
		assertTrue(AppRule.screen(activity) instanceof ImageGridFragment);
		assertEquals(View.VISIBLE, cell(activity, 1, R.id.selection).getVisibility());
		assertTrue(menuEnabled(activity, R.id.action_open) && menuEnabled(activity, R.id.action_delete));
	}

	@Test
	public void longPressSelectsTheMarkDeselectsAndTappingAnotherClears() throws Exception {
		final MainActivity activity = openGallery(A, B, FAV);
		// Nothing is selected at start, so both actions are disabled.
		assertFalse(menuEnabled(activity, R.id.action_open) || menuEnabled(activity, R.id.action_delete));
		// Long presses add to the selection and stay on the grid.
		cell(activity, 0, R.id.image).performLongClick();
		cell(activity, 1, R.id.image).performLongClick();
		AppRule.idle();
		assertTrue(AppRule.screen(activity) instanceof ImageGridFragment);
		assertEquals(View.VISIBLE, cell(activity, 0, R.id.selection).getVisibility());
		assertTrue(menuEnabled(activity, R.id.action_open) && menuEnabled(activity, R.id.action_delete));

		// Tapping cell 1's visible selection mark deselects B, leaving only A.
		click(cell(activity, 1, R.id.selection));
		assertEquals(Arrays.asList(url(A)), AppModel.getInstance().getSelectedImages());
		assertEquals(View.INVISIBLE, cell(activity, 1, R.id.selection).getVisibility());

		cell(activity, 1, R.id.image).performLongClick();
		// With a selection, a plain tap on another image clears the selection instead of opening
		// the pager.
		click(cell(activity, 2, R.id.image));
		assertTrue(AppRule.screen(activity) instanceof ImageGridFragment);
		assertTrue(AppModel.getInstance().getSelectedImages().isEmpty());
		// Cell 0's mark is hidden only after the grid reloads, so the test polls for it.
		AppRule.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cell(activity, 0, R.id.selection).getVisibility() == View.INVISIBLE;
			}
		});
		assertFalse(menuEnabled(activity, R.id.action_open) || menuEnabled(activity, R.id.action_delete));
	}

	@Test
	public void starRenamesTheFileWithFavAndBackAndTheSelectionFollows() throws Exception {
		MainActivity activity = openGallery(A);
		cell(activity, 0, R.id.image).performLongClick();
		// Starring renames the full image with _fav_ before the extension, while the thumbnail
		// keeps its name.
		click(cell(activity, 0, R.id.favorite));
		String fav = "screenCapture1_fav_.png";
		// album() is sorted, so the favourite's name comes before its thumb_ file.
		assertEquals(Arrays.asList(fav, "thumb_" + A), album());
		// The selection and the grid both follow the new file name.
		assertEquals(Arrays.asList(url(fav)), AppModel.getInstance().getSelectedImages());
		assertEquals(Arrays.asList(url(fav)), shownUrls(activity));

		// Starring again removes _fav_, and the selection follows the renamed file.
		click(cell(activity, 0, R.id.favorite));
		assertEquals(Arrays.asList(A, "thumb_" + A), album());
		assertEquals(Arrays.asList(url(A)), AppModel.getInstance().getSelectedImages());
	}

	@Test
	public void favouritesFilterShowsOnlyFavouritesStaysOnThroughReloadsAndTogglesBack() throws Exception {
		MainActivity activity = openGallery(A, B, FAV, FAV4);
		// The filter reloads the grid, so each check waits for the expected list rather than
		// reading it at once.
		shadowOf(activity).clickMenuItem(R.id.action_favorite);
		waitForShown(activity, url(FAV), url(FAV4));

		// tapping another image clears the selection and reloads the grid, still filtered
		cell(activity, 0, R.id.image).performLongClick();
		click(cell(activity, 1, R.id.image));
		assertTrue(AppModel.getInstance().getSelectedImages().isEmpty());
		waitForShown(activity, url(FAV), url(FAV4));

		// unstarring while filtered drops the image from the grid
		click(cell(activity, 0, R.id.favorite));
		// Unstarring FAV renames it to screenCapture3.png, which the filter hides.
		waitForShown(activity, url(FAV4));

		shadowOf(activity).clickMenuItem(R.id.action_favorite);
		// With the filter off, the unstarred file shows again, listed between B and FAV4.
		waitForShown(activity, url(A), url(B), url("screenCapture3.png"), url(FAV4));
	}

	@Test
	public void deleteAsksThenRemovesTheSelectedFilesAndThumbnails() throws Exception {
		MainActivity activity = openGallery(A, B, FAV);
		cell(activity, 0, R.id.image).performLongClick();
		// A and FAV are selected, leaving B.
		cell(activity, 2, R.id.image).performLongClick();

		shadowOf(activity).clickMenuItem(R.id.action_delete);
		// Cancelling deletes nothing: three images and three thumbnails, six files, remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRule.idle();
		assertEquals(6, album().size());

		shadowOf(activity).clickMenuItem(R.id.action_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the delete_confirmation string as its message.
		assertEquals(activity.getString(R.string.delete_confirmation), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRule.idle();
		// Confirming deletes both selected images and their thumbnails, including FAV's thumbnail
		// named without _fav_.
		assertEquals(Arrays.asList(B, "thumb_" + B), album());
		waitForShown(activity, url(B));
		// The selection is emptied, so open and delete are disabled again.
		assertTrue(AppModel.getInstance().getSelectedImages().isEmpty());
		assertFalse(menuEnabled(activity, R.id.action_open) || menuEnabled(activity, R.id.action_delete));
	}

	@Test
	public void shareHandsTheSelectionAsContentUrisToTheFirstAppAndLogsIt() throws Exception {
		MainActivity activity = openGallery(A, B);
		// An app taking image sends must be installed, or the share provider has no activity to
		// start.
		ComponentName photos = shareTarget("com.example.photos", "Photos");
		cell(activity, 0, R.id.image).performLongClick();
		// One selected image goes out as ACTION_SEND with a single EXTRA_STREAM.
		Intent sent = share(activity);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(photos, sent.getComponent());
		// The stream is a content URI from the app's provider rather than a file URL.
		assertEquals(contentUri(A), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		Cursor shared = activity.getContentResolver().query(contentUri(A), null, null, null, null);
		assertTrue(shared.moveToFirst());
		// Querying that URI must report the file's real size, so it maps to the album file.
		assertEquals(new File(AppModel.getAlbumStorageDir(), A).length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		shared.close();
		boolean logged = false;
		// Some entry under the log tag "GAv4" must mention both "Image Share" and the target's
		// label.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			logged |= item.msg.contains("Image Share") && item.msg.contains("Photos");
		}
		assertTrue(logged);

		cell(activity, 1, R.id.image).performLongClick();
		sent = share(activity);
		// With two images selected the action becomes ACTION_SEND_MULTIPLE and the stream a list
		// of URIs, A then B.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals(Arrays.asList(contentUri(A), contentUri(B)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareFollowsTheSelectionAfterThePagerAndTheStar() throws Exception {
		MainActivity activity = openGallery(A, B);
		shareTarget("com.example.photos", "Photos");
		// Tapping opens the pager; after back the selection still holds A and the share intent
		// uses it.
		click(cell(activity, 0, R.id.image));
		activity.onBackPressed();
		AppRule.idle();
		assertEquals(contentUri(A), share(activity).getParcelableExtra(Intent.EXTRA_STREAM));

		click(cell(activity, 0, R.id.favorite));
		// After starring, the share intent points at the renamed file.
		assertEquals(contentUri("screenCapture1_fav_.png"), share(activity).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pagerPagesThroughExactlyTheSelectedImages() throws Exception {
		MainActivity activity = openGallery(A, B, FAV);
		// FAV is selected before A, and the pager holds exactly those two pages.
		cell(activity, 2, R.id.image).performLongClick();
		cell(activity, 0, R.id.image).performLongClick();
		shadowOf(activity).clickMenuItem(R.id.action_open);
		AppRule.idle();
		assertEquals("5", AppRule.screen(activity).getTag());
		ViewPager pager = pager(activity);
		assertEquals(2, pager.getAdapter().getCount());
		// Each selected full-size image is loaded by the pager, while unselected B is never
		// loaded.
		for (final String name : new String[]{FAV, A}) {
			AppRule.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return loaded(url(name));
				}
			});
		}
		assertFalse(loaded(url(B)));

		activity.onBackPressed();
		AppRule.idle();
		assertTrue(AppRule.screen(activity) instanceof ImageGridFragment);
	}

	// --- helpers ---

	private MainActivity openGallery(String... names) throws Exception {
		// The files are written only after start, before the gallery is opened from the drawer.
		MainActivity activity = app.start();
		for (String name : names) {
			png(name);
			// Each image gets a thumbnail named thumb_ plus the name without _fav_, so FAV's is
			// thumb_screenCapture3.png.
			png("thumb_" + name.replace("_fav_", ""));
		}
		// Drawer entry 0 opens the gallery grid.
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(0);
		AppRule.idle();
		// Waits until the adapter lists exactly these files, in the order given.
		waitForShown(activity, urls(names));
		return activity;
	}

	private static void png(String name) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(AppModel.getAlbumStorageDir(), name));
		// An 8x8 ARGB bitmap compressed as PNG makes a small but decodable file.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static List<String> album() {
		String[] names = AppModel.getAlbumStorageDir().list();
		// Sorting makes assertions independent of the order File.list returns.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private static String url(String name) {
		return "file://" + new File(AppModel.getAlbumStorageDir(), name).getAbsolutePath();
	}

	private static String[] urls(String... names) {
		String[] urls = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			urls[i] = url(names[i]);
		}
		return urls;
	}

	private static Uri contentUri(String name) {
		// Builds the URI under images_authority with the album folder's name as the path segment,
		// as the share intent carries it.
		return Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.images_authority)
				+ "/album/" + AppModel.getAlbumStorageDir().getName() + "/" + name);
	}

	private static boolean loaded(String uri) {
		// True once any cached size of the image is in the loader's memory cache.
		return !MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	private static GridView grid(MainActivity activity) {
		return (GridView) activity.findViewById(R.id.grid);
	}

	private static List<String> shownUrls(MainActivity activity) {
		// Reads URLs from the adapter, so items whose cells are not laid out are listed too.
		GalleryAdapter adapter = (GalleryAdapter) grid(activity).getAdapter();
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			urls.add(adapter.getItem(i).getImageUrl());
		}
		return urls;
	}

	private static void waitForShown(final MainActivity activity, final String... urls) throws Exception {
		AppRule.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownUrls(activity).equals(Arrays.asList(urls));
			}
		});
	}

	/**
	 * Idles first so the grid has laid out its children; getChildAt counts only visible cells,
	 * hence the offset by the first visible position.
	 */
	private static View cell(MainActivity activity, int position, int id) {
		AppRule.idle();
		GridView grid = grid(activity);
		return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(id);
	}

	private static void click(View view) {
		// Idles after the click so the selection and grid updates it queues are done before
		// assertions.
		view.performClick();
		AppRule.idle();
	}

	private static boolean menuEnabled(MainActivity activity, int id) {
		// Reads the enabled state from the options menu Robolectric keeps for the activity.
		return shadowOf(activity).getOptionsMenu().findItem(id).isEnabled();
	}

	private static ViewPager pager(MainActivity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** Installs an app that takes shared images, so the share provider resolves to it. */
	private static ComponentName shareTarget(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName target = new ComponentName(packageName, packageName + ".ShareActivity");
		pm.addActivityIfNotPresent(target);
		pm.addIntentFilterForActivity(target, IntentFilter.create(Intent.ACTION_SEND, "image/*"));
		pm.addIntentFilterForActivity(target, IntentFilter.create(Intent.ACTION_SEND_MULTIPLE, "image/*"));
		return target;
	}

	private static Intent share(MainActivity activity) {
		ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(
				shadowOf(activity).getOptionsMenu().findItem(R.id.action_share));
		// The provider's default action starts the first matching app; the intent is then taken
		// from the application's queue of started activities.
		assertTrue(provider.onPerformDefaultAction());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
