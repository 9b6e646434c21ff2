/*
 * Tracks the one camera stream allowed per process through a static slot holding a Lease. acquire
 * claims the slot or fails; the lease holder reports state changes and frames, which are folded
 * into an immutable Snapshot read by snapshot(); close frees the slot. Reports from a lease that
 * no longer holds the slot are ignored.
 */
package eu.pelnemex.conversations.camera;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicReference;

public final class CameraRuntime {
    public enum State {
        IDLE,
        CONNECTING,
        STREAMING,
        NO_FRAMES,
        ERROR
    }

    public record Snapshot(State state, CameraProfile profile, long frames, long lastFrameMs) {
        /**
         * True only while streaming with at least one frame less than 3 s old, e.g. lastFrameMs
         * 10000 and now 12500 gives 2500 < 3000, true; at 13000 it is false.
         */
        public boolean hasFreshFrames() {
            return state == State.STREAMING
                    && frames > 0
                    && SystemClock.elapsedRealtime() - lastFrameMs < 3_000L;
        }
    }

    public static final class Lease implements AutoCloseable {
        private final AtomicReference<Snapshot> snapshot;

        private Lease(final CameraProfile profile) {
            // A new lease starts as CONNECTING with no frames and no frame time.
            this.snapshot = new AtomicReference<>(new Snapshot(State.CONNECTING, profile, 0, 0));
        }

        public void state(final State state) {
            // A lease that was closed or replaced cannot change what snapshot() reports.
            if (ACTIVE.get() != this) return;
            snapshot.updateAndGet(
                    current ->
                            new Snapshot(
                                    state,
                                    current.profile(),
                                    current.frames(),
                                    current.lastFrameMs()));
        }

        /**
         * Each frame forces STREAMING, so an earlier NO_FRAMES or ERROR is overwritten by the next
         * frame that arrives.
         */
        public void frame() {
            if (ACTIVE.get() != this) return;
            snapshot.updateAndGet(
                    current ->
                            new Snapshot(
                                    State.STREAMING,
                                    current.profile(),
                                    current.frames() + 1,
                                    SystemClock.elapsedRealtime()));
        }

        @Override
        public void close() {
            // compareAndSet only frees the slot if this lease still holds it, so closing twice
            // cannot release a newer lease.
            ACTIVE.compareAndSet(this, null);
        }
    }

    private static final AtomicReference<Lease> ACTIVE = new AtomicReference<>();

    private CameraRuntime() {}

    public static boolean isInUse() {
        return ACTIVE.get() != null;
    }

    public static Snapshot snapshot() {
        final var active = ACTIVE.get();
        return active == null
                ? new Snapshot(State.IDLE, null, 0, 0)
                : active.snapshot.get();
    }

    public static Lease acquire(final CameraProfile profile) {
        final var lease = new Lease(profile);
        // Fails with IllegalStateException while any lease is held; the caller must close the
        // lease to free the slot.
        if (!ACTIVE.compareAndSet(null, lease)) {
            throw new IllegalStateException("Camera already in use");
        }
        return lease;
    }
}
