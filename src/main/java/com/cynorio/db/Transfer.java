/*
 * Keeps one transfer record per order, with its id, name, price, distance, time and wait time,
 * built from a TransferData message. The order column is unique with REPLACE, so saving a second
 * transfer for the same order overwrites the first; getByOrder reads that record back.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TransferData;

@Table(name = "Transfers")
public class Transfer extends Model {

    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Order order;

    @Column(name = "TransferId")
    public  int transferId;

    @Column(name = "Name")
    public String name;

    /**
     * notNull = false lets these columns be empty in the table, though the Java floats themselves
     * default to 0.
     */
    @Column(name = "Price", notNull = false)
    public float price;

    @Column(name = "Distance", notNull = false)
    public float distance;

    @Column(name = "Time", notNull = false)
    public float time;

    @Column(name = "WaitTime", notNull = false)
    public float waitTime;

    public static Transfer createTransfer(TransferData transferData){
        Transfer transfer = new Transfer();
        transfer.order = Order.getOrderById(transferData.orderId);
        transfer.transferId = transferData.transferId;
        transfer.name = transferData.transferName;
        transfer.price = transferData.price;
        transfer.distance = transferData.distance;
        transfer.time = transferData.time;
        transfer.waitTime = transferData.waitTime;
        transfer.save();
        return transfer;
    }

    /**
     * Joins on the Orders.OrderId column with order.orderId rather than the order's row id;
     * returns null when no transfer matches.
     */
    public static Transfer getByOrder(Order order){
        From query = new Select("Transfers.*")
                .from(Transfer.class)
                .innerJoin(Order.class).on("Transfers.OrderId = Orders.Id")
                .where("Orders.OrderId = ?", order.orderId);
        return query.executeSingle();
    }

}
