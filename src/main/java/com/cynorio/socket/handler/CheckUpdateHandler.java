/*
 * Reacts to a packet whose body is ignored by fetching the app configuration over HTTP, and opens
 * the update screen on the UI thread when Utils.isUpdateAvailable accepts the configured version.
 */
package com.cynorio.socket.handler;

import android.util.Log;

import com.cynorio.App;
import com.cynorio.http.request.AppConfigRequest;
import com.cynorio.json.AppConfig;
import com.cynorio.ui.activity.UpdateAvailableActivity;
import com.cynorio.utils.Utils;

import org.msgpack.type.Value;

/**
 * The server says a new version may be out: ask the web API and offer the update.
 */
public class CheckUpdateHandler extends AbstractPacketHandler<Value> {

    private static final String TAG = CheckUpdateHandler.class.getSimpleName();

    public CheckUpdateHandler(App app) {
        super(app, Value.class);
    }

    @Override
    public void handle(Value data) {
        AppConfig config;
        try {
            // The request returns its result directly on the handler's thread; any failure is
            // logged, and the packet is dropped with no update offered.
            config = new AppConfigRequest(app).request();
        } catch (Exception e) {
            Log.e(TAG, "AppConfigRequest", e);
            return;
        }

        if (config != null && Utils.isUpdateAvailable(app, config.appVersion)) {
            runOnUiThread(new UpdateAvailableActivity.UpdateAvailableActivityRunner(app, config));
        }
    }
}
