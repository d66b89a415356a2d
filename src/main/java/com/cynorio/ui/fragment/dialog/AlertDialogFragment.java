/*
 * Generic dialog that shows a title, a message and an OK button. A Cancel button appears only if a
 * negative listener was set. The setters store plain fields that onCreateDialog reads, so they
 * must be called before show; the values are not put into the fragment arguments.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

public class AlertDialogFragment extends BaseDialogFragment {
	private DialogInterface.OnClickListener mPositiveButtonClickListener;
	private DialogInterface.OnClickListener mNegativeButtonClickListener;
	
	/**
	 * Defaults to empty strings so the builder never gets a null title or message when a setter is
	 * skipped.
	 */
	private String mMessage = "";
	private String mTitle = "";
	
	public static AlertDialogFragment newInstance() {
		return new AlertDialogFragment();
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}

	public void show(BaseActivity activity) {
		Utils.showDialog(this, activity.getSupportFragmentManager());
	}
	
	public void setPositiveButtonClickListener(DialogInterface.OnClickListener positiveButtonClickListener) {
		mPositiveButtonClickListener = positiveButtonClickListener;
	}
	
	public void setNegativeButtonClickListener(DialogInterface.OnClickListener negativeButtonClickListener) {
		mNegativeButtonClickListener = negativeButtonClickListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
			.setTitle(mTitle)
			.setMessage(mMessage)
			.setPositiveButton(android.R.string.ok, mPositiveButtonClickListener);
		
		// Without a negative listener the dialog has only OK, so there is no Cancel button whose
		// click would go unhandled.
		if (mNegativeButtonClickListener != null) {
			dialog.setNegativeButton(android.R.string.cancel, mNegativeButtonClickListener);
		}
		
		return dialog.create();
	}
}
