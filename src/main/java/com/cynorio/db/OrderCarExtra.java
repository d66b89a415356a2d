/*
 * Links an order to a car extra in the OrderCarExtras table, resolving the extra from its int id,
 * and createOrderExtra saves the link at once. The OrderId column holds the order's local row Id,
 * so delete expects that Id rather than the server orderId. Deleting either linked row cascades to
 * the link.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

@Table(name = "OrderCarExtras")
public class OrderCarExtra extends Model {

    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarExtra extra;

    public OrderCarExtra() {
    }

    public OrderCarExtra(Order order, int extra) {
        this.order = order;
        this.extra = CarExtra.getCarExtra(extra);
    }

    public static OrderCarExtra createOrderExtra(Order order, int extra) {
        OrderCarExtra orderCarExtra = new OrderCarExtra(order, extra);
        orderCarExtra.save();
        return orderCarExtra;
    }

    public static void delete(long order) {
        new Delete().from(OrderCarExtra.class).where("OrderId = ?", order).execute();
    }
}
