/*
 * Stores pairings of an order type with a payment type in the OrderTypesPaymentTypes table. Both
 * columns cascade, so deleting either referenced row removes the pairing.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "OrderTypesPaymentTypes")
public class OrderTypePaymentType extends Model {

    @Column(name = "OrderType", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType orderType;

    @Column(name = "PaymentType", onDelete = Column.ForeignKeyAction.CASCADE)
    public PaymentType paymentType;

    public OrderTypePaymentType(OrderType orderType, PaymentType paymentType) {
        this.orderType = orderType;
        this.paymentType = paymentType;
    }

    public OrderTypePaymentType() {
    }
}
