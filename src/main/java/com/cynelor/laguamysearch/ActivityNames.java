package com.cynelor.laguamysearch;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app's screens, as users see them.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the screen at the index of activity_000_classes, or the app's label when the
     * index names none.
     */
    static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
