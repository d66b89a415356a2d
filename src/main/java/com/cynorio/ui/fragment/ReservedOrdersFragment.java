/*
 * Lists reserved and current orders through the base orders fragment, which acts as the loader
 * callbacks under id 0. Tapping a row while isEnabled is true opens OrderActivity for that row. If
 * the order has no destinations yet, a details packet is sent over the client first. When
 * isEnabled is false, a toast asks the user to open a session instead.
 */
package com.cynorio.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.packet.OrderDetailsPacket;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.utils.Utils;

import java.util.List;

public class ReservedOrdersFragment extends BaseOrdersFragment {

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new OrdersLoader(getActivity(), Order.getReservedAndCurrentOrdersQuery());
    }

    @Override
    void initLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        if (isEnabled()) {
            Order order = (Order) parent.getItemAtPosition(position);
            // An order without destinations asks the server for its details; the activity opens in
            // either case, without waiting for the reply.
            if (order.destinations.isEmpty()) {
                app.getClient().send(new OrderDetailsPacket(order.orderId));
            }
            Intent intent = new Intent(getActivity(), OrderActivity.class);
            // Passes the adapter row id, not order.orderId.
            intent.putExtra("extra_order_id", id);
            startActivity(intent);
        } else {
            Utils.makeToast(getActivity(), getString(R.string.open_session_to_perform_action));
        }
    }

}
