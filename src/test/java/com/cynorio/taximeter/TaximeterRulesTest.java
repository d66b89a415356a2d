/*
 * Robolectric tests of the taximeter's pricing rules against the app's database models. setUp
 * saves car type 1 and order type 1, and tariff() builds each tariff from configuration JSON and
 * links it to that order type. statement() wraps a tariff with paid distance and time. The tests
 * cover distance and time tables, what the minimum price includes, idle time, fixed-price orders,
 * price rounding, picking a tariff by day and minute, zones splitting a trip, and restoring saved
 * or pulled taximeter state.
 */
package com.cynorio.taximeter;

import com.cynorio.App;
import com.cynorio.db.CarType;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffOrderType;
import com.cynorio.db.TariffZone;
import com.cynorio.db.Zone;
import com.cynorio.db.ZoneCoordinate;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.PointData;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.ZoneData;
import com.cynorio.socket.handler.PullTaximeterStateHandler;
import com.cynorio.socket.handler.TariffZoneHandler;
import com.cynorio.taximeter.state.TaximeterState;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.msgpack.MessagePack;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The taximeter's rules: tariff tables, what the minimum price includes, idle time, rounding, the tariff of the hour. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterRulesTest {

    private App app;
    private OrderType city;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with car type 1 and the order type with
        // typeId 1 saved. The defaults in tariff() refer to both.
        app = (App) RuntimeEnvironment.getApplication();
        CarType car = new CarType();
        car.carTypeId = 1;
        car.save();
        city = new OrderType();
        city.typeId = 1;
        city.save();
    }

    /** A tariff as the configuration gives it: no minimum, 10 a km, 2 a minute, then what the test names. */
    private Tariff tariff(int id, String json) {
        // The test's JSON comes after the defaults, so keys given again, such as 'algorithm' or
        // 'days', appear twice. The tests rely on the later value being the one read. Time stamps
        // are minutes of the day: 0 to 1440 is the whole day. Single quotes become double quotes
        // below, so no value may contain an apostrophe.
        String all = "{'tariffId':" + id + ",'name':'T" + id + "','personal':false,'pricePerKm':10,'pricePerMinute':2,"
                + "'idleSpeed':10,'algorithm':2,'minPriceOperation':1,'days':[1,2,3,4,5,6,7],'startTimeStamp':0,"
                + "'endTimeStamp':1440,'autoTypes':[1],'driverExtras':[],'carExtras':[],'zones':[],'distancePrices':[],"
                + "'timePrices':[]," + json + "}";
        Tariff tariff = Tariff.createTariff(new Gson().fromJson(all.replace('\'', '"'), CommonTariffData.class));
        // Links the tariff to the city order type, which is how Tariff.getTariff finds it by type.
        new TariffOrderType(tariff, city).save();
        return tariff;
    }

    private static Statement statement(Tariff tariff, double paidKm, int paidSeconds) {
        Statement statement = new Statement();
        statement.setTariff(tariff);
        // Kilometres become metres: 7 gives 7000.
        statement.setPaidDistance(paidKm * 1000);
        statement.setPaidTime(paidSeconds);
        return statement;
    }

    @Test
    public void pricesByTheTariffTables() {
        // Seven kilometres trace as follows. The first 2 km cost a fixed 50, the next 3 km cost 8
        // each (24), and the 2 km past the table cost the tariff's 10 each (20), for 94 in all.
        Tariff tariff = tariff(1, "'distancePrices':[{'fromKm':0,'toKm':2,'fixedPrice':50},{'fromKm':2,'toKm':5,'pricePerKm':8}],"
                + "'timePrices':[{'fromMinute':0,'toMinute':10,'pricePerMinute':1}]");
        // 2 km for 50, 3 km at 8, 2 km beyond the table at the tariff's 10
        assertEquals(94, statement(tariff, 7, 0).getDistancePrice(), 0.01);
        // a later statement goes on where the earlier ones stopped
        Statement next = statement(tariff, 1, 0);
        next.setPreviousPaidDistance(4500);
        // The statement covers 4.5 km to 5.5 km. Half a kilometre is at the table's 8 (4) and half
        // is past the table at 10 (5).
        assertEquals(4 + 5, next.getDistancePrice(), 0.01);
        // 10 minutes at 1, 5 more at the tariff's 2
        assertEquals(20, statement(tariff, 0, 900).getTimePrice(), 0.01);
        // a zone's price per km replaces the tariff's where no table applies
        Statement zoned = statement(tariff(2, "'pricePerKm':10"), 3, 0);
        zoned.setTariffZone(new TariffZone());
        zoned.getTariffZone().pricePerKm = 15;
        // 3 km at the zone's 15 gives 45, where the tariff's own 10 would give 30.
        assertEquals(45, zoned.getDistancePrice(), 0.01);
    }

    @Test
    public void theMinimumPriceIncludesKilometresAndMinutes() {
        // Tariff 1 keeps the default minPriceOperation 1, and tariff 2 below sets 2. Both include
        // 3 km and 5 minutes, that is 300 s.
        Tariff and = tariff(1, "'minPriceIncludesKms':3,'minPriceIncludesMinutes':5");
        Statement statement = statement(and, 0, 0);
        TaximeterCalcStrategy strategy = new TimeAndDistanceCalcStrategy();
        // Five 1000 m steps at speed 40. The first three fall inside the included 3 km.
        for (int i = 0; i < 5; i++) {
            strategy.addDistance(null, statement, 1000, 40);
        }
        assertEquals(2000, statement.getPaidDistance(), 0.1);   // the 4th and 5th km
        strategy.addTime(null, statement, 420, 0);
        assertEquals(120, statement.getPaidTime());   // 7 minutes, 5 of them included
        // The earlier 240 s leave 60 s of the included 300 s. 420 − 60 = 360 s is paid.
        Statement later = statement(and, 0, 420);
        later.setPreviousTime(240);
        assertEquals(360, later.getPaidTime());   // one included minute was left for it

        Tariff or = tariff(2, "'minPriceIncludesKms':3,'minPriceIncludesMinutes':5,'minPriceOperation':2");
        statement = statement(or, 0, 0);
        // Only 2 of the 5 included minutes have passed, yet under operation 2 every second after
        // the kilometres run out is paid.
        strategy.addTime(null, statement, 120, 0);
        strategy.addDistance(null, statement, 3500, 40);   // the kilometres run out first: time is paid from here
        assertEquals(0, statement.getPaidTime());
        strategy.addTime(null, statement, 60, 0);
        assertEquals(60, statement.getPaidTime());
    }

    @Test
    public void idleTimeIsPaidPastTheIdleDelay() {
        // Algorithm 1 is tested with TimeOrDistanceCalcStrategy. idleDelay 1 allows 60 s of idling
        // for free.
        Tariff tariff = tariff(1, "'algorithm':1,'idleDelay':1");   // a minute of idling is free
        Statement statement = statement(tariff, 0, 0);
        TaximeterCalcStrategy strategy = new TimeOrDistanceCalcStrategy();
        // 50 s is under the 60 s delay, so nothing is paid yet.
        strategy.addTime(null, statement, 50, 0);
        assertEquals(0, statement.paidTime, 0);
        // The total reaches 70 s, past 60 s, and all 70 s become paid, not just the 10 s over.
        strategy.addTime(null, statement, 20, 0);
        assertEquals(70, statement.paidTime, 0);   // past the delay all of the idling is paid
        strategy.addDistance(null, statement, 100, 5);   // half the idle speed: half the distance
        assertEquals(50, statement.paidDistance, 0.01);

        // Algorithm 3 is tested with DistanceOrManualTimeCalcStrategy. It gets the app's taximeter
        // rather than null, because its idle flag, set below, decides which seconds are paid.
        statement = statement(tariff(2, "'algorithm':3"), 0, 0);   // the driver says when the car idles
        strategy = new DistanceOrManualTimeCalcStrategy();
        strategy.addTime(app.getTaximeter(), statement, 30, 0);
        app.getTaximeter().setIdle(true);
        strategy.addTime(app.getTaximeter(), statement, 20, 0);
        strategy.addDistance(app.getTaximeter(), statement, 100, 5);
        // Only the 20 s after setIdle(true) are paid. The 100 m driven while idle add no paid
        // distance.
        assertEquals(20, statement.paidTime, 0);
        assertEquals(0, statement.paidDistance, 0);
    }

    @Test
    public void aFixedPriceOrderUsesTheTaximeterByItsOwnCalcMethod() {
        Order order = new Order();
        order.type = city;
        order.status = Order.Status.ON_ROUTE;
        order.price = 300;
        // The order's own taximeterCalcMethod wins over its type's taximeterWithPrice in both
        // directions, for an order with a price of 300 on route.
        city.taximeterWithPrice = TaximeterCalcMethod.ALWAYS_DISABLED;
        order.taximeterCalcMethod = TaximeterCalcMethod.ALWAYS_ENABLED;
        assertTrue(TaximeterHelper.isUseTaximeter(app, order));
        city.taximeterWithPrice = TaximeterCalcMethod.ALWAYS_ENABLED;
        order.taximeterCalcMethod = TaximeterCalcMethod.ALWAYS_DISABLED;
        assertFalse(TaximeterHelper.isUseTaximeter(app, order));
    }

    @Test
    public void roundsPricesToTheStep() {
        // Round to steps of 5, upwards first. 196.2 goes up to 200.
        app.getPreferences().setRoundPrice(5);
        app.getPreferences().setRoundPriceUp(true);
        assertEquals(200, OrderHelper.roundPrice(app, 196.2), 0);
        assertEquals(195, OrderHelper.roundPrice(app, 195.00000000000003), 0);   // float noise is no step up
        app.getPreferences().setRoundPriceUp(false);
        // Rounding to the nearest step: 197.4 is 2.4 above 195 and falls back, while 197.5 is
        // exactly half a step and goes up to 200.
        assertEquals(195, OrderHelper.roundPrice(app, 197.4), 0);
        assertEquals(200, OrderHelper.roundPrice(app, 197.5), 0);
    }

    @Test
    public void choosesTheTariffOfTheDayAndHour() {
        // Tariff 1 runs every day from minute 420 to 1320. Tariff 2's end of 1800 passes 1440, so
        // it runs on into the next day until minute 360.
        tariff(1, "'startTimeStamp':420,'endTimeStamp':1320");   // 7:00 - 22:00
        tariff(2, "'days':[1],'startTimeStamp':1320,'endTimeStamp':1800");   // Monday 22:00 - Tuesday 6:00
        long car = CarType.getById(1).getId();
        long type = city.getId();
        assertEquals(1, Tariff.getTariff(type, car, 1, 600).tariffId);
        // Minute 1380 is past tariff 1's 1320, so on day 1 only tariff 2 applies.
        assertEquals(2, Tariff.getTariff(type, car, 1, 1380).tariffId);
        assertEquals(2, Tariff.getTariff(type, car, 2, 180).tariffId);   // Monday's night tariff on Tuesday
        // Day 3 at minute 180 is covered by neither tariff.
        assertNull(Tariff.getTariff(type, car, 3, 180));
        assertNull(Tariff.getTariff(type, car + 1, 1, 600));   // another car
        assertEquals(1, Tariff.getQuery(type, car, 1, 600, false).execute().size());
        // The same day, minute and car find one tariff when the last argument is false and none
        // when it is true.
        assertEquals(0, Tariff.getQuery(type, car, 1, 600, true).execute().size());
    }

    @Test
    public void zonesComeFromTheirPolygonsAndSplitTheTrip() {
        ZoneData data = new Gson().fromJson("{\"id\":2,\"name\":\"Suburbs\"}", ZoneData.class);
        // Zone 2 is the square from latitude 55.0 to 55.1 and longitude 83.05 to 83.15. Its
        // corners are saved as its coordinates.
        Zone suburbs = Zone.createZone(data);
        for (double[] corner : new double[][] {{55.0, 83.05}, {55.0, 83.15}, {55.1, 83.15}, {55.1, 83.05}}) {
            ZoneCoordinate.createCoordinate(suburbs, new Gson().fromJson("{\"lat\":" + corner[0] + ",\"lng\":" + corner[1] + "}", PointData.class));
        }
        Tariff tariff = tariff(1, "'zones':[{'zoneId':2,'pricePerKm':18,'startCharge':30,'charge':5}]");
        // (55.03, 83.07) lies inside the square, so the tariff's zone entry with price 18 applies.
        // Longitude 82.92 lies outside it, and no zone applies.
        assertEquals(18, tariff.getTariffZone(55.03, 83.07).pricePerKm, 0);
        assertNull(tariff.getTariffZone(55.03, 82.92));

        Taximeter taximeter = app.getTaximeter();
        // Setting the tariff leaves the taximeter with one statement, as the count below shows.
        taximeter.setTariff(tariff, null);
        TariffZoneHandler handler = new TariffZoneHandler(app);
        handler.handle(2);   // at once: the statement takes the zone
        assertEquals(1, taximeter.getStatements().size());
        // The zone's startCharge of 30 applies as soon as the zone is entered.
        assertEquals(30, taximeter.getStartCharge(), 0);
        taximeter.getStatements().get(0).setDistance(500);
        handler.handle(1);   // back in the city after 500 m: a statement of its own
        assertEquals(2, taximeter.getStatements().size());
        // Leaving zone 2 adds its charge of 5 to the zones charge.
        assertEquals(5, taximeter.getZonesCharge(), 0);
        handler.handle(2);   // straight out again: the suburbs go on in the first statement
        assertEquals(1, taximeter.getStatements().size());
        // The count falls back to 1 and the first statement keeps its 500 m.
        assertEquals(500, taximeter.getDistance(), 0);
    }

    @Test
    public void resumesTheSavedOrPulledTaximeter() throws Exception {
        Taximeter taximeter = app.getTaximeter();
        taximeter.setTariff(tariff(1, "'minPriceIncludesMinutes':5"), null);
        taximeter.getStatements().get(0).setTime(240);
        taximeter.getStatements().get(0).setPaidTime(240);
        // The included 300 s trace as follows. The first statement's 240 s are all included. The
        // second's 180 s use the remaining 60 s, leaving 120 s, which is 2 minutes at 2 a minute,
        // so the price is 4.
        taximeter.addStatement(null);   // 1 included minute is left for this one
        taximeter.getStatements().get(1).setTime(180);
        taximeter.getStatements().get(1).setPaidTime(180);
        assertEquals(4, taximeter.getStatementsPrice(null), 0.001);
        byte[] saved = new TaximeterState(taximeter).serialize();
        // The state goes through MessagePack bytes into a new Taximeter. The restored statements
        // must still price to 4.
        Taximeter restored = new MessagePack().read(saved, TaximeterState.class).initTaximeter(new Taximeter(app, null));
        assertEquals(4, restored.getStatementsPrice(null), 0.001);

        String statement = "{'tariff':1,'tariffZone':-1,'distance':1000,'time':100,'paidTime':60,'paidDistance':500}";
        // The handler acts on the same taximeter that app.getTaximeter() returned above. The test
        // then reads the pulled statements from that object.
        new PullTaximeterStateHandler(app).handle(new Gson().fromJson(("{'orderId':5,'waitingMinutes':7,'statements':["
                + statement + "," + statement + "," + statement + "]}").replace('\'', '"'), TaximeterData.class));
        Statement third = taximeter.getStatements().get(2);
        // The third statement counts the two before it: 2 × 1000 m driven, 2 × 500 m paid and 2 ×
        // 100 s.
        assertEquals(2000, third.getPreviousDistance(), 0);
        assertEquals(1000, third.getPreviousPaidDistance(), 0);
        assertEquals(200, third.getPreviousTime(), 0);
    }
}
