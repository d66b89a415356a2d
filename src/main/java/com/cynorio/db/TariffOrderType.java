/*
 * Links a tariff to an order type in TariffsOrderTypes; each link row is removed when either side
 * is deleted.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

@Table(name = "TariffsOrderTypes")
public class TariffOrderType extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "OrderType", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType orderType;

    public TariffOrderType() {
    }

    public TariffOrderType(Tariff tariff, OrderType orderType) {
        this.tariff = tariff;
        this.orderType = orderType;
    }

    /**
     * Removes every row of the table, whatever its tariff or order type.
     */
    public static void deleteAll() {
        new Delete().from(TariffOrderType.class).execute();
    }
}
