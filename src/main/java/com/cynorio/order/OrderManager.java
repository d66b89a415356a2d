/*
 * Turns order data received from the server into stored Order records and keeps their status and
 * the app's current-order id in step. Each create path saves the Order first so it has an id, then
 * replaces its extras, payment types and, for detailed data, its addresses, all stored as rows
 * keyed by that id. setOrderDetails is the shared writer for detail data. createCurrentOrder
 * combines lookup-or-create, status mapping and detail writing for the order being worked on.
 * Status updates translate OrderStatePacket codes into Order.Status values and write the
 * current-order id to preferences.
 */
package com.cynorio.order;

import android.util.Pair;

import com.activeandroid.query.Delete;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.CarType;
import com.cynorio.db.Order;
import com.cynorio.db.OrderCarExtra;
import com.cynorio.db.OrderDriverExtra;
import com.cynorio.db.OrderPaymentType;
import com.cynorio.db.OrderType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.AddressData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.OrderData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.taximeter.TaximeterHelper;

import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class OrderManager {

    public static Order createOrder(App app, OrderData orderData, Order.Status status, Order.Kind kind) {
        return createOrder(app, orderData, status, kind, true);
    }

    /**
     * The order is saved before its extras and payment types because those rows are created from
     * its id.
     */
    public static Order createOrder(App app, OrderData orderData, Order.Status status, Order.Kind kind, boolean withNotification) {
        Order order = new Order(orderData);
        order.type = OrderType.getOrderType(orderData.getOrderType());
        order.status = status;
        order.kind = kind;
        order.date = orderData.getDate();
        order.save(withNotification);

        saveExtras(order, orderData.getDriverExtras(), orderData.getCarExtras());
        saveOrderPaymentTypes(order, orderData.getPaymentTypes());
        return order;
    }

    public static void saveExtras(Order order, List<Integer> driverExtras, List<Integer> carExtras) {
        // Existing rows are removed first, so calling this again replaces the extras instead of
        // adding duplicates.
        OrderDriverExtra.delete(order.getId());
        OrderCarExtra.delete(order.getId());

        for (int id : driverExtras) {
            OrderDriverExtra.createOrderExtra(order, id);
        }
        for (int id : carExtras) {
            OrderCarExtra.createOrderExtra(order, id);
        }
    }

    private static void saveOrderPaymentTypes(Order order, List<Integer> paymentTypes) {
        OrderPaymentType.delete(order.getId());

        // A null list only clears the payment types. Each id is looked up and linked as it is.
        if (paymentTypes != null) {
            for (int id : paymentTypes) {
                PaymentType paymentType = PaymentType.getPaymentType(id);
                OrderPaymentType.create(order, paymentType);
            }
        }

    }

    public static Order createOrder(App app, OrderData orderData, Order.Kind kind) {
        return createOrder(app, orderData, Order.Status.NEW, kind, true);
    }

    public static Order createOrder(App app, OrderData orderData, Order.Kind kind, boolean withNotification) {
        return createOrder(app, orderData, Order.Status.NEW, kind, withNotification);
    }

    public static Order createOrder(App app, CurrentOrderData orderData) {
        return createOrder(app, orderData, Order.Kind.NONE, false);
    }

    public static Order createOrder(App app, CurrentOrderData orderData, Order.Kind kind, boolean withNotification) {
        // An empty order is saved first so setOrderDetails can attach addresses and extras to its
        // id; setOrderDetails saves it again at the end.
        Order order = new Order();
        order.kind = kind;
        order.save(withNotification);
        setOrderDetails(app, order, orderData.orderDetailsData);
        return order;
    }

    public static void setOrderDetails(App app, Order order, OrderDetailsData orderDetailsData) {
        setOrderDetails(order, app, orderDetailsData, app.getString(R.string.default_address));
        // The taximeter tariff is changed after the details are written, so it sees the order's
        // new tariff.
        TaximeterHelper.changeTaximeterTariff(app, order, app.getTaximeter());
    }

    public static void setOrderDetails(Order order, App context, OrderDetailsData orderDetailsData, String defaultDropOffAddress) {
        order.client = orderDetailsData.client;
        order.price = orderDetailsData.price;
        order.note = orderDetailsData.note != null ? orderDetailsData.note : "";
        order.date = orderDetailsData.getDate();
        order.address = orderDetailsData.addressFrom;
        //If not external type
        if (Order.Source.get(orderDetailsData.source) != Order.Source.UPUP && Order.Source.get(orderDetailsData.source) != Order.Source.RBT) {
            order.tariff = Tariff.getTariff(orderDetailsData.tariff);
        }
        order.orderId = orderDetailsData.orderId;
        order.discountSum = orderDetailsData.discountSum;
        order.discountPercent = orderDetailsData.discountPercent;
        order.phoneNumber = orderDetailsData.phoneNumber;
        order.type = OrderType.getOrderType(orderDetailsData.orderType);
        order.distance = orderDetailsData.distance;
        order.clientBonusBalance = orderDetailsData.clientBonusBalance;
        order.source = Order.Source.get(orderDetailsData.source);
        order.transfer = orderDetailsData.transfer;
        order.markupAmount = orderDetailsData.markupAmount;
        order.markupPercent = orderDetailsData.markupPercent;
        order.bankCardPaymentState = Order.BankCardPaymentState.get(orderDetailsData.bankCardPaymentState);
        order.bankCardPaymentAmount = orderDetailsData.bankCardPaymentAmount;
        order.bonusesPaymentAmount = orderDetailsData.bonusesPaymentAmount;

        // Addresses are rebuilt from scratch: the old rows are deleted, then one pickup row and
        // one row per destination are written.
        deleteAddresses(order);
        savePickUpAddress(order, orderDetailsData);
        saveDropOffAddress(order, orderDetailsData);

        // Server can send order without drop off point
        if (orderDetailsData.destinationAddresses.size() == 0) {
            // A placeholder destination with coordinates 0, 0 and the given text keeps at least
            // one drop-off row.
            saveDefaultDropOffAddress(order, defaultDropOffAddress);
        }

        saveExtras(order, orderDetailsData.driverExtras, orderDetailsData.carExtras);
        saveOrderPaymentTypes(order, orderDetailsData.paymentTypes);
        // This final save also persists the parking fields that the address helpers set on the
        // order without saving it.
        order.save();
    }

    public static void deleteAddresses(Order order) {
        new Delete().from(Address.class).where("OrderId = ?", order.getId()).execute();
    }

    /**
     * Sets the order's parking and pickup coordinates but does not save the order; callers must
     * save it afterwards.
     */
    public static void savePickUpAddress(Order orderEntity, OrderDetailsData orderDetailsData) {
        //Parking from
        orderEntity.parking = Parking.getByParkingId(orderDetailsData.parkingFrom);
        orderEntity.lat = orderDetailsData.latFrom;
        orderEntity.lng = orderDetailsData.lngFrom;
        // Pick up address
        Address address = new Address();
        address.type = Address.Type.FROM;
        address.address = orderDetailsData.addressFrom;
        address.lat = orderDetailsData.latFrom;
        address.lng = orderDetailsData.lngFrom;
        address.order = orderEntity;
        address.save();
    }

    public static void saveDropOffAddress(Order orderEntity, OrderDetailsData orderDetailsData) {
        //Drop off address
        for (AddressData destinationAddress : orderDetailsData.destinationAddresses) {

            Address address = new Address(destinationAddress);
            address.order = orderEntity;
            address.type = Address.Type.TO;
            address.save();
        }
        //Parking to
        int destinationCount = orderDetailsData.destinationAddresses.size();
        // The destination parking comes from the last destination only. With no destinations, the
        // order keeps its previous value.
        if (destinationCount > 0) {
            final AddressData lastDestinationAddress = orderDetailsData.destinationAddresses.get(destinationCount - 1);
            orderEntity.destinationParking = Parking.getByParkingId(lastDestinationAddress.parking);
        }
    }

    public static void saveDefaultDropOffAddress(Order order, String defaultDropOffAddress) {
        final Address address = new Address();
        address.type = Address.Type.TO;
        address.lng = 0;
        address.lat = 0;
        address.order = order;
        address.address = defaultDropOffAddress;
        address.save();
    }

    public static Order createCurrentOrder(App app, CurrentOrderData data) {
        final Pair<Order, Boolean> orderCreatedPair = getOrCreateOrder(data);
        final Order order = orderCreatedPair.first;
        final boolean created = orderCreatedPair.second;
        // A newly created placeholder resets the taximeter before this order takes over.
        if (created) {
            app.getTaximeter().stopAndReset();
        }

        // The check uses the stored id before it is overwritten below, so deleteCurrentOrder runs
        // only when a different order becomes current.
        if (order.getId() != app.getPreferences().getCurrentOrderId()) {
            Order.deleteCurrentOrder();
        }
        order.carType = CarType.getById(data.autoType);

        // Status is mapped before the details are written, and setOrderDetails then saves the
        // order with both.
        updateStatus(order, data.orderStatus);
        setOrderDetails(app, order, data.orderDetailsData);

        app.getPreferences().setCurrentOrderId(order.getId());

        return order;
    }

    public static Pair<Order, Boolean> getOrCreateOrder(CurrentOrderData currentOrderData) {
        boolean orderCreated = false;
        // Looks up the order by the server's order id. On a miss, an empty order of kind NONE is
        // saved without notification, and the pair's second value reports that it was created.
        Order order = Order.getOrderById(currentOrderData.orderDetailsData.orderId);
        if (order == null) {
            order = new Order();
            order.kind = Order.Kind.NONE;
            order.save(false);
            orderCreated = true;
        }
        return new Pair<>(order, orderCreated);
    }

    public static Order updateStatus(Order order, byte serverStatus) {
        // Only these three codes change the status; any other code leaves the order as it was but
        // still saves it. Unlike the id-based overload, this one sets no timestamps and touches no
        // preferences.
        switch (serverStatus) {
            case OrderStatePacket.STATE_START_PERFORMING:
                order.status = Order.Status.PERFORMING;
                order.kind = Order.Kind.NONE;
                break;
            case OrderStatePacket.STATE_ARRIVED:
                order.status = Order.Status.ARRIVED;
                break;
            case OrderStatePacket.STATE_ON_ROUTE:
                order.status = Order.Status.ON_ROUTE;
                break;
            default:
                break;
        }
        order.save(false);
        return order;
    }

    /**
     * Returns null when no stored order has the id. Each active state stamps its own date and
     * marks the order as current. DONE instead clears the current id to -1 and stops and resets
     * the taximeter.
     */
    public static Order updateStatus(App application, int orderId, byte newServerStatus) {
        Order order = Order.getOrderById(orderId);
        if (order != null) {
            switch (newServerStatus) {
                case OrderStatePacket.STATE_START_PERFORMING:
                    order.startPerformingDate = new Date();
                    order.status = Order.Status.PERFORMING;
                    order.kind = Order.Kind.NONE;
                    application.getPreferences().setCurrentOrderId(order.getId());
                    break;
                case OrderStatePacket.STATE_ARRIVED:
                    order.arrivedDate = new Date();
                    order.status = Order.Status.ARRIVED;
                    application.getPreferences().setCurrentOrderId(order.getId());
                    break;
                case OrderStatePacket.STATE_ON_ROUTE:
                    order.onRouteDate = new Date();
                    order.status = Order.Status.ON_ROUTE;
                    application.getPreferences().setCurrentOrderId(order.getId());
                    break;
                case OrderStatePacket.STATE_DONE:
                    order.status = Order.Status.DONE;
                    application.getPreferences().setCurrentOrderId(-1L);
                    application.getTaximeter().stopAndReset();
                    break;
                default:
                    break;
            }
            order.save();
        }
        return order;
    }


    public static void updateOrderStatusAndKind(App app, Order order) {
        long currentOrderId = app.getPreferences().getCurrentOrderId();
        // The order is reserved when another order is already current or when it is too early to
        // start it. A stored id of 0 or less counts as no current order. These changes are not
        // saved here.
        if ((currentOrderId > 0 && currentOrderId != order.getId()) || !OrderHelper.canStartPerforming(order)) {
            order.kind = Order.Kind.RESERVED;
            order.status = Order.Status.ACCEPTED;
        } else {
            order.kind = Order.Kind.NONE;
            order.status = Order.Status.PERFORMING;
            app.getPreferences().setCurrentOrderId(order.getId());
        }
    }
}
