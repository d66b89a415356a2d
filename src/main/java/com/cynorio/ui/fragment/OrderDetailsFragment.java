/*
 * Shows the details of one stored order, which an OrdersLoader reads from the local database by
 * id. onActivityCreated takes the order id from the arguments and starts the loader. When the
 * loader delivers a non-empty list, the first order is kept and setupView fills each section.
 * Optional blocks are shown or hidden depending on whether their values are empty; these include
 * commission, seller, markup, discount, notes, extras and payment types. The order-type and
 * car-type labels take their background from the stored colour, with black or white text chosen by
 * brightness, and tapping the pickup address or a destination with coordinates opens a navigation
 * dialog.
 */
package com.cynorio.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.PaymentType;
import com.cynorio.order.OrderHelper;
import com.cynorio.ui.fragment.dialog.NavigateDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.util.List;
import java.util.Locale;

public class OrderDetailsFragment extends BaseFragment {

    /**
     * Identifies this loader in the fragment's LoaderManager; calling initLoader with the same id
     * reuses an existing loader after recreation.
     */
    private static final int LOADER_ORDER = 302;

    private TextView mAddressFromTextView;
    private TextView mParkingTextView;
    private TextView mDestinationParkingTextView;
    private TextView mOrderTypeTextView;
    private TextView mCarTypeTextView;
    private TextView mOrderDateTextView;
    private TextView mOrderTimeTextView;

    private TextView mPriceTextView;
    private TextView mExtrasTextView;
    private TextView mClientTextView;
    private TextView mClientBalanceTextView;
    private TextView mClientPhoneTextView;
    private TextView mCommissionTextView;
    private TextView mPaymentTypesTextView;
    private TextView mNoteTextView;
    private TextView mSellerNameTextView;
    private TextView mMarkupTextView;
    private TextView mDiscountTextView;

    private View mMarkupLayout;
    private View mDiscountLayout;
    private View mPaymentTypesLayout;
    private LinearLayout mNotesLayout;
    private View mExtrasLayout;
    private LinearLayout mCommissionLayout;

    private LinearLayout mDestinationsLayout;

    private String currency;

    private Order mOrder;
    private long mOrderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against the container.
        View root = inflater.inflate(R.layout.fragment_order_details, null, false);

        mAddressFromTextView = (TextView) root.findViewById(R.id.order_details_textView_addressFrom);
        mParkingTextView = (TextView) root.findViewById(R.id.order_details_textView_parking);
        mDestinationParkingTextView = (TextView) root.findViewById(R.id.order_details_textView_destination_parking);
        mOrderTypeTextView = (TextView) root.findViewById(R.id.order_details_textView_orderType);
        mCarTypeTextView = (TextView) root.findViewById(R.id.order_details_textView_carType);
        mOrderDateTextView = (TextView) root.findViewById(R.id.order_details_textView_date);
        mOrderTimeTextView = (TextView) root.findViewById(R.id.order_details_textView_time);
        mDestinationsLayout = (LinearLayout) root.findViewById(R.id.order_details_layout_destinations);

        mExtrasLayout = root.findViewById(R.id.order_details_layout_extras);
        mExtrasTextView = (TextView) root.findViewById(R.id.order_details_textView_extras);
        mClientTextView = (TextView) root.findViewById(R.id.order_details_textView_client);
        mClientBalanceTextView = (TextView) root.findViewById(R.id.order_details_textView_client_balance);
        mClientPhoneTextView = (TextView) root.findViewById(R.id.order_details_textView_client_phone);
        mSellerNameTextView = (TextView) root.findViewById(R.id.order_details_textView_seller_name);
        mPriceTextView = (TextView) root.findViewById(R.id.order_details_textView_price);

        mNoteTextView = (TextView) root.findViewById(R.id.order_details_textView_note);
        mNotesLayout = (LinearLayout) root.findViewById(R.id.order_details_layout_notes);
        mCommissionLayout = (LinearLayout) root.findViewById(R.id.order_details_layout_commission);
        mCommissionTextView = (TextView) root.findViewById(R.id.order_details_textView_commission);
        mPaymentTypesLayout = root.findViewById(R.id.order_details_layout_payment_types);
        mPaymentTypesTextView = (TextView) root.findViewById(R.id.order_details_textView_payment_types);

        mMarkupLayout = root.findViewById(R.id.order_details_layout_markup);
        mMarkupTextView = (TextView) root.findViewById(R.id.order_details_textView_markup);

        mDiscountLayout = root.findViewById(R.id.order_details_layout_discount);
        mDiscountTextView = (TextView) root.findViewById(R.id.order_details_textView_discount);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Defaults to -1 when the argument is missing. Unless a row has that id, the loader
        // returns nothing and setupView never runs.
        mOrderId = getArguments().getLong("extra_order_id", -1);

        getLoaderManager().initLoader(LOADER_ORDER, null, mOrderLoaderCallbacks);

        // setupView uses this currency for the price, markup and discount texts.
        currency = app.getPreferences().getCurrency();
    }

    private void setupView() {
        if (mOrder != null) {
            // Does nothing until an order is loaded; getAddress() must not return null here, or
            // this line throws.
            mAddressFromTextView.setText(mOrder.getAddress().address);

            String client = mOrder.client;

            if (!TextUtils.isEmpty(client)) {
                mClientTextView.setText(getString(R.string.client) + ": " + mOrder.client);
                mClientTextView.setVisibility(View.VISIBLE);
            }

            double clientBalance = mOrder.clientBonusBalance;

            // The balance is shown only when positive, with two decimals and a dot separator
            // whatever the device locale: 12.5 becomes "12.50".
            if (clientBalance > 0) {
                mClientBalanceTextView.setText(getString(R.string.client_bonus_balance)
                                + ": " + String.format(Locale.ENGLISH, "%.2f", clientBalance)
                );
                mClientBalanceTextView.setVisibility(View.VISIBLE);
            }

            // The phone is shown only when three things hold: the order has a type, that type asks
            // for a phone call to the client, and a number is present.
            boolean showPhoneNumber = (mOrder.type != null
                    && mOrder.type.callToClient == OrderType.CALL_TO_CLIENT_PHONE && !TextUtils.isEmpty(mOrder.phoneNumber)
            );

            mClientPhoneTextView.setVisibility(showPhoneNumber ? View.VISIBLE : View.GONE);

            if (showPhoneNumber) {
                mClientPhoneTextView.setText(mOrder.phoneNumber);
            }

            if (!TextUtils.isEmpty(mOrder.commission)) {
                mCommissionLayout.setVisibility(View.VISIBLE);
                mCommissionTextView.setText(mOrder.commission);
            } else {
                mCommissionLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mOrder.sellerName)) {
                mSellerNameTextView.setText(mOrder.sellerName);
                mSellerNameTextView.setVisibility(View.VISIBLE);
            } else {
                mSellerNameTextView.setVisibility(View.GONE);
            }

            // An empty or null text hides the whole markup row; the discount row below works the
            // same way.
            String markupText = OrderHelper.getMarkupText(app, mOrder, currency);

            if (!TextUtils.isEmpty(markupText)) {
                mMarkupLayout.setVisibility(View.VISIBLE);
                mMarkupTextView.setText(markupText);
            } else {
                mMarkupLayout.setVisibility(View.GONE);
            }

            String discountText = OrderHelper.getDiscountText(app, mOrder, currency);
            if (!TextUtils.isEmpty(discountText)) {
                mDiscountLayout.setVisibility(View.VISIBLE);
                mDiscountTextView.setText(discountText);
            } else {
                mDiscountLayout.setVisibility(View.GONE);
            }

            String orderNote = mOrder.note;

            // The notes block is hidden only when all five of these are absent: note, client,
            // seller, positive balance and phone. If any one is present the block stays visible,
            // and a null note is set as an empty string.
            if (TextUtils.isEmpty(orderNote)
                    && TextUtils.isEmpty(client)
                    && TextUtils.isEmpty(mOrder.sellerName)
                    && clientBalance <= 0
                    && !showPhoneNumber) {
                mNotesLayout.setVisibility(View.GONE);
            } else {
                mNotesLayout.setVisibility(View.VISIBLE);
                // The note is rendered as HTML, so any tags in it are applied as formatting rather
                // than shown as text.
                mNoteTextView.setText(Html.fromHtml(orderNote != null ? orderNote : ""));
            }
            mPriceTextView.setText(Format.formatDouble(mOrder.price, currency));

            mOrderDateTextView.setText(TimeUtils.getDateFormat().format(mOrder.date));
            mOrderTimeTextView.setText(TimeUtils.getTimeFormat().format(mOrder.date));

            if (mOrder.type != null) {
                // type.color must be a string that Color.parseColor accepts, such as #RRGGBB;
                // otherwise it throws IllegalArgumentException.
                mOrderTypeTextView.setText(mOrder.type.name);
                // Black text on light backgrounds, white text otherwise
                int background = Color.parseColor(mOrder.type.color);
                // Weights red, green and blue by 299, 587 and 114 per thousand to get a brightness
                // from 0 to 255, then compares it with 0x66 (102). For #FFCC00: 255*299 + 204*587
                // + 0 = 195993, /1000 = 195 > 102, giving black text. For #3366CC: 51*299 +
                // 102*587 + 204*114 = 98379, /1000 = 98, giving white text.
                int color = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000 > 0x66
                        ? Color.BLACK : Color.WHITE;

                mOrderTypeTextView.setBackgroundColor(Color.parseColor(mOrder.type.color));
                mOrderTypeTextView.setTextColor(color);
            }

            if (mOrder.carType != null) {
                mCarTypeTextView.setText(mOrder.carType.name);
                // The car-type label follows the same colour rule as the order-type label, and its
                // colour string must also parse.
                int background = Color.parseColor(mOrder.carType.color);
                int color = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000 > 0x66
                        ? Color.BLACK : Color.WHITE;

                mCarTypeTextView.setBackgroundColor(Color.parseColor(mOrder.carType.color));
                mCarTypeTextView.setTextColor(color);
            }

            // When the order has no parking or destination parking, these views keep whatever text
            // the layout gave them.
            if (mOrder.parking != null) {
                mParkingTextView.setText(mOrder.parking.name);
            }

            if (mOrder.destinationParking != null) {
                mDestinationParkingTextView.setText(mOrder.destinationParking.name);
            }

            // The listener is attached only after an order is loaded, because it reads mOrder when
            // tapped.
            mAddressFromTextView.setOnClickListener(mAddressClickListener);

            List<CarExtra> carExtras = mOrder.carExtras;
            List<DriverExtra> driverExtras = mOrder.driverExtras;

            // Both extras lists must be non-null. The block shows when either list has entries,
            // and its text comes from getExtras.
            mExtrasLayout.setVisibility((carExtras.isEmpty() && driverExtras.isEmpty()) ? View.GONE : View.VISIBLE);

            if (!(carExtras.isEmpty() && driverExtras.isEmpty())) {
                mExtrasTextView.setText(mOrder.getExtras());
            }

            mDestinationsLayout.setVisibility(View.VISIBLE);
            // Clearing first stops a repeated loader delivery from stacking duplicate destination
            // rows.
            mDestinationsLayout.removeAllViews();

            for (Address address : mOrder.destinations) {
                createDestinationView(address);
            }

            List<PaymentType> paymentTypes = mOrder.paymentTypes;
            mPaymentTypesLayout.setVisibility(paymentTypes.isEmpty() ? View.GONE : View.VISIBLE);

            if (!paymentTypes.isEmpty()) {
                // Each payment type is rendered by its toString() and joined with a comma and a
                // space.
                mPaymentTypesTextView.setText(TextUtils.join(", ", paymentTypes));
            }
        }
    }

    /**
     * Inflates one destination row and adds it to mDestinationsLayout itself; the same view is
     * then returned.
     */
    private View createDestinationView(final Address address) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_address, null);
        ((TextView) view).setText(address.address);

        // A (0, 0) position counts as having no coordinates, so such rows are not clickable. A
        // point with only one zero, such as lat 0 and lng 30, is still clickable.
        if (address.lat != 0 || address.lng != 0) {
            view.setOnClickListener(new ViewOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    NavigateDialogFragment.show(getActivity(), address.getId());
                }
            });
        }

        mDestinationsLayout.addView(view);

        return view;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NavigateDialogFragment.show(getActivity(), id);
        }
    };

    private View.OnClickListener mAddressClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // mOrder is read at tap time. The pickup address must be present and have a non-zero
            // latitude or longitude to open the navigation dialog.
            Address address = mOrder.getAddress();
            if (address != null) {
                if (address.lat != 0 || address.lng != 0) {
                    NavigateDialogFragment.show(getActivity(), address.getId());
                }
            }
        }
    };

    private LoaderManager.LoaderCallbacks<List<Order>> mOrderLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Order>>() {
        @Override
        public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
            // Selects the rows whose Id column equals mOrderId; the loader hands them over as a
            // list.
            return new OrdersLoader(getActivity(), new Select()
                    .from(Order.class)
                    .where("Id = ?",
                            Long.valueOf(mOrderId)));
        }

        @Override
        public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
            // Only the first row is used; an empty or null result leaves the screen as it was.
            if (data != null && data.size() > 0) {
                mOrder = data.get(0);
                setupView();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Order>> loader) {
            // Drops the order reference when the loader's data is reset; the views keep their last
            // values.
            mOrder = null;
        }
    };
}
