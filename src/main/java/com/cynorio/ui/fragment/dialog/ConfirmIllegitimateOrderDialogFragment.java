/*
 * Confirmation dialog that sends an IllegitimateOrderPacket through the app's client on OK; cancel
 * only closes it.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.socket.packet.IllegitimateOrderPacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

public class ConfirmIllegitimateOrderDialogFragment extends BaseDialogFragment {

	/**
	 * No arguments are needed, because the packet is built without any data from this dialog.
	 */
	public static void show(BaseActivity activity) {
		ConfirmIllegitimateOrderDialogFragment frag = new ConfirmIllegitimateOrderDialogFragment();
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.confirm_illegitimate_order))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// app is set in the base class's onAttach, so it is available by the time
						// the button is pressed.
						app.getClient().send(new IllegitimateOrderPacket());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
