/*
 * Loads one Address by the id in the arguments and asks for confirmation with its address line as
 * the title; OK passes the address coordinates to Utils.openNavigator.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.utils.Utils;

/**
 * Asks whether to build a route to an address of the order in the navigator
 * that the driver chose in the settings.
 */
public class NavigateDialogFragment extends BaseDialogFragment {
	private static final String ID_ARG = "id_arg";

	private Address mAddress;

	public static void show(FragmentActivity activity, long addressId) {
		NavigateDialogFragment frag = newInstance(addressId);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	public static NavigateDialogFragment newInstance(long addressId) {
		NavigateDialogFragment frag = new NavigateDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, addressId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no row has this id the fragment dismisses itself, and onCreateDialog must then cope
		// with a null address.
		mAddress = Address.load(Address.class, getArguments().getLong(ID_ARG));
		if (mAddress == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (mAddress == null) {
			// Falls back to the base class dialog, so no field of the missing address is read.
			return super.onCreateDialog(savedInstanceState);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(mAddress.address)
				.setMessage(getString(R.string.navigate_confirmation))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Utils.openNavigator(getActivity(), mAddress.lat, mAddress.lng);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
