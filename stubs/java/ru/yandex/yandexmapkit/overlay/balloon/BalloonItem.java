// Stand-in for the old Yandex MapKit's BalloonItem: the text bubble of an overlay item.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    private final GeoPoint mGeoPoint;
    private CharSequence mText;
    private boolean mVisible;
    private OnBalloonListener mListener;
    private OverlayItem mOverlayItem;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    public void setText(CharSequence text) {
        mText = text;
    }

    public CharSequence getText() {
        return mText;
    }

    public void setVisible(boolean visible) {
        if (visible != mVisible) {
            mVisible = visible;
            if (mListener != null) {
                if (visible) {
                    mListener.onBalloonShow(this);
                } else {
                    mListener.onBalloonHide(this);
                }
            }
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        mListener = listener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return mListener;
    }

    public OverlayItem getOverlayItem() {
        return mOverlayItem;
    }

    public void setOverlayItem(OverlayItem overlayItem) {
        mOverlayItem = overlayItem;
    }
}
