/*
 * Scrolls adapter items horizontally by hand. A GestureDetector's scroll and fling callbacks
 * change mOffset through scrollByPixels, and layoutChildren then recycles children that left the
 * width, asks the adapter for views that came in, clamps the offset at both ends and positions
 * each child. mLeftIndex and mOffset are the whole scroll state: adapter changes, setAdapter and
 * setSelection drop the children and let the next layout rebuild them from those two values. A
 * fling runs as a Scroller that mFlingStep advances once per animation frame.
 */
package com.brirevio.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;

/**
 * A horizontally scrolling list. Children are laid out left to right; only the visible ones
 * exist, and views that scroll out are handed back to the adapter as convertView.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position of the first child. */
	private int mLeftIndex;
	/** Left edge of the first child, 0 or negative once scrolled. */
	private int mOffset;
	/**
	 * Scroller x at the previous fling step. Each step scrolls by the difference, so a fling
	 * starts this at 0 to match the Scroller's start.
	 */
	private int mFlingX;
	/**
	 * Views taken out of the layout; addChild offers them to the adapter again one at a time as
	 * convertView.
	 */
	private final ArrayDeque<View> mRecycled = new ArrayDeque<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			recycleAll();
			// Keeps the first position inside the new count, or 0 for an empty adapter. mOffset is
			// kept, so the next layout starts from the same scroll within the first item and
			// clamps it there.
			mLeftIndex = Math.max(0, Math.min(mLeftIndex, mAdapter.getCount() - 1));
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			// Stops posting once the Scroller reports the fling finished, including after
			// forceFinished.
			if (!mScroller.computeScrollOffset()) return;
			int x = mScroller.getCurrX();
			scrollByPixels(x - mFlingX);
			mFlingX = x;
			postOnAnimation(this);
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling; returning true marks the touch as handled in
				// dispatchTouchEvent.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is the distance since the previous scroll event and is positive when the
				// finger moves left, so subtracting it from mOffset moves the content with the
				// finger.
				scrollByPixels(Math.round(dx));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mFlingX = 0;
				// Flings from 0 with the opposite of the finger velocity and no bounds;
				// layoutChildren stops it with forceFinished as soon as it has to clamp the offset
				// at an end.
				mScroller.fling(0, 0, (int) -vx, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				postOnAnimation(mFlingStep);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Finds the child under the tap by x alone. Children are kept in position
					// order, so its adapter position is mLeftIndex plus its child index.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mLeftIndex + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** Replaces the adapter and scrolls back to the first item. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		mScroller.forceFinished(true);
		recycleAll();
		// The old adapter's recycled views are dropped so that the new adapter is never handed
		// them as convertView.
		mRecycled.clear();
		mLeftIndex = 0;
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the given item is the first one shown, as far as the end allows. */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null) return;
		mScroller.forceFinished(true);
		recycleAll();
		mLeftIndex = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		mOffset = 0;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mLeftIndex;
	}

	@Override
	public int getLastVisiblePosition() {
		return mLeftIndex + getChildCount() - 1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, and the detector still sees every event; the event counts
		// as handled if either one handled it.
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutChildren();
	}

	private void scrollByPixels(int dx) {
		mOffset -= dx;
		layoutChildren();
		invalidate();
	}

	/** Drops children that left the view, adds the ones that came in, clamps and positions them. */
	private void layoutChildren() {
		if (mAdapter == null) return;
		int width = getWidth();
		int count = mAdapter.getCount();

		// Drops children that lie wholly past the left edge, moving mOffset right by each one's
		// width so that the rest keep their place. Example: mOffset -130 with a 100 wide first
		// child gives mOffset -30 and mLeftIndex one higher.
		while (getChildCount() > 0 && mOffset + getChildAt(0).getMeasuredWidth() <= 0) {
			mOffset += getChildAt(0).getMeasuredWidth();
			recycle(0);
			mLeftIndex++;
		}
		int edge = mOffset;
		for (int i = 0; i < getChildCount(); i++) edge += getChildAt(i).getMeasuredWidth();
		// edge is the right end of the last child; trailing children that start at or past the
		// width are dropped.
		while (getChildCount() > 0 && edge - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			edge -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
		// With no children left, the fill starts where the first child would be.
		if (getChildCount() == 0) edge = mOffset;

		// Fill to the right, then pull the last item back to the right edge if it is short.
		for (int pos = mLeftIndex + getChildCount(); edge < width && pos < count; pos++) {
			edge += addChild(pos, -1).getMeasuredWidth();
		}
		int start = mOffset;
		// When the last item is shown and ends short of the width, everything shifts right by the
		// gap. With width 480 and edge 400, mOffset grows by 80.
		if (mLeftIndex + getChildCount() >= count && edge < width) mOffset += width - edge;
		// A positive offset leaves a gap on the left, which is filled with earlier items added at
		// index 0.
		while (mOffset > 0 && mLeftIndex > 0) {
			mLeftIndex--;
			mOffset -= addChild(mLeftIndex, 0).getMeasuredWidth();
		}
		// Nothing precedes item 0, so a list shorter than the view stays aligned left.
		if (mLeftIndex == 0 && mOffset > 0) mOffset = 0;
		// Any clamp stops a fling so that it does not keep pushing against an end.
		if (mOffset != start) mScroller.forceFinished(true);

		int x = mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measure(child);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private View addChild(int position, int index) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// preventRequestLayout is true because this runs during layout and must not schedule
		// another one.
		addViewInLayout(child, index, params, true);
		measure(child);
		return child;
	}

	/** Measures with the child's layout params, never taller than this view. */
	private void measure(View child) {
		LayoutParams params = child.getLayoutParams();
		int height = getHeight();
		// A fixed height is capped at the view height, MATCH_PARENT takes that height exactly and
		// WRAP_CONTENT takes at most it. A width is exact when fixed and unbounded otherwise.
		int heightSpec = params.height >= 0
				? MeasureSpec.makeMeasureSpec(Math.min(params.height, height), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, params.height == LayoutParams.MATCH_PARENT
						? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		int widthSpec = params.width >= 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	private void recycle(int index) {
		// The view is queued before removal; the same index is read twice, since removing shifts
		// the later children down.
		mRecycled.offer(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	private void recycleAll() {
		while (getChildCount() > 0) recycle(0);
	}
}
