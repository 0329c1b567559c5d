/*
 * Shows a toast with a caller-chosen duration and optional gravity.
 */
package com.calsanix.quavevia.util;

import android.content.Context;
import android.widget.Toast;

public class DialogHelper {

    public static int toastCount = 0;
    /**
     * Toast durations: a message, and an error that stays longer.
     */
    public static final int DEFAULT_TYPE = Toast.LENGTH_SHORT;
    public static final int TYPE_ERROR = Toast.LENGTH_LONG;

    public static void showToast(Context context, String message, int duration, int position) {
        Toast toast = Toast.makeText(context, message, duration);
        // -1 keeps the default placement; any other value is applied as gravity with zero x and y
        // offsets.
        if (position != -1) {
            toast.setGravity(position, 0, 0);
        }
        toast.show();
    }
}
