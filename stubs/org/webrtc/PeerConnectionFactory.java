/*
 * Stand-in for WebRTC's PeerConnectionFactory, limited to what the camera preview uses: one-time
 * initialization with options, a builder, and creation of video sources and tracks. Like the real
 * factory, building one before initialize, or using one after dispose, fails.
 */
package org.webrtc;

import android.content.Context;

/**
 * Initialization only stores its options: no native library loads, and the context and field
 * trials are never applied. Unlike the real factory, createVideoSource ignores isScreencast and
 * createVideoTrack drops the id.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initialized;
    private boolean disposed;

    private PeerConnectionFactory() {}

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;

        private InitializationOptions(final Context applicationContext, final String fieldTrials) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
        }

        public static Builder builder(final Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";

            Builder(final Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(final String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials);
            }
        }
    }

    public static class Builder {
        private Builder() {}

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a"
                                + " PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(final InitializationOptions options) {
        initialized = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public VideoSource createVideoSource(final boolean isScreencast) {
        checkFactoryExists();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(final String id, final VideoSource source) {
        checkFactoryExists();
        return new VideoTrack(id, source);
    }

    public void dispose() {
        checkFactoryExists();
        disposed = true;
    }

    private void checkFactoryExists() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
