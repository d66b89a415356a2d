/*
 * Fetches the locations of the drivers listed for the logged-in driver. It joins two parallel
 * parts of the answer: a driver list and one encoded polyline holding their points. The polyline
 * is decoded with the same PolylineEncoder arguments that OrderPathRequest uses.
 */
package com.cynorio.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynorio.App;
import com.cynorio.json.DriverLocation;
import com.cynorio.json.DriversLocations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.GeoPoint;

public class DriversLocationsRequest extends HttpRequest<List<DriverLocation>> {

    public DriversLocationsRequest(App app) {
        super(app);
    }

    @Override
    public String getUrl() {
        String callSign = app.getPreferences().getLogin();
        return String.format(Locale.ENGLISH, "https://%s/api/v1/drivers/%s/drivers/locations/?format=json", app.getPreferences().getWebServer(), callSign);
    }

    @Override
    public List<DriverLocation> request() throws Exception {

        String response = client.get(getUrl());
        if (response == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        DriversLocations driversLocations = gson.fromJson(response, DriversLocations.class);

        List<DriverLocation> result = new ArrayList<>();
        // No answer at all gives null, but an answer missing the drivers or the encoded points
        // gives an empty list.
        if (driversLocations == null || driversLocations.drivers == null || driversLocations.encodedLocations == null) {
            return result;
        }

        // The locations come as one encoded polyline, one point per driver, in the order of the drivers.
        List<GeoPoint> locations = PolylineEncoder.decode(driversLocations.encodedLocations, 10, false);
        // Drivers and points are paired by index, stopping at the shorter list: five drivers with
        // four points return the first four drivers and drop the fifth. Each decoded point is
        // written into the parsed DriverLocation itself.
        int count = Math.min(locations.size(), driversLocations.drivers.size());
        for (int i = 0; i < count; i++) {
            DriverLocation driverLocation = driversLocations.drivers.get(i);
            driverLocation.location = locations.get(i);
            result.add(driverLocation);
        }
        return result;
    }
}
