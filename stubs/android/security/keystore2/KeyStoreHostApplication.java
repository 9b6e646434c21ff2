/*
 * Stand-in for the platform's process start on a JVM host (Robolectric): a device installs the
 * "AndroidKeyStore" provider in every app process before the app's code runs, so this Application
 * installs AndroidKeyStoreStandIn when the host creates the app, and otherwise is the plain
 * Application.
 */
package android.security.keystore2;

import android.app.Application;

public class KeyStoreHostApplication extends Application {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        super.onCreate();
    }
}
