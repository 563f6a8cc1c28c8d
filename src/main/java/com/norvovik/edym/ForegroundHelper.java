/*
 * On releases before Lollipop, reads the window content overlay drawable from the Holo Light
 * dark-action-bar style and sets it as the frame's foreground; on Lollipop and later it does
 * nothing.
 */
package com.norvovik.edym;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.widget.FrameLayout;

/** Sets the window content overlay as a frame's foreground before Lollipop. */
final class ForegroundHelper {
    public static void applyWindowForeground(Context context, FrameLayout frame) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TypedArray attrs = context.getTheme().obtainStyledAttributes(
                    android.R.style.Theme_Holo_Light_DarkActionBar,
                    new int[] {android.R.attr.windowContentOverlay});
            // Index 0 is the single attribute requested, and the TypedArray is recycled right
            // after reading.
            int resId = attrs.getResourceId(0, -1);
            attrs.recycle();

            Resources resources = context.getResources();
            frame.setForeground(android.support.v4.content.res.ResourcesCompat.getDrawable(resources, resId, null));
        }
    }
}
