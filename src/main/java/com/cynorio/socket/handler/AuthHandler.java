/*
 * Applies the server's authentication reply. It stores the driver id and drops any leftover
 * current order when no session is open, then acts on the result code. Success posts a sticky
 * AuthEvent. Wrong credentials and an existing login both stop the main service, clear sticky
 * events, close the client and show a toast on the main thread.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.data.AuthData;
import com.cynorio.socket.packet.AuthPacket;
import com.cynorio.utils.Utils;

public class AuthHandler extends AbstractPacketHandler<AuthData> {
    public AuthHandler(App app) {
        super(app, AuthData.class);
    }

    @Override
    public void handle(AuthData data) {
        app.getPreferences().setDriverId(data.driverId);
        // This runs before the result switch, so the current order id is reset to -1 and the
        // current order deleted even when authentication fails.
        if (!app.getPreferences().isSessionOpened()) {
            app.getPreferences().setCurrentOrderId(-1L);
            Order.deleteCurrentOrder();
        }

        switch (data.resultCode) {
            case AuthPacket.RESULT_CODE_OK:
                // Posted sticky so later subscribers still receive it. The failure branches call
                // removeAllStickyEvents, which clears any AuthEvent left from before.
                app.getEventBus().postSticky(new SocketEvents.AuthEvent());
                break;
            case AuthPacket.RESULT_CODE_FAILED:
                app.getEventBus().post(new MainService.StopEvent());
                app.getEventBus().removeAllStickyEvents();
                app.getClient().close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.makeToast(app, app.getString(R.string.wrong_login_or_password));
                    }
                });
                break;
            case AuthPacket.RESULT_CODE_ALREADY_AUTHENTICATED:
                app.getEventBus().post(new MainService.StopEvent());
                app.getEventBus().removeAllStickyEvents();
                app.getClient().close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.makeToast(app, app.getString(R.string.already_authentificated));
                    }
                });
                break;
        }
    }
}
