/*
 * Shows a frameless dialog as either a progress spinner or an alert with up to three buttons,
 * configured through the nested fluent Builder. The Builder collects resource ids, listeners and
 * an optional custom layout, and build() copies them into this fragment's fields through
 * setBuilder. onCreate applies the no-frame style, loads the title font and closes any instance
 * that lacks those settings. onCreateView then inflates the base layout and reveals only the parts
 * whose resource ids are positive. Each button runs the caller's listener, if one was given, and
 * then dismisses the dialog.
 */
package br.com.draroren.pics4date.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.activity.OnLayoutDoneListener;

import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.List;

public class CustomDialogFragment extends DialogFragment {

    /**
     * Asset name of the font applied only to the title; it is loaded in every onCreate.
     */
    private static final String TITLE_FONT = "vag_rounded.ttf";

    /**
     * Stays null unless the instance came from Builder.build(), and onCreate relies on that to
     * detect a system-recreated fragment.
     */
    private Type mType = null;
    private boolean mCancelable = true;

    /**
     * For every resource-id field, zero (the int default) means "not set", because each check in
     * onCreateView tests for a value greater than zero.
     */
    private int mTitleResource;

    private int mMessageResource;
    /**
     * Used only when mMessageResource is not positive, so a message resource id wins over a string
     * if both were given.
     */
    private String mMessageString;

    private int mBtnOkResource;
    private int mBtnOkIconResource;
    private View.OnClickListener mBtnOkListener;
    private int mBtnNeutralResource;
    private int mBtnNeutralIconResource;
    private View.OnClickListener mBtnNeutralListener;
    private int mBtnCancelResource;
    private int mBtnCancelIconResource;
    private View.OnClickListener mBtnCancelListener;
    private OnLayoutDoneListener mInitListener;

    /**
     * Layout id of optional custom content placed into the layout_view container; zero means no
     * custom content.
     */
    private int mLayout;

    private View mView;
    private Typeface mTypeface;

    public enum Type {
        Alert, Progress
    }

    public CustomDialogFragment() {
    }

    /**
     * Copies each Builder field one to one and is called only from Builder.build(). Nothing is
     * written to the fragment arguments, so these values live only as long as this instance.
     */
    private void setBuilder(Builder builder) {
        mType = builder.type;
        mCancelable = builder.cancelable;
        mTitleResource = builder.titleResource;
        mMessageResource = builder.messageResource;
        mMessageString = builder.messageString;
        mBtnOkResource = builder.btnOkResource;
        mBtnOkIconResource = builder.btnOkIconResource;
        mBtnOkListener = builder.btnOkListener;
        mBtnNeutralResource = builder.btnNeutralResource;
        mBtnNeutralIconResource = builder.btnNeutralIconResource;
        mBtnNeutralListener = builder.btnNeutralListener;
        mBtnCancelResource = builder.btnCancelResource;
        mBtnCancelIconResource = builder.btnCancelIconResource;
        mBtnCancelListener = builder.btnCancelListener;
        mInitListener = builder.initListener;

        mLayout = builder.layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is created, which is why it is here and not in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog_NoFrame);

        // Carrega a fonte do título
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), TITLE_FONT);

        // Recreated by the system (rotation, process restore), the dialog has lost its Builder
        // settings and listeners, so it is closed rather than shown blank.
        if (mType == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog, container, false);

        // Applies the Builder flag; when false, neither the back key nor a touch outside the
        // dialog closes it.
        setCancelable(mCancelable);

        // The title is filled and shown only when a resource was given; otherwise it keeps the
        // visibility set in fragment_dialog.
        if (mTitleResource > 0) {
            TextView title = (TextView) mView.findViewById(R.id.title);
            title.setTypeface(mTypeface);
            title.setText(mTitleResource);
            title.setVisibility(View.VISIBLE);
        }

        TextView message = (TextView) mView.findViewById(R.id.message);
        if (mMessageResource > 0) {
            message.setText(mMessageResource);
            message.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(mMessageString)) {
            message.setText(mMessageString);
            message.setVisibility(View.VISIBLE);
        }

        LinearLayout customLayout = (LinearLayout) mView.findViewById(R.id.layout_view);
        if (mLayout > 0) {
            View view = inflater.inflate(mLayout, container);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            customLayout.addView(view, params);
            customLayout.setVisibility(View.VISIBLE);
            // The listener gets the view returned by the inflation above, once it has been added
            // to the container, so callers can wire up their custom content.
            if (mInitListener != null) {
                mInitListener.layoutDone(view);
            }
        }

        // A Progress dialog shows only the spinner, and any button settings are ignored.
        if (mType == Type.Progress) {  // Progress
            ProgressBar progress = (ProgressBar) mView.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } else if (mType == Type.Alert && (mBtnOkResource > 0 || mBtnNeutralResource > 0 || mBtnCancelResource > 0)) {  // Alert
            List<Button> buttons = new ArrayList<>();

            LinearLayout buttonsContainer = (LinearLayout) mView.findViewById(R.id.buttons);
            // When the message is still hidden and there is no custom layout, only the title and
            // buttons remain, so the button row is shrunk to wrap its content.
            if ((message.getVisibility() == View.GONE) && mLayout == 0) {
                VLog.d("CustomDialogFragment", "Setting layout width.");
                buttonsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            buttonsContainer.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.buttons_separator).setVisibility(View.VISIBLE);

            // Buttons are added to the list in the order OK, neutral, cancel, and only the ones
            // given a text resource become visible.
            if (mBtnOkResource > 0) {
                Button btn = (Button) mView.findViewById(R.id.positive);
                btn.setText(mBtnOkResource);
                // The caller's listener runs first and dismiss() follows unconditionally, so a
                // listener cannot keep the dialog open.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mBtnOkListener != null) {
                            mBtnOkListener.onClick(view);
                        }
                        dismiss();
                    }
                });
                if (mBtnOkIconResource > 0) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(mBtnOkIconResource, 0, 0, 0);
                }
                btn.setVisibility(View.VISIBLE);
                buttons.add(btn);
            }

            if (mBtnNeutralResource > 0) {
                Button btn = (Button) mView.findViewById(R.id.neutral);
                btn.setText(mBtnNeutralResource);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mBtnNeutralListener != null) {
                            mBtnNeutralListener.onClick(view);
                        }
                        dismiss();
                    }
                });
                if (mBtnNeutralIconResource > 0) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(mBtnNeutralIconResource, 0, 0, 0);
                }
                // The separator before the neutral button is shown only when an OK button is also
                // present.
                if (mBtnOkResource > 0) {
                    mView.findViewById(R.id.neutral_separator).setVisibility(View.VISIBLE);
                }
                btn.setVisibility(View.VISIBLE);
                buttons.add(btn);
            }

            if (mBtnCancelResource > 0) {
                Button btn = (Button) mView.findViewById(R.id.negative);
                btn.setText(mBtnCancelResource);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mBtnCancelListener != null) {
                            mBtnCancelListener.onClick(view);
                        }
                        dismiss();
                    }
                });
                if (mBtnCancelIconResource > 0) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(mBtnCancelIconResource, 0, 0, 0);
                }
                // The cancel separator appears only if at least one of the other two buttons is
                // present.
                if (mBtnOkResource > 0 || mBtnNeutralResource > 0) {
                    mView.findViewById(R.id.negative_separator).setVisibility(View.VISIBLE);
                }
                btn.setVisibility(View.VISIBLE);
                buttons.add(btn);
            }

            // The list always holds at least one button here, because the enclosing condition
            // requires a positive button resource, so there is no division by zero. For example,
            // three buttons get 1/3 - 0.025 ≈ 0.308 each, two get 0.475 and one gets 0.975.
            float weight = (1.0f / buttons.size()) - .025f;
            for (Button btn : buttons) {
                btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
            }
        }

        return mView;
    }

    /**
     * Each setter stores its value and returns this for chaining. Only type is required, and every
     * other value may be left at its default.
     */
    public static class Builder {

        private static final String INITIALIZATION_ERROR_MSG = "Missing alert type.";

        private Type type = null;
        private boolean cancelable = true;

        private int titleResource;

        private int messageResource;
        private String messageString;

        private int btnOkResource;
        private int btnOkIconResource;
        private View.OnClickListener btnOkListener;
        private int btnNeutralResource;
        private int btnNeutralIconResource;
        private View.OnClickListener btnNeutralListener;
        private int btnCancelResource;
        private int btnCancelIconResource;
        private View.OnClickListener btnCancelListener;
        private OnLayoutDoneListener initListener;

        private int layout;

        public Builder() {
        }

        public Builder title(int titleText) {
            this.titleResource = titleText;
            return this;
        }

        public Builder message(int messageResource) {
            this.messageResource = messageResource;
            return this;
        }

        /**
         * Used only when no message resource id is set, because onCreateView checks the resource
         * first.
         */
        public Builder message(String messageText) {
            this.messageString = messageText;
            return this;
        }

        /**
         * Sets the layout inflated into the dialog body. initListener receives the inflated view.
         */
        public Builder setView(int layoutResource) {
            this.layout = layoutResource;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder cancelable(boolean bool) {
            this.cancelable = bool;
            return this;
        }

        public Builder okBtnResource(int resource) {
            btnOkResource = resource;
            return this;
        }

        public Builder okBtnIconResource(int resource) {
            btnOkIconResource = resource;
            return this;
        }

        public Builder okBtnListener(View.OnClickListener listener) {
            btnOkListener = listener;
            return this;
        }

        public Builder neutralBtnResource(int resource) {
            btnNeutralResource = resource;
            return this;
        }

        public Builder neutralBtnIconResource(int resource) {
            btnNeutralIconResource = resource;
            return this;
        }

        public Builder neutralBtnListener(View.OnClickListener listener) {
            btnNeutralListener = listener;
            return this;
        }

        public Builder cancelBtnResource(int resource) {
            btnCancelResource = resource;
            return this;
        }

        public Builder cancelBtnIconResource(int resource) {
            btnCancelIconResource = resource;
            return this;
        }

        public Builder cancelBtnListener(View.OnClickListener listener) {
            btnCancelListener = listener;
            return this;
        }

        public Builder initListener(OnLayoutDoneListener listener) {
            this.initListener = listener;
            return this;
        }

        /**
         * InstantiationError is an Error, so a catch (Exception) block will not stop it. Each call
         * creates a new fragment, and every fragment built from the same Builder shares its
         * listener objects.
         */
        public CustomDialogFragment build() {
            if (type == null) {
                throw new InstantiationError(INITIALIZATION_ERROR_MSG);
            }

            CustomDialogFragment frag = new CustomDialogFragment();
            frag.setBuilder(this);
            return frag;
        }

    }

}
