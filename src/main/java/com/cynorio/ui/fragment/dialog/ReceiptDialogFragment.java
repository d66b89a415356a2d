/*
 * Freezes the shared taximeter and shows a receipt for the current fare that cannot be cancelled.
 * A statement row appears for each tariff statement when there are several. A footer row shows
 * totals, optional charges and the final sum. Paid completes an order still on route, resuming the
 * meter if that fails, or otherwise stops and resets the meter; Proceed resumes it. onCreateDialog
 * must run getContentView before onActivityCreated finds and fills the footer views. While
 * resumed, the fragment listens to the meter and dismisses itself as soon as the meter is no
 * longer paused.
 */
package com.cynorio.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.taximeter.Statement;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TaximeterUpdateListener only to close itself when the meter resumes; the other
 * callbacks are left empty.
 */
public class ReceiptDialogFragment extends BaseDialogFragment implements TaximeterUpdateListener {

    private ListView mListView;

    /**
     * Current order, read in onActivityCreated from the id kept in preferences. The Paid handler
     * checks it for null, and every fare helper in initListFooterView receives it.
     */
    private Order mOrder;
    private Taximeter mTaximeter;
    /**
     * Currency read once from preferences and passed with every money value in the footer.
     */
    private String mCurrency;

    //region Footer View
    private TextView mTitleTextView;
    private TextView mDistanceTextView;
    private TextView mTimeTextView;
    private TextView mDistancePriceDescrTextView;
    private TextView mTimePriceDescrTextView;
    private TextView mDistancePriceTextView;
    private TextView mTimePriceTextView;
    private TextView mSumTextView;
    private TextView mMinPriceTextView;
    private View mMinPriceLayout;
    private TextView mZoneChargeTextView;
    private View mZoneChargeLayout;
    private TextView mEndChargeTextView;
    private View mEndChargeLayout;
    private TextView mStartChargeTextView;
    private View mStartChargeLayout;
    private TextView mWaitTextView;
    private TextView mWaitDescrTextView;
    private View mWaitLayout;
    private TextView mExtrasTextView;
    private View mExtrasLayout;
    private TextView mDiscountTextView;
    private View mDiscountLayout;
    private TextView mMarkupTextView;
    private View mMarkupLayout;
    /**
     * Footer row with the overall figures. It is inflated in getContentView and filled before it
     * is attached to the list.
     */
    private View mFooterView;
    //endregion

    public static DialogFragment show(FragmentActivity activity) {
        ReceiptDialogFragment frag = newInstance();
        Utils.showDialog(frag, activity.getSupportFragmentManager());
        return frag;
    }

    public static ReceiptDialogFragment newInstance() {
        final ReceiptDialogFragment frag = new ReceiptDialogFragment();
        // Back presses and outside taps cannot close the dialog. Only Paid, Proceed or a resumed
        // meter decide what happens to the paused meter.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaximeter = app.getTaximeter();
        // The meter is paused while the receipt is open so the shown figures stay fixed. Proceed,
        // or a failed order completion, resumes it.
        mTaximeter.pause(true);
        mCurrency = app.getPreferences().getCurrency();
    }

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();

        final DialogInterface.OnClickListener posClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copied into a local so the null check, the status check and doneOrder all use
                // the same reference.
                Order order = mOrder;
                // Only an order still ON_ROUTE is completed through OrderHelper. With no order, or
                // any other status, the meter is stopped and reset directly.
                if (order != null && order.status == Order.Status.ON_ROUTE) {
                    boolean success = OrderHelper.doneOrder(app, activity, order);
                    if (!success) {
                        // Completion failed, so the meter resumes counting rather than staying
                        // paused after the dialog closes.
                        mTaximeter.pause(false);
                    }
                } else {
                    mTaximeter.stopAndReset();
                }
            }
        };

        final DialogInterface.OnClickListener negClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Proceed only resumes the meter and keeps the trip's accumulated state.
                mTaximeter.pause(false);
            }
        };

        // getContentView runs here, before onActivityCreated, because it creates mListView and
        // mFooterView, which onActivityCreated then uses.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.receipt)
                .setIcon(R.drawable.ic_receipt)
                .setView(getContentView())
                .setPositiveButton(getString(R.string.paid), posClick)
                .setNegativeButton(getString(R.string.proceed), negClick)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mOrder = Order.get(app.getPreferences().getCurrentOrderId());

        mTitleTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_title);
        mDistanceTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_distance);
        mTimeTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_time);
        mDistancePriceTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_distance_price);
        mTimePriceTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_time_price);
        mDistancePriceDescrTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_distance_price_descr);
        mTimePriceDescrTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_time_price_descr);
        mMinPriceTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_min_price);
        mMinPriceLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_min_price);
        mStartChargeTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_start_charge);
        mStartChargeLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_start_charge);
        mEndChargeTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_end_charge);
        mEndChargeLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_end_charge);
        mZoneChargeTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_zone_charge);
        mZoneChargeLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_zone_charge);
        mWaitTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_wait);
        mWaitDescrTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_wait_descr);
        mWaitLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_wait);
        mExtrasLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_extras);
        mExtrasTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_extras);
        mDiscountLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_discount);
        mDiscountTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_discount);
        mMarkupLayout = mFooterView.findViewById(R.id.taximeter_statement_linearLayout_markup);
        mMarkupTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_markup);
        mSumTextView = (TextView) mFooterView.findViewById(R.id.taximeter_statement_textView_sum);

        // Footer text is filled after all footer views above are found and before the footer is
        // attached.
        initListFooterView();

        // Added as a footer that cannot be selected, and before setAdapter, which older ListView
        // versions require for footers.
        mListView.addFooterView(mFooterView, null, false);

        // With several statements, each gets its own row and the footer title becomes the overall
        // sum label. With exactly one, the rows stay empty and the footer title shows that
        // statement's tariff. With none, no adapter is set and the title is left as inflated.
        if (mTaximeter.getStatements().size() > 1) {
            mTitleTextView.setText(getString(R.string.sum));
            mListView.setAdapter(new TaximeterStatementsAdapter(getActivity(), mTaximeter.getStatements()));
        } else if (mTaximeter.getStatements().size() == 1) {
            // An empty adapter is still set, because a ListView shows its footer only once it has
            // an adapter.
            mListView.setAdapter(new TaximeterStatementsAdapter(getActivity(), new ArrayList<Statement>()));

            Tariff tariff = mTaximeter.getStatements().get(0).getTariff();
            TariffZone tariffZone = mTaximeter.getStatements().get(0).getTariffZone();

            mTitleTextView.setText(getTariffName(tariffZone, tariff));
        }
    }

    private void initListFooterView() {
        mDistanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(mTaximeter.getDistance()), getString(R.string.distance_unit)));
        mTimeTextView.setText(TimeUtils.formatSeconds(mTaximeter.getTime()));
        mTimePriceTextView.setText(Format.formatDouble(mTaximeter.getTimePrice(), mCurrency));
        mDistancePriceTextView.setText(Format.formatDouble(mTaximeter.getDistancePrice(), mCurrency));

        // The quantity x price breakdown is shown only for a single statement. With several
        // statements, or none, it is hidden and each row carries its own breakdown.
        if (mTaximeter.getStatements().size() == 1) {
            Statement statement = mTaximeter.getStatements().get(0);
            // Paid minutes times minute price. For example, 10 paid minutes at 0.5 per minute
            // reads "10 x 0.5", with digits as Format.formatDouble renders them.
            mTimePriceDescrTextView.setText(String.format("%s x %s", Format.formatDouble(TimeUtils.secondsToMinutes(statement.getPaidTime())), Format.formatDouble(statement.getMinutePrice())));
            mDistancePriceDescrTextView.setText(String.format("%s x %s", Format.formatDouble(DistanceUtils.mToKm(statement.getPaidDistance())), Format.formatDouble(statement.getKilometerPrice())));
        } else {
            mTimePriceDescrTextView.setVisibility(View.GONE);
            mDistancePriceDescrTextView.setVisibility(View.GONE);
        }

        // Each of these charge rows is visible only for a positive amount. Zero or negative
        // amounts hide the whole row, though its text is still set.
        mMinPriceLayout.setVisibility(mTaximeter.getMinPrice() > 0 ? View.VISIBLE : View.GONE);
        mMinPriceTextView.setText(Format.formatDouble(mTaximeter.getMinPrice(), mCurrency));

        mStartChargeLayout.setVisibility(mTaximeter.getStartCharge() > 0 ? View.VISIBLE : View.GONE);
        mStartChargeTextView.setText(Format.formatDouble(mTaximeter.getStartCharge(), mCurrency));

        mEndChargeLayout.setVisibility(mTaximeter.getEndCharge() > 0 ? View.VISIBLE : View.GONE);
        mEndChargeTextView.setText(Format.formatDouble(mTaximeter.getEndCharge(), mCurrency));

        mZoneChargeLayout.setVisibility(mTaximeter.getZonesCharge() > 0 ? View.VISIBLE : View.GONE);
        mZoneChargeTextView.setText(Format.formatDouble(mTaximeter.getZonesCharge(), mCurrency));

        // Wait price comes from the order and the meter's current tariff. The wait breakdown text
        // is written only when that price is positive, since the row is hidden otherwise.
        double waitPrice = OrderHelper.getWaitPrice(mOrder, mTaximeter.getTariff());
        mWaitLayout.setVisibility(waitPrice > 0 ? View.VISIBLE : View.GONE);
        mWaitTextView.setText(Format.formatDouble(waitPrice, mCurrency));

        if (waitPrice > 0) {
            mWaitDescrTextView.setText(String.format("%s x %s",
                    Format.formatDouble(OrderHelper.getWaitTime(mOrder, mTaximeter.getTariff())),
                    Format.formatDouble(OrderHelper.getPricePerWaitMinute(mTaximeter.getTariff()))));
        }

        // Unlike the rows above, the extras, discount and markup rows are only ever made visible
        // here. When the amount is not positive, their visibility stays as the footer layout
        // defines it.
        double extrasPrice = TaximeterHelper.getExtrasPrice(mTaximeter, mOrder);
        if (extrasPrice > 0) {
            mExtrasLayout.setVisibility(View.VISIBLE);
            mExtrasTextView.setText(Format.formatDouble(extrasPrice, mCurrency));
        }

        double discount = TaximeterHelper.getDiscountAmount(mTaximeter, mOrder);
        if (discount > 0) {
            mDiscountLayout.setVisibility(View.VISIBLE);
            mDiscountTextView.setText(Format.formatDouble(discount, mCurrency));
        }

        double markup = TaximeterHelper.getMarkupAmount(mTaximeter, mOrder);
        if (markup > 0) {
            mMarkupLayout.setVisibility(View.VISIBLE);
            mMarkupTextView.setText(Format.formatDouble(markup, mCurrency));
        }

        // The total comes from TaximeterHelper.getPrice rather than from adding up the figures
        // shown above.
        mSumTextView.setText(Format.formatDouble(TaximeterHelper.getPrice(app, mTaximeter, mOrder), mCurrency));
    }

    /**
     * Returns "tariff label: tariff - zone" when a zone is present, "tariff label: tariff" with
     * only a tariff, and an empty string when both are null. The list adapter has its own variant
     * that puts the zone in parentheses.
     */
    private String getTariffName(TariffZone tariffZone, Tariff tariff) {
        String tariffName = "";
        if (tariffZone != null) {
            tariffName = String.format("%s: %s - %s", getString(R.string.tariff), tariff.name, tariffZone.zone.name);
        } else if (tariff != null) {
            tariffName = String.format("%s: %s", getString(R.string.tariff), tariff.name);
        }
        return tariffName;
    }

    /**
     * Inflates the dialog body, then a separate statement-row layout to serve as the footer. The
     * footer takes layout params from mListView but is not attached yet; addFooterView attaches it
     * later.
     */
    private View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_receipt, null);
        mListView = (ListView) view.findViewById(R.id.receipt_listview);
        mFooterView = inflater.inflate(R.layout.list_item_taximeter_statement, mListView, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed. onPause removes the listener, so updates stop while the
        // fragment is paused.
        mTaximeter.addTaximeterUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mTaximeter.removeTaximeterUpdateListener(this);
    }

    @Override
    public void onTariffChanged(Tariff tariff) {

    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {

    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // Any update that arrives once the meter is running again closes the receipt. isAdded
        // avoids dismissing a fragment that is no longer attached.
        if (!mTaximeter.isPause() && isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onIdleChanged(boolean isIdle) {

    }

    /**
     * Renders one row per taximeter statement, with its tariff name, distance, time, price
     * breakdowns, zone charge and sum.
     */
    private static class TaximeterStatementsAdapter extends ArrayAdapter<Statement> {

        private String mCurrency;

        public TaximeterStatementsAdapter(Context context, List<Statement> objects) {
            // Resource id 0 is passed because getView inflates its rows itself.
            super(context, 0, objects);
            App app = (App) context.getApplicationContext();
            mCurrency = app.getPreferences().getCurrency();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Views are looked up once per newly inflated row and stored in the tag, so recycled
            // convertViews reuse them.
            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.list_item_taximeter_statement, null);
                holder = new ViewHolder();
                holder.tariffTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_title);
                holder.distanceTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_distance);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_time);
                holder.distancePriceTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_distance_price);
                holder.timePriceTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_time_price);
                holder.distancePriceDescrTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_distance_price_descr);
                holder.timePriceDescrTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_time_price_descr);
                holder.sumTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_sum);
                holder.zoneChargeTextView = (TextView) convertView.findViewById(R.id.taximeter_statement_textView_zone_charge);
                holder.zoneChargeLayout = convertView.findViewById(R.id.taximeter_statement_linearLayout_zone_charge);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Statement statement = getItem(position);

            TariffZone tariffZone = statement.getTariffZone();
            Tariff tariff = statement.getTariff();

            holder.tariffTextView.setText(getTariffName(tariffZone, tariff));
            holder.distanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(statement.getDistance()), getContext().getString(R.string.distance_unit)));
            holder.timeTextView.setText(TimeUtils.formatSeconds(statement.getTime()));
            holder.timePriceTextView.setText(Format.formatDouble(statement.getTimePrice(), mCurrency));
            holder.distancePriceTextView.setText(Format.formatDouble(statement.getDistancePrice(), mCurrency));

            holder.timePriceDescrTextView.setText(String.format("%s x %s", Format.formatDouble(TimeUtils.secondsToMinutes(statement.getPaidTime())), Format.formatDouble(statement.getMinutePrice())));
            holder.distancePriceDescrTextView.setText(String.format("%s x %s", Format.formatDouble(DistanceUtils.mToKm(statement.getPaidDistance())), Format.formatDouble(statement.getKilometerPrice())));

            holder.sumTextView.setText(Format.formatDouble(statement.getSum(), mCurrency));

            holder.zoneChargeTextView.setText(Format.formatDouble(statement.getZoneCharge(), mCurrency));
            // Visibility is set on every bind, so a recycled row never keeps the zone-charge state
            // of an earlier statement.
            holder.zoneChargeLayout.setVisibility(statement.getZoneCharge() > 0 ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private String getTariffName(TariffZone tariffZone, Tariff tariff) {
            String tariffName = "";
            if (tariffZone != null) {
                // The zone name goes in parentheses here, unlike the dash used by the dialog's own
                // getTariffName.
                tariffName = String.format("%s: %s (%s)", getContext().getString(R.string.tariff), tariff.name, tariffZone.zone.name);
            } else if (tariff != null) {
                tariffName = String.format("%s: %s", getContext().getString(R.string.tariff), tariff.name);
            }
            return tariffName;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so statements cannot be tapped or highlighted.
            return false;
        }

        private static class ViewHolder {
            TextView tariffTextView;
            TextView distanceTextView;
            TextView timeTextView;
            TextView distancePriceDescrTextView;
            TextView timePriceDescrTextView;
            TextView distancePriceTextView;
            TextView timePriceTextView;
            TextView sumTextView;
            TextView zoneChargeTextView;
            View zoneChargeLayout;
        }
    }
}
