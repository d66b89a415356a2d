/*
 * Keeps an order id, a target state and its caption in the fragment arguments, reads them back in
 * onCreate, and on OK sends an OrderStatePacket with the id and state.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to confirm a new state of the order (the caption of the state button)
 * before it is sent.
 */
public class ConfirmOrderStateDialogFragment extends BaseDialogFragment {
	private static final String ORDER_ID_ARG = "order_id_arg";
	private static final String STATE_ARG = "state_arg";
	private static final String DESCRIPTION_ARG = "description_arg";

	private int mOrderId;
	private byte mState;
	private String mDescription;

	public static void show(BaseActivity activity, int orderId, byte state, String description) {
		ConfirmOrderStateDialogFragment frag = newInstance(orderId, state, description);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	/**
	 * Values go in the arguments rather than constructor fields, since the system rebuilds dialog
	 * fragments with the empty constructor after recreation and only the arguments come back.
	 */
	public static ConfirmOrderStateDialogFragment newInstance(int orderId, byte state, String description) {
		ConfirmOrderStateDialogFragment frag = new ConfirmOrderStateDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ORDER_ID_ARG, orderId);
		args.putByte(STATE_ARG, state);
		args.putString(DESCRIPTION_ARG, description);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here, so the button handler sends exactly the values passed to newInstance.
		mOrderId = getArguments().getInt(ORDER_ID_ARG);
		mState = getArguments().getByte(STATE_ARG);
		mDescription = getArguments().getString(DESCRIPTION_ARG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(mDescription + "?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only OK reaches the client; cancel sends nothing.
						app.getClient().send(new OrderStatePacket(mOrderId, mState));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
