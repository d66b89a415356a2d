/*
 * Stores payment types received as PaymentTypeData, one row per server TypeId. It answers which
 * types apply to an order type or to a given order through the OrderTypesPaymentTypes and
 * OrdersPaymentTypes link tables. The query builders return an unexecuted From so callers can
 * extend or run it, and getByOrder simply executes the order query.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.PaymentTypeData;

import java.util.List;

@Table(name = "PaymentTypes")
public class PaymentType extends Model {

    @Column(name = "Name")
    public String name;
    /**
     * Server id of the type; saving another row with the same TypeId replaces the stored one.
     */
    @Column(name = "TypeId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int typeId;
    @Column(name = "Choosable")
    public boolean choosable;
    @Column(name = "InputCheckNumber")
    public boolean inputCheckNumber;
    @Column(name = "MinPayment")
    public float minPayment;
    @Column(name = "MaxPayment")
    public float maxPayment;
    @Column(name = "MinPaymentPercent")
    public float minPaymentPercent;
    @Column(name = "MaxPaymentPercent")
    public float maxPaymentPercent;
    @Column(name = "Bonuses")
    public boolean bonus;
    @Column(name = "BankCard")
    public boolean bankCard;

    /**
     * Copies every field from the received data, with the server id going into typeId.
     */
    public PaymentType(PaymentTypeData paymentType) {
        typeId = paymentType.id;
        name = paymentType.name;
        choosable = paymentType.choosable;
        inputCheckNumber = paymentType.inputCheckNumber;
        minPayment = paymentType.minPayment;
        maxPayment = paymentType.maxPayment;
        minPaymentPercent = paymentType.minPaymentPercent;
        maxPaymentPercent = paymentType.maxPaymentPercent;
        bonus = paymentType.bonus;
        bankCard = paymentType.bankCard;
    }

    public PaymentType() {
    }

    /**
     * Looks up by the server TypeId and returns null when it is absent.
     */
    public static PaymentType getPaymentType(int paymentTypeId) {
        return new Select()
                .from(PaymentType.class)
                .where("TypeId = ?", paymentTypeId)
                .executeSingle();
    }

    public static void deleteAll() {
        new Delete()
                .from(PaymentType.class)
                .execute();
    }


    /**
     * The link table is joined on PaymentTypes.Id, the local row id, not on TypeId. Choosable is
     * passed as 1 or 0 because SQLite stores booleans as integers.
     */
    public static From getByOrderTypeQuery(long orderType, boolean choosable) {
        return new Select("PaymentTypes.*")
                .from(PaymentType.class)
                .innerJoin(OrderTypePaymentType.class)
                .on("PaymentTypes.Id = OrderTypesPaymentTypes.PaymentType")
                .where("OrderTypesPaymentTypes.OrderType = ? and Choosable = ?", orderType, choosable ? 1 : 0);
    }

    public static List<PaymentType> getByOrder(long orderId) {
        return getByOrderQuery(orderId).execute();
    }

    /**
     * Joins on the local row id as well and matches OrdersPaymentTypes rows on their OrderId
     * column.
     */
    public static From getByOrderQuery(long orderId) {
        return new Select("PaymentTypes.*")
                .from(PaymentType.class)
                .innerJoin(OrderPaymentType.class)
                .on("PaymentTypes.Id = OrdersPaymentTypes.PaymentType")
                .where("OrdersPaymentTypes.OrderId = ?", orderId);
    }

    /**
     * Returns the name as display text, or null when no name was set.
     */
    @Override
    public String toString() {
        return name;
    }

}
