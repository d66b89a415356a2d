/*
 * Base for dialogs with a single text field; subclasses provide the title, the starting text and
 * the Send click handler. The base builds an AlertDialog around an inflated input layout with Send
 * and Cancel buttons. The subclass handler is attached straight to the Send button, so that
 * handler decides when to dismiss. If the starting text holds a "__" placeholder, the placeholder
 * is selected, the field takes focus and the keyboard is shown.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cynorio.R;

public abstract class BaseInputDialogFragment extends BaseDialogFragment {
	private EditText mInputEditText;

	/**
	 * Returns null until onCreateDialog has inflated the content view.
	 */
	public EditText getInputEditText() {
		return mInputEditText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setView(getContentView())
				.setPositiveButton(getString(R.string.send), null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// Set the listener after showing so the button does not dismiss the dialog by itself
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// getButton only returns the button once the dialog has been shown, which is why
				// this runs inside onShow.
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(getPositiveButtonClickListener());
			}
		});
		return alertDialog;
	}

	private View getContentView() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_input, null);

		mInputEditText = (EditText) view.findViewById(R.id.dialog_EditText_input);

		setupInputEditText(mInputEditText);

		return view;
	}

	private void setupInputEditText(final EditText inputEditText) {
		inputEditText.setText(getText());
		// getText is called twice, so subclasses must return the same text each time. For "Arrive
		// in __ minutes", startIndex is 10 and characters 10 to 12 are selected, so typing
		// replaces the underscores.
		final int startIndex = getText().indexOf("__");
		if (startIndex >= 0) {
			inputEditText.setSelection(startIndex, startIndex+2);
			inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Posting defers the keyboard request until the field has finished handling
					// the focus change.
					inputEditText.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
			});
			// The field takes focus and the keyboard is shown only when a placeholder exists;
			// otherwise the field keeps its default focus behaviour.
			inputEditText.requestFocus();
		}
	}

	public abstract String getTitle();

	public abstract View.OnClickListener getPositiveButtonClickListener();

	public abstract String getText();
}
