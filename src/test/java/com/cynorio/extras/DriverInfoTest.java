/*
 * Exercises the driver info screen opened from the main menu. It covers the header (name, car,
 * rating position) and the archive, money and rating tabs. Each tab is a fragment whose
 * sticky-header list is read through its wrapped ListView. Beyond the normal path, it checks four
 * cases: data arriving while the screen is stopped still shows; a failing web API ends the
 * progress views; tabs disabled in preferences are dropped; and the drivers ratings screen finds
 * the driver's place on a later page. One test restarts the web API server with an edited copy of
 * the default data file.
 */
package com.cynorio.extras;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.stub.WebApiData;
import com.cynorio.stub.WebApiServer;
import com.cynorio.ui.activity.DriversRatingsActivity;
import com.cynorio.ui.fragment.ArchiveFragment;
import com.cynorio.ui.fragment.FinOperationsFragment;
import com.cynorio.ui.fragment.RatingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DriverInfoTest {

    @After
    public void tearDown() {
        // Disconnects after each test so the next login starts without this test's connection.
        Tap.disconnect();
    }

    @Test
    public void infoArchivePagesAndDetailsMoneyRatingAndDriversRatings() throws Exception {
        // Logs in as driver 101 and picks the driver info menu item. Drive.follow is called for
        // its effect of moving on to the screen that item started.
        Tap.menu(Drive.login("101", "1111"), R.id.main_menu_item_driver_info);
        Drive.follow();
        Drive.until(() -> Drive.screen().contains("Ivan Petrov"));
        // The screen dump writes each view on its own indented line, so the car line directly
        // followed by Balance fixes their order.
        assertTrue(Drive.screen(), Drive.screen().contains("Lada Vesta, white, A101AA\n  Balance"));
        assertTrue(Drive.screen(), Drive.screen().contains("Position in rating\n  3\n"));

        // the archive comes in pages of ten: scrolling to its end fetches the rest
        tab(1);
        ListView archive = list(ArchiveFragment.class);
        Drive.until(() -> archive.getAdapter() != null && archive.getAdapter().getCount() > 0);
        // Each poll scrolls half a list height further. The count reaches 14 only when the second
        // page has loaded: ten rows from the first page plus four more.
        Drive.until(() -> {
            archive.scrollListBy(archive.getHeight() / 2);
            return archive.getAdapter().getCount() == 14;
        });
        // With 14 rows, index 13 is the last one, so this address sits at the end of the second
        // page.
        assertEquals(13, Tap.position(archive, "Gorskiy Microdistrict, 61"));
        Tap.row(archive, "Lenina St, 12");
        Drive.run(200);
        // Only the text from the dialog marker onward is checked, so the list behind the dialog
        // cannot satisfy the asserts.
        String details = Drive.screen().substring(Drive.screen().indexOf("dialog:"));
        assertTrue(details, details.contains("180.00") && details.contains("Sovetskaya St, 5\n  Vokzalnaya Magistral, 1")
                && details.contains("Child seat"));

        tab(2);
        ListView money = list(FinOperationsFragment.class);
        // Each tab's list loads separately; finding a known row shows that its fetch finished.
        Drive.until(() -> Tap.position(money, "Top-up") >= 0);

        tab(3);
        ListView rating = list(RatingFragment.class);
        Drive.until(() -> Tap.position(rating, "Order done in peak hours") >= 0);
        Tap.fragment(RatingFragment.class).getView().findViewById(R.id.rating_button_drivers_ratings).performClick();
        assertEquals(DriversRatingsActivity.class, Drive.follow().getClass());
        Drive.until(() -> Drive.screen().contains("Your position in the rating: 3"));
    }

    @Test
    public void pagesLeftWhileLoadingShowTheirDataOnReturn() throws Exception {
        Tap.menu(Drive.login("101", "1111"), R.id.main_menu_item_driver_info);
        Drive.follow();
        Drive.leave(1000);   // the answers come while the screen is stopped
        Drive.until(() -> Drive.screen().contains("Ivan Petrov") && list(ArchiveFragment.class).getAdapter() != null);

        ((AppCompatActivity) Drive.top).getSupportActionBar().getTabAt(3).select();
        Drive.leave(1000);
        Drive.until(() -> Tap.position(list(FinOperationsFragment.class), "Top-up") >= 0
                && Tap.position(list(RatingFragment.class), "Order done in peak hours") >= 0);
        // The drivers ratings screen is also left for a second while it loads and must still show
        // the position on return.
        Tap.fragment(RatingFragment.class).getView().findViewById(R.id.rating_button_drivers_ratings).performClick();
        Drive.follow();
        Drive.leave(1000);
        Drive.until(() -> Drive.screen().contains("Your position in the rating: 3"));
    }

    @Test
    public void aFailedRequestEndsTheLoading() throws Exception {
        Activity main = Drive.login("101", "1111");
        // Stopping the web API server before the menu tap makes the info screen's requests fail.
        Drive.webApi.stop();
        Tap.menu(main, R.id.main_menu_item_driver_info);
        Drive.follow();
        Drive.until(() -> Drive.screen().contains("toast: " + Drive.app().getString(R.string.unexpected_error)));
        // The extra 1.5 s lets any delayed hiding run before the progress layout is checked.
        Drive.run(1500);
        assertFalse(Drive.top.findViewById(R.id.progress_layout).isShown());

        // Opened on its own after the failure, the drivers ratings screen must show the no-data
        // text and hide its progress view.
        Drive.open(new Intent(Drive.app(), DriversRatingsActivity.class));
        Drive.until(() -> Drive.screen().contains(Drive.app().getString(R.string.no_data_to_display)));
        assertFalse(Drive.top.findViewById(android.R.id.progress).isShown());
    }

    @Test
    public void partsTheCompanyTurnedOffAreLeftOut() throws Exception {
        Activity main = Drive.login("101", "1111");
        // With archive, money and rating turned off, only two tabs remain and Bonus is the second.
        // The header also drops its rating position line.
        Drive.app().getPreferences().setArchiveEnabled(false);
        Drive.app().getPreferences().setFinOperationsEnabled(false);
        Drive.app().getPreferences().setRatingEnabled(false);
        Tap.menu(main, R.id.main_menu_item_driver_info);
        Drive.follow();
        Drive.until(() -> Drive.screen().contains("Ivan Petrov") && Drive.screen().contains("Bonus"));
        ActionBar bar = ((AppCompatActivity) Drive.top).getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Bonus", bar.getTabAt(1).getText());
        assertFalse(Drive.screen(), Drive.screen().contains("Position in rating"));
    }

    /** Ratings in pages of two: the driver's place, on the second page, shows in the header once that page loads. */
    @Test
    public void theDriversPlaceShowsOnceItsRatingsPageLoads() throws Exception {
        Drive.login("101", "1111");
        // Copies the default web API data with page_size 10 changed to 2, then restarts the server
        // on the same port with that file. Ratings now come two per page, so position 3 falls on
        // page two.
        File data = new File("target/webapi-pages-of-two.json");
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get(WebApiData.DEFAULT_FILE)), StandardCharsets.UTF_8)
                .replace("\"page_size\": 10", "\"page_size\": 2").getBytes(StandardCharsets.UTF_8));
        Drive.webApi.stop();
        Drive.webApi = new WebApiServer(WebApiServer.DEFAULT_PORT, Drive.dispatch.getPort(), data.getPath());
        Drive.webApi.start();
        Drive.open(new Intent(Drive.app(), DriversRatingsActivity.class));
        Drive.until(() -> Drive.screen().contains("Your position in the rating: 3"));
    }

    /**
     * Selects a tab by index on the support action bar, then lets 200 ms pass so its fragment can
     * build its view.
     */
    private static void tab(int index) {
        ((AppCompatActivity) Drive.top).getSupportActionBar().getTabAt(index).select();
        Drive.run(200);
    }

    /**
     * Returns the plain ListView wrapped inside the fragment's sticky-header list at
     * android.R.id.list, which the tests use for counts, scrolling and row lookup.
     */
    private static ListView list(Class<?> type) {
        return ((StickyListHeadersListView) Tap.fragment(type).getView().findViewById(android.R.id.list)).getWrappedList();
    }
}
