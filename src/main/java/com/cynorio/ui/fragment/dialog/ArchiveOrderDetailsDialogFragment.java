/*
 * Read-only dialog that shows an archived order passed in as a Parcelable argument. It inflates a
 * details layout and fills in the pickup address, date, time, price and note. It adds one address
 * row per destination, or a single default-address row when there are none.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

public class ArchiveOrderDetailsDialogFragment extends BaseDialogFragment {
	private static final String ARG_ORDER = "ARG_ORDER";

	private ArchiveOrder mOrder;

	private TextView mAddressFromTextView;
	private TextView mOrderDateTextView;
	private TextView mOrderTimeTextView;
	private TextView mPriceTextView;
	private TextView mNoteTextView;
	private LinearLayout mDestinationsLayout;

	public static DialogFragment show(ArchiveOrder order, FragmentActivity activity) {
		ArchiveOrderDetailsDialogFragment frag = newInstance(order);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
		return frag;
	}

	public static ArchiveOrderDetailsDialogFragment newInstance(ArchiveOrder order) {
		ArchiveOrderDetailsDialogFragment fragment = new ArchiveOrderDetailsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_ORDER, order);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order is read back from the arguments, so it is still there when the fragment is
		// recreated.
		mOrder = getArguments().getParcelable(ARG_ORDER);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.order))
			.setView(getContentView()).create();
	}

	private View getContentView() {
		// Inflated with a null parent because the view is handed to the AlertDialog builder, not
		// attached to a container here.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_order_details, null);

		mAddressFromTextView = (TextView) view.findViewById(R.id.order_details_textView_addressFrom);

		mOrderDateTextView = (TextView) view.findViewById(R.id.order_details_textView_date);
		mOrderTimeTextView = (TextView) view.findViewById(R.id.order_details_textView_time);
		mPriceTextView = (TextView) view.findViewById(R.id.order_details_textView_price);
		mNoteTextView = (TextView) view.findViewById(R.id.order_details_textView_note);
		mDestinationsLayout = (LinearLayout) view.findViewById(R.id.order_details_layout_destinations);

		initView();

		return view;
	}

	private void initView() {
		mAddressFromTextView.setText(mOrder.address);

		mOrderDateTextView.setText(TimeUtils.getDateFormat().format(mOrder.date));
		mOrderTimeTextView.setText(TimeUtils.getTimeFormat().format(mOrder.date));
		// Two decimal places in the default locale, so 12.5 shows as 12.50, with a comma separator
		// in locales that use one.
		mPriceTextView.setText(String.format("%1$.2f", mOrder.price));
		mNoteTextView.setText(mOrder.comment);

		// Cleared first so a second call does not duplicate the destination rows.
		mDestinationsLayout.removeAllViews();

		// With no destinations, one default-address row is shown. Two destinations give two rows
		// and no default row.
		if (mOrder.destinations.isEmpty()) {
			createDestinationView(getString(R.string.default_address));
		}

		for (String destination : mOrder.destinations) {
			createDestinationView(destination);
		}
	}

	/**
	 * The inflated root of list_item_address must itself be a TextView for the cast to work. The
	 * row is added to the layout here; callers ignore the returned view.
	 */
	private View createDestinationView(String address) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_address, null);
		((TextView) view).setText(address);
		mDestinationsLayout.addView(view);
		return view;
	}
}
