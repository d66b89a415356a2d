// Stand-in for the old Yandex MapKit's OnBalloonListener: hears about a balloon's clicks and states.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

public interface OnBalloonListener {

    void onBalloonViewClick(BalloonItem balloonItem, View view);

    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
