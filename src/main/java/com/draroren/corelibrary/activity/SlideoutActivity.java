/*
 * Keeps a screenshot of one view and a width in pixels in static fields that every screen shares.
 * prepare must run before the slide-out menu opens, since SlideoutHelper reads both values.
 */
package com.draroren.corelibrary.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Holds the screenshot that a slide-out menu (SlideoutHelper) shows over itself, and how much of
 * it stays visible while the menu is open.
 */
public class SlideoutActivity {

	private static Bitmap mCover;
	private static int mOffset;

	/**
	 * Takes a screenshot of the view with the given id and keeps it with the offset (px) for the
	 * next slide-out. The screenshot is null if the view is not laid out.
	 */
	public static void prepare(Activity activity, int viewId, int width) {
		View view = activity.findViewById(viewId);
		// Cleared first, so a view that is missing or not laid out leaves no screenshot from an
		// earlier call.
		mCover = null;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			mCover = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(mCover));
		}
		mOffset = width;
	}

	public static Bitmap getCover() {
		return mCover;
	}

	public static int getOffset() {
		return mOffset;
	}
}
