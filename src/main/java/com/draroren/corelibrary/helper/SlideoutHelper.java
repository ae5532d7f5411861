/*
 * Runs a slide-out menu under the screenshot that SlideoutActivity holds. activate sets the
 * layout, open slides the screenshot right, and close slides it back and ends the activity; a tap
 * on the screenshot calls close. activate must come first, since open and close use the cover view
 * it finds. mClosing blocks a second close and stops open's end handler from moving the cover once
 * closing has begun.
 */
package com.draroren.corelibrary.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.draroren.corelibrary.R;
import com.draroren.corelibrary.activity.SlideoutActivity;

/**
 * Turns an activity into a slide-out menu: the screenshot prepared by SlideoutActivity covers the
 * menu and slides right to uncover it, leaving the prepared offset visible. Closing slides it back
 * and finishes the activity.
 */
public class SlideoutHelper {

	private static final int DURATION = 300;

	private final Activity mActivity;
	private ImageView mCover;
	private boolean mClosing;

	public SlideoutHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Sets the slide-out layout as the content view; the menu goes into R.id.slideout_placeholder.
	 */
	public void activate() {
		mActivity.setContentView(R.layout.slideout);
		mCover = (ImageView) mActivity.findViewById(R.id.slidedout_cover);
		mCover.setImageBitmap(SlideoutActivity.getCover());
		mCover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void open() {
		// Screen width minus the part left visible: with a 480 px screen and an offset of 60, the
		// cover moves 420 px.
		final int shift = mActivity.getResources().getDisplayMetrics().widthPixels - SlideoutActivity.getOffset();
		Animation animation = new TranslateAnimation(0, shift, 0, 0);
		animation.setDuration(DURATION);
		animation.setAnimationListener(new EndListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!mClosing) {
					// The cover is moved for real, so that only its visible part takes taps.
					mCover.clearAnimation();
					setCoverShift(shift);
				}
			}
		});
		mCover.startAnimation(animation);
	}

	public void close() {
		if (mClosing) {
			return;
		}
		mClosing = true;
		// The left margin is how far open moved the cover, so this animation brings the cover back
		// to the edge.
		int shift = ((ViewGroup.MarginLayoutParams) mCover.getLayoutParams()).leftMargin;
		Animation animation = new TranslateAnimation(0, -shift, 0, 0);
		animation.setDuration(DURATION);
		// Holds the cover at its end position until the activity is gone, instead of letting it
		// jump back to the margin.
		animation.setFillAfter(true);
		animation.setAnimationListener(new EndListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
			}
		});
		mCover.startAnimation(animation);
	}

	private void setCoverShift(int shift) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCover.getLayoutParams();
		params.leftMargin = shift;
		// The negative right margin keeps the cover at full width while it is pushed past the
		// screen's edge.
		params.rightMargin = -shift;
		mCover.setLayoutParams(params);
	}

	/**
	 * Empty start and repeat handlers, so the listeners above only need to write onAnimationEnd.
	 */
	private abstract static class EndListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
