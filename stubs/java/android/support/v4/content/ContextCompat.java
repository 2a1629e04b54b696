/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat, with the one
 * member this app calls, handed on to the framework's Context.startForegroundService.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
