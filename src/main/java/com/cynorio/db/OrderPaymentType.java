/*
 * Links an order to a payment type in the OrdersPaymentTypes table. delete takes the order's local
 * row Id, and deleting either linked row cascades to the link.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

@Table(name = "OrdersPaymentTypes")
public class OrderPaymentType extends Model {

    @Column(name = "PaymentType", onDelete = Column.ForeignKeyAction.CASCADE)
    public PaymentType paymentType;

    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    public OrderPaymentType() {
    }

    public OrderPaymentType(PaymentType paymentType, Order order) {
        this.paymentType = paymentType;
        this.order = order;
    }

    public static void delete(long order) {
        new Delete().from(OrderPaymentType.class).where("OrderId = ?", order).execute();
    }
    
    /**
     * The order comes first here, while the constructor takes paymentType first. The row is saved
     * immediately.
     */
    public static void create(Order order, PaymentType paymentType) {
        (new OrderPaymentType(paymentType, order)).save();
    }
}
