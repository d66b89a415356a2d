/*
 * Binds stored orders to rows of a sticky-header list, with rows grouped under headers by the
 * order's formatted date. getView fills each recycled row from one order. It shows or hides price,
 * destination, distance, parking, car type, order type, markup and discount depending on what the
 * order carries, and dims broadcast orders that cannot be accepted. getHeaderView shows the date.
 * For the first header of a list created with a positive tab id, it also shows a sort link that
 * opens the sort dialog for that tab. Currency and distance unit are read once in the constructor.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderHelper;
import com.cynorio.ui.fragment.dialog.SortOrdersDialog;
import com.cynorio.ui.view.ViewHelper;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class OrdersAdapter extends ModelAdapter<Order> implements StickyListHeadersAdapter {

    private final DateFormat mDateFormat = TimeUtils.getDateFormat();
    private final DateFormat mTimeFormat = TimeUtils.getTimeFormat();
    private final Context context;
    private final int resourceId;
    /**
     * The tab the list belongs to. The two-argument constructor passes -1, which keeps the sort
     * link hidden, because that link shows only when tabId > 0. The value is also passed to the
     * sort dialog.
     */
    private final int tabId;
    private final App app;
    private final String distanceUnit;
    private String currency;

    /**
     * One listener is shared by every header's sort view. The cast requires the adapter's context
     * to be an AppCompatActivity, because the dialog is shown through its support fragment
     * manager.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
            SortOrdersDialog.show(fm, tabId);
        }
    };

    public OrdersAdapter(Context context, List<Order> orders) {
        this(context, orders, -1);
    }

    public OrdersAdapter(Context context, List<Order> orders, int tabId) {
        super(context, R.layout.list_item_order, orders);
        app = (App) context.getApplicationContext();
        this.context = context;
        this.tabId = tabId;
        this.resourceId = R.layout.list_item_order;
        currency = app.getPreferences().getCurrency();
        distanceUnit = context.getString(R.string.distance_unit);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = vi.inflate(resourceId, null);
            holder = new ViewHolder();
            holder.addressTextView = (TextView) view.findViewById(R.id.order_textView_address);
            holder.destinationTextView = (TextView) view.findViewById(R.id.order_textView_destination);
            holder.priceTextView = (TextView) view.findViewById(R.id.order_textView_company);
            holder.distanceTextView = (TextView) view.findViewById(R.id.order_textView_distance);
            holder.timeTextView = (TextView) view.findViewById(R.id.order_textView_time);
            holder.parkingTextView = (TextView) view.findViewById(R.id.order_textView_parking);
            holder.carTypeTextView = (TextView) view.findViewById(R.id.order_textView_carType);
            holder.orderTypeTextView = (TextView) view.findViewById(R.id.order_textView_orderType);
            holder.markupTextView = (TextView) view.findViewById(R.id.order_textView_markup);
            holder.discountTextView = (TextView) view.findViewById(R.id.order_textView_discount);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Each view below is set or cleared on every bind, because the row may be a recycled one
        // still showing a previous order.
        Order order = getItem(position);
        holder.addressTextView.setText(order.address);
        holder.priceTextView.setText(Format.formatDouble(order.price, currency));
        holder.priceTextView.setVisibility(order.price > 0 ? View.VISIBLE : View.GONE);

        // An order without a date gets empty time text instead of keeping the recycled row's time.
        if (order.date != null) {
            holder.timeTextView.setText(mTimeFormat.format(order.date));
        } else {
            holder.timeTextView.setText("");
        }

        if (TextUtils.isEmpty(order.destinationAddress)) {
            holder.destinationTextView.setText("");
            holder.destinationTextView.setVisibility(View.GONE);
        } else {
            // Only the last line of a multi-line destination is shown. For example, "A\nB\nC"
            // displays "C".
            String[] destinations = order.destinationAddress.split("\n");
            holder.destinationTextView.setText(destinations[destinations.length - 1]);
            holder.destinationTextView.setVisibility(View.VISIBLE);
        }

        // The price is shown only when it is positive. A zero or negative price clears and hides
        // the view.
        if (order.price > 0) {
            holder.priceTextView.setText(Format.formatDouble(order.price, currency));
            holder.priceTextView.setVisibility(View.VISIBLE);
        } else {
            holder.priceTextView.setText("");
            holder.priceTextView.setVisibility(View.GONE);
        }

        // The distance is converted by DistanceUtils.mToKm and suffixed with the distance_unit
        // string. It appears only when positive.
        if (order.distance > 0) {
            holder.distanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(order.distance), distanceUnit));
            holder.distanceTextView.setVisibility(View.VISIBLE);
        } else {
            holder.distanceTextView.setText("");
            holder.distanceTextView.setVisibility(View.GONE);
        }

        if (order.parking != null) {
            holder.parkingTextView.setVisibility(View.VISIBLE);
            holder.parkingTextView.setText(order.parking.name);
        } else {
            holder.parkingTextView.setVisibility(View.GONE);
            holder.parkingTextView.setText("");
        }

        if (order.carType != null) {
            holder.carTypeTextView.setText(order.carType.name);
            // Picks a text color that contrasts with the badge. Alpha is masked off and the
            // remaining RGB value is compared with 0x666666. For example, "#FFFF00" gives
            // 0xFFFF00, which is larger, so the text is black; "#0000FF" gives 0x0000FF, which is
            // smaller, so the text is white. The color string must be one that Color.parseColor
            // accepts, or binding throws.
            int carTypeTextColor = (Color.parseColor(order.carType.color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE;
            holder.carTypeTextView.setBackgroundColor(Color.parseColor(order.carType.color));
            holder.carTypeTextView.setTextColor(carTypeTextColor);
        } else {
            // Without a car type, the badge text is emptied and its background made transparent.
            // The text color keeps whatever value the recycled row had.
            holder.carTypeTextView.setText("");
            holder.carTypeTextView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (order.type != null) {
            holder.orderTypeTextView.setText(order.type.name);
            // Uses the same contrast rule as the car type badge, applied to the order type's
            // color.
            int orderTypeTextColor = (Color.parseColor(order.type.color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE;
            holder.orderTypeTextView.setBackgroundColor(Color.parseColor(order.type.color));
            holder.orderTypeTextView.setTextColor(orderTypeTextColor);
        } else {
            holder.orderTypeTextView.setText("");
            holder.orderTypeTextView.setBackgroundColor(Color.TRANSPARENT);
        }

        String markupText = OrderHelper.getMarkupText(app, order, currency);
        // Markup is hidden when OrderHelper returns null or empty text.
        if (!TextUtils.isEmpty(markupText)) {
            holder.markupTextView.setText(String.format("%s", markupText));
            holder.markupTextView.setVisibility(View.VISIBLE);
        } else {
            holder.markupTextView.setVisibility(View.GONE);
        }

        String discountText = OrderHelper.getDiscountText(app, order, currency);
        if (!TextUtils.isEmpty(discountText)) {
            // Even when an order has a discount, it is shown only if the
            // order_discount_visible_in_broadcast resource is true. In that case it is prefixed
            // with a minus sign, so discount text "10" shows "-10".
            boolean showDiscount = app.getResources().getBoolean(R.bool.order_discount_visible_in_broadcast);
            if (showDiscount) {
                holder.discountTextView.setText(String.format("-%s", discountText));
                holder.discountTextView.setVisibility(View.VISIBLE);
            } else {
                holder.discountTextView.setVisibility(View.GONE);
            }
        } else {
            holder.discountTextView.setVisibility(View.GONE);
        }

        // Broadcast orders that are not acceptable are drawn at half opacity. Every other row is
        // reset to full opacity, so a recycled row does not stay dimmed.
        if (order.kind == Order.Kind.BROADCAST && !order.acceptable) {
            ViewHelper.setAlpha(view, 0.5f);
        } else {
            ViewHelper.setAlpha(view, 1f);
        }

        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        Order order = getItem(position);

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new HeaderViewHolder();
            view = vi.inflate(R.layout.list_header_orders, viewGroup, false);
            holder.dateTextView = (TextView) view.findViewById(R.id.orders_header_textView_date);
            holder.sortTextView = (TextView) view.findViewById(R.id.orders_header_textView_sort);
            holder.sortTextView.setOnClickListener(sortClickListener);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        // The sort link appears only on the header at list position 0, and only when a positive
        // tab id was given.
        holder.sortTextView.setVisibility(position == 0 && tabId > 0 ? View.VISIBLE : View.GONE);

        // A missing order or an order without a date gets a blank header.
        holder.dateTextView.setText(order != null && order.date != null
                ? mDateFormat.format(order.date)
                : "");

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        Order order = getItem(position);
        // Orders with the same formatted date share a header id and so sit under one sticky
        // header. Missing orders and orders without a date all fall under id 0.
        return order != null && order.date != null ? mDateFormat.format(order.date).hashCode() : 0;
    }

    class HeaderViewHolder {
        TextView dateTextView;
        TextView sortTextView;
    }

    private class ViewHolder {
        TextView addressTextView;
        TextView destinationTextView;
        TextView priceTextView;
        TextView distanceTextView;
        TextView timeTextView;
        TextView parkingTextView;
        TextView carTypeTextView;
        TextView orderTypeTextView;
        TextView markupTextView;
        TextView discountTextView;
    }

}
