/*
 * Turns an index into activity_000_classes into a label a user can read: it resolves the class
 * name against the app's package and asks the PackageManager for that activity's label, with the
 * app's label as the fallback.
 */
package com.midatix;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNameHelper {
    private ActivityNameHelper() {
    }

    /**
     * The label of the screen at this index of activity_000_classes; the app's label for -1.
     */
    static String getActivityName(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        // A negative index skips the lookup; any other index must be below the array's length.
        if (activityIndex >= 0) {
            String className = context.getResources().getStringArray(R.array.activity_000_classes)[activityIndex];
            try {
                // Array entries are relative to the package, so an entry "Main" resolves to the
                // package name followed by ".Main".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
