/*
 * Mutable marker value made of a title, a Point location and an optional Drawable icon; Map
 * implementations use it to place markers and to report tapped markers.
 */
package com.cynorio.ui.fragment.map;

import android.graphics.drawable.Drawable;

public class Item {

    private String mTitle;
    private Point mPoint;
    private Drawable mDrawable;

    public Item(String title, Point point, Drawable drawable) {
        mTitle = title;
        mPoint = point;
        mDrawable = drawable;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Title and point are treated as required: if either is null on the receiver, this throws
     * NullPointerException. The drawable may be null on either side. Drawables are compared with
     * equals, which Drawable does not override, so two icons match only if they are the same
     * instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Item)) return false;

        Item item = (Item) o;

        if (mDrawable != null ? !mDrawable.equals(item.mDrawable) : item.mDrawable != null) return false;
        if (!mPoint.equals(item.mPoint)) return false;
        if (!mTitle.equals(item.mTitle)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, and a null drawable adds 0. Because the setters
        // change these fields, the hash changes too, so an Item must not be altered while it sits
        // in a hash-based collection.
        int result = mTitle.hashCode();
        result = 31 * result + mPoint.hashCode();
        result = 31 * result + (mDrawable != null ? mDrawable.hashCode() : 0);
        return result;
    }

    public Point getPoint() {
        return mPoint;
    }

    public void setPoint(Point point) {
        this.mPoint = point;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }
}
