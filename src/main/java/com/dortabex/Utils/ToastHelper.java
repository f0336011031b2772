/*
 * Shows a message as a short-duration toast in the given context.
 */
package com.dortabex.Utils;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static void showToastShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
