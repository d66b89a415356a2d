// Stand-in for the old Yandex MapKit's OverlayItem: a marker at a point, with an optional balloon.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private final GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private BalloonItem mBalloonItem;
    private int mOffsetY;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        mBalloonItem = balloonItem;
        if (balloonItem != null) {
            balloonItem.setOverlayItem(this);
        }
    }

    public BalloonItem getBalloonItem() {
        return mBalloonItem;
    }

    // How far above the item its balloon is shown, in pixels.
    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }

    public int getOffsetY() {
        return mOffsetY;
    }
}
