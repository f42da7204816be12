/*
 * Holds a shared screen area as four ints fixed at construction, with getters and a debug string.
 * ScreenSharePageFragment builds one at origin 0,0 sized to the screen after a rotation.
 */
package com.rendavo.AthenaHostClient;

/**
 * Immutable rectangle of the shared screen area, in pixels: origin and size.
 */
public final class AppShareRect {

    /**
     * The fields are package-visible as well as exposed through getters, and none is checked, so a
     * negative size is kept as given.
     */
    final int mX;

    final int mY;

    final int mWidth;

    final int mHeight;

    public AppShareRect(
            int x,
            int y,
            int width,
            int height) {
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        // A 1080 by 1920 area at the origin prints as
        // AppShareRect{mX=0,mY=0,mWidth=1080,mHeight=1920}.
        return "AppShareRect{" +
                "mX=" + mX + "," +
                "mY=" + mY + "," +
                "mWidth=" + mWidth + "," +
                "mHeight=" + mHeight +
                "}";
    }

}
