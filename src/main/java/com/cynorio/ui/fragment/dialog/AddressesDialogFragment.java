/*
 * Dialog listing an order's addresses, loaded by a loader into a ModelAdapter that the dialog's
 * list shows. The order id travels in the arguments; onCreate builds the empty adapter,
 * onCreateDialog binds it to the list, and onActivityCreated starts the loader that fills it.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.loader.AddressesLoaderCallbacks;
import com.cynorio.utils.Utils;

/**
 * Lists the addresses of the order that have coordinates; the chosen one is opened
 * in the navigator.
 */
public class AddressesDialogFragment extends BaseDialogFragment {
	private static final String ID_ARG = "id_arg";
	private static final int LOADER_ADDRESSES = 0;

	private long mOrderId;
	private ModelAdapter<Address> mAddressesAdapter;

	public static void show(BaseActivity activity, long orderId) {
		AddressesDialogFragment frag = newInstance(orderId);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
	}

	/**
	 * The id goes in the arguments so that it survives recreation; onCreate reads it back from
	 * there.
	 */
	public static AddressesDialogFragment newInstance(long orderId) {
		AddressesDialogFragment frag = new AddressesDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, orderId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderId = getArguments().getLong(ID_ARG);
		// Created in onCreate, before onCreateDialog, because the dialog list binds to this very
		// adapter instance.
		mAddressesAdapter = new ModelAdapter<Address>(getActivity(), android.R.layout.simple_list_item_1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.navigate_to))
				.setAdapter(mAddressesAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int position) {
						// A null item opens nothing.
						Address address = mAddressesAdapter.getItem(position);
						if (address != null) {
							Utils.openNavigator(getActivity(), address.lat, address.lng);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this id after recreation instead of starting
		// the query again.
		getLoaderManager().initLoader(LOADER_ADDRESSES, null,
				new AddressesLoaderCallbacks(getActivity(), mAddressesAdapter, Address.getQuery(mOrderId)));
	}
}
