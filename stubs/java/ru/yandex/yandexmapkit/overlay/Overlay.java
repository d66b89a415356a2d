// Stand-in for the old Yandex MapKit's Overlay: a layer of the map that keeps its items and
// draws them through its render (by default: each marker, and the text of its visible balloon).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay implements Comparable<Object> {
    private final MapController mMapController;
    private final List<OverlayItem> mItems = new ArrayList<>();
    private OverlayIRender mIRender;

    public Overlay(MapController mapController) {
        mMapController = mapController;
        mIRender = new OverlayIRender() {
            private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas, OverlayItem item) {
                ScreenPoint sp = mMapController.getScreenPoint(item.getGeoPoint());
                int x = (int) sp.getX();
                int y = (int) sp.getY();
                Drawable drawable = item.getDrawable();
                int height = 0;
                if (drawable != null) {
                    int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 32;
                    height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 32;
                    drawable.setBounds(x - w / 2, y - height, x + w / 2, y);
                    drawable.draw(canvas);
                } else {
                    mPaint.setColor(Color.BLUE);
                    canvas.drawCircle(x, y, 8, mPaint);
                }
                BalloonItem balloon = item.getBalloonItem();
                if (balloon != null && balloon.isVisible() && balloon.getText() != null) {
                    mPaint.setColor(Color.BLACK);
                    mPaint.setTextSize(24);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(balloon.getText().toString(), x, y - height - item.getOffsetY(), mPaint);
                }
            }
        };
    }

    public MapController getMapController() {
        return mMapController;
    }

    public void setIRender(OverlayIRender iRender) {
        mIRender = iRender;
    }

    public OverlayIRender getIRender() {
        return mIRender;
    }

    public void addOverlayItem(OverlayItem item) {
        mItems.add(item);
        mMapController.notifyMapChanged();
    }

    public void clearOverlayItems() {
        mItems.clear();
        mMapController.notifyMapChanged();
    }

    public List<OverlayItem> getOverlayItems() {
        return mItems;
    }

    // The items to draw now.
    public List<OverlayItem> prepareDraw() {
        return new ArrayList<>(mItems);
    }

    // Overlays that compare lower are drawn first; all are equal here, so they draw in the order added.
    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
