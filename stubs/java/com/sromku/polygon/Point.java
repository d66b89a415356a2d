// Stand-in for sromku's polygon Point: a point of the plane.
package com.sromku.polygon;

public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
