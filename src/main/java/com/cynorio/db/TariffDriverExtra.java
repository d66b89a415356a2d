/*
 * Stores a tariff's price and percent for one driver extra, copied from a TariffExtraData message
 * and saved by createTariffExtra. getTariffExtras pairs these rows with the driver extras chosen
 * on an order.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffExtraData;

import java.util.List;

@Table(name = "TariffDriverExtras")
public class TariffDriverExtra extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
    public DriverExtra extra;

    @Column(name = "Price")
    public float price;

    @Column(name = "Percent")
    public float percent;

    public TariffDriverExtra(){

    }

    public TariffDriverExtra(Tariff tariff, TariffExtraData tariffExtraData) {
        this.tariff = tariff;
        // The message holds only an extra id, so the driver extra row is looked up before the
        // record is saved.
        extra = DriverExtra.getDriverExtra(tariffExtraData.extraId);
        price = tariffExtraData.price;
        percent = tariffExtraData.percent;
    }

    public static TariffDriverExtra createTariffExtra(Tariff tariff, TariffExtraData tariffExtraData){
        TariffDriverExtra tariffDriverExtra = new TariffDriverExtra(tariff, tariffExtraData);
        tariffDriverExtra.save();
        return tariffDriverExtra;
    }

    /**
     * Both arguments are local row ids. The inner joins keep only extras that the tariff prices
     * and the order also holds, so an order with no driver extras yields an empty list, and an
     * extra listed twice on the order returns its tariff row twice.
     */
    public static List<TariffDriverExtra> getTariffExtras(long tariff, long order) {
        From tariffExtraSelect = new Select("TariffDriverExtras.*").from(TariffDriverExtra.class)
                .innerJoin(Tariff.class).on("TariffDriverExtras.Tariff = Tariffs.Id")
                .innerJoin(OrderDriverExtra.class).on("OrderDriverExtras.Extra = TariffDriverExtras.Extra")
                .innerJoin(Order.class).on("OrderDriverExtras.OrderId = Orders.Id")
                .where("Tariffs.Id = ? AND Orders.Id = ?", tariff, order);
        return tariffExtraSelect.execute();
    }

}
