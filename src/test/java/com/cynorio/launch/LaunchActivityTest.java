package com.cynorio.launch;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** A tap a while after the last one (the buttons ignore a second tap within a second). */
    static void tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Drive.top.findViewById(id).performClick();
    }

    private static Spinner spinner(int id) {
        return (Spinner) Drive.top.findViewById(id);
    }

    /** The driver picks a city from the list, its one company comes selected, save opens the login. */
    @Test
    public void picksCityAndCompany() throws Exception {
        Drive.servers();
        Drive.launch();
        Drive.until(() -> spinner(R.id.launch_spinner_city).getCount() == 3);
        assertEquals("Tomsk", spinner(R.id.launch_spinner_city).getAdapter().getItem(2).toString());

        tap(R.id.launch_button_save);
        Drive.run(100);
        assertEquals(Drive.app().getString(R.string.select_city), ShadowToast.getTextOfLatestToast());

        spinner(R.id.launch_spinner_city).setSelection(2);
        Drive.until(() -> "Tomsk Cab".equals(String.valueOf(spinner(R.id.launch_spinner_company).getSelectedItem())));
        tap(R.id.launch_button_save);
        assertTrue(Drive.follow() instanceof AuthActivity);
        assertTrue(Drive.screen(), Drive.screen().contains("  Tomsk Cab\n  City\n  Tomsk\n"));
        assertEquals("Tomsk", Drive.app().getPreferences().getCity().name);
    }

    /** Where the device is, the city and its companies come chosen. */
    @Test
    public void companiesByLocation() throws Exception {
        Drive.servers();
        Drive.location(56.48, 84.95);
        Drive.launch();
        Drive.until(() -> "Tomsk Cab".equals(String.valueOf(spinner(R.id.launch_spinner_company).getSelectedItem())));
        assertEquals("Tomsk", spinner(R.id.launch_spinner_city).getSelectedItem().toString());
        assertEquals(View.VISIBLE, Drive.top.findViewById(R.id.launch_layout_company).getVisibility());
    }

    /** Without the web API the error view shows; retry fills the cities once it is back. Ten taps on the city toggle dev mode. */
    @Test
    public void cityErrorRetryAndDevMode() throws Exception {
        Drive.servers();
        Drive.webApi.stop();
        try {
            Drive.launch();
            Drive.until(() -> Drive.top.findViewById(R.id.launch_layout_error).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, Drive.top.findViewById(R.id.launch_layout_content).getVisibility());
        } finally {
            Drive.webApi.start();
        }
        tap(R.id.launch_button_retry);
        Drive.until(() -> spinner(R.id.launch_spinner_city).getCount() == 3);
        assertEquals(View.VISIBLE, Drive.top.findViewById(R.id.launch_layout_content).getVisibility());
        assertEquals(View.GONE, Drive.top.findViewById(R.id.launch_layout_error).getVisibility());

        for (int i = 0; i < 10; i++) {
            Drive.top.findViewById(R.id.launch_layout_city).performClick();
        }
        Drive.run(100);
        assertTrue(Drive.app().getPreferences().isDevMode());
        assertEquals("Dev mode: true", ShadowToast.getTextOfLatestToast());
    }
}
