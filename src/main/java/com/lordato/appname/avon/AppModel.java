package com.lordato.appname.avon;

import android.os.Environment;
import android.util.Log;

import com.lordato.appname.avon.model.GalleryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App-wide state shared by the screens: the gallery album on external storage, the selected
 * images (as file:// URLs), the selected messages (as id strings) and the favourites filter flag.
 */
public class AppModel {

	private static final String TAG = "AppModel";
	private static final String CAPTURE_PREFIX = "screenCapture";
	private static final String THUMB_PREFIX = "thumb_";
	private static final String FILE_SCHEME = "file://";

	/**
	 * Created lazily by the class-locked getInstance. Every access to the two lists below locks on
	 * this one instance.
	 */
	private static AppModel instance;

	private final List<String> selectedImages = new ArrayList<String>();
	private final List<String> selectedMessages = new ArrayList<String>();
	private boolean favoriteFilter = false;

	private AppModel() {
	}

	public static synchronized AppModel getInstance() {
		if (instance == null) {
			instance = new AppModel();
		}
		return instance;
	}

	/**
	 * The app's album folder under the public Pictures folder, created if missing.
	 */
	public static File getAlbumStorageDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				LordaToApp.getAppContext().getString(R.string.app_name));
		// mkdirs runs only when the folder is missing. A failure is only logged and the path is
		// still returned, so callers must cope with listFiles giving null.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "Album directory not created: " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * The album's screen captures (thumbnails excluded), sorted by file name.
	 */
	public static List<GalleryItem> getGalleryItems() {
		List<GalleryItem> items = new ArrayList<GalleryItem>();
		File[] files = getAlbumStorageDir().listFiles();
		// listFiles gives null when the folder is missing or unreadable. The gallery is then
		// empty.
		if (files == null) {
			return items;
		}
		// Files compare by path, and all of them sit in one folder, so the items come in file name
		// order.
		Arrays.sort(files);
		for (File f : files) {
			// Thumbnail names start with "thumb_", so this prefix test leaves them out.
			if (f.isFile() && f.getName().startsWith(CAPTURE_PREFIX)) {
				GalleryItem item = new GalleryItem();
				item.setImageUrl(FILE_SCHEME + f.getAbsolutePath());
				item.setSelected(isSelected(item.getImageUrl()));
				items.add(item);
			}
		}
		return items;
	}

	public static boolean isSelected(String url) {
		AppModel model = getInstance();
		// This helper is static, so it takes the instance lock explicitly, the same lock the
		// synchronized methods use.
		synchronized (model) {
			return model.selectedImages.contains(url);
		}
	}

	/**
	 * A snapshot of the selected image URLs, in selection order.
	 */
	public synchronized List<String> getSelectedImages() {
		return new ArrayList<String>(selectedImages);
	}

	public synchronized void addSelectedImage(String url) {
		// No duplicates are kept, so a single remove takes a URL out completely.
		if (!selectedImages.contains(url)) {
			selectedImages.add(url);
		}
	}

	public synchronized void removeSelectedItem(String url) {
		selectedImages.remove(url);
	}

	public synchronized void clearSelectedItems() {
		selectedImages.clear();
	}

	/**
	 * Deletes every selected image and its thumbnail, then clears the selection.
	 */
	public synchronized void deleteSelectedItems() {
		for (String url : selectedImages) {
			File image = new File(url.replace(FILE_SCHEME, ""));
			if (image.exists() && !image.delete()) {
				Log.e(TAG, "Could not delete " + image.getAbsolutePath());
			}
			File thumb = thumbnailOf(image);
			if (thumb.exists() && !thumb.delete()) {
				Log.e(TAG, "Could not delete " + thumb.getAbsolutePath());
			}
		}
		// The list is cleared after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException. Images whose delete failed are unselected too.
		selectedImages.clear();
	}

	/**
	 * Same rule as the gallery adapter: ".../screenCaptureX_fav_.png" has the thumbnail
	 * ".../thumb_screenCaptureX.png".
	 */
	private static File thumbnailOf(File image) {
		String name = image.getName().replace("_fav_", "");
		// For example "x_screenCapture3.png" gives "x_thumb_screenCapture3.png". A name without
		// the prefix just gets "thumb_" in front.
		int at = name.indexOf(CAPTURE_PREFIX);
		String thumbName = at < 0 ? THUMB_PREFIX + name
				: name.substring(0, at) + THUMB_PREFIX + name.substring(at);
		return new File(image.getParentFile(), thumbName);
	}

	public synchronized boolean isFavoriteFilter() {
		return favoriteFilter;
	}

	public synchronized void setFavoriteFilter(boolean favoriteFilter) {
		this.favoriteFilter = favoriteFilter;
	}

	/**
	 * A snapshot of the selected message ids, in selection order.
	 */
	public synchronized List<String> getSelectedMessages() {
		return new ArrayList<String>(selectedMessages);
	}

	public synchronized String[] getSelectedMessagesAsArray() {
		return selectedMessages.toArray(new String[selectedMessages.size()]);
	}

	public synchronized void addSelectedMessage(int id) {
		// Ids are kept as decimal text, e.g. 42 as "42", the same strings getSelectedMessages
		// returns.
		String key = String.valueOf(id);
		if (!selectedMessages.contains(key)) {
			selectedMessages.add(key);
		}
	}

	public synchronized void removeSelectedMessage(int id) {
		// Passing a String picks remove(Object), so the id itself is dropped. remove(int) would
		// treat it as a list index.
		selectedMessages.remove(String.valueOf(id));
	}

	public static boolean isMessageSelected(int id) {
		AppModel model = getInstance();
		synchronized (model) {
			return model.selectedMessages.contains(String.valueOf(id));
		}
	}
}
