/*
 * Robolectric tests that log in through Drive, push configuration from the dispatch server with
 * its command method, and check the ActiveAndroid tables and Preferences. The first checks the
 * stored values after login and after a live replacement. The second checks that a configuration
 * arriving during an order only sets the version to -1 and leaves the parking rows alone, and that
 * it is applied once the order's state changes.
 */
package com.cynorio.connection;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.cynorio.Drive;
import com.cynorio.db.Answer;
import com.cynorio.db.OrderTab;
import com.cynorio.db.OrderTypePaymentType;
import com.cynorio.db.Parking;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffOrderType;
import com.cynorio.db.WebApp;
import com.cynorio.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Counts by loading every row of the table.
     */
    private static int count(Class<? extends Model> table) {
        return new Select().from(table).execute().size();
    }

    /** The login brings the configuration into the database and the preferences; a later one replaces it live. */
    @Test
    public void storesTheConfiguration() throws Exception {
        Drive.login("101", "1111");
        Preferences preferences = Drive.app().getPreferences();
        // Waiting for the parking names on screen ensures the configuration is stored before the
        // counts.
        Drive.until(() -> Drive.screen().contains("Market square") && Drive.screen().contains("Airport"));
        assertEquals(3, count(Parking.class));
        assertEquals(2, count(OrderTab.class));
        assertEquals(5, count(Answer.class));
        assertTrue(count(Tariff.class) > 0 && count(TariffOrderType.class) > 0 && count(OrderTypePaymentType.class) > 0);
        assertEquals(2, count(WebApp.class));
        assertEquals(2, preferences.getMaxAllowedParks());
        assertEquals(20, preferences.getApplyOrderTimeout());
        assertEquals("RUB", preferences.getCurrency());
        assertTrue(preferences.isTaximeterEnabled() && preferences.isAllowTakeBreak() && preferences.isDriverStore());

        // The partial configuration replaces the whole parking table, leaving only "North gate".
        Drive.dispatch.command("config {\"maxAllowedParks\":3,\"parkings\":[{\"parkingId\":1,\"name\":\"North gate\"}]}");
        Drive.until(() -> Drive.screen().contains("North gate") && !Drive.screen().contains("Market square"));
        assertEquals(3, preferences.getMaxAllowedParks());
        assertEquals(Drive.dispatch.getConfigVersion(), preferences.getVersion());
        assertEquals(1, count(Parking.class));
    }

    /** A configuration that comes during an order waits: the order done, the app reconnects and takes it. */
    @Test
    public void configurationWaitsForTheOrder() throws Exception {
        Drive.login("101", "1111");
        Preferences preferences = Drive.app().getPreferences();
        // The command's reply holds "order <id>"; group 1 captures the id for the later state
        // command.
        Matcher m = Pattern.compile("order (\\d+)").matcher(
                Drive.dispatch.command("current @101 {\"address\":\"Lenina 1\",\"parkingId\":1,\"price\":250}"));
        assertTrue(m.find());
        // A non-negative current order id shows the app has taken the order.
        Drive.until(() -> preferences.getCurrentOrderId() >= 0);
        // The row id of parking 3 is kept to show later that its rows were not rewritten.
        long parkingId = new Select().from(Parking.class).where("ParkingId = ?", 3).<Parking>executeSingle().getId();

        Drive.dispatch.command("config {\"applyOrderTimeout\":25}");
        // Version -1 marks a configuration postponed for the order.
        Drive.until(() -> preferences.getVersion() == -1);
        assertEquals(parkingId, (long) new Select().from(Parking.class).where("ParkingId = ?", 3).<Parking>executeSingle().getId());

        Drive.dispatch.command("state {\"orderId\":" + m.group(1) + ",\"state\":5}");
        // After the state change the version must reach the server's again, which shows the
        // postponed configuration was fetched.
        Drive.until(() -> preferences.getVersion() == Drive.dispatch.getConfigVersion());
        // The new timeout appears only after that fetch.
        assertEquals(25, preferences.getApplyOrderTimeout());
    }
}
