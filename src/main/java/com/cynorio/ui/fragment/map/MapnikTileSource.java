/*
 * Tile source for the OpenStreetMap Mapnik style, covering zoom levels 5 to 18 with 256-pixel
 * tiles.
 */
package com.cynorio.ui.fragment.map;

import com.cynorio.R;

import org.osmdroid.tileprovider.MapTile;

public class MapnikTileSource extends TileSource {

    public MapnikTileSource() {
        super("Mapnik", 5, 18, 256, ".png", new String[]{
                String.valueOf(R.string.a_osm_tiles_url),
                String.valueOf(R.string.b_osm_tiles_url),
                String.valueOf(R.string.c_osm_tiles_url)
        });
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // Builds the URL from a fixed host as zoom/x/y plus the filename ending; for example, zoom
        // 12, x 2200, y 1343 gives ".../12/2200/1343" followed by the ending. The base URLs given
        // to the constructor are not used here.
        return "http://a-osm-tiles.example/" + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + mImageFilenameEnding;
    }
}
