package com.prinovan.manathiluruthivendum;

import android.content.Context;
import android.preference.PreferenceManager;

final class DisplayUtils {

    // The setting "Fit the number of grid columns to the width of the screen", on by default
    static boolean hasAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
