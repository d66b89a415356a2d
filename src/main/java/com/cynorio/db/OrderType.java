/*
 * Stores order types keyed by the server TypeId, built from OrderTypeData, with display name,
 * colour, reminder time, taximeter and cancel/return settings. Each type refers to an OrderTab
 * row, and Order.getReminderTime reads orderReminderTime from it. A save that repeats a TypeId
 * replaces the stored row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.OrderTypeData;
import com.cynorio.taximeter.TaximeterCalcMethod;

@Table(name = "OrderTypes")
public class OrderType extends Model {
    public static final int CALL_TO_CLIENT_PBX = 1;
    public static final int CALL_TO_CLIENT_PHONE = 2;

    @Column(name = "TypeId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int typeId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Color")
    public String color;

    @Column(name = "CallToClient")
    public int callToClient;

    @Column(name = "OrderReminderTime")
    public int orderReminderTime;

    @Column(name = "Taximeter")
    public boolean taximeter;

    @Column(name = "TaximeterWithPrice")
    public TaximeterCalcMethod taximeterWithPrice;

    @Column(name = "DriverCanCancel")
    public boolean driverCanCancel;

    @Column(name = "DriverCanReturn")
    public boolean driverCanReturn;

    /**
     * Deleting the tab row deletes this type, and orders whose Type column points here are deleted
     * in turn by their own cascade.
     */
    @Column(name = "OrderTab", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderTab orderTab;

    /**
     * The tab is found by its server TabId, so tabs must be stored before types. If the tab is not
     * there yet, orderTab stays null.
     */
    public OrderType(OrderTypeData data) {
        typeId = data.id;
        name = data.name;
        color = data.color;
        orderTab = OrderTab.getTab(data.orderTab);
        callToClient = data.callToClient;
        orderReminderTime = data.orderReminderTime;
        taximeter = data.taximeter;
        // The stored int is turned into a TaximeterCalcMethod through its get.
        taximeterWithPrice = TaximeterCalcMethod.get(data.taximeterWithPrice);
        driverCanCancel = data.driverCanCancel;
        driverCanReturn = data.driverCanReturn;
    }

    public OrderType() {
    }

    public static void deleteAll() {
        new Delete().from(OrderType.class).execute();
    }

    public static OrderType getOrderType(int typeId) {
        return new Select().from(OrderType.class).where("TypeId = ?", typeId).executeSingle();
    }
}
