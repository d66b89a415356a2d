/*
 * Fetches the logged-in driver's info from the web server in Preferences, with the login as call
 * sign in the path, and parses it into a DriverInfo.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.json.DriverInfo;

import java.util.Locale;

public class DriverInfoRequest extends HttpRequest<DriverInfo> {
    /**
     * 2 * 1000 = 2000 ms, reported by getCacheTime, against the base default of 0.
     */
    private static final int CACHE_TIME = 2 * 1000;

    public DriverInfoRequest(App app) {
        super(app);
    }

    @Override
    public String getUrl() {
        String callSign = app.getPreferences().getLogin();
        return String.format(Locale.ENGLISH, "https://%s/api/v1/drivers/%s/info/?format=json", app.getPreferences().getWebServer(), callSign);
    }

    @Override
    public DriverInfo request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, DriverInfo.class);
    }

    @Override
    public int getCacheTime() {
        return CACHE_TIME;
    }
}
