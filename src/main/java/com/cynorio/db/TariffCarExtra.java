/*
 * Stores a tariff's price and percent for one car extra, copied from a TariffExtraData message and
 * saved by createTariffExtra. getTariffExtras pairs these rows with the car extras chosen on an
 * order.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffExtraData;

import java.util.List;

@Table(name = "TariffCarExtras")
public class TariffCarExtra extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Extra", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarExtra extra;

    @Column(name = "Price")
    public float price;

    @Column(name = "Percent")
    public float percent;

    public TariffCarExtra(){

    }

    public TariffCarExtra(Tariff tariff, TariffExtraData tariffExtraData) {
        this.tariff = tariff;
        // The message carries only an extra id, so the car extra row is looked up before the
        // record is saved.
        extra = CarExtra.getCarExtra(tariffExtraData.extraId);
        price = tariffExtraData.price;
        percent = tariffExtraData.percent;
    }

    public static TariffCarExtra createTariffExtra(Tariff tariff, TariffExtraData tariffExtraData){
        TariffCarExtra tariffCarExtra = new TariffCarExtra(tariff, tariffExtraData);
        tariffCarExtra.save();
        return tariffCarExtra;
    }

    /**
     * Both arguments are local row ids. The inner joins keep only extras that the tariff prices
     * and the order also holds, so an order with no car extras yields an empty list, and an extra
     * listed twice on the order returns its tariff row twice.
     */
    public static List<TariffCarExtra> getTariffExtras(long tariff, long order) {
        From tariffExtraSelect = new Select("TariffCarExtras.*").from(TariffCarExtra.class)
                .innerJoin(Tariff.class).on("TariffCarExtras.Tariff = Tariffs.Id")
                .innerJoin(OrderCarExtra.class).on("OrderCarExtras.Extra = TariffCarExtras.Extra")
                .innerJoin(Order.class).on("OrderCarExtras.OrderId = Orders.Id")
                .where("Tariffs.Id = ? AND Orders.Id = ?", tariff, order);
        return tariffExtraSelect.execute();
    }

}
