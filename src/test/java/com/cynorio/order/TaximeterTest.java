package com.cynorio.order;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.activity.TaximeterActivity;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The taximeter counts a trip by tariff, distance, time and zone, and its price closes the order. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    private int orderId;

    @After
    public void tearDown() throws Exception {
        Steps.disconnect();
    }

    @Test
    public void countsTheTrip() throws Exception {
        Steps.onDuty("{\"travelMinTime\":0}");

        // the taximeter of the menu: the tariff of the driver's car, started by hand
        Steps.menu("Taximeter");
        assertTrue(Drive.follow() instanceof TaximeterActivity);
        Drive.until(() -> Drive.screen().contains("City day"));
        Drive.top.findViewById(R.id.taximeter_button_start).performClick();
        Drive.until(() -> Drive.app().getTaximeter().isStarted() && Drive.screen().contains("Receipt"));
        Drive.top.finish();
        Drive.open(new Intent(Drive.app(), MainActivity.class));

        // an order without a fixed price: the taximeter starts with the client in the car
        orderId = Steps.takeOffer("{\"address\":\"Lenina 1\",\"carType\":1,\"destinationAddress\":\"Sosnovka\","
                + "\"destLat\":55.0302,\"destLng\":83.07}");
        // the dispatcher's copy of the order's taximeter, which the app pulls at the start, holds 7 minutes of waiting
        Steps.order(orderId).taximeter = new Gson().fromJson("{\"orderId\":" + orderId + ",\"waitingMinutes\":7,"
                + "\"statements\":[{\"tariff\":1,\"tariffZone\":-1}]}", TaximeterData.class);
        Drive.top.findViewById(R.id.toolbar_button_take_client).performClick();
        Steps.ok();
        Drive.until(() -> Drive.screen().contains("Taximeter\n") && Drive.screen().contains("City day")
                && Order.getOrderById(orderId).waitTime == 7);
        assertTrue(Drive.screen(), Drive.screen().contains("Minimum price\n  100 RUB\n  includes\n  3\n  km\n  and\n  5\n  min"));

        // 9.5 km east, out of the city zone: the dispatcher locates the driver and names the zone
        long time = System.currentTimeMillis();
        for (int i = 0; i <= 6; i++) {
            Steps.at(Steps.LAT, Steps.LNG + (83.07 - Steps.LNG) * i / 6, time += 60000);
        }
        Drive.dispatch.command("locate @101");
        // the screen's price has the waiting in it only if the dispatcher's copy came before the screen loaded the order
        Drive.until(() -> Drive.screen().contains("City day\n  Suburbs\n")
                && Drive.screen().contains("Distance\n  9.53") && Drive.screen().contains("Price per km\n  18 RUB"));

        Drive.top.findViewById(R.id.toolbar_button_done).performClick();
        Drive.until(() -> Steps.dialog() != null && Steps.dialog().getDialog() != null);
        ListView receipt = (ListView) Steps.dialog().getDialog().findViewById(R.id.receipt_listview);
        HeaderViewListAdapter lines = (HeaderViewListAdapter) receipt.getAdapter();
        // 100 minimum (3 km) + 7.95 km paid at 12 a km by the distance table + 7 minutes waiting at 5
        assertEquals(3, lines.getCount());   // the city statement, the suburbs statement, the footer
        View footer = lines.getView(2, null, receipt);
        assertEquals("35 RUB", text(footer, R.id.taximeter_statement_textView_wait));
        assertEquals("7 x 5", text(footer, R.id.taximeter_statement_textView_wait_descr));
        assertEquals("231 RUB", text(footer, R.id.taximeter_statement_textView_sum));
        Steps.ok();
        Drive.until(() -> Drive.screen().contains("Trip price\n231 RUB"));
        Steps.ok();

        Drive.until(() -> Steps.order(orderId).state == DispatchServer.STATE_DONE && Drive.top.isFinishing());
        assertEquals(231, Steps.order(orderId).done.payments.get(0).price, 0);
        assertEquals(7, Steps.order(orderId).done.taximeterState.waitingMinutes, 0);
        List<TaximeterStatementData> statements = Steps.order(orderId).done.taximeterState.statements;
        assertEquals(2, statements.size());
        assertEquals(9534, statements.get(0).distance);
        assertEquals(7945, statements.get(0).paidDistance);
        assertEquals(2, statements.get(1).tariffZone);
    }

    /** An order's web-app tab loaded first: the taximeter tab still comes third when the client is in the car. */
    @Test
    public void theTaximeterTabComesBeforeTheWebAppTabs() throws Exception {
        Steps.onDuty("{\"webApps\":[{\"id\":5,\"name\":\"Checklist\",\"url\":\"about:blank\",\"type\":3}]}");
        orderId = Steps.takeOffer("{\"address\":\"Lenina 1\",\"carType\":1}");
        ActionBar bar = ((AppCompatActivity) Drive.top).getSupportActionBar();
        Drive.until(() -> bar.getTabCount() == 3);
        Drive.top.findViewById(R.id.toolbar_button_take_client).performClick();
        Steps.ok();
        Drive.until(() -> bar.getTabCount() == 4);
        assertEquals("Taximeter", bar.getTabAt(OrderActivity.TAXIMETER_TAB_INDEX).getText().toString());
        assertEquals(OrderActivity.TAXIMETER_TAB_INDEX, bar.getSelectedNavigationIndex());
    }

    @Test
    public void showsThePriceToTheCent() throws Exception {
        Drive.servers();
        String taximeter = new Gson().toJson(Drive.dispatch.getData().config().taximeterConfig);
        Steps.onDuty("{\"taximeterConfig\":" + taximeter.replace("\"minPrice\":100.0,", "\"minPrice\":100.57,") + "}");
        Steps.menu("Taximeter");
        assertTrue(Drive.follow() instanceof TaximeterActivity);
        Drive.until(() -> Drive.screen().contains("City day"));
        Drive.top.findViewById(R.id.taximeter_button_start).performClick();
        View screen = Drive.top.getWindow().getDecorView();
        Drive.until(() -> text(screen, R.id.taximeter_textView_price_int).equals("100"));
        assertEquals("57", text(screen, R.id.taximeter_textView_price_fractional));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
