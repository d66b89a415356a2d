/*
 * Input dialog that prefills the text of an Answer row looked up by id. On Send it sends an
 * AnswerPacket and closes, but only if the field is not empty. The base class builds the field and
 * attaches the listener returned here directly to the Send button.
 */
package com.cynorio.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynorio.R;
import com.cynorio.db.Answer;
import com.cynorio.socket.packet.AnswerPacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public class AnswerInputDialogFragment extends BaseInputDialogFragment {
	private static final String ID_ARG = "id_arg";
	private Answer mAnswer;
	
	public static void show(BaseActivity activity, long id) {
		AnswerInputDialogFragment frag = newInstance(id);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	public static AnswerInputDialogFragment newInstance(long id) {
		AnswerInputDialogFragment fragment = new AnswerInputDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, id);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Answer.load returns null when no row has this id; getText then falls back to an empty
		// string.
		mAnswer = Answer.load(Answer.class, getArguments().getLong(ID_ARG));
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.answer);
	}
	
	@Override
	public View.OnClickListener getPositiveButtonClickListener() {
		return mPositiveButtonClickListener;
	} 
	
	@Override
	public String getText() {
		return mAnswer != null ? mAnswer.text : "";
	}
	
	/**
	 * Kept as an initialised field, so getPositiveButtonClickListener returns the same non-null
	 * instance every time.
	 */
	private View.OnClickListener mPositiveButtonClickListener = new ViewOnClickListener() {
		@Override
		public void onViewClick(View view) {
			String answer = getInputEditText().getText().toString();
			if (!TextUtils.isEmpty(answer)) {
				// The typed text is used only for the emptiness check. The packet is built from
				// mAnswer.question and mAnswer.
				app.getClient().send(new AnswerPacket(mAnswer.question, mAnswer));
				dismiss();
			} else {
				// The dialog stays open with an error on the field, because the base class's
				// button handler does not dismiss on its own.
				getInputEditText().setError(getString(R.string.error_empty_field));
			}
		}
	};
}
