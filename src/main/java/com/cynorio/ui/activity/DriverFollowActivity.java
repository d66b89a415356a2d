/*
 * Follow screen for one driver reported in danger. Its data comes from saved state on recreation
 * or from the launch intent, and a follow fragment fills the content view. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, closes the screen with a toast when a
 * status broadcast names the same driver.
 */
package com.cynorio.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cynorio.R;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.ui.fragment.DriverFollowFragment;
import com.cynorio.utils.Utils;

public class DriverFollowActivity extends BaseActivity {

    public static final String EXTRA_DRIVER_ID = "extra_driver_id";
    public static final String DRIVER_IN_DANGER_EXTRA = "driver_in_danger_extra";
    public static final String ACTION_RECEIVED_DRIVER_STATUS = "action_received_driver_status";
    private DriverInDangerData mDriverInDangerData;
    /**
     * A broadcast without the driver extra reads as -1, and any id other than the followed
     * driver's is ignored.
     */
    private BroadcastReceiver mDriverStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int driverId = intent.getIntExtra(EXTRA_DRIVER_ID, -1);
            if (driverId == mDriverInDangerData.driverId) {
                Utils.makeToast(DriverFollowActivity.this, mDriverInDangerData.driverId + getString(R.string.driver_out_of_danger));
                finish();
            }
        }
    };

    public static void start(Context context, DriverInDangerData driverInDangerData) {
        Intent intent = new Intent(context, DriverFollowActivity.class);
        intent.putExtra(DRIVER_IN_DANGER_EXTRA, driverInDangerData);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity restores the same driver without depending on the intent.
        outState.putParcelable(DRIVER_IN_DANGER_EXTRA, mDriverInDangerData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the launch intent.
        if (savedInstanceState != null) {
            mDriverInDangerData = savedInstanceState.getParcelable(DRIVER_IN_DANGER_EXTRA);
        } else {
            mDriverInDangerData = getIntent().getParcelableExtra(DRIVER_IN_DANGER_EXTRA);
        }
        // The title is the driver id followed directly by the localized text.
        setTitle(mDriverInDangerData.driverId + getString(R.string.call_sign_in_danger));
        // Replace rather than add, so after recreation the restored fragment in the content
        // container is swapped out instead of stacked.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, DriverFollowFragment.newInstance(mDriverInDangerData)).commit();
        registerDriverStatusBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives for the whole activity,
        // including time in the background.
        unregisterReceiver(mDriverStatusBroadcastReceiver);
    }

    private void registerDriverStatusBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECEIVED_DRIVER_STATUS);
        registerReceiver(mDriverStatusBroadcastReceiver, filter);
    }
}
