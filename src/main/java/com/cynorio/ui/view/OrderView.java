/*
 * Shows one order in an inflated layout. setOrder fills the address, time, date and distance, then
 * hands the order to one setter per section; most setters set text and switch their row between
 * VISIBLE and GONE. The App and the currency are read once in init and used for the price, markup
 * and discount text. The order's car extras, driver extras and payment types must be non-null
 * lists, because setExtras and setPaymentTypes call isEmpty on them directly.
 */
package com.cynorio.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;
import com.cynorio.order.OrderHelper;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.util.List;

public class OrderView extends LinearLayout {

    private App app;
    private String currency;

    private TextView addressTextView;
    private TextView timeTextView;
    private TextView dateTextView;
    private TextView parkingTextView;
    private TextView commissionTextView;
    private TextView markupTextView;
    private TextView discountTextView;
    private TextView carTypeTextView;
    private TextView orderTypeTextView;
    private LinearLayout priceLayout, commissionLayout, markupLayout, discountLayout;
    private LinearLayout extrasLayout;
    private LinearLayout destinationLayout;
    private TextView extrasTextView;
    private TextView destinationAddressTextView;
    private TextView destinationParkingTextView;
    private TextView priceTextView;
    private LinearLayout noteLayout;
    private TextView noteTextView;
    private LinearLayout sellerLayout;
    private TextView sellerTextView;
    private TextView distanceTextView;
    private TextView paymentTypesTextView;
    private LinearLayout paymentTypesLayout;

    public OrderView(Context context) {
        super(context);
        init();
    }

    /**
     * Called from both constructors, it looks up every child view once so that the setters can use
     * the fields.
     */
    private void init() {
        // View.inflate with this as the root attaches the layout under this LinearLayout, which is
        // why the findViewById calls below find its rows.
        inflate(getContext(), R.layout.view_order, this);
        // In the layout editor the application context is not an App, so app and currency stay
        // null there.
        if (!isInEditMode()) {
            app = (App) getContext().getApplicationContext();
            currency = app.getPreferences().getCurrency();
        }

        addressTextView = (TextView) findViewById(R.id.order_textView_address);
        timeTextView = (TextView) findViewById(R.id.order_textView_time);
        dateTextView = (TextView) findViewById(R.id.order_textView_date);
        parkingTextView = (TextView) findViewById(R.id.order_textView_parking);
        commissionTextView = (TextView) findViewById(R.id.order_textView_commission);
        markupTextView = (TextView) findViewById(R.id.order_textView_markup);
        discountTextView = (TextView) findViewById(R.id.order_textView_discount);
        carTypeTextView = (TextView) findViewById(R.id.order_textView_carType);
        orderTypeTextView = (TextView) findViewById(R.id.order_textView_orderType);
        priceLayout = (LinearLayout) findViewById(R.id.order_layout_price);
        commissionLayout = (LinearLayout) findViewById(R.id.order_layout_commission);
        markupLayout = (LinearLayout) findViewById(R.id.order_layout_markup);
        discountLayout = (LinearLayout) findViewById(R.id.order_layout_discount);
        extrasLayout = (LinearLayout) findViewById(R.id.order_linearLayout_extras);
        destinationLayout = (LinearLayout) findViewById(R.id.order_layout_destination);
        extrasTextView = (TextView) findViewById(R.id.order_textView_extras);
        destinationAddressTextView = (TextView) findViewById(R.id.order_textView_destination_address);
        destinationParkingTextView = (TextView) findViewById(R.id.order_textView_destination_parking);
        priceTextView = (TextView) findViewById(R.id.order_textView_price);
        noteLayout = (LinearLayout) findViewById(R.id.order_linearLayout_note);
        noteTextView = (TextView) findViewById(R.id.order_textView_note);
        sellerLayout = (LinearLayout) findViewById(R.id.order_linearLayout_seller);
        sellerTextView = (TextView) findViewById(R.id.order_textView_seller);
        distanceTextView = (TextView) findViewById(R.id.order_textView_distance);
        paymentTypesTextView = (TextView) findViewById(R.id.order_textView_payment_types);
        paymentTypesLayout = (LinearLayout) findViewById(R.id.order_linearLayout_payment_types);
    }

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOrder(final Order order) {
        // A null order leaves the view showing whatever it showed before.
        if (order == null)
            return;

        addressTextView.setText(order.address);
        timeTextView.setText(TimeUtils.getTimeFormat().format(order.date));
        dateTextView.setText(TimeUtils.getDateFormat().format(order.date));

        // A distance of zero or less leaves the text empty. A positive distance is converted by
        // DistanceUtils.mToKm and formatted with the distance unit string.
        distanceTextView.setText(order.distance > 0 ?
                Format.formatDouble(DistanceUtils.mToKm(order.distance), getContext().getString(R.string.distance_unit)) : "");

        setCarType(order);
        setType(order);
        setParking(order);
        setCommission(order);
        setMarkup(order);
        setDiscount(order);
        setNote(order);
        setDestination(order);
        setPrice(order);
        setExtras(order);
        setSeller(order);
        setPaymentTypes(order);
    }

    public void setCarType(Order order) {
        if (order.carType != null) {
            carTypeTextView.setText(order.carType.name);

            // The alpha byte is masked off and the RGB value is compared as one integer against
            // 0x666666, so the red channel mostly decides the result. #FF0000 (0xFF0000) gives
            // black text, while #0000FF (0x0000FF) and #606060 give white text.
            int color = (Color.parseColor(order.carType.color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE;
            // An unrecognised colour string makes Color.parseColor throw IllegalArgumentException,
            // which escapes setOrder.
            carTypeTextView.setBackgroundColor(Color.parseColor(order.carType.color));
            carTypeTextView.setTextColor(color);
        }
    }

    public void setType(Order order) {
        if (order.type != null) {
            orderTypeTextView.setText(order.type.name);

            // Uses the same text colour rule as setCarType, applied to the order type's colour.
            int color = (Color.parseColor(order.type.color) & 0xFFFFFF) > 0x666666 ? Color.BLACK : Color.WHITE;
            orderTypeTextView.setBackgroundColor(Color.parseColor(order.type.color));
            orderTypeTextView.setTextColor(color);
        }
    }

    public void setParking(Order order) {
        if (order.parking != null) {
            // Nothing here hides the view or clears the text when parking is null, so its state
            // then comes from the layout or from a previous order.
            parkingTextView.setVisibility(VISIBLE);
            parkingTextView.setText(order.parking.name);
        }
    }

    public void setCommission(Order order) {
        if (!TextUtils.isEmpty(order.commission)) {
            commissionLayout.setVisibility(VISIBLE);
            commissionTextView.setText(order.commission);

        } else {
            commissionLayout.setVisibility(GONE);
        }
    }

    private void setMarkup(Order order) {
        // The markup text comes from OrderHelper, using the app and the cached currency; null or
        // empty text hides the row.
        String markup = OrderHelper.getMarkupText(app, order, currency);
        if (!TextUtils.isEmpty(markup)) {
            markupLayout.setVisibility(VISIBLE);
            markupTextView.setText(String.format("%s", markup));

        } else {
            markupLayout.setVisibility(GONE);
        }
    }

    private void setDiscount(Order order) {
        String discount = OrderHelper.getDiscountText(app, order, currency);
        // The row shows only when discount text exists and the boolean resource
        // order_discount_visible_in_broadcast is true. The text gets a leading minus, so "5 USD"
        // becomes "-5 USD".
        if (!TextUtils.isEmpty(discount) && app.getResources().getBoolean(R.bool.order_discount_visible_in_broadcast)) {
            discountLayout.setVisibility(VISIBLE);
            discountTextView.setText(String.format("-%s", discount));

        } else {
            discountLayout.setVisibility(GONE);
        }
    }

    public void setNote(Order order) {
        if (!TextUtils.isEmpty(order.note)) {
            noteLayout.setVisibility(VISIBLE);
            noteTextView.setText(order.note);

        } else {
            noteLayout.setVisibility(GONE);
        }
    }

    public void setDestination(Order order) {
        // The row is hidden when there is no destination address, yet the address text is still
        // set, falling back to the default_address string.
        destinationLayout.setVisibility(!TextUtils.isEmpty(order.destinationAddress) ? VISIBLE : GONE);
        destinationAddressTextView.setText(!TextUtils.isEmpty(order.destinationAddress) ? order.destinationAddress : getContext().getString(R.string.default_address));
        // The parking name is blanked when it is absent, so an earlier order's name does not
        // remain.
        destinationParkingTextView.setText(order.destinationParking != null ? order.destinationParking.name : "");
    }

    public void setPrice(Order order) {
        // The price text is set even when the price is zero, but the row is hidden unless price >
        // 0.
        priceLayout.setVisibility(order.price > 0 ? VISIBLE : GONE);
        priceTextView.setText(Format.formatDouble(order.price, currency));
    }

    public void setExtras(Order order) {
        List<CarExtra> carExtras = order.carExtras;
        List<DriverExtra> driverExtras = order.driverExtras;

        // Hidden only when both lists are empty; the combined text comes from order.getExtras.
        extrasLayout.setVisibility(carExtras.isEmpty() && driverExtras.isEmpty() ? GONE : VISIBLE);
        if (!carExtras.isEmpty() || !driverExtras.isEmpty()) {
            extrasTextView.setText(order.getExtras());
        }
    }

    private void setSeller(Order order) {
        if (!TextUtils.isEmpty(order.sellerName)) {
            // The seller row shows only when sellerName is non-empty.
            sellerLayout.setVisibility(VISIBLE);
            sellerTextView.setText(order.sellerName);
        } else {
            sellerLayout.setVisibility(GONE);
        }
    }

    private void setPaymentTypes(Order order) {
        List<PaymentType> paymentTypes = order.paymentTypes;
        paymentTypesLayout.setVisibility(paymentTypes.isEmpty() ? GONE : VISIBLE);
        if (!paymentTypes.isEmpty()) {
            // Joins each element's toString with a comma and a space, so two payment types give
            // "A, B".
            paymentTypesTextView.setText(TextUtils.join(", ", paymentTypes));
        }
    }
}
