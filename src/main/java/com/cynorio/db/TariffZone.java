/*
 * Holds a tariff's prices for one zone: per-km and per-minute rates and start, end and flat
 * charges. Rows are created from a TariffZoneData message, with the zone resolved by its id, and
 * read back by tariff alone or by tariff and zone. Equality and hashing rest on the tariff and
 * zone pair.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffZoneData;

import java.util.List;

@Table(name = "TariffZones")
public class TariffZone extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "pricePerKm")
    public float pricePerKm;

    @Column(name = "pricePerMinute")
    public float pricePerMinute;

    @Column(name = "StartCharge")
    public float startCharge;

    @Column(name = "EndCharge")
    public float endCharge;

    @Column(name = "Charge")
    public float charge;

    @Column(name = "Zone", onDelete = Column.ForeignKeyAction.CASCADE)
    public Zone zone;

    public TariffZone() {
    }

    public TariffZone(Tariff tariff, TariffZoneData tariffZoneData) {
        this.tariff = tariff;
        pricePerKm = tariffZoneData.pricePerKm;
        pricePerMinute = tariffZoneData.pricePerMinute;
        startCharge = tariffZoneData.startCharge;
        endCharge = tariffZoneData.endCharge;
        charge = tariffZoneData.charge;
        // Zone.getById matches the ZoneId column, so the zone must already be stored; if it is
        // not, executeSingle yields null and the column stays empty.
        zone = Zone.getById(tariffZoneData.zoneId);
    }

    public static TariffZone createTariffZone(Tariff tariff, TariffZoneData tariffZoneData){
        TariffZone tariffZone = new TariffZone(tariff, tariffZoneData);
        tariffZone.save();
        return tariffZone;
    }

    /**
     * Takes the tariff's local row id and returns all of its zone prices, which may be an empty
     * list.
     */
    public static List<TariffZone> getTariffZones(long tariffId){
        return new Select()
                .from(TariffZone.class)
                .where("Tariff = ?", tariffId)
                .execute();
    }

    /**
     * Matches the Tariffs.TariffId and Zones.ZoneId columns through joins, while the long overload
     * matches local row ids. A call with int arguments picks this version, so the argument type
     * decides which ids are meant.
     */
    public static TariffZone getTariffZone(int tariffId, int zoneId){
        return new Select("TariffZones.*")
                .from(TariffZone.class)
                .innerJoin(Zone.class).on("Zones.Id = TariffZones.Zone")
                .innerJoin(Tariff.class).on("Tariffs.Id = TariffZones.Tariff")
                .where("Tariffs.TariffId = ? and Zones.ZoneId = ?", tariffId, zoneId)
                .executeSingle();
    }

    /**
     * Both values are local row ids; returns null when no row pairs this tariff with this zone.
     */
    public static TariffZone getTariffZone(long tariff, long zone){
        return new Select()
                .from(TariffZone.class)
                .where("Tariff = ? AND Zone = ?", tariff, zone)
                .executeSingle();
    }

    @Override
    public boolean equals(Object o) {
        // Both objects must first pass Model's own equality and then share the same tariff and
        // zone; the prices are not compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TariffZone that = (TariffZone) o;

        if (!tariff.equals(that.tariff)) return false;
        return zone.equals(that.zone);

    }

    @Override
    public int hashCode() {
        // Hashes only tariff and zone, the fields that equals compares, so equal rows get equal
        // hashes.
        int result = tariff.hashCode();
        result = 31 * result + zone.hashCode();
        return result;
    }
}
