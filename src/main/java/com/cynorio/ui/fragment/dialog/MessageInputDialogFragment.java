/*
 * Supplies the title, the starting text and the send action through the overrides of
 * BaseInputDialogFragment. The id in the arguments optionally picks a message template loaded from
 * the database, and the same id is posted in a DismissEvent whenever the dialog closes.
 */
package com.cynorio.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.cynorio.R;
import com.cynorio.db.Message;
import com.cynorio.socket.packet.MessagePacket;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Input of a message to the dispatcher: empty, or prefilled with the text of a message
 * template (id of a {@link Message}); posts a {@link DismissEvent} with that id when it closes.
 */
public class MessageInputDialogFragment extends BaseInputDialogFragment {
	private static final String ID_ARG = "id_arg";

	private long mId;
	private Message mMessage;

	public static void show(FragmentActivity activity, long id) {
		MessageInputDialogFragment frag = newInstance(id);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	public static MessageInputDialogFragment newInstance(long id) {
		MessageInputDialogFragment fragment = new MessageInputDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getArguments().getLong(ID_ARG);
		// An id of 0 or below means no template, so nothing is loaded and mMessage stays null.
		mMessage = mId > 0 ? Message.load(Message.class, mId) : null;
	}

	@Override
	public String getTitle() {
		return getString(R.string.message_to_dispatcher);
	}

	@Override
	public View.OnClickListener getPositiveButtonClickListener() {
		return mPositiveButtonClickListener;
	}

	@Override
	public String getText() {
		// Empty text both when there is no template and when the template's text is null.
		return mMessage != null && mMessage.text != null ? mMessage.text : "";
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Posted on every dismiss, after sending as well as on cancel, with the id passed to
		// show(), 0 included.
		super.onDismiss(dialog);
		app.getEventBus().post(new DismissEvent(mId));
	}

	private View.OnClickListener mPositiveButtonClickListener = new ViewOnClickListener() {
		@Override
		public void onViewClick(View view) {
			String text = getInputEditText().getText().toString();
			// Empty input keeps the dialog open and marks the field with an error; nothing is
			// sent.
			if (!TextUtils.isEmpty(text)) {
				// Without a template the message id sent is 0.
				app.getClient().send(new MessagePacket(mMessage != null ? mMessage.messageId : 0, text));
				dismiss();
			} else {
				getInputEditText().setError(getString(R.string.error_empty_field));
			}
		}
	};

	public static class DismissEvent {
		private long id;

		public DismissEvent(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}
	}
}
