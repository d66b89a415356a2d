/*
 * Base for map screens. It inflates fragment_map, chooses a Map implementation from preferences,
 * puts its view into map_content, and wires the zoom-in, zoom-out, find-me and span-all buttons to
 * it. Zoom level and centre go into the bundle on save and are restored in onActivityCreated
 * before overlays are added. My-location display is on only between onResume and onPause, and the
 * map cache is cleared on destroy. Subclasses reach the map through getMap, which returns null
 * before onCreateView has run.
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cynorio.R;
import com.cynorio.ui.fragment.map.Map;
import com.cynorio.ui.fragment.map.OsmMap;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.ui.fragment.map.YandexMap;

public abstract class MapFragment extends BaseFragment {

    private static final String ZOOM_LEVEL_STATE = "zoom_level_state";
    private static final String MAP_CENTER_STATE = "map_center_state";
    /**
     * Used when the bundle lacks a saved zoom level.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;

    /**
     * Assigned in onCreateView; the click listeners and later lifecycle methods depend on it.
     */
    private Map mMap;

    public Map getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.map_content);
        view.findViewById(R.id.map_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.zoomIn();
            }
        });
        view.findViewById(R.id.map_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.zoomOut();
            }
        });
        view.findViewById(R.id.map_find_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.findMe();
            }
        });
        view.findViewById(R.id.map_zoom_to_span_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.setZoomToSpanAllItems();
            }
        });
        // Created after the listeners are set, which is fine because they only run on clicks,
        // after this method returns.
        mMap = createMap(app);
        layout.addView(mMap.createView());
        return view;
    }

    private Map createMap(Context context) {
        // Exact, case-sensitive string match: only this value selects YandexMap, and any other
        // value selects OsmMap.
        if (app.getPreferences().getMap().equals("Yandex")) {
            return new YandexMap(context);
        } else {
            return new OsmMap(context);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The zoom level is restored before the centre, and the centre is applied only if one
            // was saved.
            mMap.setZoomLevel(savedInstanceState.getInt(ZOOM_LEVEL_STATE, DEFAULT_ZOOM_LEVEL));
            Point center = savedInstanceState.getParcelable(MAP_CENTER_STATE);
            if (center != null) {
                mMap.setCenter(center);
            }
        }
        // Overlays are added on every creation, after any restored zoom and centre.
        mMap.addOverlays();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.setEnabledMyLocation(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current zoom and centre so that onActivityCreated can restore them.
        outState.putInt(ZOOM_LEVEL_STATE, mMap.getZoomLevel());
        outState.putParcelable(MAP_CENTER_STATE, mMap.getCenter());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.setEnabledMyLocation(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where the fragment is destroyed without its map having been created.
        if (mMap != null) {
            mMap.clearCache();
        }
    }
}
