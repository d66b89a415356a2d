/*
 * Links a tariff to a car type as one TariffAutoTypes row, which is deleted along with either
 * linked row; createTariffAutoType builds and saves the link in one call.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TariffAutoTypes")
public class TariffAutoType  extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "AutoType", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarType carType;

    public TariffAutoType() {
    }

    public TariffAutoType(Tariff tariff, int autoTypeId) {
        this.tariff = tariff;
        carType = CarType.getById(autoTypeId);
    }

    public static TariffAutoType createTariffAutoType(Tariff tariff, int autoTypeId) {
        TariffAutoType tariffAutoType = new TariffAutoType(tariff, autoTypeId);
        // Saving gives the row its id before it is returned.
        tariffAutoType.save();
        return tariffAutoType;
    }
}
