/*
 * Stores a taxi order as a row of the Orders table through ActiveAndroid and gathers the queries
 * that list and delete orders by status and kind. Orders are identified to the server by the
 * orderId field, while Addresses rows link to an order by its local row Id from getId(). Kind and
 * status together decide which list an order falls into: broadcast offers, reserved accepted
 * orders, or the current order in progress. Extras, destinations and payment types sit in
 * transient lists that are not stored with the row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.socket.data.OrderData;
import com.cynorio.taximeter.TaximeterCalcMethod;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Table(name = "Orders")
public class Order extends Model {
    public static final int ORDER_ID_NONE = -1;

    /**
     * The queries below treat PERFORMING, ON_ROUTE and ARRIVED as the current order, and
     * deleteOrder removes only NEW or AUTO_ACCEPTING rows.
     */
    public enum Status {
        NEW, ACCEPTED, PERFORMING, ON_ROUTE, ARRIVED, DONE, CANCELED, AUTO_ACCEPTING
    }

    public enum Kind {
        NONE, BROADCAST, RESERVED
    }

    /**
     * A state can be rebuilt from its int id with get, and an id with no constant, such as 7,
     * yields null.
     */
    public enum BankCardPaymentState {
        NEW(0), PROCESSING(1), PROCESSED(2), FAILED(3);

        private final int id;

        BankCardPaymentState(int id) {
           this.id = id;
        }

        public static BankCardPaymentState get(int id) {
            return lookup.get(id);
        }

        /**
         * Enum constants are created before this field, so the static block can walk values(). A
         * duplicate id would keep only the last constant, and Source builds its lookup the same
         * way.
         */
        private static final Map<Integer, BankCardPaymentState> lookup = new HashMap<Integer, BankCardPaymentState>();
        static {
            for (BankCardPaymentState s : BankCardPaymentState.values())
                lookup.put(s.id, s);
        }
    }

    /**
     * Each source has an int id for lookup and a string resource for display, and NONE and OWN
     * share the empty label.
     */
    public enum Source {
        NONE(0, R.string.empty),
        OWN(1, R.string.empty),
        RBT(2, R.string.rbt),
        UPUP(3, R.string.upup),
        YANDEX(4, R.string.yandex_taxi),
        UBER(5, R.string.uber),
        GETT(6, R.string.gett),
        TAXIK(7, R.string.taxiK),
        SEDI(8, R.string.sedi),
        EXCHANGE(9, R.string.exchange),
        MULTI_TAXI(10, R.string.multi_taxi);

        private final int id;
        private final int stringRes;

        Source(int id, int stringRes) {
            this.id = id;
            this.stringRes = stringRes;
        }

        public static Source get(int id) {
            return lookup.get(id);
        }

        public int getStringRes() {
            return stringRes;
        }

        private static final Map<Integer, Source> lookup = new HashMap<Integer, Source>();
        static {
            for (Source s : Source.values())
                lookup.put(s.id, s);
        }
    }

    /**
     * This is the server order number. Saving a second row with the same OrderId replaces the
     * stored row instead of failing.
     */
    @Column(name = "OrderId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int orderId;

    @Column(name = "Address")
    public String address;

    /**
     * This is not a column, so it is never saved or loaded. destinations() reads the stored TO
     * addresses instead.
     */
    public transient List<Address> destinations;

    @Column(name = "DestinationAddress")
    public String destinationAddress;

    @Column(name = "Client")
    public String client;

    @Column(name = "PhoneNumber")
    public String phoneNumber;

    @Column(name = "Date")
    public Date date;

    @Column(name = "Note")
    public String note = "";

    @Column(name = "Kind")
    public Kind kind;

    public transient List<PaymentType> paymentTypes;

    /**
     * If the referenced Parking row is deleted, the database deletes this order as well. tariff,
     * type, destinationParking and carType cascade the same way.
     */
    @Column(name = "Parking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking parking;

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Status")
    public Status status = Status.NEW;

    @Column(name = "Type", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType type;

    @Column(name = "StartPerformingDate")
    public Date startPerformingDate;

    @Column(name = "ArrivedDate")
    public Date arrivedDate;

    @Column(name = "OnRouteDate")
    public Date onRouteDate;

    @Column(name = "Price")
    public double price;

    @Column(name = "Lat")
    public double lat;

    @Column(name = "Lng")
    public double lng;

    @Column(name = "DestinationParking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking destinationParking;

    @Column(name = "Acceptable")
    public boolean acceptable;

    @Column(name = "ClientBonusBalance")
    public double clientBonusBalance;

    @Column(name = "WaitTime")
    public int waitTime;

    /**
     * carExtras and driverExtras are not stored. getExtras calls isEmpty on both, so both must be
     * set first.
     */
    public transient List<CarExtra> carExtras;

    public transient List<DriverExtra> driverExtras;

    @Column(name = "AutoType", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarType carType;

    @Column(name = "SellerName")
    public String sellerName;

    @Column(name = "Source")
    public Source source;

    @Column(name = "Distance")
    public int distance;

    @Column(name = "MarkupAmount")
    public float markupAmount;

    @Column(name = "MarkupPercent")
    public float markupPercent;

    @Column(name = "DiscountSum")
    public double discountSum;

    @Column(name = "DiscountPercent")
    public double discountPercent;

    @Column(name = "Transfer")
    public boolean transfer;

    @Column(name = "Commission")
    public String commission;

    @Column(name = "BankCardPaymentAmount")
    public float bankCardPaymentAmount;

    @Column(name = "BonusesPaymentAmount")
    public float bonusesPaymentAmount;

    @Column(name = "TaximeterUseCase")
    public TaximeterCalcMethod taximeterCalcMethod;

    @Column(name = "BankCardPaymentState")
    public BankCardPaymentState bankCardPaymentState = BankCardPaymentState.NEW;

    public Order() {
    }

    /**
     * This copies the OrderData fields and looks up the car type and both parkings by their ids.
     * kind, date, type, tariff, client and phone are not set, and status keeps its NEW default.
     */
    public Order(OrderData order) {
        orderId = order.getOrderId();
        address = order.getAddress();
        destinationAddress = order.getDestinationAddress();
        carType = CarType.getById(order.getCarType());
        parking = Parking.getByParkingId(order.getParkingId());
        destinationParking = Parking.getByParkingId(order.getDestinationParkingId());
        price = order.getPrice();
        lat = order.getLat();
        lng = order.getLng();
        note = order.getNote();
        acceptable = order.isAcceptable();
        sellerName = order.getSellerName();
        source = order.getSource();
        distance = order.getDistance();
        markupAmount = order.getMarkupAmount();
        markupPercent = order.getMarkupPercent();
        discountSum = order.getDiscountAmount();
        discountPercent = order.getDiscountPercent();
    }

    /**
     * id is the order's local row Id, as in the instance variant that passes getId(). Only TO
     * addresses are selected.
     */
    public static From destinationsQuery(long id) {
        return new Select("Addresses.*").from(Address.class).where("OrderId = ? and Type = ?", id, Address.Type.TO);
    }

    /**
     * This returns addresses of any type that have both coordinates non-zero. A point with Lat
     * 55.7 and Lng 0 is left out.
     */
    public static From addressesQuery(long id) {
        return new Select("Addresses.*")
                .from(Address.class)
                .where("OrderId = ? and (Addresses.Lat != 0 and Addresses.Lng != 0)", id);
    }

    /**
     * This matches the server orderId, unlike get, which loads by local row Id. It returns null
     * when nothing matches.
     */
    public static Order getOrderById(int orderId) {
        return new Select().from(Order.class).where("OrderId = ?", orderId).executeSingle();
    }

    /**
     * An order that is already accepted or under way stays stored even when its id is passed here.
     */
    public static void deleteOrder(int orderId) {
        List<Order> orders = new Select().from(Order.class).where("OrderId = ? and (Status = ? or Status = ?)", orderId, Status.NEW, Status.AUTO_ACCEPTING).execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete();
            }
        }
    }

    /**
     * This returns reserved ACCEPTED orders plus every order of any kind in an active status,
     * earliest Date first.
     */
    public static From getReservedAndCurrentOrdersQuery() {
        return new Select()
                .from(Order.class)
                .where("(Kind = ? and Status = ?) or Status = ? or Status = ? or Status = ?", Order.Kind.RESERVED, Order.Status.ACCEPTED, Order.Status.PERFORMING, Order.Status.ON_ROUTE, Order.Status.ARRIVED)
                .orderBy("Date ASC");
    }

    /**
     * This returns the earliest-dated active order, or null if none exists. deleteCurrentOrder
     * removes only that one row.
     */
    public static Order getCurrentOrder() {
        return getCurrentOrderQuery().executeSingle();
    }

    public static From getCurrentOrderQuery() {
        return new Select()
                .from(Order.class)
                .where("Status = ? or Status = ? or Status = ?", Status.PERFORMING, Status.ON_ROUTE, Status.ARRIVED)
                .orderBy("Date ASC");
    }

    public static void deleteCurrentOrder() {
        Order order = getCurrentOrderQuery().executeSingle();
        if (order != null)
            order.delete();
    }

    /**
     * Each row is deleted with delete(false), and notifyChanged then runs once after the loop,
     * even when the list was empty.
     */
    public static void deleteBroadcastOrders() {
        List<Order> orders = getBroadcastOrdersQuery().execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete(false);
            }
        }
        notifyChanged(Order.class);
    }

    public static From getBroadcastOrdersQuery() {
        return new Select().from(Order.class).where("Kind = ?", Order.Kind.BROADCAST).orderBy("Date ASC");
    }

    /**
     * Reserved orders in statuses other than ACCEPTED are kept.
     */
    public static void deleteReservedOrders() {
        List<Order> orders = getReservedOrdersQuery().execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete(false);
            }
        }
        notifyChanged(Order.class);
    }

    public static From getReservedOrdersQuery() {
        return new Select().from(Order.class).where("Kind = ? and Status = ?", Order.Kind.RESERVED, Order.Status.ACCEPTED).orderBy("Date ASC");
    }

    /**
     * This is one bulk SQL delete that does not call each model's delete.
     */
    public static void deleteAll() {
        new Delete().from(Order.class).execute();
        notifyChanged(Order.class);
    }

    public static Order get(long id) {
        return load(Order.class, id);
    }

    /**
     * The query follows Orders.Type to its OrderTypes row and then that row's OrderTab to
     * OrderTabs, keeping broadcast orders whose tab has the given server TabId. Orders with no
     * type drop out of the inner join.
     */
    public static From getOrdersByTabQuery(int tabId) {
        return new Select("Orders.*")
                .from(Order.class)
                .innerJoin(OrderType.class).on("Orders.Type = OrderTypes.Id")
                .innerJoin(OrderTab.class).on("OrderTypes.OrderTab = OrderTabs.Id")
                .where("Orders.Kind = ? and OrderTabs.TabId = ?", Order.Kind.BROADCAST, tabId)
                .orderBy("Date ASC");
    }

    public boolean isReserved() {
        return kind == Kind.RESERVED;
    }

    /**
     * Equality and hashCode depend only on orderId, so two rows with different local Ids but the
     * same orderId are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order)o;

        if (orderId != order.orderId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return orderId;
    }

    public List<Address> destinations() {
        return destinationsQuery().execute();
    }

    public From destinationsQuery() {
        return new Select().from(Address.class).where("OrderId = ? and Type = ?", getId(), Address.Type.TO);
    }

    /**
     * When no FROM address is stored, this returns a new unsaved Address rather than null.
     */
    public Address getAddress() {
        Address address = new Select()
                .from(Address.class)
                .where("OrderId = ? and Type = ?", getId(), Address.Type.FROM)
                .executeSingle();
        return address == null ? new Address() : address;
    }

    /**
     * Car extra names come first, then driver extra names, joined by ", ". Car [A, B] with driver
     * [C] gives "A, B, C", car empty with driver [C, D] gives "C, D", and both empty gives "". The
     * check below omits the separator before the first driver name when no car names were written.
     */
    public String getExtras() {
        StringBuilder builder = new StringBuilder();
        if (!carExtras.isEmpty() || !driverExtras.isEmpty()) {
            if (!carExtras.isEmpty()) {
                Iterator<CarExtra> iterator = carExtras.iterator();
                builder.append(iterator.next().name);
                while (iterator.hasNext()) {
                    builder.append(String.format(", %s", iterator.next().name));
                }
            }
            if (!driverExtras.isEmpty()) {
                Iterator<DriverExtra> iterator = driverExtras.iterator();
                if (carExtras.isEmpty()) {
                    builder.append(iterator.next().name);
                }
                while (iterator.hasNext()) {
                    builder.append(String.format(", %s", iterator.next().name));
                }
            }
        }

        return builder.toString();
    }

    /**
     * This falls back to 15 when the order has no type.
     */
    public int getReminderTime() {
        return type != null ? type.orderReminderTime : 15;
    }

    public boolean isNewState() {
        return status == Status.NEW;
    }
    public boolean isOnRouteState() {
        return status == Status.ON_ROUTE;
    }
}
