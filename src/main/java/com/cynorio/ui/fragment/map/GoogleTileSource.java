package com.cynorio.ui.fragment.map;

import com.cynorio.R;

/**
 * Tile source of the "Google" map choice; its tile servers are the string resources
 * {@code a/b/c_osm_tiles_url}.
 */
public class GoogleTileSource extends TileSource {

    public GoogleTileSource() {
        super("Google", 1, 19, 256, ".png", new String[]{
                String.valueOf(R.string.a_osm_tiles_url),
                String.valueOf(R.string.b_osm_tiles_url),
                String.valueOf(R.string.c_osm_tiles_url)
        });
    }
}
