/*
 * Fetches the location of whichever driver's call sign the caller passes in, not necessarily the
 * logged-in one, and parses it into a LatLng. It does not override getCacheTime, so it reports the
 * base default of 0.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.json.LatLng;

import java.util.Locale;

public class DriverLocationRequest extends HttpRequest<LatLng> {
    private final String callSign;

    public DriverLocationRequest(App app, String callSign) {
        super(app);
        this.callSign = callSign;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.ENGLISH, "https://%s/api/v1/drivers/%s/location/?format=json", app.getPreferences().getWebServer(), callSign);
    }

    @Override
    public LatLng request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, LatLng.class);
    }
}
