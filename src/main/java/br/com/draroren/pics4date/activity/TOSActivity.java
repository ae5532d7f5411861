/*
 * Shows the terms of service in a WebView and returns the id of the accepted terms to the caller.
 * onCreate asks the shared controller to load a TOS object under a request id taken from the
 * clock. The inner ResultHandler is attached to the shared ResultHandlerQueue only between
 * onResume and onPause; it filters events by that id and replays them on the UI thread. A STARTING
 * event shows a blocking progress dialog, and a DONE event closes it and then either loads the
 * terms' URL or shows a connection error. Accept returns RESULT_OK with the id under the "idTos"
 * extra.
 */
package br.com.draroren.pics4date.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.model.TOS;
import br.com.draroren.pics4date.model.Status;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.VLog;

public class TOSActivity extends NetworkSherlockFragmentActivity implements View.OnClickListener {

    private static final String TAG = "TOSActivity";

    /**
     * Dialog id understood by showDialogFragment(int); no other id there builds a dialog.
     */
    private static final int DIALOG_LOADING_TOS = 1;

    private Intent intent = null;

    private final ThreePicsForDateController mController = ThreePicsForDateController.getInstance();
    private final Handler mHandler = new Handler();
    /**
     * Built with owner -1, the value that means no request is pending.
     */
    private final ResultHandler mResultHandler = new ResultHandler(-1);
    private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
    /**
     * The same object is handed to the controller's request; its URL and id are read only after
     * the DONE event or on Accept.
     */
    private TOS mTos;

	private Button mCancel;
	private Button mAccept;
	private WebView mWebview;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        mCancel = (Button) findViewById(R.id.btnCancel);
        mAccept = (Button) findViewById(R.id.btnAccept);
        mWebview = (WebView)findViewById(R.id.webview);
        
        mCancel.setOnClickListener(this);
        mAccept.setOnClickListener(this);

        if (mTos == null) {
            mTos = new TOS();
            getTos(mTos);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and detached in onPause, so this activity handles queue events only while
        // it is resumed.
        mResultHandlerQueue.setCallback(mResultHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResultHandlerQueue.setCallback(null);
    }

    private void showDialogFragment(final int id) {
        CustomDialogFragment dialog = null;

        // For any id other than DIALOG_LOADING_TOS the dialog stays null and is passed on as null.
        switch (id) {
            case DIALOG_LOADING_TOS:
                dialog = new CustomDialogFragment.Builder()
                        .type(CustomDialogFragment.Type.Progress)
                        .message(R.string.loading_term_of_sevice)
                        .cancelable(false)
                        .build();
                break;
        }
        showDialogFragment(dialog);
    }

    private void getTos(TOS tos) {
        // Owner and id are set before the request is queued so that events for it already match;
        // the id is the current time in milliseconds, and the controller is given the same value.
        mResultHandler.setOwner(ResultHandler.GET_TOS);
        mResultHandler.setId(System.currentTimeMillis());
        mController.getTos(mResultHandler.getId(), tos);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancel:
                TOSActivity.this.onBackPressed();
				break;
			case R.id.btnAccept:
				// Terms that did not load have no id to accept.
				if (TextUtils.isEmpty(mTos.getId())) {
					break;
				}
				// The id travels back in the "idTos" extra, read by the caller together with
				// RESULT_OK.
				this.intent = new Intent();
                this.intent.putExtra("idTos", mTos.getId());
                setResult(RESULT_OK, this.intent);
                TOSActivity.this.finish();
				break;

			default:
				break;
		}

	}

    /**
     * Callback shared through the ResultHandlerQueue: owner names the pending request type and id
     * the pending request, and both go back to -1 after DONE.
     */
    final class ResultHandler implements Callback {

        private static final int GET_TOS  = 0x0002;

        private int owner;
        private int resultStatus;
        private long id;

        public ResultHandler(final int owner) {
            this.owner = owner;
            this.id = -1L;
        }

        public int getOwner() {
            return owner;
        }

        public void setOwner(final int owner) {
            this.owner = owner;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /**
         * True when no request is pending, that is, after construction or after a DONE event reset
         * owner.
         */
        public boolean isCallbackAvailable() {
            return owner == -1;
        }

        @Override
        public void executionProgress(final long id, final int progress, final int status) {
            // Events whose id differs from the pending request's, such as those of other requests
            // on the shared queue, are dropped.
            if (this.id != id) {
                return;
            }
            // Work is posted to mHandler so that dialogs and the WebView are touched only on the
            // thread that created the activity.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status: " + status);

                    switch (status) {
                        // started
                        case STATUS_STARTING:
                            switch (owner) {
                                case GET_TOS:
                                    showDialogFragment(DIALOG_LOADING_TOS);
                                    break;
                            }
                            break;
                        // done
                        case STATUS_DONE:
                            switch (owner) {
                                case GET_TOS:
                                	removeDialogFragment();
                                	VLog.d(TAG, "STATUS_DONE START");
                                    // resultStatus holds the value stored by executionResult;
                                    // mHandler runs posts in order, so only a result posted before
                                    // this DONE event is seen here.
                                    if (resultStatus == Status.SUCCESS) {
                                    	mWebview.loadUrl(mTos.getUrl().toString());
                                    } else {
                                    	showDialogFragment(CONNECTION_ERROR);
                                    }
                                    VLog.d(TAG, "STATUS_DONE FINISH");
                                    break;
                            }

                            // Reset after DONE for any owner, so later events with the old id are
                            // ignored and isCallbackAvailable turns true.
                            owner = -1;
                            ResultHandler.this.id = -1L;
                            break;
                    }
                }
            });
        }

        @Override
        public void executionResult(final long id, final Object obj) {

            if (this.id != id) {
                return;
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Only Integer results count; for GET_TOS the Integer is the status later
                    // compared with Status.SUCCESS on DONE.
                    if (obj != null && obj instanceof Integer) {
                        switch (owner) {
                            case GET_TOS:
                                resultStatus = ((Integer) obj).intValue();
                                break;
                        }
                    }
                }
            });
        }

    }
}
