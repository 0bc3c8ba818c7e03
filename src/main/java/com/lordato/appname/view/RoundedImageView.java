/*
 * Rebuilds the rounded clip path whenever the view's size changes, and applies it around the
 * normal ImageView drawing.
 */
package com.lordato.appname.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose drawing is clipped to a rectangle with rounded corners (8dp radius).
 */
public class RoundedImageView extends ImageView {

	private static final float RADIUS_DP = 8f;

	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();
	private float radius;

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Converts dp to pixels; for example, 8 times a density of 2.0 gives a 16px radius.
		radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		// clipPath needs a software layer before hardware acceleration supports it (API 18)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bounds.set(0, 0, w, h);
		// reset drops the outline for the old size, so only the current rectangle is clipped.
		clipPath.reset();
		clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring keep the clip to this drawing only, so later drawing on the same
		// canvas is not clipped.
		int saved = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
