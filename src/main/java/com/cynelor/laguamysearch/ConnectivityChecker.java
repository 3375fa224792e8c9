package com.cynelor.laguamysearch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the ConnectivityManager of the application context, which
 * AudioCacheService.onCreate hands over.
 */
public class ConnectivityChecker {

    static Context context;

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads start by themselves only on a network that is not metered.
     */
    public static boolean isAutoDownloadAllowed() {
        return isAvailable() && !getManager().isActiveNetworkMetered();
    }
}
