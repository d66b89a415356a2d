/*
 * Runs the driver's taximeter screen: it shows elapsed time, distance, speed and price, plus the
 * rates of the tariff in force, and lets the driver start metering, toggle idle, pick a tariff and
 * open the receipt. The fragment listens to the app-wide Taximeter from onResume to onPause, and
 * each callback redraws the matching part of the screen. Tariffs load in the background through a
 * loader whose query depends on the current order. When the load finishes, the list feeds the
 * picker dialog's adapter and setupCurrentTariff decides which tariff is shown and kept in
 * mTariff. Starting the meter and switching tariffs go through TaximeterHelper together with the
 * current order.
 */
package com.cynorio.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.fragment.dialog.ReceiptDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.List;
import java.util.Locale;

public class TaximeterFragment extends BaseFragment implements TaximeterUpdateListener,
        LoaderManager.LoaderCallbacks<List<Tariff>> {

    private static final String TAG = TaximeterFragment.class.getSimpleName();
    /**
     * Speed threshold: at or above it, and while not idle, the speed readout replaces the receipt
     * and idle buttons on a running meter.
     */
    private static final int MIN_SPEED = 20;
    /**
     * ID of the tariff loader within this fragment's LoaderManager.
     */
    private static final int TARIFF_LOADER = 1;
    private TextView mTimeTextView;
    private TextView mPriceIntTextView;
    private TextView mPriceFractionalTextView;
    private TextView mDistanceTextView;
    private TextView mSpeedTextView;
    private TextView mZoneTextView;
    private View mSpeedLayout;
    private Button mStartButton;
    private Button mReceiptButton;
    private Button mIdleButton;
    private TextView mMinPriceTextView;
    private TextView mMinPriceOperationTextView;
    private TextView mMinPriceIncludesKmsTextView;
    private TextView mMinPriceIncludesMinutesTextView;
    private TextView mPricePerKmTextView;
    private TextView mPricePerMinuteTextView;
    private TextView mTariffTextView;
    private Taximeter mTaximeter;
    /**
     * Tariff the screen currently stands for; the start button needs it, and the idle button can
     * only appear for certain algorithms of it. It is set only in setupCurrentTariff, so it stays
     * null until the taximeter has a tariff or a non-empty list has loaded.
     */
    private Tariff mTariff;
    private Order mOrder;
    private String mCurrency;
    private ModelAdapter<Tariff> mTariffAdapter;
    /**
     * List from the last finished load; null before the first one finishes. setupCurrentTariff
     * uses its first entry as a fallback.
     */
    private List<Tariff> mTariffs;
    private DialogInterface.OnClickListener mTariffClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nothing happens when the driver picks the tariff already in use, so re-selecting it
            // does not reset anything. This listener redraws nothing itself.
            Tariff tariff = mTariffAdapter.getItem(which);
            if (tariff != null && !tariff.equals(mTaximeter.getTariff())) {
                TaximeterHelper.setTariff(mTaximeter, mOrder, tariff);
            }
        }
    };

    private View.OnClickListener mTariffTextViewClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {

            // The dialog is built anew on each tap from the shared adapter, so it always offers
            // whatever the latest load delivered.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tariff)
                    .setAdapter(mTariffAdapter, mTariffClickListener)
                    .create();
            dialog.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The order is looked up from the ID stored in preferences and may be null when no order
        // is current; onActivityCreated and onCreateLoader check for that.
        mOrder = Order.get(app.getPreferences().getCurrentOrderId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taximeter, null);
        mTimeTextView = (TextView) view.findViewById(R.id.taximeter_textView_time);
        mPriceIntTextView = (TextView) view.findViewById(R.id.taximeter_textView_price_int);
        mPriceFractionalTextView = (TextView) view.findViewById(R.id.taximeter_textView_price_fractional);
        mDistanceTextView = (TextView) view.findViewById(R.id.taximeter_textView_distance);
        mSpeedTextView = (TextView) view.findViewById(R.id.taximeter_textView_speed);
        mZoneTextView = (TextView) view.findViewById(R.id.taximeter_TextView_zone);
        mSpeedLayout = view.findViewById(R.id.taximeter_LinearLayout_speed);
        mStartButton = (Button) view.findViewById(R.id.taximeter_button_start);
        mStartButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                // Without a tariff the meter is not started; the driver is asked to choose one
                // instead.
                Tariff tariff = mTariff;
                if (tariff != null) {
                    TaximeterHelper.startTaximeter(app, app.getTaximeter(), mOrder, tariff);
                } else {
                    Utils.makeToast(getActivity(), getString(R.string.choose_tariff));
                }
            }
        });
        mReceiptButton = (Button) view.findViewById(R.id.taximeter_button_receipt);
        mReceiptButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                showReceipt();
            }
        });
        mIdleButton = (Button) view.findViewById(R.id.taximeter_button_idle);
        mIdleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flips the state here. The icon is redrawn by updateIdleButton, which
                // onResume and onIdleChanged call.
                mTaximeter.setIdle(!mTaximeter.isIdle());
            }
        });
        mMinPriceTextView = (TextView) view.findViewById(R.id.taximeter_textView_min_price);
        mMinPriceOperationTextView = (TextView) view.findViewById(R.id.taximeter_textView_min_price_operation);
        mMinPriceIncludesKmsTextView = (TextView) view.findViewById(R.id.taximeter_textView_min_price_includes_kms);
        mMinPriceIncludesMinutesTextView = (TextView) view.findViewById(R.id.taximeter_textView_min_price_includes_minutes);
        mPricePerKmTextView = (TextView) view.findViewById(R.id.taximeter_textView_price_per_km);
        mPricePerMinuteTextView = (TextView) view.findViewById(R.id.taximeter_textView_price_per_minute);
        mTariffTextView = (TextView) view.findViewById(R.id.taximeter_textView_tariff);
        mTariffTextView.setOnClickListener(mTariffTextViewClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCurrency = app.getPreferences().getCurrency();
        // mTaximeter is first assigned here, after onCreateView has attached click handlers that
        // use it. Those handlers and onResume therefore depend on this step running first.
        mTaximeter = app.getTaximeter();
        Typeface digitalTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/digital_counter_7.ttf");
        mTimeTextView.setTypeface(digitalTypeface);
        mPriceIntTextView.setTypeface(digitalTypeface);
        mPriceFractionalTextView.setTypeface(digitalTypeface);
        mDistanceTextView.setTypeface(digitalTypeface);
        mSpeedTextView.setTypeface(digitalTypeface);
        mTariffAdapter = new ModelAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // Starts the tariff loader, or reconnects to an existing one; its results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(TARIFF_LOADER, null, this);
        if (mOrder != null) {
            // Start stays enabled only if the helper allows taximeter use for this order. With no
            // order, the button keeps its layout state.
            mStartButton.setEnabled(TaximeterHelper.isUseTaximeter(app, mOrder));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are received only while resumed, so the whole screen is redrawn here from the
        // current state to catch up on changes missed while paused.
        mTaximeter.addTaximeterUpdateListener(this);
        update(mTaximeter);
        updateButtons(mTaximeter.getStatus());
        updateIdleButton(mTaximeter.isIdle());
        // A paused meter reopens the receipt dialog every time this screen resumes.
        if (mTaximeter.isPause()) {
            showReceipt();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mTaximeter.removeTaximeterUpdateListener(this);
    }

    private void update(Taximeter taximeter) {
        mTimeTextView.setText(TimeUtils.formatSeconds(taximeter.getTime()));
        mDistanceTextView.setText(String.format(Locale.ENGLISH, "%1$.2f",
                DistanceUtils.mToKm(taximeter.getDistance())));
        updateSpeed(taximeter);
        updatePrice(taximeter);
    }

    private void updateButtons(int status) {
        // NONE and STOPPED share one layout with only Start visible. STARTED and PAUSED hide Start
        // and ask for the receipt and idle buttons, although showIdleButton also checks the
        // tariff. Any other status changes nothing.
        switch (status) {
            case Taximeter.Status.NONE:
                showReceiptButton(false);
                showIdleButton(false);
                showStartButton(true);
                break;
            case Taximeter.Status.STARTED:
                showStartButton(false);
                showReceiptButton(true);
                showIdleButton(true);
                break;
            case Taximeter.Status.STOPPED:
                showReceiptButton(false);
                showIdleButton(false);
                showStartButton(true);
                break;
            case Taximeter.Status.PAUSED:
                showReceiptButton(true);
                showIdleButton(true);
                showStartButton(false);
            break;
        }
    }

    /**
     * Swaps the idle button's top icon between the on and off images.
     */
    public void updateIdleButton(boolean idle) {
        Drawable top = getResources().getDrawable(idle ? R.drawable.ic_idle_on : R.drawable.ic_idle_off);
        mIdleButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    }

    private void updateSpeed(Taximeter taximeter) {
        int speed = taximeter.getSpeed();
        // For example, a speed of 25 while not idle shows the readout, while 15, or any speed
        // while idle, hides it.
        boolean showSpeed = speed >= MIN_SPEED && !taximeter.isIdle();
        mSpeedLayout.setVisibility(showSpeed ? View.VISIBLE : View.GONE);
        mSpeedTextView.setText(String.format(Locale.US, "%1$d", speed));

        // While the meter is running, the speed readout and the receipt/idle buttons take turns:
        // driving fast hides the buttons. In other statuses only updateButtons sets them.
        if (taximeter.getStatus() == Taximeter.Status.STARTED) {
            showReceiptButton(!showSpeed);
            showIdleButton(!showSpeed);
        }
    }

    private void updatePrice(Taximeter taximeter) {
        boolean roundPrice = getResources().getBoolean(R.bool.taximeter_round_price);
        // The price stays 0 until some time has been counted, so the helper is not consulted
        // before the meter runs. A resource flag decides whether the helper rounds.
        double price = taximeter.getTime() > 0 ? TaximeterHelper.getPrice(app, taximeter, mOrder, roundPrice) : 0;
        // Both parts come from the price rounded to hundredths. For example, 12.3456 gives 1235
        // hundredths, which splits into 12 and 35; the %02d format then shows 12.05 as "05".
        final int intPricePart = (int) (Math.round(price * 100) / 100);
        final int fractionPricePart = (int) (Math.round(price * 100) % 100);
        mPriceIntTextView.setText(String.format(Locale.ENGLISH, "%d", intPricePart));
        mPriceFractionalTextView.setText(String.format(Locale.ENGLISH, "%02d", fractionPricePart));
    }

    private void showStartButton(boolean show) {
        mStartButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showReceiptButton(boolean show) {
        mReceiptButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showIdleButton(boolean show) {
        // Whatever the caller asks, the idle button appears only when the current tariff uses the
        // DISTANCE_OR_MANUAL_TIME algorithm.
        mIdleButton.setVisibility(show && mTariff != null && mTariff.algorithm == Tariff.Algorithm.DISTANCE_OR_MANUAL_TIME ?
                View.VISIBLE : View.GONE);
    }

    private void showReceipt() {
        ReceiptDialogFragment.show(getActivity());
    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        update(taximeter);
    }

    @Override
    public void onTariffChanged(Tariff tariff) {
        setupCurrentTariff();
    }

    /**
     * The taximeter's own tariff is preferred and shown together with its zone; otherwise the
     * first loaded tariff is shown. If neither exists, mTariff becomes null and the display is
     * left unchanged.
     */
    public void setupCurrentTariff() {
        Tariff tariff = mTaximeter.getTariff();
        if (tariff != null) {
            displayTariff(mTaximeter.getTariffZone());
        } else if (mTariffs != null && !mTariffs.isEmpty()) {
            tariff = mTariffs.get(0);
            displayTariff(tariff);
        }
        mTariff = tariff;
    }

    /**
     * Zone rates replace only the per-minute and per-km prices and the names. The minimum-price
     * fields keep whatever the tariff version last set.
     */
    private void displayTariff(TariffZone tariffZone) {
        if (tariffZone != null) {
            mPricePerMinuteTextView.setText(Format.formatDouble(tariffZone.pricePerMinute, mCurrency));
            mPricePerKmTextView.setText(Format.formatDouble(tariffZone.pricePerKm, mCurrency));
            mZoneTextView.setText(tariffZone.zone.name);
            mTariffTextView.setText(tariffZone.tariff.name);
        } else {
            mZoneTextView.setText("");
            // With no zone, the zone label is cleared and the taximeter's tariff is shown. If that
            // tariff is null too, nothing else changes.
            displayTariff(mTaximeter.getTariff());
        }
    }

    private void displayTariff(Tariff tariff) {
        if (tariff != null) {
            mTariffTextView.setText(tariff.name);
            mMinPriceTextView.setText(Format.formatDouble(tariff.minPrice, mCurrency));
            mPricePerMinuteTextView.setText(Format.formatDouble(tariff.pricePerMinute, mCurrency));
            mPricePerKmTextView.setText(Format.formatDouble(tariff.pricePerKm, mCurrency));
            // A value of Integer.MAX_VALUE counts as no included amount and is shown as 0.
            mMinPriceIncludesKmsTextView.setText(Format.formatDouble(tariff.minPriceIncludesKms < Integer.MAX_VALUE ?
                    tariff.minPriceIncludesKms : 0));
            mMinPriceIncludesMinutesTextView.setText(Format.formatDouble(tariff.minPriceIncludesMinutes < Integer.MAX_VALUE ?
                    tariff.minPriceIncludesMinutes : 0));
            // This word joins the minimum price to its included kilometres and minutes, as "or" or
            // "and" depending on the tariff.
            mMinPriceOperationTextView.setText(tariff.isMinPriceOperationOr() ? getString(R.string.or) :
                    getString(R.string.and));
        }
    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {
        displayTariff(tariffZone);
    }

    @Override
    public void onStatusChanged(int status) {
        updateButtons(status);
    }

    @Override
    public void onIdleChanged(boolean idle) {
        updateIdleButton(idle);
    }

    @Override
    public Loader<List<Tariff>> onCreateLoader(int loaderId, Bundle bundle) {
        From query;
        // An order's fixed tariff wins. Otherwise the query matches the order's type and car type
        // at the current weekday and minute of day. Failing both, it uses the car type from
        // preferences at the current time.
        if (mOrder != null && mOrder.tariff != null) {
            query = Tariff.getQuery(mOrder.tariff.getId());
        } else if (mOrder != null && mOrder.carType != null && mOrder.type != null){
            query = Tariff.getQuery(mOrder.type.getId(),
                    mOrder.carType.getId(), TimeUtils.getWeekDay(),
                    TimeUtils.minutesFromMidnight(), false);
        } else {
            query = Tariff.getQuery(app.getPreferences().getCarType(),
                    TimeUtils.getWeekDay(), TimeUtils.minutesFromMidnight(), false);
        }
        return new ModelLoader<Tariff>(getActivity(), query) {
            @Override
            public List<Tariff> loadInBackground() {
                List<Tariff> tariffs = super.loadInBackground();
                Tariff currentTariff = mTaximeter.getTariff();
                // Once the meter has a status other than NONE, its tariff is appended if missing,
                // so the picker still offers it after the time-based query stops matching it.
                if (currentTariff != null && tariffs != null && mTaximeter.getStatus() != Taximeter.Status.NONE && !tariffs.contains(currentTariff)) {
                    tariffs.add(currentTariff);
                }

                return tariffs;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Tariff>> listLoader, List<Tariff> tariffs) {
        // Stored first, because setupCurrentTariff reads this list for its fallback.
        mTariffs = tariffs;
        mTariffAdapter.setData(mTariffs);
        mTariffAdapter.notifyDataSetChanged();
        setupCurrentTariff();
    }

    @Override
    public void onLoaderReset(Loader<List<Tariff>> listLoader) {

    }
}
