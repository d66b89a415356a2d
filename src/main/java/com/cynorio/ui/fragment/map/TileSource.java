package com.cynorio.ui.fragment.map;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tile source whose base urls may be given as string resource ids
 * ({@code String.valueOf(R.string.x)}); such an entry is read from the resources
 * once {@link #init(Context)} has been called, otherwise it is used as it is.
 * Tiles are requested as {@code base + zoom/x/y + ending}.
 */
public abstract class TileSource extends OnlineTileSourceBase {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public TileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels,
                      String imageFilenameEnding, String[] baseUrls) {
        super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrls);
    }

    @Override
    public String getBaseUrl() {
        return resolve(super.getBaseUrl());
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + mImageFilenameEnding;
    }

    private static String resolve(String url) {
        Context context = sContext;
        if (context != null && !TextUtils.isEmpty(url) && TextUtils.isDigitsOnly(url)) {
            try {
                return context.getString(Integer.parseInt(url));
            } catch (NumberFormatException | Resources.NotFoundException e) {
                return url;
            }
        }
        return url;
    }
}
