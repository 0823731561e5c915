package org.ixsadex.airforceleaders.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.ixsadex.airforceleaders.AFLeadersApplication;

public class NetworkUtil {

    /***
     * Does a check to see if the device has a network connection.
     *
     * @return boolean
     */
    public static Boolean hasNetwork() {
        // Uses the application context, so callers need not pass one.
        Context context = AFLeadersApplication.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active. Connecting counts as connected, so a request can still
        // fail.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
