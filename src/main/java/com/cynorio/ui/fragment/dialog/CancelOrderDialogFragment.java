/*
 * Lists the locally stored reject reasons in a dialog; tapping one sends a CancelOrderPacket for
 * the order with that reason's id. The adapter is created empty in onCreate and handed to the
 * dialog. When the loader delivers the reasons, the adapter's data is replaced and the list
 * redraws.
 */
package com.cynorio.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.RejectReason;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.utils.Utils;

import java.util.List;

public class CancelOrderDialogFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<List<RejectReason>> {
	private static final String ID_ARG = "id_arg";
	private MainService mMainService;

	private int mOrderId;
	private ModelAdapter<RejectReason> mReasonsModelAdapter;

	public static CancelOrderDialogFragment show(FragmentManager fragmentManager, int orderId) {
		CancelOrderDialogFragment frag = CancelOrderDialogFragment.newInstance(orderId);
		// Back presses and outside taps close the dialog without sending anything.
		frag.setCancelable(true);
		Utils.showDialog(frag, fragmentManager);
		return frag;
	}

	public static CancelOrderDialogFragment newInstance(int id) {
		CancelOrderDialogFragment frag = new CancelOrderDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ID_ARG, id);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderId = getArguments().getInt(ID_ARG);
		// Created in onCreate because onCreateDialog passes it to setAdapter. It stays empty until
		// onLoadFinished fills it.
		mReasonsModelAdapter = new ModelAdapter<RejectReason>(getActivity(), android.R.layout.simple_list_item_1);
	}

	@Override
	public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.order_canceling))
				.setAdapter(mReasonsModelAdapter, mOnClickListener)
				.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<RejectReason>> onCreateLoader(int id, Bundle args) {
		// Selects every RejectReason row, with no filter.
		return new ModelLoader<RejectReason>(getActivity(), new Select().from(RejectReason.class));
	}

	@Override
	public void onLoadFinished(Loader<List<RejectReason>> loader, List<RejectReason> reasons) {
		mReasonsModelAdapter.setData(reasons);
		// The notify call is needed so the already-shown list redraws with the new data.
		mReasonsModelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<RejectReason>> loader) {
	}

	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int position) {
			// Tapping a list item in an AlertDialog also closes the dialog. The null check skips
			// sending when the adapter has no item at that position.
			RejectReason rejectReason = mReasonsModelAdapter.getItem(position);
			if (rejectReason != null) {
				// The cast keeps only the low 8 bits of reasonId, so 200 would be sent as -56.
				app.getClient().send(new CancelOrderPacket(mOrderId, (byte) rejectReason.reasonId));
			}
		}
	};
}
