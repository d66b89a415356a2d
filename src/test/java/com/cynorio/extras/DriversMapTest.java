/*
 * Checks that the drivers map shows the other drivers from the web API data on both map engines,
 * OSM and Yandex, chosen by the pref_map setting. Each engine's overlays are read back as "title
 * latitude longitude" strings with four decimals. Both are compared with one expected list, so the
 * two engines must show the same six drivers in the same order.
 */
package com.cynorio.extras;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.DriversMapActivity;
import com.cynorio.ui.fragment.DriversMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DriversMapTest {

    /** The other drivers of the web API's data, where they are. */
    private static final List<String> OTHERS = Arrays.asList("102 55.0270 82.9290", "103 55.0190 82.9410",
            "205 55.0415 82.9346", "310 55.0228 82.9025", "117 55.0512 82.9133", "142 55.0088 82.9377");

    @After
    public void tearDown() {
        Tap.disconnect();
    }

    @Test
    public void otherDriversOnTheOsmAndTheYandexMap() throws Exception {
        Activity main = Drive.login("101", "1111");
        // A location and an open session are set up before the map is opened; the wait ensures the
        // preference already records the session as open.
        Drive.location(55.0302, 82.9204);
        main.findViewById(R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened());

        Tap.menu(main, R.id.main_menu_item_map);
        assertEquals(DriversMapActivity.class, Drive.follow().getClass());
        Drive.until(() -> osmMarkers().size() == 6);
        assertEquals(OTHERS, osmMarkers());

        // commit writes synchronously, so the next map screen already reads Yandex. The OSM screen
        // is finished first so the menu starts a fresh one.
        PreferenceManager.getDefaultSharedPreferences(Drive.app()).edit().putString("pref_map", "Yandex").commit();
        Drive.top.finish();
        Tap.menu(main, R.id.main_menu_item_map);
        Drive.follow();
        Drive.until(() -> yandexItems().size() == 6);
        assertEquals(OTHERS, yandexItems());
    }

    /**
     * Collects only the Marker overlays of the OSM MapView held by the map fragment.
     */
    private static List<String> osmMarkers() {
        List<String> markers = new ArrayList<>();
        MapView map = (MapView) ((DriversMapFragment) Tap.fragment(DriversMapFragment.class)).getMap().getView();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                // Locale.US keeps the decimal separator a dot, matching the expected strings
                // whatever the default locale is.
                markers.add(String.format(Locale.US, "%s %.4f %.4f", marker.getTitle(),
                        marker.getPosition().getLatitude(), marker.getPosition().getLongitude()));
            }
        }
        return markers;
    }

    private static List<String> yandexItems() throws Exception {
        List<String> items = new ArrayList<>();
        ru.yandex.yandexmapkit.MapView map = (ru.yandex.yandexmapkit.MapView)
                ((DriversMapFragment) Tap.fragment(DriversMapFragment.class)).getMap().getView();
        // OverlayManager's getOverlays is looked up with getDeclaredMethod and made accessible
        // before it is invoked on the map controller's overlay manager.
        Method overlays = OverlayManager.class.getDeclaredMethod("getOverlays");
        overlays.setAccessible(true);
        for (Object overlay : (List<?>) overlays.invoke(map.getMapController().getOverlayManager())) {
            for (OverlayItem item : ((ru.yandex.yandexmapkit.overlay.Overlay) overlay).getOverlayItems()) {
                // Yandex items give their text through the balloon item and their point through
                // getLat and getLon. The same format string lines them up with the OSM markers.
                items.add(String.format(Locale.US, "%s %.4f %.4f", item.getBalloonItem().getText(),
                        item.getGeoPoint().getLat(), item.getGeoPoint().getLon()));
            }
        }
        return items;
    }
}
