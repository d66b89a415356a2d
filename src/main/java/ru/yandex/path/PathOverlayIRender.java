/*
 * Renders a PathOverlay as one stroked line by converting each geographic point to screen
 * coordinates and joining them in list order.
 */
package ru.yandex.path;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class PathOverlayIRender extends OverlayIRender {


    private PathOverlay mOverlay;

    public PathOverlayIRender(PathOverlay pathOverlay) {
        mOverlay = pathOverlay;
    }

    @Override
    public void draw(Canvas canvas, OverlayItem overlayItem) {
        // The overlayItem argument is ignored; the whole line comes from the overlay's point list.
        List<GeoPoint> points = mOverlay.getGeoPoints();
        // A new anti-aliased blue stroke 6 pixels wide is built on each draw call.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.BLUE);


        Path path = new Path();

        // The loop runs size minus 1 times; with 3 points, i=0 moves to p0 and draws to p1, then
        // i=1 draws to p2, so each inner point is converted twice.
        for (int i = 0; i < points.size() - 1; i++) {
            ScreenPoint sp1 = mOverlay.getMapController().getScreenPoint(points.get(i));
            ScreenPoint sp2 = mOverlay.getMapController().getScreenPoint(points.get(i + 1));

            if (i==0) {
                path.moveTo(sp1.getX(), sp1.getY());
            }

                path.lineTo(sp2.getX(), sp2.getY());

        }
        // With fewer than two points the loop never runs and the path stays empty.
        canvas.drawPath(path, paint);

    }
}
