/*
 * Checks that each of the five main menu items starts the expected activity and that each such
 * activity resolves through the package manager. A location and an open session are set up first,
 * as in the map test.
 */
package com.cynorio.extras;

import android.app.Activity;
import android.content.Intent;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.DriverInfoActivity;
import com.cynorio.ui.activity.DriversMapActivity;
import com.cynorio.ui.activity.NewslettersActivity;
import com.cynorio.ui.activity.StoreActivity;
import com.cynorio.ui.activity.TaximeterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @After
    public void tearDown() {
        Tap.disconnect();
    }

    @Test
    public void menuOpensTheDriversScreens() throws Exception {
        Activity main = Drive.login("101", "1111");
        Drive.location(55.0302, 82.9204);
        main.findViewById(R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened());

        assertOpens(main, R.id.main_menu_item_driver_info, DriverInfoActivity.class);
        assertOpens(main, R.id.main_menu_item_newsletters, NewslettersActivity.class);
        assertOpens(main, R.id.main_menu_item_taximeter, TaximeterActivity.class);
        assertOpens(main, R.id.main_menu_item_store, StoreActivity.class);
        assertOpens(main, R.id.main_menu_item_map, DriversMapActivity.class);
    }

    /**
     * After the menu tap, takes the next started intent recorded by the application shadow, so
     * each call consumes one start in order. It compares the component class name, and fails if
     * resolveActivity returns null.
     */
    private static void assertOpens(Activity main, int itemId, Class<? extends Activity> screen) {
        Tap.menu(main, itemId);
        Intent started = shadowOf(Drive.app()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertNotNull("declared in the manifest", Drive.app().getPackageManager().resolveActivity(started, 0));
    }
}
