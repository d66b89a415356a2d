/*
 * Asks the user to confirm closing the session. OK sends a CloseSessionPacket over the app client,
 * and Cancel only closes the dialog. show reads the saved login, parses it as an int and stores it
 * in the arguments.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.packet.CloseSessionPacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

public class ConfirmCloseSessionDialogFragment extends BaseDialogFragment {
	private static final String ID_ARG = "id_arg";
	private int mDriverId;

	public static void show(BaseActivity activity) {
		App app = (App) activity.getApplication();
		// Integer.parseInt throws NumberFormatException for a login that is not a number, before
		// any dialog is shown.
		ConfirmCloseSessionDialogFragment frag = newInstance(Integer.parseInt(app.getPreferences().getLogin()));
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	public static ConfirmCloseSessionDialogFragment newInstance(int id) {
		ConfirmCloseSessionDialogFragment frag = new ConfirmCloseSessionDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ID_ARG, id);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDriverId = getArguments().getInt(ID_ARG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				app.getClient().send(new CloseSessionPacket());
			}
		};
		// The title is the localised close-session text with a question mark added, and there is
		// no message body.
		String message = getString(R.string.close_session) + "?";
		return new AlertDialog.Builder(getActivity())
				.setTitle(message)
				.setPositiveButton(android.R.string.ok, positiveButtonListener)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
