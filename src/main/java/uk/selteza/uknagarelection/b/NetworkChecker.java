/*
 * Reports whether the device's active network is a mobile or Wi-Fi connection.
 */
package uk.selteza.uknagarelection.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the active network's type equals one of the two listed types. No
     * active network, any other type, or any exception gives false.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = null;
        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int networkType : networkTypes) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetworkInfo != null && activeNetworkInfo.getType() == networkType)
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
