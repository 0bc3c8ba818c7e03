package com.lordato.appname.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

import com.lordato.appname.avon.R;

/**
 * ListView whose rows slide sideways: dragging a row's front view (R.id.listRowContainerx)
 * towards the start reveals the buttons behind it (R.id.buttons_container). Released past half
 * of the buttons' width the row stays open, otherwise it slides back. Starting to drag a row
 * closes the others; a row that is recycled (scrolled away, or the data changed) shows closed.
 */
public class SwipeListView extends ListView {

	/**
	 * Distance in pixels a finger may move before it counts as a drag.
	 */
	private final int touchSlop;
	private float downX, downY, startTranslation;
	private View touchRow, touchFront;
	private boolean decided, swiping;
	/**
	 * The front currently sliding closed, if any. The recycler listener leaves it untouched.
	 */
	private View closingFront;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View row) {
				View front = row.findViewById(R.id.listRowContainerx);
				// Skips the front being dragged and the one animating shut. Any other recycled row
				// is snapped closed so its reuse shows closed.
				if (front != null && front != closingFront && !(swiping && front == touchFront)) {
					front.animate().cancel();
					front.setTranslationX(0);
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			decided = false;
			swiping = false;
			// Outside any row pointToPosition gives -1, so getChildAt gets an out-of-range index
			// and returns null. touchFront is then null and no swipe can start.
			touchRow = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touchFront = touchRow == null ? null : touchRow.findViewById(R.id.listRowContainerx);
			// Lets an open row be dragged from its open offset instead of from 0.
			startTranslation = touchFront == null ? 0 : touchFront.getTranslationX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipeIfNeeded(ev)) {
			// taken from the row, which gets ACTION_CANCEL: no click, no long click
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Without a running swipe, and with no move that starts one, the list handles the event as
		// usual.
		if (!swiping && !(action == MotionEvent.ACTION_MOVE && startSwipeIfNeeded(ev))) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			drag(ev);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			int width = buttonsWidth(touchRow);
			// Snap rule. For example, with 200px of buttons, releasing at -120 opens to -200,
			// while -80 closes to 0.
			slide(touchFront, touchFront.getTranslationX() < -width / 2f ? -width : 0);
		}
		return true;
	}

	/**
	 * A swipe starts when the finger has moved beyond the touch slop, more sideways than up or
	 * down, in a direction that moves the row's front.
	 */
	private boolean startSwipeIfNeeded(MotionEvent ev) {
		if (decided || swiping || touchFront == null) {
			return false;
		}
		float dx = ev.getX() - downX, dy = ev.getY() - downY;
		// A swipe needs both |dx| > slop and |dx| > |dy|.
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			// undecided until one way wins; beyond the slop vertically it is the list's scroll
			decided = Math.abs(dy) > touchSlop;
			return false;
		}
		decided = true;
		// A rightward drag on a closed row moves nothing, and a row whose buttons have no width
		// never swipes. The gesture stays decided, so it cannot become a swipe later.
		if ((dx > 0 && startTranslation >= 0) || buttonsWidth(touchRow) <= 0) {
			return false;
		}
		swiping = true;
		// Only rows on screen are closed here. Rows off screen were reset when they were recycled.
		for (int i = 0; i < getChildCount(); i++) {
			View front = getChildAt(i).findViewById(R.id.listRowContainerx);
			if (front != null && front != touchFront && front.getTranslationX() != 0) {
				slide(front, 0);
			}
		}
		// the list drops its pending tap, long press and scroll, and the parents keep out
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		// Events from obtain must be recycled.
		cancel.recycle();
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		// Stops a running slide, so drag sets the position directly.
		touchFront.animate().cancel();
		drag(ev);
		return true;
	}

	private void drag(MotionEvent ev) {
		float x = startTranslation + ev.getX() - downX;
		// Clamped to the range [-buttons width, 0]. With 200px of buttons, -250 becomes -200 and
		// 30 becomes 0.
		touchFront.setTranslationX(Math.max(-buttonsWidth(touchRow), Math.min(0, x)));
	}

	/**
	 * Slides the front view of the row at this adapter position back to closed.
	 */
	public void closeAnimate(int position) {
		// A position off screen has no child view, so nothing happens.
		View row = getChildAt(position - getFirstVisiblePosition());
		View front = row == null ? null : row.findViewById(R.id.listRowContainerx);
		if (front != null) {
			slide(front, 0);
		}
	}

	private void slide(final View front, float x) {
		// Opening a front that was closing takes it off closingFront, so the recycler may reset it
		// again.
		if (x == 0) {
			closingFront = front; // left alone by the recycler until it is closed
		} else if (closingFront == front) {
			closingFront = null;
		}
		// setListener replaces any earlier listener on this view's animator, so only the latest
		// slide clears closingFront.
		front.animate().translationX(x).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (closingFront == front) {
					closingFront = null;
				}
			}
		});
	}

	private static int buttonsWidth(View row) {
		View buttons = row == null ? null : row.findViewById(R.id.buttons_container);
		// The width is 0 before layout or when the row has no buttons, and that blocks swiping.
		return buttons == null ? 0 : buttons.getWidth();
	}
}
