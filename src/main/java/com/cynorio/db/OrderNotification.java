/*
 * Keeps, for each server order number, how many notifications were shown and when the last one was
 * shown. Rows are looked up by orderId or by the most recent date.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "OrderNotification")
public class OrderNotification extends Model {

    /**
     * orderId has no unique constraint, so when several rows share it, getById returns just one of
     * them.
     */
    @Column(name = "OrderId")
    public int orderId;

    @Column(name = "CountNotifications")
    public int countNotifications;

    @Column(name = "LastNotification")
    public Date lastNotification;

    public static OrderNotification getById(int orderId) {
        return new Select().from(OrderNotification.class).where("OrderId = ?", orderId).executeSingle();
    }

    public OrderNotification(int orderId, int countNotifications) {
        this.orderId = orderId;
        this.countNotifications = countNotifications;
    }

    public OrderNotification() {
    }

    /**
     * In SQLite's descending order, rows with a null LastNotification sort last, and an empty
     * table gives null.
     */
    public static OrderNotification getLastNotification() {
        return new Select().from(OrderNotification.class).orderBy("LastNotification DESC").executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(OrderNotification.class).execute();
    }
}
