// Stand-in for the old Yandex MapKit's MapView: a plain view (no tiles) that draws its overlays'
// items over a blank background; a tap near an item with a balloon is the balloon's click.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends View {
    private final MapController mMapController;

    /**
     * The API key is ignored and no map tiles are drawn here, only a flat background and the
     * overlay items, whereas the library's MapView shows map imagery.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        mMapController = new MapController(this);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE6));
    }

    public MapController getMapController() {
        return mMapController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : mMapController.getOverlayManager().getOverlays()) {
            OverlayIRender render = overlay.getIRender();
            if (render == null) {
                continue;
            }
            for (OverlayItem item : overlay.prepareDraw()) {
                if (item != null) {
                    render.draw(canvas, item);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            BalloonItem balloon = findBalloon(event.getX(), event.getY());
            if (balloon != null && balloon.getOnBalloonListener() != null) {
                balloon.getOnBalloonListener().onBalloonViewClick(balloon, this);
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // The balloon of the item nearest to a position, within 48dp of it.
    private BalloonItem findBalloon(float x, float y) {
        float radius = 48 * getResources().getDisplayMetrics().density;
        BalloonItem nearest = null;
        double nearestDistance = radius;
        for (Overlay overlay : mMapController.getOverlayManager().getOverlays()) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                if (item.getBalloonItem() == null || !item.getBalloonItem().isVisible()) {
                    continue;
                }
                ScreenPoint sp = mMapController.getScreenPoint(item.getGeoPoint());
                double distance = Math.hypot(sp.getX() - x, sp.getY() - y);
                if (distance <= nearestDistance) {
                    nearestDistance = distance;
                    nearest = item.getBalloonItem();
                }
            }
        }
        return nearest;
    }
}
