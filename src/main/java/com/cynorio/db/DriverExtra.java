/*
 * Catalog of driver extras keyed by the server ExtraId, with lookups that reach orders through the
 * OrderDriverExtras link table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ExtrasData;

import java.util.List;

@Table(name = "DriverExtras")
public class DriverExtra extends Model {

    /**
     * A save with an existing ExtraId replaces that row, so re-sending the catalog overwrites
     * entries rather than failing.
     */
    @Column(name = "ExtraId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int extraId;
    @Column(name = "Name")
    public String name;

    public DriverExtra(ExtrasData data) {
        this.extraId    = data.id;
        this.name       = data.name;
    }

    public DriverExtra() {}

    public static void deleteAll() {
        new Delete().from(DriverExtra.class).execute();
    }

    /**
     * Returns null when no row has that ExtraId.
     */
    public static DriverExtra getDriverExtra(int extraId) {
        return new Select().from(DriverExtra.class)
                .where("ExtraId = ?", extraId)
                .executeSingle();
    }

    /**
     * Selects only DriverExtras columns into the models. The join matches the link row's Extra
     * column to the DriverExtras row Id, not to ExtraId.
     */
    public static List<DriverExtra> getDriverExtras(long orderId) {
        return new Select("DriverExtras.*")
                .from(DriverExtra.class)
                .innerJoin(OrderDriverExtra.class)
                    .on("OrderDriverExtras.Extra = DriverExtras.Id")
                .where("OrderDriverExtras.OrderId = ?", orderId)
                .execute();
    }

}
