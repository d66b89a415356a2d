/*
 * Shows the end-of-trip dialog where the driver splits the order's price across one or more
 * payment rows and sends the result to the server. onCreate pauses a running taximeter and loads
 * the order and its allowed payment types. onCreateDialog then takes the price from the taximeter
 * or from the order and fills a container with payment rows. Each row is a spinner of payment
 * types plus price and check-number fields, and adding a row locks earlier rows to their chosen
 * type so no type is offered twice. The OK handler validates every row against per-type limits and
 * the client's bonus balance, and sends an OrderDonePacket only when the rows add up to at least
 * the price.
 */
package com.cynorio.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.socket.packet.OrderDonePacket;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.adapter.PaymentTypeAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class OrderPriceDialogFragment extends BaseDialogFragment implements TaximeterUpdateListener {

    private static final String ID_ARG = "id_arg";

    private Button positiveButton;
    private Button neutralButton;
    /**
     * Loaded in onCreate; null when the id matches no order, in which case the fragment dismisses
     * itself and onCreateDialog builds only the base dialog.
     */
    private Order order;
    /**
     * Types the driver may choose from: the order's own types, or the result of the query by order
     * type when the order has none. Its size caps how many payment rows can exist.
     */
    private List<PaymentType> paymentTypes;

    public static void show(long orderId, FragmentActivity activity) {
        OrderPriceDialogFragment frag = newInstance(orderId);
        Utils.showDialog(frag, activity.getSupportFragmentManager());
    }

    /**
     * The order id travels in the arguments bundle so it is still available when the fragment is
     * recreated.
     */
    public static OrderPriceDialogFragment newInstance(long orderId) {
        OrderPriceDialogFragment fragment = new OrderPriceDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A running taximeter is paused so the price stays fixed while payments are entered;
        // Cancel resumes it, and if it is started again while the dialog is resumed,
        // onTaximeterUpdate closes the dialog.
        Taximeter taximeter = app.getTaximeter();
        if (taximeter.isStarted()) {
            app.getTaximeter().pause(true);
        }

        long orderId = getArguments().getLong(ID_ARG);
        order = Order.load(Order.class, orderId);
        // When the order is missing, both queries still run, with id 0.
        paymentTypes = PaymentType.getByOrderQuery(order != null ? order.getId() : 0).execute();
        if (paymentTypes.isEmpty()) {
            paymentTypes = PaymentType.getByOrderTypeQuery(order != null && order.type != null ? order.type.getId() : 0, true).execute();
        }
        // onCreateDialog checks order again and falls back to the base dialog in this case.
        if (order == null) {
            dismiss();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (order == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // The price listeners below compare against; it is final because the anonymous listeners
        // capture it.
        final Double orderPrice = TaximeterHelper.isUseTaximeter(app, order) ? TaximeterHelper.getPrice(app, app.getTaximeter(), order) : order.price;
        // Two-line title: the label, then the formatted amount followed by the currency from
        // preferences.
        String title = String.format(Locale.US, "%s\n%s %s",
                getString(R.string.trip_price),
                Format.formatDouble(orderPrice),
                app.getPreferences().getCurrency()
        );

        LinearLayout dialogContentView = createDialogContentView();
        final LinearLayout paymentsView = (LinearLayout) dialogContentView.findViewById(R.id.order_price_layout_payments);

        TextView titleTextView = (TextView) dialogContentView.findViewById(R.id.order_price_TextView_title);
        titleTextView.setText(title);

        addInitialPaymentViews(order, orderPrice, paymentsView);

        // OK and the neutral button get null listeners here and real ones in onShow, because a
        // listener set through the builder always dismisses the dialog, while OK must keep it open
        // when validation fails and the neutral button must keep it open while adding rows.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogContentView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resumes only a paused taximeter, undoing the pause from onCreate.
                        if (app.getTaximeter().getStatus() == Taximeter.Status.PAUSED) {
                            app.getTaximeter().pause(false);
                        }
                    }
                })
                .setNeutralButton(getString(R.string.add_payment), null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The buttons can only be fetched once the dialog is shown.
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // With one type there is nothing to offer beyond the first row.
                neutralButton.setVisibility(paymentTypes.size() > 1 ? View.VISIBLE : View.GONE);

                positiveButton.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ArrayList<PaymentData> payments = new ArrayList<>();
                        for (int i = 0; i < paymentsView.getChildCount(); i++) {
                            View paymentView = paymentsView.getChildAt(i);

                            TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
                            TextView checkNumberTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_check_number);
                            Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);

                            // Rows whose spinner has no selection are skipped without validation
                            // and are not sent.
                            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                            if (paymentType != null) {
                                // Each row is checked together with the sum of all rows, this one
                                // included; the first failing row shows an error on its own field
                                // and aborts the whole submission, so nothing is sent.
                                if (!validatePrice(priceTextView, paymentType, orderPrice, getPaymentsSum(paymentsView)) || !validateCheckNumber(checkNumberTextView, paymentType)) {
                                    return;
                                }

                                PaymentData payment = new PaymentData();
                                // Empty text means zero; validatePrice has already rejected any
                                // text that does not parse.
                                payment.price = Double.parseDouble(!TextUtils.isEmpty(priceTextView.getText().toString()) ? priceTextView.getText().toString() : "0");
                                payment.paymentType = paymentType.typeId;
                                payment.checkNumber = paymentType.inputCheckNumber ? checkNumberTextView.getText().toString() : null;
                                // Zero-priced rows pass validation when allowed but are left out
                                // of the packet.
                                if (payment.price > 0) {
                                    payments.add(payment);
                                }
                            }
                        }

                        // Overpaying is accepted, underpaying is not: with a price of 100 and rows
                        // of 60 and 30 the sum 90 only shows a toast and the dialog stays open.
                        if (getPaymentsSum(paymentsView) < orderPrice) {
                            Utils.makeToast(getActivity(), getString(R.string.payments_sum_less_order_price));
                        } else {
                            app.getClient().send(new OrderDonePacket(app, order, payments, app.getTaximeter()));
                            dismiss();
                        }
                    }
                });

                neutralButton.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Existing rows are locked to their current type before the new row takes
                        // its choices from the types that are left.
                        updateSpinnersAdapters(paymentsView);
                        addPaymentView(orderPrice, paymentsView);
                        setNeutralButtonVisibility(paymentsView);
                    }
                });

                setNeutralButtonVisibility(paymentsView);
            }
        });

        return dialog;
    }

    /**
     * A preset bonus amount gets its own row, fixed to the first bonus type in paymentTypes,
     * before the ordinary row; if no bonus type is allowed the preset amount gets no row.
     */
    private void addInitialPaymentViews(Order order, Double orderPrice, LinearLayout paymentsView) {
        if (order.bonusesPaymentAmount > 0) {
            PaymentType bonusesPaymentType = getBonusesPaymentType();
            if (bonusesPaymentType != null) {
                addPaymentView(orderPrice, order.bonusesPaymentAmount, bonusesPaymentType, paymentsView);
            }
        }

        // Offers every type not already taken and is prefilled with what is left to pay.
        addPaymentView(orderPrice, paymentsView);//费用
    }

    /**
     * Hides the add button once every allowed type has a row; it never sets the button visible
     * again.
     */
    public void setNeutralButtonVisibility(LinearLayout paymentsView) {
        if (neutralButton != null && paymentTypes.size() == paymentsView.getChildCount()) {
            neutralButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces each row's adapter data with only its selected type, so earlier choices can no
     * longer change and getAvailablePaymentTypes keeps excluding them.
     */
    public void updateSpinnersAdapters(LinearLayout paymentsView) {
        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View paymentView = paymentsView.getChildAt(i);
            final Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
            if (paymentType != null) {
                PaymentTypeAdapter adapter = (PaymentTypeAdapter) paymentTypeSpinner.getAdapter();
                List<PaymentType> list = new ArrayList<>();
                list.add(paymentType);
                adapter.setData(list);
                paymentTypeSpinner.setSelection(0);
            }
        }
    }

    /**
     * Adds a row of the types not yet chosen and prefills its price with the unpaid remainder
     * capped at that type's maximum; with a price of 100, earlier rows of 30 and a 50% maximum,
     * the remainder 70 is capped to 50. No row is added when every type is taken.
     */
    public void addPaymentView(final double orderPrice, final LinearLayout paymentsView) {
        final List<PaymentType> paymentTypes = getAvailablePaymentTypes(paymentsView);
        if (paymentTypes.size() == 0) {
            return;
        }

        final View paymentView = createPaymentView(orderPrice, paymentTypes, paymentsView);
        paymentsView.addView(paymentView);

        // Taken after the new row is added, but its price field is still empty, so this counts
        // only the earlier rows.
        final double paymentsSum = getPaymentsSum(paymentsView);
        final TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
        final Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);

        // The spinner selects its first type once its adapter is set, so this is the type the new
        // row starts with.
        PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();

        if (paymentType != null) {
            final double maxPayment = getMaxPayment(paymentType, orderPrice);
            double paymentAmount = orderPrice - paymentsSum;
            if (paymentAmount > maxPayment) {
                paymentAmount = maxPayment;
            }

            // A remainder of zero or less leaves the field empty instead of showing 0.
            paymentAmount = Math.max(0, paymentAmount);
            if (paymentAmount > 0) {
                priceTextView.setText(Format.formatDouble(paymentAmount));
            }
        }
    }

    /**
     * Row limited to one given type and prefilled with the given amount, with no cap applied.
     */
    public void addPaymentView(double orderPrice, double paymentAmount, PaymentType paymentType, LinearLayout paymentsView) {
        ArrayList<PaymentType> paymentTypes = new ArrayList<>();
        paymentTypes.add(paymentType);
        View paymentView = createPaymentView(orderPrice, paymentTypes, paymentsView);
        paymentsView.addView(paymentView);

        TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
        priceTextView.setText(Format.formatDouble(paymentAmount));
    }

    @NonNull
    public LinearLayout createDialogContentView() {
        return (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_order_price, null);
    }

    private View createPaymentView(final double orderPrice, List<PaymentType> paymentTypes, final LinearLayout paymentsView) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.view_payment, null);

        final EditText checkNumberEditText = (EditText) view.findViewById(R.id.order_price_EditText_check_number);

        final Spinner paymentTypeSpinner = (Spinner) view.findViewById(R.id.order_price_Spinner_payment_type);
        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                // The check-number field is shown only for types that require one.
                checkNumberEditText.setVisibility(paymentType.inputCheckNumber ? View.VISIBLE : View.GONE);

                // Picking a bonus type while there is at most one row adds a second row for the
                // rest, but only when the client's bonus balance is nonzero, at least the bonus
                // minimum and below the price. With a price of 100, a balance of 40 and a minimum
                // of 10 a row is added; a balance of 100 or more can pay alone, so none is.
                if (paymentType.bonus
                        && paymentsView.getChildCount() <= 1
                        && order.clientBonusBalance != 0
                        && !(order.clientBonusBalance < getMinPayment(paymentType, orderPrice))
                        && !(order.clientBonusBalance >= orderPrice)) {
                    updateSpinnersAdapters(paymentsView);
                    addPaymentView(orderPrice, paymentsView);
                    setNeutralButtonVisibility(paymentsView);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        PaymentTypeAdapter paymentTypeAdapter = new PaymentTypeAdapter(getActivity());
        // The adapter is set after the listener, so the first selection it reports already goes
        // through the listener.
        paymentTypeAdapter.setData(paymentTypes);
        paymentTypeSpinner.setAdapter(paymentTypeAdapter);
        return view;
    }

    /**
     * Works on a copy, so the paymentTypes field is left untouched; each selected type is removed
     * through the list's equality check.
     */
    private List<PaymentType> getAvailablePaymentTypes(LinearLayout paymentsView) {
        List<PaymentType> paymentTypes = new ArrayList<>(this.paymentTypes);
        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View paymentView = paymentsView.getChildAt(i);
            final Spinner paymentTypeSpinner = (Spinner) paymentView.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
            if (paymentType != null) {
                paymentTypes.remove(paymentType);
            }
        }
        return paymentTypes;
    }

    /**
     * Sets an error on the field and returns false at the first broken rule; any earlier error on
     * the field is cleared first. paymentsSum is the total of all rows including this one.
     */
    private boolean validatePrice(TextView priceTextView, PaymentType paymentType, double orderPrice, double paymentsSum) {
        String priceText = priceTextView.getText().toString();
        boolean isNotEmptyPrice = !TextUtils.isEmpty(priceText);

        priceTextView.setError(null);

        // An empty field is allowed only when the type has no minimum, and then counts as zero.
        if (!isNotEmptyPrice) {
            if (getMinPayment(paymentType, orderPrice) != 0) {
                priceTextView.setError(getString(R.string.error_empty_field));
                return false;
            } else {
                priceText = "0";
            }
        }

        double price;
        try {
            price = Double.parseDouble(priceText);
        } catch (NumberFormatException e) {
            priceTextView.setError(getString(R.string.error_only_numbers));
            return false;
        }
        // Zero is rejected when the type has a minimum, measured here against the full order
        // price.
        boolean isPriceNotEqualsZero = !(price == 0 && getMinPayment(paymentType, orderPrice) != 0);
        if (!isPriceNotEqualsZero) {
            priceTextView.setError(getString(R.string.price_should_not_equals_zero));
            return false;
        } else {
            double maxPayment = getMaxPayment(paymentType, orderPrice);
            // The maximum is also measured against the full price: a 50% maximum on a price of 200
            // rejects 120.
            if (maxPayment > 0 && price > maxPayment) {
                priceTextView.setError(String.format(getString(R.string.price_should_not_be_more), maxPayment));
                return false;
            }

            // Since paymentsSum includes this row, the difference is what the other rows pay; for
            // a non-bonus type the minimum is then taken from the part of the price they leave.
            // With a price of 100, other rows paying 30 and this row 70, a 50% minimum becomes 35,
            // so 70 passes.
            double priceDifference = paymentsSum - price;

            if (!paymentType.bonus) {
                orderPrice = Math.max(orderPrice - priceDifference, 0D);
            }

            double minPayment = getMinPayment(paymentType, orderPrice);
            if (price < minPayment) {
                priceTextView.setError(String.format(getString(R.string.price_should_not_be_less), minPayment));
                return false;
            } else if (paymentType.bonus && order.clientBonusBalance < price) {
                priceTextView.setError(String.format(app.getString(R.string.error_low_client_balance), order.clientBonusBalance));
                return false;
            } else if (paymentType.bonus && order.bonusesPaymentAmount > 0) {
                double allowedOrderBonusPaymentAmount = order.bonusesPaymentAmount > orderPrice ? orderPrice : order.bonusesPaymentAmount;
                if (allowedOrderBonusPaymentAmount != price) {
                    priceTextView.setError(String.format(app.getString(R.string.error_change_order_bonus_amount), allowedOrderBonusPaymentAmount));
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * The fixed minimum, raised to the percentage of orderPrice for non-bonus types only; a fixed
     * 20 with 10% of 300 gives 30.
     */
    private double getMinPayment(PaymentType paymentType, double orderPrice) {
        double minPayment = paymentType.minPayment;
        if (!paymentType.bonus && orderPrice > 0 && paymentType.minPaymentPercent > 0) {
            minPayment = Math.max(paymentType.minPaymentPercent * orderPrice / 100, minPayment);
        }

        return minPayment;
    }

    /**
     * The fixed maximum, lowered to the percentage of orderPrice when one is set, where a fixed 0
     * means no fixed limit; a fixed 80 with 50% of 200 gives 80, a fixed 0 gives 100. A result of
     * 0 becomes Double.MAX_VALUE, meaning no limit.
     */
    private double getMaxPayment(PaymentType paymentType, double orderPrice) {
        double maxPayment = paymentType.maxPayment;
        if (orderPrice > 0 && paymentType.maxPaymentPercent > 0) {
            double percentPayment = (paymentType.maxPaymentPercent * orderPrice / 100);
            maxPayment = Math.min(percentPayment, maxPayment > 0 ? maxPayment : Double.MAX_VALUE);
        }
        if (maxPayment == 0) {
            maxPayment = Double.MAX_VALUE;
        }
        return maxPayment;
    }

    /**
     * Empty or non-numeric price fields count as zero, so the sum reflects only values that parse.
     */
    private Double getPaymentsSum(LinearLayout paymentsView) {
        Double sum = 0D;
        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View paymentView = paymentsView.getChildAt(i);

            TextView priceTextView = (TextView) paymentView.findViewById(R.id.order_price_EditText_price);
            String priceText = priceTextView.getText().toString();
            if (!TextUtils.isEmpty(priceText)) {
                try {
                    double price = Double.parseDouble(priceText);
                    sum += price;
                } catch (NumberFormatException e) {
                    // not a number: validatePrice reports it on its field
                }
            }
        }
        return sum;
    }

    /**
     * A check number is required only for types with inputCheckNumber set; any earlier error is
     * cleared first.
     */
    private boolean validateCheckNumber(TextView checkNumberEditText, PaymentType paymentType) {
        boolean isValid = true;
        if (paymentType.inputCheckNumber && TextUtils.isEmpty(checkNumberEditText.getText())) {
            isValid = false;
        }

        checkNumberEditText.setError(null);
        if (!isValid) {
            checkNumberEditText.setError(getString(R.string.error_empty_field));
        }

        return isValid;
    }

    /**
     * First bonus type in paymentTypes order, or null when none is allowed.
     */
    private PaymentType getBonusesPaymentType() {
        for (PaymentType type : paymentTypes) {
            if (type.bonus) {
                return type;
            }
        }
        return null;
    }

    private PaymentType getBankCardPaymentType() {
        for (PaymentType type : paymentTypes) {
            if (type.bankCard) {
                return type;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so taximeter updates reach
        // the dialog only while it is resumed.
        app.getTaximeter().addTaximeterUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getTaximeter().removeTaximeterUpdateListener(this);
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // isAdded keeps dismiss from being called on a fragment that is no longer attached.
        if (taximeter.getStatus() == Taximeter.Status.STARTED && isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onTariffChanged(Tariff tariff) {

    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {

    }

    @Override
    public void onIdleChanged(boolean isAutoIdle) {

    }
}
