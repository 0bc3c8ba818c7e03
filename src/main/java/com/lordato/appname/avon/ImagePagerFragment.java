/*
 * Shows the images selected in the shared model as full pages that the user swipes through.
 * onCreateView copies the selection once into the adapter, so the pages stay as they were when the
 * view was made, even if the selection changes later. Each page inflates its own layout and asks
 * the shared image loader to fill its image view, with a spinner shown while the image loads.
 */
package com.lordato.appname.avon;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the selected gallery images, each loaded through the image loader.
 */
public class ImagePagerFragment extends Fragment {

	/**
	 * RGB_565 takes two bytes per pixel instead of four, which halves bitmap memory for large
	 * photos. The EXIF orientation is applied, and a null or empty URL shows ic_empty rather than
	 * a failure.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_image_pager, container, false);
		ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(new ArrayList<String>(AppModel.getInstance().getSelectedImages())));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The grid pauses the shared image loader when it leaves the screen for this pager.
		ImageLoader.getInstance().resume();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private final List<String> imageUrls;

		ImagePagerAdapter(List<String> imageUrls) {
			this.imageUrls = imageUrls;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity is the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(container.getContext()).inflate(R.layout.item_pager_image, container, false);
			// Final so that the listener can hide the spinner when loading ends, whether it fails
			// or completes.
			final View loading = page.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage(imageUrls.get(position), (ImageView) page.findViewById(R.id.image), options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					});
			// The pager expects the page to be in the container before its key is returned;
			// destroyItem removes that same view.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
