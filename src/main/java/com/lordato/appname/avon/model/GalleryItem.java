/*
 * Wraps one gallery image by its file URL plus a selection flag. The favorite state lives in the
 * file name itself as the marker _fav_. Toggling it renames the file on disk, updates the URL, and
 * moves AppModel's selected entry from the old URL to the new one.
 */
package com.lordato.appname.avon.model;

import com.lordato.appname.avon.AppModel;

import java.io.File;

public class GalleryItem {
	private String imageUrl;
	private boolean isSelected;
	
	public boolean isFavorite(){
		return imageUrl.replaceAll("file://", "").matches(".*_fav_.*");
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setFavorite(boolean isFavorite){		
		String originalUrl = imageUrl;
		File f = new File(imageUrl.replaceAll("file://", ""));
		File newPath;
		if (isFavorite){					
			// The marker goes before the extension: photo.jpg becomes photo_fav_.jpg, and a name
			// without a dot, such as photo, becomes photo_fav_.
			int lastIndexOf = f.getName().contains(".") ? f.getName().lastIndexOf('.') : f.getName().length();
			String dstName = f.getName().substring(0, lastIndexOf) + "_fav_" + f.getName().substring(lastIndexOf);
			newPath = new File(AppModel.getAlbumStorageDir(), dstName);			
		}			
		else{
			// Removes every _fav_ occurrence in the name, not just the last one.
			newPath = new File(AppModel.getAlbumStorageDir(), f.getName().replaceAll("_fav_", ""));
		}
		
		// URL and selection change only when the rename succeeds; on failure the item keeps its
		// old URL.
		if (f.renameTo(newPath)) {		
			setImageUrl("file://" + newPath.getAbsolutePath());
			if(AppModel.isSelected(originalUrl)){
				AppModel.getInstance().removeSelectedItem(originalUrl);
				AppModel.getInstance().addSelectedImage(getImageUrl());
			}
		}
		
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;		
	}		
}
