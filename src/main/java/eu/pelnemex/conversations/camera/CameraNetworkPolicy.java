/*
 * Drops a profile's cellular-internet requirement when the active network already is validated
 * Wi-Fi with internet access. The context overload reads connectivity, and the boolean overload
 * holds the rule so it can be used without Android.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class CameraNetworkPolicy {

    private CameraNetworkPolicy() {}

    public static CameraProfile resolve(final Context context, final CameraProfile profile) {
        final var connectivity = context.getSystemService(ConnectivityManager.class);
        final var capabilities =
                connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Any missing piece counts as false: no active network, non-Wi-Fi transport, or an
        // unvalidated connection.
        final var wifiInternet =
                capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return resolve(profile, wifiInternet);
    }

    static CameraProfile resolve(
            final CameraProfile profile, final boolean wifiInternet) {
        // Returns the same instance when nothing changes. The copy differs only in
        // cellularInternet and passes through the profile constructor's checks again.
        if (!profile.cellularInternet() || !wifiInternet) return profile;
        return new CameraProfile(
                profile.source(),
                profile.endpoint(),
                profile.cameraId(),
                profile.height(),
                profile.fps(),
                profile.rotation(),
                false);
    }
}
