/*
 * Shows each server notification to the driver by posting a notification activity runner, built
 * from the packet's title and message, to the UI thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.NotificationData;
import com.cynorio.ui.activity.NotificationActivity;

public class NotificationHandler extends AbstractPacketHandler<NotificationData> {

    public NotificationHandler(App app) {
        super(app, NotificationData.class);
    }

    @Override
    public void handle(NotificationData data) {
        notifyDriver(data);
    }

    private void notifyDriver(NotificationData data) {
        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, data.title, data.message, 1));
    }
}
