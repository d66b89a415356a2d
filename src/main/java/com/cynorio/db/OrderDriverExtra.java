/*
 * Links an order to a driver extra in the OrderDriverExtras table, resolving the extra from its
 * int id, and createOrderExtra saves the link immediately. The OrderId column stores the order's
 * local row Id, so getExtras, getExtrasQuery and delete all take that Id rather than the server
 * orderId. Deleting the order or the extra cascades to the link.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "OrderDriverExtras")
public class OrderDriverExtra extends Model {

    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
    public DriverExtra extra;

    public OrderDriverExtra(Order order, int extra) {
        this.order = order;
        this.extra = DriverExtra.getDriverExtra(extra);
    }

    public OrderDriverExtra() {
    }

    public static OrderDriverExtra createOrderExtra(Order order, int extra) {
        OrderDriverExtra orderDriverExtra = new OrderDriverExtra(order, extra);
        orderDriverExtra.save();
        return orderDriverExtra;
    }

    public static List<OrderDriverExtra> getExtras(long order) {
        return getExtrasQuery(order).execute();
    }

    /**
     * This selects by the same local row Id that delete uses.
     */
    public static From getExtrasQuery(long order) {
        return new Select().from(OrderDriverExtra.class).where("OrderId = ?", order);
    }

    public static void delete(long order) {
        new Delete().from(OrderDriverExtra.class).where("OrderId = ?", order).execute();
    }
}
