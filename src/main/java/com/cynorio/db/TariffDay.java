/*
 * Records one day value that a tariff applies to, as a TariffDays row that is removed with its
 * tariff; createDay builds and saves the row in one call.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TariffDays")
public class TariffDay extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Day")
    public int day;

    public TariffDay() {
    }

    public TariffDay(Tariff tariff, int day){
        this.tariff = tariff;
        this.day = day;
    }

    public static TariffDay createDay(Tariff tariff, int day){
        TariffDay tariffDay = new TariffDay(tariff, day);
        tariffDay.save();
        return tariffDay;
    }

}
