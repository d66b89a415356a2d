/*
 * Applies the configuration the server sends. Settings always go into preferences first. Unless an
 * order is current, every config table is then emptied and refilled from the packet in one
 * database transaction, the config version is stored, and observers of the refilled models are
 * notified. With a current order the tables stay untouched, and the stored version is set to the
 * pending marker instead. Inside the transaction the order of steps matters: deleteAll clears link
 * tables before the rows they link, and tariffs and payment types are saved before the order types
 * that link to them, passed on as maps keyed by server id.
 */
package com.cynorio.socket.handler;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.cynorio.App;
import com.cynorio.db.Answer;
import com.cynorio.db.CarExtra;
import com.cynorio.db.CarType;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.DispatcherMessage;
import com.cynorio.db.DistancePrice;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Message;
import com.cynorio.db.Order;
import com.cynorio.db.OrderTab;
import com.cynorio.db.OrderType;
import com.cynorio.db.OrderTypePaymentType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Question;
import com.cynorio.db.RejectReason;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffAutoType;
import com.cynorio.db.TariffCarExtra;
import com.cynorio.db.TariffDay;
import com.cynorio.db.TariffDriverExtra;
import com.cynorio.db.TariffOrderType;
import com.cynorio.db.TariffZone;
import com.cynorio.db.TimePrice;
import com.cynorio.db.WebApp;
import com.cynorio.db.Zone;
import com.cynorio.db.ZoneCoordinate;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.preferences.Preferences;
import com.cynorio.socket.data.AnswerData;
import com.cynorio.socket.data.CarTypeData;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.DeliveryTimes;
import com.cynorio.socket.data.ExtrasData;
import com.cynorio.socket.data.MessageData;
import com.cynorio.socket.data.OrderTabData;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.socket.data.ParkingData;
import com.cynorio.socket.data.PaymentTypeData;
import com.cynorio.socket.data.QuestionData;
import com.cynorio.socket.data.RejectReasonData;
import com.cynorio.socket.data.WebAppData;
import com.cynorio.socket.data.ZoneData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dispatch server's configuration (code 1): it replaces the parkings, messages, questions,
 * reasons, car types, tabs, order and payment types, extras, zones, tariffs, web apps and
 * delivery times in the database, and the settings and the config version in the preferences.
 */
public class ConfigHandler extends AbstractPacketHandler<ConfigData> {

    private static final String TAG = ConfigHandler.class.getSimpleName();

    /**
     * Config version that makes the app reconnect, and so take the config again, once the
     * current order is done (see OrderStateHandler).
     */
    private static final int VERSION_PENDING = -1;

    public ConfigHandler(App app) {
        super(app, ConfigData.class);
    }

    @Override
    public void handle(ConfigData data) {
        if (data == null) {
            return;
        }

        // This runs even when the rest is postponed, so settings such as the idle timeout apply at
        // once while the tables keep their old contents.
        savePreferences(app.getPreferences(), data);

        if (Order.getCurrentOrder() != null) {
            // The current order refers to the tariff, type and parkings that the new config
            // would delete with it; take the config again once the order is done.
            Log.d(TAG, "Config " + data.version + " postponed until the current order is done");
            // Only the version is overwritten; the rest of the incoming data is not kept anywhere
            // here.
            app.getPreferences().setVersion(VERSION_PENDING);
            return;
        }

        // Delete and refill share one transaction. If any save throws, endTransaction runs without
        // setTransactionSuccessful, so everything rolls back and the old config stays; the
        // exception also leaves handle before the version is updated.
        ActiveAndroid.beginTransaction();
        try {
            deleteAll();
            saveParkings(data.parkings);
            saveMessages(data.messages);
            saveQuestions(data.questions);
            saveRejectReasons(data.rejectReasons);
            saveCarTypes(data.autoTypes);
            saveTabs(data.tabs);
            saveDriverExtras(data.driverExtras);
            saveCarExtras(data.carExtras);
            Map<Integer, Tariff> tariffs = saveTaximeterConfig(data);
            Map<Integer, PaymentType> paymentTypes = savePaymentTypes(data.paymentTypes);
            saveOrderTypes(data.orderTypes, tariffs, paymentTypes);
            saveWebApps(data.webApps);
            saveDeliveryTimes(data.deliveryTimes);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // The version is stored only after a committed transaction, so it always matches tables
        // that were actually written.
        app.getPreferences().setVersion(data.version);
        notifyChanged();
        Log.d(TAG, "Config " + data.version + " saved");
    }

    /**
     * Copies the scalar settings one to one; a null currency is stored as an empty string, and the
     * other values are stored as the packet gives them.
     */
    private void savePreferences(Preferences preferences, ConfigData data) {
        preferences.setMaxAllowedParks(data.maxAllowedParks);
        preferences.setApplyOrderTimeout(data.applyOrderTimeout);
        preferences.setTimezone(data.timezone);
        preferences.setAllowTakeBreak(data.allowTakeBreak);
        preferences.setTaximeterEnabled(data.taximeterEnabled);
        preferences.setShowParkings(data.showParkings);
        preferences.setIdleTimeout(data.idleTimeout);
        preferences.setArrivedStateDistance(data.arrivedStateDistance);
        preferences.setDoneStateDistance(data.doneStateDistance);
        preferences.setTravelMinTime(data.travelMinTime);
        preferences.setCurrency(data.currency != null ? data.currency : "");
        preferences.setArchiveEnabled(data.archiveEnabled);
        preferences.setRatingEnabled(data.ratingEnabled);
        preferences.setFinOperationsEnabled(data.finOperationsEnabled);
        preferences.setIllegitimateOrder(data.illegitimateOrder);
        preferences.setRoundPrice(data.priceRound);
        preferences.setRoundPriceUp(data.priceRoundUp);
        preferences.setShowDriversOnMap(data.driversOnMap);
        preferences.setDriverStore(data.driverStore);
        preferences.setDriverStoreArchive(data.driverStoreArchive);
    }

    /**
     * Called inside handle's transaction, so a failed refill restores these deleted rows too.
     */
    private void deleteAll() {
        // Links first, then what they link
        new Delete().from(OrderTypePaymentType.class).execute();
        TariffOrderType.deleteAll();
        new Delete().from(TariffDay.class).execute();
        new Delete().from(TariffAutoType.class).execute();
        new Delete().from(TariffDriverExtra.class).execute();
        new Delete().from(TariffCarExtra.class).execute();
        new Delete().from(TariffZone.class).execute();
        new Delete().from(DistancePrice.class).execute();
        new Delete().from(TimePrice.class).execute();
        new Delete().from(ZoneCoordinate.class).execute();
        DriverParking.deleteAll();
        Answer.deleteAll();

        // Orders themselves are not deleted here; only the config tables and their links are
        // cleared.
        OrderType.deleteAll();
        PaymentType.deleteAll();
        Tariff.deleteAll();
        Zone.deleteAll();
        OrderTab.deleteAll();
        Parking.deleteAll();
        Message.deleteAll();
        DispatcherMessage.deleteAll();
        Question.deleteAll();
        RejectReason.deleteAll();
        CarType.deleteAll();
        DriverExtra.deleteAll();
        CarExtra.deleteAll();
        WebApp.deleteAll();
        DeliveryTime.deleteAll();
    }

    private void saveParkings(List<ParkingData> parkings) {
        for (ParkingData parkingData : safe(parkings)) {
            new Parking(parkingData).save(false);
        }
    }

    /**
     * The same list serves the driver's messages to the dispatcher and the texts of the
     * dispatcher's messages that come by id.
     */
    private void saveMessages(List<MessageData> messages) {
        for (MessageData messageData : safe(messages)) {
            new Message(messageData).save(false);
            new DispatcherMessage(messageData).save(false);
        }
    }

    private void saveQuestions(List<QuestionData> questions) {
        for (QuestionData questionData : safe(questions)) {
            Question question = new Question(questionData);
            question.save(false);
            for (AnswerData answerData : safe(questionData.answers)) {
                Answer answer = new Answer(answerData);
                // Each answer links to the question row saved just above, so the question has to
                // be saved before its answers.
                answer.question = question;
                answer.save(false);
            }
        }
    }

    private void saveRejectReasons(List<RejectReasonData> rejectReasons) {
        for (RejectReasonData rejectReasonData : safe(rejectReasons)) {
            new RejectReason(rejectReasonData).save(false);
        }
    }

    private void saveCarTypes(List<CarTypeData> carTypes) {
        for (CarTypeData carTypeData : safe(carTypes)) {
            CarType carType = new CarType();
            // Built field by field rather than through a data constructor; the server's typeId
            // becomes carTypeId.
            carType.carTypeId = carTypeData.typeId;
            carType.name = carTypeData.name;
            carType.color = carTypeData.color;
            carType.save(false);
        }
    }

    private void saveTabs(List<OrderTabData> tabs) {
        for (OrderTabData tabData : safe(tabs)) {
            new OrderTab(tabData).save(false);

            // Which filters the server allows on the tab
            FilterPreferences filterPreferences = new FilterPreferences(app, tabData.id);
            filterPreferences.setPriceFilterEnable(tabData.priceFilter);
            filterPreferences.setRadiusFilterEnable(tabData.radiusFilter);
            filterPreferences.setDestinationFilterEnable(tabData.destinationFilter);
            filterPreferences.setAutoAcceptFilterEnable(tabData.autoAccept);
        }
    }

    private void saveDriverExtras(List<ExtrasData> extras) {
        for (ExtrasData extrasData : safe(extras)) {
            new DriverExtra(extrasData).save(false);
        }
    }

    private void saveCarExtras(List<ExtrasData> extras) {
        for (ExtrasData extrasData : safe(extras)) {
            new CarExtra(extrasData).save(false);
        }
    }

    /**
     * Zones before the tariffs, whose zone prices refer to them.
     */
    private Map<Integer, Tariff> saveTaximeterConfig(ConfigData data) {
        // Keyed by server tariffId so that saveOrderTypes can resolve each order type's tariff
        // ids; a config with no taximeter section yields an empty map, and every tariff link is
        // then logged as unknown.
        Map<Integer, Tariff> tariffs = new HashMap<>();
        if (data.taximeterConfig == null) {
            return tariffs;
        }
        for (ZoneData zoneData : safe(data.taximeterConfig.zones)) {
            // Zones are created before the tariffs, whose zone prices refer to them.
            Zone.createZone(zoneData);
        }
        for (CommonTariffData tariffData : safe(data.taximeterConfig.tariffs)) {
            Tariff tariff = Tariff.createTariff(tariffData);
            // If two tariffs share a tariffId, both are created, but only the later one stays in
            // the map for linking.
            tariffs.put(tariff.tariffId, tariff);
        }
        return tariffs;
    }

    private Map<Integer, PaymentType> savePaymentTypes(List<PaymentTypeData> paymentTypes) {
        Map<Integer, PaymentType> result = new HashMap<>();
        for (PaymentTypeData paymentTypeData : safe(paymentTypes)) {
            PaymentType paymentType = new PaymentType(paymentTypeData);
            paymentType.save(false);
            // If two payment types share a typeId, the later one is the one order types get linked
            // to.
            result.put(paymentType.typeId, paymentType);
        }
        return result;
    }

    /**
     * After the tabs, tariffs and payment types that the order types refer to.
     */
    private void saveOrderTypes(List<OrderTypeData> orderTypes, Map<Integer, Tariff> tariffs,
                                Map<Integer, PaymentType> paymentTypes) {
        for (OrderTypeData orderTypeData : safe(orderTypes)) {
            OrderType orderType = new OrderType(orderTypeData);
            orderType.save(false);

            for (Integer tariffId : safe(orderTypeData.tariffs)) {
                // A null or unknown id is logged and skipped, so one bad reference drops only that
                // link, not the whole order type.
                Tariff tariff = tariffId != null ? tariffs.get(tariffId) : null;
                if (tariff != null) {
                    new TariffOrderType(tariff, orderType).save(false);
                } else {
                    Log.w(TAG, "Order type " + orderTypeData.id + ": unknown tariff " + tariffId);
                }
            }

            for (Integer paymentTypeId : safe(orderTypeData.paymentTypes)) {
                PaymentType paymentType = paymentTypeId != null ? paymentTypes.get(paymentTypeId) : null;
                if (paymentType != null) {
                    new OrderTypePaymentType(orderType, paymentType).save(false);
                } else {
                    Log.w(TAG, "Order type " + orderTypeData.id + ": unknown payment type " + paymentTypeId);
                }
            }
        }
    }

    private void saveWebApps(List<WebAppData> webApps) {
        for (WebAppData webAppData : safe(webApps)) {
            // Types that WebApp.Type.get maps to null are skipped with a warning instead of being
            // saved.
            WebApp.Type type = WebApp.Type.get(webAppData.type);
            if (type != null) {
                new WebApp(webAppData.id, webAppData.name, webAppData.url, type).save(false);
            } else {
                Log.w(TAG, "Web app " + webAppData.id + ": unknown type " + webAppData.type);
            }
        }
    }

    private void saveDeliveryTimes(List<DeliveryTimes> deliveryTimes) {
        for (DeliveryTimes deliveryTime : safe(deliveryTimes)) {
            new DeliveryTime(deliveryTime.time, deliveryTime.color).save(false);
        }
    }

    /**
     * Runs after the commit so observers read the new rows; Order observers are notified too, even
     * though orders were not deleted.
     */
    private void notifyChanged() {
        Model.notifyChanged(Parking.class);
        Model.notifyChanged(DriverParking.class);
        Model.notifyChanged(Message.class);
        Model.notifyChanged(Question.class);
        Model.notifyChanged(Answer.class);
        Model.notifyChanged(RejectReason.class);
        Model.notifyChanged(OrderTab.class);
        Model.notifyChanged(OrderType.class);
        Model.notifyChanged(PaymentType.class);
        Model.notifyChanged(Tariff.class);
        Model.notifyChanged(WebApp.class);
        Model.notifyChanged(DeliveryTime.class);
        Model.notifyChanged(Order.class);
    }

    /**
     * Lets every loop treat a null list from the packet as an empty one.
     */
    private static <T> List<T> safe(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}
