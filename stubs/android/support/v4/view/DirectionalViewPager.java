// Stand-in for the third-party DirectionalViewPager: a support-v4 ViewPager that can page vertically.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * When VERTICAL, the pager still scrolls horizontally inside, but every page is drawn moved down
 * by its offset and touches are fed in with x and y swapped, so vertical drags turn the pages.
 */
public class DirectionalViewPager extends ViewPager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	public DirectionalViewPager(Context context) {
		super(context);
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		// The edge glows are drawn left and right only.
		setOverScrollMode(orientation == VERTICAL ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
		placePages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		placePages();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		placePages();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation == HORIZONTAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The children get the event next, so they must see it as it was.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(mOrientation == HORIZONTAL ? ev : swapXY(ev));
	}

	/**
	 * Moves each page from its horizontal place to the same place downwards.
	 */
	private void placePages() {
		int width = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float offset = child.getLeft() - getPaddingLeft() - getScrollX();
			boolean vertical = mOrientation == VERTICAL && width > 0;
			child.setTranslationX(vertical ? -offset : 0);
			child.setTranslationY(vertical ? offset * getHeight() / width : 0);
		}
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}
}
