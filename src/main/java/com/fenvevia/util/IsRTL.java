/*
 * Switches an activity's whole window to right-to-left layout when the isRTL boolean resource is
 * true; when it is false the current direction is left unchanged.
 */
package com.fenvevia.util;

import android.app.Activity;
import android.view.View;

import com.fenvevia.android.R;

public class IsRTL {

    public static void ifSupported(Activity activity) {
        if (activity.getResources().getBoolean(R.bool.isRTL)) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
