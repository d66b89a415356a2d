/*
 * Robolectric test of the web apps the dispatch configuration lists. A pushed config adds a
 * "Traffic" main tab, and restoring the config in the finally block removes it again, so later
 * steps and tests see only WEB_APPS. Menu item 1 opens WebAppActivity, whose WebView loads the app
 * URL with driver_id, app_version and device_id appended and exposes the "android" JavaScript
 * interface. A type 4 app shows up as a tab on the driver info screen.
 */
package com.cynorio.extras;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.WebAppInterface;
import com.cynorio.ui.activity.WebAppActivity;
import com.cynorio.ui.fragment.WebAppFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAppsTest {

    /** The web apps of the dispatch stand-in's configuration: a main menu item and a driver info tab. */
    private static final String WEB_APPS = "{\"id\": 1, \"name\": \"Fuel cards\", \"url\": \"about:blank\", \"type\": 0},"
            + " {\"id\": 2, \"name\": \"Bonus\", \"url\": \"about:blank\", \"type\": 4}";

    @After
    public void tearDown() {
        Tap.disconnect();
    }

    @Test
    public void webAppTabsAndMenuItemWithTheirJavaScriptInterface() throws Exception {
        Activity main = Drive.login("101", "1111");
        // The location is set before any web app asks for it, so getLocation has coordinates to
        // report.
        Drive.location(55.0302, 82.9204);

        // a main tab that a new configuration brings comes and goes with it
        try {
            Drive.dispatch.command("config {\"webApps\": [" + WEB_APPS
                    + ", {\"id\": 3, \"name\": \"Traffic\", \"url\": \"about:blank?city=1\", \"type\": 1}]}");
            Drive.until(() -> tab(main, "Traffic") != null);
            tab(main, "Traffic").select();
            Drive.run(200);
            // The URL already has a query, so the driver parameters are joined with "&" after
            // city=1.
            assertTrue(url().startsWith("about:blank?city=1&driver_id=101&app_version=1&device_id="));
        } finally {
            Drive.dispatch.command("config {\"webApps\": [" + WEB_APPS + "]}");
        }
        // The wait runs after the finally block, so it checks that the restored config really
        // removed the tab.
        Drive.until(() -> tab(main, "Traffic") == null);

        // Menu item id 1 is the id of the "Fuel cards" entry in WEB_APPS.
        Tap.menu(main, 1);
        assertEquals(WebAppActivity.class, Drive.follow().getClass());
        Drive.run(200);
        WebView web = (WebView) Drive.top.findViewById(R.id.webview);
        // about:blank has no query, so the parameters start with "?".
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("about:blank?driver_id=101&app_version=1&device_id="));
        WebAppInterface js = (WebAppInterface) shadowOf(web).getJavascriptInterface("android");
        assertEquals("101", js.getLogin());
        // getLocation writes the coordinates as JSON with six decimals, for example 55.0302 as
        // 55.030200.
        assertEquals("{\"lat\":55.030200,\"lng\":82.920400}", js.getLocation());

        // Finishing the web app activity brings the main screen back, so its menu can be tapped
        // again.
        Drive.top.finish();
        Tap.menu(main, R.id.main_menu_item_driver_info);
        Drive.follow();
        Drive.until(() -> tab(Drive.top, "Bonus") != null);
        tab(Drive.top, "Bonus").select();
        Drive.run(200);
        assertTrue(url().startsWith("about:blank?driver_id=101&"));
    }

    /**
     * Returns the action bar tab whose text equals the name, or null. The waits above poll it
     * until a tab appears or disappears.
     */
    private static ActionBar.Tab tab(Activity activity, String name) {
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (name.equals(String.valueOf(bar.getTabAt(i).getText()))) {
                return bar.getTabAt(i);
            }
        }
        return null;
    }

    /** What the web app fragment of the top activity loaded. */
    private static String url() {
        // Reads the WebView inside the WebAppFragment of the top activity, so a tab must be
        // selected and loaded first.
        return shadowOf((WebView) Tap.fragment(WebAppFragment.class).getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
