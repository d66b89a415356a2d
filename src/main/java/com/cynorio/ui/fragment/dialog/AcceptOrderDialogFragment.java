/*
 * Shows a dialog that cannot be cancelled for one stored order. It sends an accept packet whose
 * class is chosen by the order's source. The order id goes into the fragment arguments and is read
 * in onCreate. onActivityCreated then starts a loader for that row. The first non-empty load fills
 * in the shared mOrder, displays it, starts a road-to-client request from the driver's last
 * location and relabels the negative button. An empty load dismisses the dialog. The road
 * request's listener is detached before the request is replaced and on stop, so its responses only
 * reach a started fragment.
 */
package com.cynorio.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.bonuspack.routing.Road;

public class AcceptOrderDialogFragment extends BaseOrderDialogFragment implements LoaderManager.LoaderCallbacks<List<Order>>, HttpRequest.OnResponseListener<Road> {
	private static final String ID_ARG = "id_arg";
	private static final int LOADER_ORDER = 0xca;

	private long mOrderId;
	private RoadToClientRequest roadToClientRequest;
	private AlertDialog mDialog;

	private Order mOrder;
	/**
	 * Maps each order source to the packet class used to accept it. A source with no entry makes
	 * get return null, and the call on it throws inside acceptOrder's try, which shows the error
	 * toast.
	 */
	private Map<Order.Source, Class<? extends AbstractAcceptOrderPacket>> acceptPackets = new HashMap<>();
	
	{
		acceptPackets.put(Order.Source.OWN, AcceptOrderPacket.class);
		acceptPackets.put(Order.Source.UPUP, AcceptUpUpOrderPacket.class);
		acceptPackets.put(Order.Source.MULTI_TAXI, AcceptMultiTaxiOrderPacket.class);
		acceptPackets.put(Order.Source.RBT, AcceptRbtOrderPacket.class);
		acceptPackets.put(Order.Source.EXCHANGE, AcceptExchangeOrderPacket.class);
	}

	public static DialogFragment show(long orderId, FragmentActivity activity) {
		AcceptOrderDialogFragment frag = newInstance(orderId);
		// Back presses and outside taps do not close the dialog, so it closes only through its
		// buttons or dismissDialog.
		frag.setCancelable(false);
		Utils.showDialog(frag, activity.getSupportFragmentManager());
		return frag;
	}

	public static AcceptOrderDialogFragment newInstance(long id) {
		AcceptOrderDialogFragment frag = new AcceptOrderDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, id);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderId = getArguments().getLong(ID_ARG);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// mOrder stays null until the loader has delivered a row, so an early Accept tap
				// only shows a toast.
				if (mOrder != null) {
					acceptOrder(mOrder);
				} else {
					Utils.makeToast(getActivity(), getString(R.string.order_not_found));
				}
			}
		};

		mDialog = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setView(contentView)
				.setPositiveButton(R.string.accept, positiveButtonListener)
				.setNegativeButton(R.string.reject, null)
				.create();

		return mDialog;
	}
	
	public void acceptOrder(Order order) {
		AbstractAcceptOrderPacket acceptPacket = null;
		try {
			// The packet type depends on where the order came from
			Constructor<? extends AbstractAcceptOrderPacket> constructor = acceptPackets.get(order.source).getConstructor(Integer.class, Integer.class);
			acceptPacket = constructor.newInstance(order.orderId, -1);
			
			app.getClient().send(acceptPacket);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.makeToast(app, app.getString(R.string.unexpected_error));
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader that already exists for this id when the fragment is
		// recreated, instead of querying again.
		getLoaderManager().initLoader(LOADER_ORDER, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only the listener is cleared; the request keeps running, but its result is no longer
		// delivered to this fragment.
		if (roadToClientRequest != null) {
			roadToClientRequest.setOnResponseListener(null);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onResponse(Road road) {
		if (mOrder != null && road != null && isAdded()) {
			if (road.mLength > 0) {
			}
		}
	}

	@Override
	public void onException(Exception e) {
		
	}

	@Override
	public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
		// Selects rows whose id equals the argument id; onLoadFinished uses only the first row.
		return new OrdersLoader(getActivity(), new Select().from(Order.class).where("id = ?", mOrderId));
	}

	@Override
	public void onLoadFinished(Loader<List<Order>> loader, List<Order> orders) {
		if (orders != null && !orders.isEmpty()) {
			// Later reloads that still return data keep the first order, so the display, the
			// distance request and the button text are set up only once.
			if (mOrder == null) {
				mOrder = orders.get(0);
				showOrder(mOrder);
				requestDriverOrderDistance();
				setupDialog();
			}
		} else {
			// A null or empty result means the order no longer exists locally, so the dialog
			// closes.
			dismissDialog();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Order>> loader) {
	}
	
	private void requestDriverOrderDistance() {
		Location driverLocation = app.getLocationManager().getLastLocation();

		// Detaching the old request first stops a late response from an earlier request calling
		// onResponse after the new one has started.
		if (roadToClientRequest != null) {
			roadToClientRequest.setOnResponseListener(null);
		}

		roadToClientRequest = new RoadToClientRequest(app, driverLocation, mOrder);
		roadToClientRequest.setOnResponseListener(this);
		app.getRequestManager().execute(roadToClientRequest);
	}

	@SuppressLint("NewApi")
	private void setupDialog() {
		String negativeButtonText = getString(android.R.string.cancel);
		// Once an order is loaded, the Reject label is replaced with the platform's cancel text.
		Button negativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		negativeButton.setText(negativeButtonText);
	}
	
	private void dismissDialog() {
		// isAdded keeps the dismiss from acting on a fragment already detached from its activity.
		if (isAdded() && mDialog != null) {
			mDialog.dismiss();
		}
	}
}
