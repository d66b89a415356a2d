/*
 * Tells the driver about a rating change with a two-line toast, giving the change on the first
 * line and the current rating on the second. A notification sound follows, and all of it runs on
 * the UI thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.socket.data.RatingData;
import com.cynorio.utils.Utils;

public class RatingHandler extends AbstractPacketHandler<RatingData> {

	@SuppressWarnings("unused")
	private static final String TAG = RatingHandler.class.getSimpleName();

	public RatingHandler(App app) {
        super(app, RatingData.class);
	}

    @Override
    public void handle(final RatingData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder message = new StringBuilder();
                // A value of -3 uses the subtraction text with 3, while 0 counts as an addition.
                if (data.value >= 0) {
                    message.append(String.format(getString(R.string.rating_add), data.value));
                } else {
                    message.append(String.format(getString(R.string.rating_sub), Math.abs(data.value)));
                }
                message.append("\n");
                message.append(String.format(getString(R.string.current_rating), data.rating));
                Utils.makeToast(app, message.toString());
                Utils.makeToast(app, message.toString());
                new SoundManager(app).playNotificationSound(1);
            }
        });
    }
}
