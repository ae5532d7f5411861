/*
 * Logs every lifecycle callback, state save and view inflation through VLog and otherwise defers
 * to FragmentActivity, so activities that extend it get a uniform trace.
 */
package com.draroren.corelibrary.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.draroren.corelibrary.util.VLog;

/**
 * Base activity to control activity's life cycle.
 * 
 */
public class BaseFragmentActivity extends FragmentActivity {

	public static final String CURRENT_CALLBACK_ID = "callbackId";
	public static final String CURRENT_CALLBACK_OWNER = "callbackOwner";

	/**
	 * Computed per instance from the runtime class, so a subclass named MainActivity logs "<
	 * onStart > MainActivity" under its own tag.
	 */
	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each lifecycle hook calls super first, then logs, so the entry is written only after the
		// framework step has run.
		VLog.d(TAG, "< onCreate > " + TAG);
	}

	@Override
	protected void onStart() {
		super.onStart();
		VLog.d(TAG, "< onStart > " + TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VLog.d(TAG, "< onResume > " + TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		VLog.d(TAG, "< onRestart > " + TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VLog.d(TAG, "< onPause > " + TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		VLog.d(TAG, "< onStop > " + TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VLog.d(TAG, "< onDestroy > " + TAG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		VLog.d(TAG, "< onSaveInstanceState > " + TAG);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Logs before delegating because the super call's result is returned directly.
		VLog.d(TAG, "< onCreateView > " + TAG);
		return super.onCreateView(name, context, attrs);
	}

}
