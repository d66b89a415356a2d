/*
 * Car types keyed by the AutoTypeId column, with a name and a color; getById returns the row for
 * that id or null.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "CarTypes")
public class CarType extends Model {

    @Column(name = "AutoTypeId")
    public int carTypeId;
    @Column(name = "Name")
    public String name;
    @Column(name = "Color")
    public String color;

    public static CarType getById(int carTypeId) {
        return new Select().from(CarType.class)
                    .where("AutoTypeId = ?", carTypeId)
                    .executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(CarType.class).execute();
    }

    /**
     * Equality uses only carTypeId, so rows with the same type id are equal even if name, color or
     * row id differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CarType)) return false;

        CarType carType = (CarType) o;

        if (carTypeId != carType.carTypeId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the type id, e.g. id 2 gives 62.
        return carTypeId * 31;
    }
}
