/*
 * Keeps the CPU awake during a video stream with a partial wake lock held as a 60-second lease.
 * Callers renew it through keepAlive. If renewals stop, the lease runs out on its own, and close
 * releases it at once.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

final class CameraPowerSession implements AutoCloseable {

    private static final long LEASE_MS = 60_000L;
    private static final long RENEW_AFTER_MS = 15_000L;
    private final PowerManager.WakeLock cpu;
    private long renewedAt;
    private boolean closed;

    CameraPowerSession(final Context context) {
        final var power = context.getSystemService(PowerManager.class);
        cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fieldcall:video-stream");
        cpu.setReferenceCounted(false);
        keepAlive();
    }

    synchronized void keepAlive() {
        final long now = SystemClock.elapsedRealtime();
        if (closed) return;
        // A call 10 s after renewal does nothing; a call at 16 s re-acquires for another 60 s.
        // Without reference counting, one release still frees it.
        if (cpu.isHeld() && now - renewedAt < RENEW_AFTER_MS) return;
        cpu.acquire(LEASE_MS);
        renewedAt = now;
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (cpu.isHeld()) cpu.release();
    }
}
