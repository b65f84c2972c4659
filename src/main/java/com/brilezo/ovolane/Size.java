/*
 * Holds a width and height as floats, taken from a Rect's dimensions or given directly.
 */
package com.brilezo.ovolane;

import android.graphics.Rect;

public class Size
{
    public float width;
    public float height;
    public Size(Rect rect)
    {
        width = rect.width();
        height = rect.height();
    }

    public Size(float width_, float height_)
    {
        width = width_;
        height = height_;
    }
}
