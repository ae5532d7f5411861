/*
 * Runs one in-app billing request through IabHelper as a chain of asynchronous callbacks. onCreate
 * reads the intent extras and starts setup, onIabSetupFinished queries the inventory, and
 * onQueryInventoryFinished either returns SKU details, reports an owned item, shows the
 * confirmation layout or launches the purchase flow. The purchase result comes back through
 * onActivityResult, and mHelper turns it into onIabPurchaseFinished. The outcome reaches the
 * caller only through the activity result code, and each failure sets RESULT_CANCELED and
 * finishes.
 */
package com.draroren.corelibrary.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroren.corelibrary.R;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;

public class BillingActivity extends Activity implements IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, View.OnClickListener {

	private static final String TAG = "BillingActivity";

	/**
	 * Custom result codes for the caller. RESULT_INIT is set in onCreate, so it is what the caller
	 * receives if the activity ends before any later setResult.
	 */
	public static final int RESULT_INIT = 91;
	public static final int RESULT_BACK_PRESSED = 92;
	public static final int RESULT_ITEM_INVENTORY_OK = 95;

	// IN-app billing
	public static final String INTENT_SKU_ITEM = "skuItem";
	public static final String INTENT_CONFIRMATION_MSG = "confirmationMsg";
	public static final String INTENT_APP_KEY = "appKey";
	public static final String INTENT_ACTION = "action";
	public static final String INTENT_ENABLE_DEBUG = "enableDebug";
	/**
	 * ACTION_BUY is the default when the INTENT_ACTION extra is absent.
	 */
	public static final int ACTION_BUY = 101;
	public static final int ACTION_INVENTORY = 102; // query inventory
	public static final int ACTION_BUY_NO_DIALOG = 103; // no dialog is shown

	// Dialog
	private static final int DIALOG_LOADING = 1;

	// The helper object
	private IabHelper mHelper;
	// View
	private Button mBtnBuy;
	private Button mBtnBuyCancel;
	private LinearLayout mLayout;
	private TextView mMessage;
	// Intent data
	private String mSkuItem;
	private String mApplicationKey;
	private String mConfirmationMsg;
	private int mAction;
	private boolean mEnableDebug;
	/**
	 * Request code given to launchPurchaseFlow by both the buy button and the no-dialog path.
	 */
	private static final int REQUEST_BILLING = 401;

	/**
	 * Result extra key for an ArrayList of SKU detail JSON strings; it is put only when the
	 * inventory has SKU details.
	 */
	public static final String BUNDLE_INVENTORY = "bundleInventory";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_billing);
		setResult(RESULT_INIT);
		mBtnBuy = (Button) findViewById(R.id.billing_buy);
		mBtnBuyCancel = (Button) findViewById(R.id.billing_buy_cancel);
		mLayout = (LinearLayout) findViewById(R.id.billing_layout);
		mMessage = (TextView) findViewById(R.id.billing_intro_text);
		mBtnBuy.setOnClickListener(this);
		mBtnBuyCancel.setOnClickListener(this);
		// Hidden until the inventory shows the item is not owned and the action is ACTION_BUY.
		mLayout.setVisibility(View.GONE);

		// Get the result data from intent
		mSkuItem = getIntent().getStringExtra(INTENT_SKU_ITEM);
		mApplicationKey = getIntent().getStringExtra(INTENT_APP_KEY);
		mConfirmationMsg = getIntent().getStringExtra(INTENT_CONFIRMATION_MSG);
		mAction = getIntent().getIntExtra(INTENT_ACTION, ACTION_BUY);
		// Debug logging in the helper is on unless the caller passes false.
		mEnableDebug = getIntent().getBooleanExtra(INTENT_ENABLE_DEBUG, true);
		mMessage.setText(mConfirmationMsg);

		// An inventory query needs no SKU and shows no loading dialog; both buy actions require a
		// non-empty SKU.
		if (mAction != ACTION_INVENTORY) {
			showDialog(DIALOG_LOADING);

			if (mSkuItem != null && !mSkuItem.equals("")) {
				// Lowercased here, and the purchase check in onIabPurchaseFinished compares
				// against this value, so "Gold_Pack" is handled as "gold_pack".
				mSkuItem = mSkuItem.toLowerCase();
				VLog.d(TAG, "sku item id test:" + mSkuItem);

			} else {
				Log.e(TAG, "Sku item IS NULL or IS EMPTY.");
				setResult(RESULT_CANCELED);
				// finish() does not end onCreate, so the helper below is still created and setup
				// still starts.
				finish();
			}
		}

		// Create the helper, passing it our context.
		VLog.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, mApplicationKey);
		// Enable debug logging as requested by the caller.
		mHelper.enableDebugLogging(mEnableDebug);

		// IN-APP: Start setup. This is asynchronous and the specified listener
		// will be called once setup completes
		VLog.d(TAG, "Starting in-app billing setup.");
		// Setup completes asynchronously in onIabSetupFinished, which starts the rest of the
		// chain.
		mHelper.startSetup(BillingActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns false for results it does not handle; those fall through to
		// the default handling.
		VLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// IN-APP: Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			VLog.d(TAG, "onActivityResult handled by IABUtil.");
		}

	}

	@Override
	protected void onDestroy() {

		// IN-APP: very important
		VLog.d(TAG, "Destroying in-app billing helper.");
		if (mHelper != null)
			mHelper.dispose();
		// Cleared after dispose so a later access fails fast instead of using a disposed helper.
		mHelper = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String title = null;
		String message = null;
		String positiveBtnStr = null;
		String negativeBtnStr = null;
		DialogInterface.OnClickListener positive = null;
		DialogInterface.OnClickListener negative = null;
		boolean isProgressDialog = false;
		Dialog dialog = null;

		Resources res = getResources();
		// Only DIALOG_LOADING sets a message and the progress flag; any other id builds an alert
		// dialog with every text and listener null.
		switch (id) {
		case DIALOG_LOADING:
			message = res.getString(R.string.loading);
			isProgressDialog = true;
			break;
		}

		if (isProgressDialog) {
			// The returned dialog is managed by the framework through showDialog and dismissDialog
			// with the same id.
			dialog = DialogUtil.showProgressDialog(this, title, message);
		} else {
			dialog = DialogUtil.showAlertDialog(this, title, message, positiveBtnStr, negativeBtnStr, positive, negative);
		}

		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.billing_buy) {
			VLog.d(TAG, "Purchase button clicked; launching purchase flow for upgrade.");
			// Uses the SKU lowercased in onCreate and this activity as the purchase listener.
			mHelper.launchPurchaseFlow(this, mSkuItem, REQUEST_BILLING, this);
		} else if (v.getId() == R.id.billing_buy_cancel) {
			// close activity
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super, which finishes the activity, so the caller receives 92; the cancel
		// button also ends up here.
		setResult(RESULT_BACK_PRESSED);
		super.onBackPressed();
	}

	/**********************************************************************************************************
	 ************************************************** IABUTIL
	 **********************************************************************************************************/

	@Override
	public void onIabSetupFinished(IabResult result) {
		VLog.d(TAG, "Setup in-app billing finished.");

		if (result.isFailure()) {
			// Oh noes, there was a problem.
			Log.e(TAG, "Problem setting up in-app billing: " + result);
			// Setup failure ends the request with RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();

		} else {
			// Hooray, IAB is fully set up. Now, let's get an inventory of
			// stuff we own.
			VLog.d(TAG, "Setup in-app billing successful. Querying inventory.");
			// This activity is the inventory listener, so the result arrives in
			// onQueryInventoryFinished.
			mHelper.queryInventoryAsync(this);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "Query inventory finished.");

		// Is it a failure?
		if (result.isFailure()) {
			Log.e(TAG, "Failed to query inventory: " + result);
			setResult(RESULT_CANCELED);
			finish();
		} else {
			VLog.d(TAG, "Query inventory was successful.");

			if (mAction == ACTION_INVENTORY) {
				Intent bundle = new Intent();
				// With no SKU details the caller still gets RESULT_OK, but with no
				// BUNDLE_INVENTORY extra.
				if (!inventory.getAllSkuDetails().isEmpty()) {
					ArrayList<String> skuDetailsListJson = new ArrayList<String>();
					for (SkuDetails skuDetails : inventory.getAllSkuDetails()) {
						skuDetailsListJson.add(skuDetails.getJson());
					}
					bundle.putStringArrayListExtra(BUNDLE_INVENTORY, skuDetailsListJson);
				}
				setResult(RESULT_OK, bundle);
				finish();
			} else {

				// Check to see if the item was purchased
				if (inventory.hasPurchase(mSkuItem)) {
					// item already bought
					VLog.d(TAG, (mSkuItem + " already purchased."));
					// An owned item ends the request with 95 and no purchase flow.
					setResult(RESULT_ITEM_INVENTORY_OK);
					finish();
				} else {

					if (mAction == ACTION_BUY) {
						// show dialog
						mLayout.setVisibility(View.VISIBLE);
					} else if (mAction == ACTION_BUY_NO_DIALOG) {
						VLog.d(TAG, "Purchase button clicked; launching purchase flow for upgrade.");
						mHelper.launchPurchaseFlow(this, mSkuItem, REQUEST_BILLING, this);
					}
					// Reached only on the not-owned path. For ACTION_BUY_NO_DIALOG the purchase
					// flow is launched before the loading dialog is dismissed.
					dismissDialog(DIALOG_LOADING);
				}
			}

		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		VLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		if (result.isFailure()) {
			Log.e(TAG, "Error purchasing: " + result);
			setResult(RESULT_CANCELED);
			finish();

		} else {
			VLog.d(TAG, "Purchase successful.");

			// Only a purchase whose SKU equals the lowercased mSkuItem sets RESULT_OK and
			// finishes; any other successful SKU leaves the activity open with its current result.
			if (purchase.getSku().equals(mSkuItem)) {
				VLog.d(TAG, "Purchase " + mSkuItem + " successfully.");
				setResult(RESULT_OK);
				finish();

			}
		}
	}

}
