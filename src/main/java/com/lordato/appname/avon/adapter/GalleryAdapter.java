package com.lordato.appname.avon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lordato.appname.avon.AppModel;
import com.lordato.appname.avon.R;
import com.lordato.appname.avon.model.GalleryItem;
import com.lordato.appname.view.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for gallery thumbnails; each cell carries selection and favorite state and reports
 * taps to the registered callback.
 */
public class GalleryAdapter extends ArrayAdapter<GalleryItem> {

	private LayoutInflater inflater;
	private List<GalleryItem> galleryItems;

	private OnImageItemEventCallback onImageItemClickedCallback;

	public void setOnEventListenerCallback(
			OnImageItemEventCallback onItemClickedCallback) {
		this.onImageItemClickedCallback = onItemClickedCallback;
	}

	/**
	 * Instance initializer: every adapter builds its own options, caching in memory and on disk
	 * and decoding at RGB_565 with power-of-two sampling to keep thumbnail memory low.
	 */
	DisplayImageOptions options;
	{

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	Context context;

	public GalleryAdapter(Context context, List<GalleryItem> galleryItems) {
		super(context, R.layout.item_grid_image, galleryItems);
		this.context = context;
		this.galleryItems = galleryItems;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list can be swapped by forceReload or a filter result, so a null list counts as
		// empty rather than failing.
		return galleryItems != null ? galleryItems.size() : 0;
	}

	@Override
	public GalleryItem getItem(int i) {
		return galleryItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final GalleryViewHolder holder;
		// Reads from galleryItems, the list a filter may have replaced, not the list handed to the
		// super constructor.
		final GalleryItem galleryItem = galleryItems.get(position);
		if (view == null) {
			view = inflater.inflate(R.layout.item_grid_image, parent, false);
			holder = new GalleryViewHolder();
			assert view != null;
			holder.imageView = (RoundedImageView) view.findViewById(R.id.image);
			holder.favorite = (ImageView) view.findViewById(R.id.favorite);
			holder.selection = (ImageView) view.findViewById(R.id.selection);
			holder.progressBar = (ProgressBar) view
					.findViewById(R.id.progress);
			view.setTag(holder);
		} else {
			holder = (GalleryViewHolder) view.getTag();
		}

		// Listeners capture this holder and item; they are reattached on every bind so a recycled
		// cell never acts on the item it showed before.
		holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				onImageLongClick(galleryItem, holder);
				return true;
			}
		});
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageClick(galleryItem, holder);
			}
		});

		holder.favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onStarClick(galleryItem, holder);

			}
		});
		holder.selection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onDeselectClick(galleryItem, holder);
			}
		});

		// Visibility is set on both branches because a recycled view keeps the previous item's
		// state.
		if (AppModel.isSelected(galleryItem.getImageUrl())) {
			holder.selection.setVisibility(View.VISIBLE);
		} else {

			holder.selection.setVisibility(View.INVISIBLE);
		}

		if (galleryItem.isFavorite()) {
			holder.favorite.setBackgroundResource(R.drawable.star_selected);
		} else {

			holder.favorite.setBackgroundResource(R.drawable.star_unselected);
		}

		// thumbnails sit next to the originals with a "thumb_" prefix
		String originalFile = galleryItems.get(position).getImageUrl().replace("_fav_","");
		// Expects the url to contain "screenCapture"; without it tokens has one element and
		// tokens[1] throws. Example: "/d/screenCapture1.png" becomes
		// "/d/thumb_screenCapture1.png".
		String [] tokens = originalFile.split("screenCapture");
		String thumbFile = tokens[0]+"thumb_screenCapture"+tokens[1];
		ImageLoader.getInstance().displayImage(thumbFile, holder.imageView,
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						// Converts bytes loaded to a 0..100 percentage, e.g. 512 of 2048 gives 25.
						holder.progressBar.setProgress(Math
								.round(100.0f * current / total));
					}
				});
		return view;
	}

	protected void onImageClick(GalleryItem item, GalleryViewHolder holder) {

		// Each handler calls the callback without a null check, so setOnEventListenerCallback must
		// run before the first tap.
		onImageItemClickedCallback.onImageClick(item);
	}

	protected void onStarClick(GalleryItem item, GalleryViewHolder holder) {

		item.setFavorite(!item.isFavorite());
		if (item.isFavorite()) {
			holder.favorite.setBackgroundResource(R.drawable.star_selected);
			
		} else {

			holder.favorite.setBackgroundResource(R.drawable.star_unselected);
			// Unstarring reruns the filter so an item leaving the favorites view disappears; the
			// constraint is ignored by performFiltering.
			getFilter().filter("");
		}
		onImageItemClickedCallback.onStarClick(item);
	}

	protected void onImageLongClick(GalleryItem item, GalleryViewHolder holder) {
		holder.selection.setVisibility(View.VISIBLE);

		item.setSelected(true);

		// Selection is recorded both on the item and in AppModel, which getView reads to restore
		// the marker.
		AppModel.getInstance().addSelectedImage(item.getImageUrl());
		onImageItemClickedCallback.onImageLongClick(item);
	}

	protected void onDeselectClick(GalleryItem item, GalleryViewHolder holder) {
		holder.selection.setVisibility(View.INVISIBLE);
		item.setSelected(false);
		AppModel.getInstance().removeSelectedItem(item.getImageUrl());

		onImageItemClickedCallback.onDeselectClick(item);
	}

	public interface OnImageItemEventCallback {
		public void onImageClick(GalleryItem item);

		public void onStarClick(GalleryItem item);

		public void onImageLongClick(GalleryItem item);

		public void onDeselectClick(GalleryItem item);
	}

	static class GalleryViewHolder {
		RoundedImageView imageView;
		ProgressBar progressBar;
		ImageView favorite;
		ImageView selection;
	}

	public void forceReload() {
		// Reloads the AppModel list through the filter, so the favorites filter stays applied.
		getFilter().filter("");
	}

	@Override
	public Filter getFilter() {

		// Constraint text is unused; the result depends only on AppModel's favorite-filter flag.
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				galleryItems = (List<GalleryItem>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<GalleryItem> filteredItems = new ArrayList<GalleryItem>();

				if (AppModel.getInstance().isFavoriteFilter()) {

					for (int i = 0; i < AppModel.getGalleryItems().size(); i++) {
						GalleryItem gItem = AppModel.getGalleryItems().get(i);

						// Favorites are recognized by "_fav_" in the url, the same marker getView
						// strips when building the thumbnail path.
						if (gItem.getImageUrl().matches(".*_fav_.*")) {
							filteredItems.add(gItem);
						}
					}
				} else {
					// Unfiltered result shares AppModel's list instead of copying it.
					filteredItems = AppModel.getGalleryItems();
				}
				results.count = filteredItems.size();
				results.values = filteredItems;
				return results;
			}
		};
		return filter;
	}
}
