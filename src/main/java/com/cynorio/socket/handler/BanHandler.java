/*
 * Applies a ban state from the server. The banned flag is always stored. A ban also saves the
 * unban date and clears the take-break flag. Both cases show a toast and play a notification sound
 * with argument 1.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.socket.data.BanData;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

public class BanHandler extends AbstractPacketHandler<BanData> {
    public BanHandler(App app) {
        super(app, BanData.class);
    }

    @Override
    public void handle(BanData data) {
        app.getPreferences().setBanned(data.banned);

        if (data.banned) {
            app.getPreferences().setUnbanDate(data.getDate());
            app.getPreferences().setTakeBreak(false);
        }

        String s;
        if (data.banned) {
            // The unban date is shown through TimeUtils.getTimeFormat() inside the
            // you_banned_until text.
            s = String.format(getString(R.string.you_banned_until), TimeUtils.getTimeFormat().format(data.getDate()));
        } else {
            s = getString(R.string.you_unbanned);
        }
        Utils.makeToast(app, s);

        new SoundManager(app).playNotificationSound(1);
    }
}
