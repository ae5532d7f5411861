/*
 * Loads the image file named by the IMAGE_PATH string extra into a Drawable and shows it in the
 * layout's ZoomView.
 */
package com.draroren.corelibrary.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.draroren.corelibrary.R;
import com.draroren.corelibrary.view.ZoomView;

public class PictureZoomActivity extends Activity {
	
	public static final String IMAGE_PATH = "imagePath";
	
	private Drawable mDrawable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String imagePath = getIntent().getStringExtra(IMAGE_PATH);
		// Decoded once in onCreate, so the file is read again when the activity is recreated.
		mDrawable = Drawable.createFromPath(imagePath);
		
		setContentView(R.layout.activity_picture_zoom);
		
		ZoomView mZoomView = (ZoomView) findViewById(R.id.img_zoom_container);
		mZoomView.setImageDrawable(mDrawable);
	}

}
