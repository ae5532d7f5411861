package com.draroren.corelibrary.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.Toast;

/**
 * Only showProgressDialog shows its dialog. The other methods return a created dialog that the
 * caller must show() and later dismiss.
 */
public class DialogUtil {


	/**
	 * creates a progress dialog according to received params
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @return
	 */
	public static Dialog showProgressDialog(Context context, String title,
			String message) {
		// Indeterminate and not cancelable, so Back cannot close it. The caller has to dismiss the
		// returned dialog.
		return ProgressDialog.show(context, title, message, true, false);
	}

	/**
	 * Shows up an error message on the received context.
	 * 
	 * @param context
	 * @param message
	 * @param duration
	 */
	public static void showError(final Context context, int message, int duration) {
		// message is a string resource id, and duration is Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		Toast.makeText(context, message, duration).show();
	}

	/**
	 * Creates a Dialog with different options to select according to
	 * android-dialogs-way
	 * 
	 * @param context
	 * @param title
	 * @param options
	 * @param listener
	 * @return
	 */
	public static Dialog showSelectionDialog(Context context, String title,
			String[] options, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// listener receives the index of the tapped entry in options.
		builder.setItems(options, listener);

		return builder.create();
	}

	/**
	 * Creates an alert dialog with positive and negative buttons, you can
	 * customize the Title and message of this dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param view
	 * @param nameBtnAffirm
	 * @param nameBtnDeny
	 * @param listenerAffirm
	 * @param listenerDeny
	 * @return
	 */
	public static Dialog showCustomDialog(final Context context, String title,
			String message, View view, String nameBtnAffirm,
			String nameBtnDeny, OnClickListener listenerAffirm,
			OnClickListener listenerDeny) {

		// Not cancelable. A button appears only if its listener is non-null.
		return createDialog(context, title, message, view, nameBtnAffirm,
				nameBtnDeny, listenerAffirm, listenerDeny, false);
	}

	/**
	 * Creates an alert dialog with positive and negative buttons, with title
	 * and message.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param listenerAffirm
	 * @param listenerDeny
	 * @return
	 */
	public static Dialog showAlertDialog(final Context context, String title,
			String message, String nameBtnAffirm, String nameBtnDeny,
			OnClickListener listenerAffirm, OnClickListener listenerDeny) {

		return createDialog(context, title, message, null, nameBtnAffirm,
				nameBtnDeny, listenerAffirm, listenerDeny, false);
	}

	/**
	 * Creates an alert dialog, with the posibilty of make cancelable or not.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param nameBtnAffirm
	 * @param nameBtnDeny
	 * @param listenerAffirm
	 * @param listenerDeny
	 * @return
	 */
	public static Dialog showAlertDialog(final Context context, String title,
			String message, String nameBtnAffirm, String nameBtnDeny,
			OnClickListener listenerAffirm, OnClickListener listenerDeny,
			boolean cancelable) {

		return createDialog(context, title, message, null, nameBtnAffirm,
				nameBtnDeny, listenerAffirm, listenerDeny, cancelable);
	}

	/**
	 * Creates an edit dialog, with title and custom view.
	 * 
	 * @param context
	 * @param title
	 * @param view
	 * @param listenerAffirm
	 * @param listenerDeny
	 * @return
	 */
	public static Dialog showEditDialog(final Context context, String title,
			View view, String nameBtnAffirm, String nameBtnDeny,
			OnClickListener listenerAffirm, OnClickListener listenerDeny) {

		// Cancelable, unlike the other wrappers, and with no message, only the view.
		return createDialog(context, title, null, view, nameBtnAffirm,
				nameBtnDeny, listenerAffirm, listenerDeny, true);
	}

	/**
	 * Creates an alert dialog.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param view
	 * @param nameBtnAffirm
	 * @param nameBtnDeny
	 * @param listenerAffirm
	 * @param listenerDeny
	 * @param cancelable
	 * @return
	 */
	private static Dialog createDialog(Context context, String title,
			String message, View view, String nameBtnAffirm,
			String nameBtnDeny, OnClickListener listenerAffirm,
			OnClickListener listenerDeny, boolean cancelable) {

		// Shared by the wrappers. A button is added only when its listener is non-null, so a name
		// given with a null listener is dropped. A null title or message is passed straight to the
		// builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setCancelable(cancelable);
		
		if (view != null) {
			builder.setView(view);
		}

		if (listenerAffirm != null) {
			builder.setPositiveButton(nameBtnAffirm, listenerAffirm);
		}

		if (listenerDeny != null) {
			builder.setNegativeButton(nameBtnDeny, listenerDeny);
		}

		return builder.create();
	}

	/**
	 * Creates an alert dialog, with the possibility to make it cancelable or
	 * not and add a third 'Neutral' button
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param view
	 * @param nameBtnAffirm
	 * @param nameBtnDeny
	 * @param nameNeutral
	 * @param listenerAffirm
	 * @param listenerDeny
	 * @param listenerNeutral
	 * @param cancelable
	 * @return
	 */
	public static Dialog createDialogWithNeutral(Context context, String title,
			String message, View view, String nameBtnAffirm,
			String nameBtnDeny, String nameNeutral,
			OnClickListener listenerAffirm, OnClickListener listenerDeny,
			OnClickListener listenerNeutral, boolean cancelable) {

		// Same rules as createDialog, plus a neutral button added under the same listener
		// condition.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setCancelable(cancelable);
		if (view != null) {
			builder.setView(view);
		}

		if (listenerAffirm != null) {
			builder.setPositiveButton(nameBtnAffirm, listenerAffirm);
		}

		if (listenerDeny != null) {
			builder.setNegativeButton(nameBtnDeny, listenerDeny);
		}

		if (listenerNeutral != null) {
			builder.setNeutralButton(nameNeutral, listenerNeutral);
		}

		return builder.create();
	}

}
