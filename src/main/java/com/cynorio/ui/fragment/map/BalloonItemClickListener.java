package com.cynorio.ui.fragment.map;

/**
 * Callback through which a Map hands the Item of a tapped marker balloon to its owner.
 */
public interface BalloonItemClickListener {
    void onBalloonClick(Item item);
}
