/*
 * Robolectric shadow for ZoomButtonsController: the enable setters do nothing, visibility is kept
 * in a field and reported back, and touches are never consumed.
 */
package com.cynorio;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** Robolectric's ZoomButtonsController builds no controls; osmdroid's MapView sets them: let that pass. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    /**
     * Starts false until setVisible is called.
     */
    private boolean visible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the view's other handlers.
        return false;
    }
}
