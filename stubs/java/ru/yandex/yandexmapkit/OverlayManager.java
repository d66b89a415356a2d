// Stand-in for the old Yandex MapKit's OverlayManager: the map's overlays, the "my location" one first.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    private final MapController mMapController;
    private final List<Overlay> mOverlays = new ArrayList<>();
    private final MyLocationOverlay mMyLocation;

    OverlayManager(MapController mapController) {
        mMapController = mapController;
        mMyLocation = new MyLocationOverlay(mapController);
        mOverlays.add(mMyLocation);
    }

    public void addOverlay(Overlay overlay) {
        mOverlays.add(overlay);
        mMapController.notifyMapChanged();
    }

    public MyLocationOverlay getMyLocation() {
        return mMyLocation;
    }

    // The overlays in drawing order (stable sort by compareTo).
    List<Overlay> getOverlays() {
        List<Overlay> overlays = new ArrayList<>(mOverlays);
        Collections.sort(overlays);
        return overlays;
    }
}
