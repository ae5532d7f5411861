/*
 * Dims the whole view and cuts a clear circle through it. setSpotPosition stores the circle's
 * centre and radius and asks for a redraw. onDraw then paints the mask into a bitmap of the view's
 * size, clears the circle and draws the bitmap onto the view.
 */
package br.com.draroren.pics4date.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * A translucent dark mask with a transparent spot. The spot is given in window coordinates.
 */
public class MaskView extends View
{

	/**
	 * Alpha 180 of 255, so black at about 70 percent opacity.
	 */
	private static final int MASK_COLOR = Color.argb(180, 0, 0, 0);

	private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] mLocation = new int[2];
	private Point mSpot;
	private int mRadius;
	private Bitmap mMask;

	public MaskView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setSpotPosition(Point p, int radius)
	{
		mSpot = p;
		mRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		if (mMask == null || mMask.getWidth() != getWidth() || mMask.getHeight() != getHeight())
		{
			// The bitmap is reused across draws and made again only when the view's size changes.
			mMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}
		// The spot is drawn on an offscreen bitmap so that CLEAR cuts through the mask only.
		Canvas maskCanvas = new Canvas(mMask);
		// SRC replaces every pixel, which also fills in the circle cleared on the previous draw.
		maskCanvas.drawColor(MASK_COLOR, PorterDuff.Mode.SRC);
		if (mSpot != null)
		{
			getLocationInWindow(mLocation);
			// Converts window position to view position: a spot at (300, 500), with the view at
			// (0, 100) in the window, is drawn at (300, 400).
			maskCanvas.drawCircle(mSpot.x - mLocation[0], mSpot.y - mLocation[1], mRadius, mClearPaint);
		}
		canvas.drawBitmap(mMask, 0, 0, null);
	}
}
