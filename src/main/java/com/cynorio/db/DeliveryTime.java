/*
 * Delivery time option with a display color. getById matches the ActiveAndroid row id, not the
 * time value.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "DeliveryTime")
public class DeliveryTime extends Model {


    @Column(name = "Time")
    public int time;
    @Column(name = "Color")
    public String color;

    public DeliveryTime() {}

    public static DeliveryTime getById(long id) {
        return new Select().from(DeliveryTime.class).where("id = ?", id).executeSingle();
    }

    /**
     * Does not save; callers must call save to store it.
     */
    public DeliveryTime(int time, String color) {
        this.time = time;
        this.color = color;
    }

    public static void deleteAll() {
        new Delete().from(DeliveryTime.class).execute();
    }

}
