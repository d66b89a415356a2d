/*
 * Fetches the states of the drivers listed for the logged-in driver and parses them into a list of
 * DriverState. Unlike its sibling requests, it never returns null.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cynorio.App;
import com.cynorio.json.DriverState;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DriversStatesRequest extends HttpRequest<List<DriverState>> {

    public DriversStatesRequest(App app) {
        super(app);
    }

    @Override
    public String getUrl() {
        String callSign = app.getPreferences().getLogin();
        return String.format(Locale.ENGLISH, "https://%s/api/v1/drivers/%s/drivers/states/?format=json", app.getPreferences().getWebServer(), callSign);
    }

    @Override
    public List<DriverState> request() throws Exception {

        String response = client.get(getUrl());
        // A missing answer and a null parse (Gson gives null for empty input) both turn into an
        // empty list. Malformed JSON still throws to the caller.
        if (response == null) {
            return new ArrayList<>();
        }

        Type typeToken = new TypeToken<List<DriverState>>() {}.getType();

        Gson gson = new GsonBuilder().create();
        List<DriverState> states = gson.fromJson(response, typeToken);
        return states != null ? states : new ArrayList<DriverState>();
    }
}
