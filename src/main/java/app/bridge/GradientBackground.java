/*
 * A subclass that only forwards orientation and colours to GradientDrawable's constructor, adding
 * no behaviour of its own.
 */
package app.bridge;

import android.graphics.drawable.GradientDrawable;

/** GradientDrawable dengan orientasi dan warna yang diberikan. */
public final class GradientBackground extends GradientDrawable {
    public GradientBackground(Orientation orientation, int[] colors) {
        super(orientation, colors);
    }
}
