/*
 * Shows the fixed info layout; beyond setting the content view it has no state and no logic.
 */
package br.com.draroren.pics4date.activity;

import android.os.Bundle;

import br.com.draroren.pics4date.R;

/**
 * Static information about the app, opened from the gallery's action-bar info button.
 */
public class InfoActivity extends BaseSherlockFragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
