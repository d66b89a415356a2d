/*
 * Robolectric tests of buying from the store. Each test logs a driver in, and the shared buy
 * helper opens the store from the main menu, taps the item's row and presses the positive button
 * of the confirmation dialog. Each test then waits for the toast that reports the result.
 * Tap.disconnect runs after every test and closes the app's client connection, but only when a
 * dispatch server was started.
 */
package com.cynorio.extras;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.StoreActivity;
import com.cynorio.ui.fragment.StoreArchiveFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void tearDown() {
        Tap.disconnect();
    }

    @Test
    public void buyAnItemAndFindItInTheArchive() throws Exception {
        Activity main = Drive.login("101", "1111");
        buy(main, "Priority in queue, 1 day");
        Drive.until(() -> "Bought: Priority in queue, 1 day".equals(ShadowToast.getTextOfLatestToast()));
        // A successful purchase leaves the store activity finishing, which this check relies on.
        assertTrue(Drive.top.isFinishing());

        Drive.run(2500); // the store archive's answer is kept for two seconds
        Tap.menu(main, R.id.main_menu_item_store);
        // follow returns the newly started store activity, and Drive.top points to it from here
        // on. Tab 1 of its action bar holds the archive fragment searched next.
        Drive.follow();
        ((AppCompatActivity) Drive.top).getSupportActionBar().getTabAt(1).select();
        Drive.until(() -> Tap.texts(Tap.fragment(StoreArchiveFragment.class).getView()).contains("Priority in queue, 1 day"));
    }

    @Test
    public void aDriverShortOfMoneyCannotBuy() throws Exception {
        // Driver 102 runs the same purchase, which ends in a refusal toast instead of a finished
        // store.
        buy(Drive.login("102", "2222"), "Priority in queue, 1 day");
        Drive.until(() -> "Not enough money to buy Priority in queue, 1 day".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void buy(Activity main, String item) throws Exception {
        Tap.menu(main, R.id.main_menu_item_store);
        assertEquals(StoreActivity.class, Drive.follow().getClass());
        // The item list must have loaded before the tap, because Tap.row throws an AssertionError
        // when no row shows the text.
        Drive.until(() -> Drive.screen().contains(item));
        Tap.row((ListView) Drive.top.findViewById(android.R.id.list), item);
        // Running the looper 100 ms lets the tap build the dialog before
        // ShadowDialog.getLatestDialog fetches it.
        Drive.run(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Drive.screen(), Drive.screen().contains("Buy this item?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
