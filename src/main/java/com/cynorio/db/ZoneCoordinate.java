/*
 * Stores one latitude and longitude vertex of a zone's outline, created from a PointData message
 * and deleted with its zone. getCoordinates returns a zone's vertices for building its polygon.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.PointData;

import java.util.List;

@Table(name = "ZoneCoordinates")
public class ZoneCoordinate extends Model {

    public ZoneCoordinate() {
    }

    public ZoneCoordinate(Zone zone, PointData pointData){
        this.zone = zone;
        lat = pointData.lat;
        lng = pointData.lng;
    }

    @Column(name = "Zone", onDelete = Column.ForeignKeyAction.CASCADE)
    public Zone zone;

    @Column(name = "Lat")
    public double lat;

    @Column(name = "Lng")
    public double lng;

    public static ZoneCoordinate createCoordinate(Zone zone, PointData pointData){
        ZoneCoordinate zoneCoordinate = new ZoneCoordinate(zone, pointData);
        zoneCoordinate.save();
        return zoneCoordinate;
    }

    /**
     * Takes the zone's local row id, as Zone.buildPolygon passes getId(), and returns an empty
     * list for a zone that has no vertices.
     */
    public static List<ZoneCoordinate> getCoordinates(long zoneId){
        return new Select()
                .from(ZoneCoordinate.class)
                .where("Zone = ?", zoneId)
                .execute();
    }

}
