/*
 * Routes another driver's SOS packet: status 1 opens the danger screen on the UI thread, and any
 * other status is sent as an app-wide broadcast carrying the driver id for the follow screen.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.ui.activity.DriverFollowActivity;
import com.cynorio.ui.activity.DriverInDangerActivity;

/**
 * Another driver raised (status 1) or dropped (status 0) an SOS.
 */
public class DriverInDangerHandler extends AbstractPacketHandler<DriverInDangerData> {

    private static final int STATUS_IN_DANGER = 1;

    public DriverInDangerHandler(App app) {
        super(app, DriverInDangerData.class);
    }

    @Override
    public void handle(DriverInDangerData data) {
        if (data.status == STATUS_IN_DANGER) {
            runOnUiThread(new DriverInDangerActivity.DriverInDangerActivityRunner(app, data));
        } else {
            // Only the driver id goes into the broadcast; receivers learn from the action alone
            // that the SOS ended.
            Intent intent = new Intent(DriverFollowActivity.ACTION_RECEIVED_DRIVER_STATUS);
            intent.putExtra(DriverFollowActivity.EXTRA_DRIVER_ID, data.driverId);
            app.sendBroadcast(intent);
        }
    }
}
