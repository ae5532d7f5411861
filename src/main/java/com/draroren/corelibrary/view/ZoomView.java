/*
 * Shows an image through one matrix that both pinch and drag change. The scale detector scales
 * around the fingers' focus, and onTouchEvent moves the image by the change in the fingers'
 * centre. fit resets the matrix to show the whole image centred whenever the drawable or the
 * view's size changes, which drops any zoom.
 */
package com.draroren.corelibrary.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch-zoom and pan. The image starts fitted in the view.
 */
public class ZoomView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Returning true makes the detector measure its next factor from here, so each
				// call applies only the change since the last one.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	/**
	 * A null drawable clears the view.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Panning follows the centre of all the fingers still down.
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0;
		float y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		// Two fingers at x 100 and 300 give a centre of 200. When the finger at 300 lifts it is
		// skipped, so 100 is stored and the next move pans from there without a jump.
		x /= count;
		y /= count;
		// A first touch only records the centre; only moves pan the image.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			setImageMatrix(mMatrix);
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	private void fit() {
		// The super constructor may set a drawable before this object's fields exist.
		Drawable drawable = getDrawable();
		if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// CENTER scales to fit with the aspect ratio kept: a 200 x 100 image in a 400 x 400 view
		// is doubled to 400 x 200 and moved down 100.
		mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(mMatrix);
	}
}
