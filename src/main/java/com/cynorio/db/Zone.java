/*
 * Represents a zone with a unique ZoneId and a name, plus a polygon built from its stored
 * coordinates for point-in-zone tests. The polygon is not a column: it is built on first use from
 * ZoneCoordinate rows and then cached in the object. Saving a zone with an existing ZoneId
 * replaces that row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;
import com.cynorio.socket.data.ZoneData;

import java.util.List;

@Table(name = "Zones")
public class Zone extends Model {

    public Zone(){}

    public Zone(ZoneData zoneData){
        zoneId = zoneData.id;
        name = zoneData.name;
    }

    @Column(name = "ZoneId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int zoneId;

    @Column(name = "Name")
    public String name;

    /**
     * Cached only in memory, so coordinates saved after it is built are not seen by this object.
     */
    private Polygon mPolygon;

    public static Zone createZone(ZoneData zoneData){
        Zone zone = new Zone(zoneData);
        zone.save();
        return zone;
    }

    public static void deleteAll(){
        new Delete().from(Zone.class).execute();
    }

    public static Zone getById(int zoneId){
        return new Select()
                .from(Zone.class)
                .where("ZoneId = ?", zoneId)
                .executeSingle();
    }

    public boolean contains(double lat, double lng){
        if(mPolygon == null){
            buildPolygon();
        }

        // Latitude goes in as x and longitude as y, both narrowed to float, matching the vertex
        // order used in buildPolygon.
        return getPolygon().contains(new Point((float)lat, (float) lng));
    }

    private void buildPolygon(){
        // Uses this zone's local row id, not its ZoneId, to fetch the vertices.
        List<ZoneCoordinate> zoneCoordinates = ZoneCoordinate.getCoordinates(getId());
        Polygon.Builder polygonBuilder = Polygon.Builder();
        for(ZoneCoordinate coordinate : zoneCoordinates){
            polygonBuilder.addVertex(new Point((float)coordinate.lat, (float)coordinate.lng));
        }

        mPolygon  = polygonBuilder.build();
    }

    public Polygon getPolygon() {
        if(mPolygon == null){
            buildPolygon();
        }

        return mPolygon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Zone zone = (Zone) o;

        // After Model's own check, only ZoneId is compared, and hashCode returns it directly.
        return zoneId == zone.zoneId;

    }

    @Override
    public int hashCode() {
        return zoneId;
    }
}
