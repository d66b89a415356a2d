/*
 * Loads the parkings of the logged-in driver, reading the login from the application preferences
 * at each background load.
 */
package com.cynorio.ui.loader;

import android.content.Context;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Parking;

import java.util.List;

public class DriverParkingsLoader extends ModelLoader<Parking> {

    private final App app;

    public DriverParkingsLoader(Context context) {
        // loadInBackground below does not use this DriverParking select; its rows come from
        // Parking's driver-parkings query instead.
        super(context, new Select().from(DriverParking.class));
        app = (App) context.getApplicationContext();
    }

    @Override
    public List<Parking> loadInBackground() {
        return Parking.getDriverParkingsQuery(app.getPreferences().getLogin()).execute();
    }
}
