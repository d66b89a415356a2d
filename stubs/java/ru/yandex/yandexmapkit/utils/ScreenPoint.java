// Stand-in for the old Yandex MapKit's ScreenPoint: a position in the map view, in pixels.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
    private final float mX;
    private final float mY;

    public ScreenPoint(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
