/*
 * Catalog of car extras keyed by the server ExtraId, with lookups that reach orders through the
 * OrderCarExtras link table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ExtrasData;

import java.util.List;

@Table(name = "CarExtras")
public class CarExtra extends Model {

    /**
     * A save whose ExtraId already exists replaces that row instead of failing, so re-sending the
     * catalog overwrites entries.
     */
    @Column(name = "ExtraId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int extraId;
    @Column(name = "Name")
    public String name;

    public CarExtra() {}

    public CarExtra(ExtrasData data) {
        this.extraId    = data.id;
        this.name       = data.name;
    }

    public static void deleteAll() {
        new Delete().from(CarExtra.class).execute();
    }

    /**
     * Returns null when no row has that ExtraId.
     */
    public static CarExtra getCarExtra(int extraId) {
        return new Select().from(CarExtra.class)
                    .where("ExtraId = ?", extraId)
                    .executeSingle();
    }

    /**
     * Selects only CarExtras columns so the models are filled from that table. The join matches
     * the link row's Extra column to the CarExtras row Id, not to ExtraId.
     */
    public static List<CarExtra> getCarExtras(long orderId) {
        return new Select("CarExtras.*")
                .from(CarExtra.class)
                .innerJoin(OrderCarExtra.class)
                .on("OrderCarExtras.Extra = CarExtras.Id")
                .where("OrderCarExtras.OrderId = ?", orderId)
                .execute();
    }
}
