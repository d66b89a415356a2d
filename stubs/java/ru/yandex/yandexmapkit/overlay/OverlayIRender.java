// Stand-in for the old Yandex MapKit's OverlayIRender: draws an overlay's items on the map canvas.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

public class OverlayIRender {

    public void draw(Canvas canvas, OverlayItem overlayItem) {
    }
}
