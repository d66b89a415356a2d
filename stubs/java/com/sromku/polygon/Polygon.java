// Stand-in for sromku's Polygon: a polygon built vertex by vertex that tells whether a point
// lies inside it (ray casting).
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final List<Point> mVertices;

    private Polygon(List<Point> vertices) {
        mVertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    // A horizontal ray from the point crosses the edges an odd number of times if it is inside.
    public boolean contains(Point point) {
        int n = mVertices.size();
        if (n < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point a = mVertices.get(i);
            Point b = mVertices.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<Point> mVertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            mVertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(new ArrayList<>(mVertices));
        }
    }
}
