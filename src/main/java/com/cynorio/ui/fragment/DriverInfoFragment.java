/*
 * Shows the driver's balance, rating, statistic counters and earnings from a DriverInfo that is
 * fetched at most once per fragment instance and carried across recreation in the saved-state
 * bundle. onCreateView binds every view and calls initView, which fills them only when driverInfo
 * is already set. onActivityCreated then either restores driverInfo and renders it or starts a
 * DriverInfoRequest. The request's listener is cleared in onStop and re-attached in onStart with
 * the current driverInfo. onResponse stores the result and renders it through initView, while a
 * pending indicator on the host BaseActivity is shown during the request and hidden on response or
 * error.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.DriverInfoRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.DriverInfo;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.Locale;

public class DriverInfoFragment extends BaseFragment implements HttpRequest.OnResponseListener<DriverInfo> {

    /**
     * Bundle key under which the loaded DriverInfo is parcelled.
     */
    private static final String DRIVER_INFO_STATE = "driver_info_state";

    private TextView mBalanceTextView,
                     mRatingTextView,
                     mRatingPositionTextView,
                     mSessionStatisticTextView,
                     mWeekStatisticTextView,
                     mMonthStatisticTextView,
                     mLastMonthStatisticTextView,
                     mLast30DaysStatisticTextView,
                     mSessionEarningsTextView,
                     mWeekEarningsTextView,
                     mMonthEarningsTextView,
                     mLastMonthEarningsTextView,
                     mLast30DaysEarningsTextView,
                     mDriverNameTextView,
                     mPhoneNumberTextView,
                     mCarTextView;
    private TableRow mRatingLayout, mRatingPositionLayout;
    /**
     * Stays null until requestDriverInfo runs; onStart and onStop only rewire its listener once it
     * exists.
     */
    private DriverInfoRequest driverInfoRequest;
    /**
     * Re-read from preferences on every initView call and passed to Format.formatDouble for each
     * earnings value.
     */
    private String currency;
    /**
     * Last loaded data, or null before any response or restore; a null here is what makes
     * onActivityCreated issue a request.
     */
    private DriverInfo driverInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_info, container, false);
        mBalanceTextView = (TextView) view.findViewById(R.id.driver_info_textView_balance);
        mRatingLayout = (TableRow) view.findViewById(R.id.driver_info_tableRow_rating);
        mRatingTextView = (TextView) view.findViewById(R.id.driver_info_textView_rating);
        mRatingPositionLayout = (TableRow) view.findViewById(R.id.driver_info_tableRow_rating_position);
        mRatingPositionTextView = (TextView) view.findViewById(R.id.driver_info_textView_rating_position);
        mSessionStatisticTextView = (TextView) view.findViewById(R.id.driver_info_textView_session_statistic);
        mWeekStatisticTextView = (TextView) view.findViewById(R.id.driver_info_textView_week_statistic);
        mMonthStatisticTextView = (TextView) view.findViewById(R.id.driver_info_textView_month_statistic);
        mLastMonthStatisticTextView = (TextView) view.findViewById(R.id.driver_info_textView_last_month_statistic);
        mLast30DaysStatisticTextView = (TextView) view.findViewById(R.id.driver_info_textView_last_30_days_statistic);
        mSessionEarningsTextView = (TextView) view.findViewById(R.id.driver_info_textView_session_earnings);
        mWeekEarningsTextView = (TextView) view.findViewById(R.id.driver_info_textView_week_earnings);
        mMonthEarningsTextView = (TextView) view.findViewById(R.id.driver_info_textView_month_earnings);
        mLastMonthEarningsTextView = (TextView) view.findViewById(R.id.driver_info_textView_last_month_earnings);
        mLast30DaysEarningsTextView = (TextView) view.findViewById(R.id.driver_info_textView_last_30_days_earnings);
        mDriverNameTextView = (TextView) view.findViewById(R.id.driver_info_textView_name);
        mPhoneNumberTextView = (TextView) view.findViewById(R.id.driver_info_textView_phone_number);
        mCarTextView = (TextView) view.findViewById(R.id.driver_info_textView_car);

        // On a first creation driverInfo is still null, so this call only applies the rating-row
        // visibility. If the fragment instance is kept while its view is rebuilt, the fields
        // already hold data and are refilled here.
        initView();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A value restored from the bundle replaces whatever the field held.
        if (savedInstanceState != null) {
            driverInfo = savedInstanceState.getParcelable(DRIVER_INFO_STATE);
        }

        // A request is sent only when nothing is available, so a recreation with saved data
        // renders it without fetching again.
        if (driverInfo == null) {
            requestDriverInfo();
        } else {
            initView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the request is still outstanding, so the next creation sends a
        // new request.
        if (driverInfo != null) {
            outState.putParcelable(DRIVER_INFO_STATE, driverInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start once a request exists, handing the request this listener together
        // with the data held so far.
        if (driverInfoRequest != null) {
            driverInfoRequest.attach(this, driverInfo);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the listener is cleared; the request itself is left running.
        if (driverInfoRequest != null) {
            driverInfoRequest.setOnResponseListener(null);
        }
    }

    private void requestDriverInfo() {
        driverInfoRequest = new DriverInfoRequest(app);
        driverInfoRequest.setOnResponseListener(this);
        app.getRequestManager().execute(driverInfoRequest);
        // Checks that the fragment is added and has an activity before the BaseActivity cast and
        // call; the same check is used wherever pending is toggled.
        if (isAdded() && getActivity() != null) {
            ((BaseActivity) getActivity()).showPending(true);
        }
    }

    private void initView() {
        currency = app.getPreferences().getCurrency();
        // The rows are only ever hidden here, never made visible again, so turning the preference
        // on takes effect only with a new view.
        if (!app.getPreferences().isRatingEnabled()) {
            mRatingLayout.setVisibility(View.GONE);
            mRatingPositionLayout.setVisibility(View.GONE);
        }
        if (driverInfo != null) {
            // Locale.US fixes the decimal separator to a dot with two places, e.g. a balance of
            // 1234.5 shows as "1234.50" on any device locale.
            mBalanceTextView.setText(String.format(Locale.US, "%1$.2f", driverInfo.balance));
            mRatingTextView.setText(String.format("%s", driverInfo.rating));
            mRatingPositionTextView.setText(String.format("%s", driverInfo.ratingPosition));
            mDriverNameTextView.setText(driverInfo.name);
            mPhoneNumberTextView.setText(driverInfo.phone);
            mCarTextView.setText(driverInfo.car);
            // The stats and earnings blocks are optional; when one is null, its views keep
            // whatever text they already had.
            if (driverInfo.stats != null) {
                mSessionStatisticTextView.setText(String.valueOf(driverInfo.stats.session));
                mWeekStatisticTextView.setText(String.valueOf(driverInfo.stats.week));
                mMonthStatisticTextView.setText(String.valueOf(driverInfo.stats.month));
                mLastMonthStatisticTextView.setText(String.valueOf(driverInfo.stats.lastMonth));
                mLast30DaysStatisticTextView.setText(String.valueOf(driverInfo.stats.last30Days));
            }
            if (driverInfo.earnings != null) {
                mSessionEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.session, currency));
                mWeekEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.week, currency));
                mMonthEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.month, currency));
                mLastMonthEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.lastMonth, currency));
                mLast30DaysEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.last30Days, currency));
            }
        }
    }

    @Override
    public void onResponse(DriverInfo response) {
        if (isAdded() && getActivity() != null) {
            ((BaseActivity) getActivity()).showPending(false);
        }
        // The field is assigned even when the response is null, but the views are only refreshed
        // for non-null data.
        driverInfo = response;
        if (response != null) {
            initView();
        }
    }

    @Override
    public void onException(Exception e) {
        // driverInfo is left unchanged, so a later recreation with nothing loaded sends the
        // request again.
        Utils.makeToast(app, getString(R.string.unexpected_error));
        if (isAdded() && getActivity() != null) {
            ((BaseActivity) getActivity()).showPending(false);
        }
    }



}
