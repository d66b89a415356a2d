/*
 * Builds an OrderView inside a ScrollView in onCreate and exposes the scroll view to subclasses as
 * contentView; showOrder fills the card with an order.
 */
package com.cynorio.ui.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.cynorio.db.Order;
import com.cynorio.ui.view.OrderView;

/**
 * Dialog whose content is the order card ({@link OrderView}) in a scroll view.
 */
public abstract class BaseOrderDialogFragment extends BaseDialogFragment {

    View contentView;

    private OrderView orderView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderView = new OrderView(getActivity());
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(orderView);
        contentView = scrollView;
    }

    /**
     * Works only after onCreate, which creates orderView.
     */
    void showOrder(Order order) {
        orderView.setOrder(order);
    }
}
