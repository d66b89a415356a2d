/*
 * Handles the reply to a close-session request: a missing result or the OK code marks the session
 * closed in preferences, and any other code only shows a not-allowed toast and leaves the session
 * open.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.packet.CloseSessionPacket;
import com.cynorio.utils.Utils;

public class CloseSessionHandler extends AbstractPacketHandler<Byte> {

    @SuppressWarnings("unused")
    private static final String TAG = CloseSessionHandler.class.getSimpleName();

    public CloseSessionHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte result) {
        // no body: the dispatcher closed the session
        if (result == null || result == CloseSessionPacket.RESULT_OK) {
            app.getPreferences().setSessionOpened(false);
        } else {
            Utils.makeToast(app, getString(R.string.action_not_allowed));
        }
    }
}
