/*
 * Requests a Wi-Fi network for the camera and, if needed, a cellular network with internet, then
 * reports through Listener. Callbacks run on the given handler and update shared state. ready
 * fires with the Wi-Fi network whenever it changes while every required network is present, and
 * unavailable fires whenever one is missing. start must come before any callbacks, and close stops
 * further reports.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

final class CameraNetworkSession implements AutoCloseable {

    private final ConnectivityManager manager;
    private final Handler handler;
    private final Listener listener;
    private final ConnectivityManager.NetworkCallback wifiCallback;
    private final ConnectivityManager.NetworkCallback cellularCallback;
    private Network wifi;
    private Network cellular;
    /**
     * Last network passed to ready. It is cleared on loss, so a recovered network is reported
     * again.
     */
    private Network delivered;
    private boolean requireCellular;
    private boolean wifiRequested;
    private boolean cellularRequested;
    private boolean closed;

    CameraNetworkSession(
            final Context context, final Handler handler, final Listener listener) {
        this.manager = context.getSystemService(ConnectivityManager.class);
        this.handler = handler;
        this.listener = listener;
        wifiCallback = callback(true);
        cellularCallback = callback(false);
    }

    void start(final boolean camera, final boolean requireCellular) {
        this.requireCellular = requireCellular;
        if (!camera) {
            // Without a network camera, there is nothing to request and the caller is told right
            // away, with a null network.
            listener.ready(null);
            return;
        }
        try {
            // Removing the internet capability lets a camera access point without internet still
            // match.
            final var wifiRequest =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
            manager.requestNetwork(wifiRequest, wifiCallback, handler);
            wifiRequested = true;
            if (!requireCellular) return;
            final var cellularRequest =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
            manager.requestNetwork(cellularRequest, cellularCallback, handler);
            cellularRequested = true;
        } catch (final RuntimeException e) {
            listener.unavailable();
            close();
        }
    }

    private ConnectivityManager.NetworkCallback callback(final boolean wifi) {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                // After close, late callbacks change nothing and report nothing.
                if (closed) return;
                if (wifi) {
                    CameraNetworkSession.this.wifi = network;
                } else {
                    CameraNetworkSession.this.cellular = network;
                }
                update();
            }

            @Override
            public void onLost(final Network network) {
                if (closed) return;
                // Only the tracked network is cleared; losing some other network of the same
                // transport keeps the current one.
                if (wifi && network.equals(CameraNetworkSession.this.wifi)) {
                    CameraNetworkSession.this.wifi = null;
                }
                if (!wifi && network.equals(CameraNetworkSession.this.cellular)) {
                    CameraNetworkSession.this.cellular = null;
                }
                update();
            }

            @Override
            public void onUnavailable() {
                if (!closed) listener.unavailable();
            }
        };
    }

    private void update() {
        // unavailable may fire repeatedly. For example, if cellular is lost while Wi-Fi stays,
        // delivered is reset, and when cellular returns, ready fires again with the same Wi-Fi.
        if (wifi == null || requireCellular && cellular == null) {
            delivered = null;
            listener.unavailable();
        } else if (!wifi.equals(delivered)) {
            delivered = wifi;
            listener.ready(delivered);
        }
    }

    @Override
    public void close() {
        closed = true;
        if (wifiRequested) {
            try {
                manager.unregisterNetworkCallback(wifiCallback);
            } catch (final IllegalArgumentException ignored) {
                // Callback was never successfully registered.
            }
        }
        if (cellularRequested) {
            try {
                manager.unregisterNetworkCallback(cellularCallback);
            } catch (final IllegalArgumentException ignored) {
                // Callback was never successfully registered.
            }
        }
        // Clearing the flags makes a second close do nothing.
        wifiRequested = false;
        cellularRequested = false;
    }

    interface Listener {
        void ready(Network wifi);

        void unavailable();
    }
}
