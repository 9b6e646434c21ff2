/*
 * The service that stays running while trusted calls are armed. Arming does no more than this:
 * isArmed reports whether it runs, which blocks camera changes elsewhere; it turns true when the
 * service is started and false when it is destroyed.
 */
package eu.pelnemex.conversations.camera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class TrustedCallService extends Service {
    private static volatile boolean armed;

    public static boolean isArmed() {
        return armed;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        armed = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        armed = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
