/*
 * Sets the take-break flag to the server's boolean. When the new value equals the one already
 * stored, an action-not-allowed toast is shown, and the value is still written afterward.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.utils.Utils;

public class BreakHandler extends AbstractPacketHandler<Boolean> {
    private static final String TAG = BreakHandler.class.getSimpleName();

    public BreakHandler(App application) {
        super(application, Boolean.class);
    }

    @Override
    public void handle(Boolean data) {
        if (app.getPreferences().isTakeBreak() == data) {
            Utils.makeToast(app, getString(R.string.action_not_allowed));
        }

        app.getPreferences().setTakeBreak(data);
    }
}
