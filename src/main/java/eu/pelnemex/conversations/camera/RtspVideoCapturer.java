/*
 * Plays an RTSP camera with MediaPlayer into the shared output surface, whose frames then reach
 * the capturer observer. Each backend start builds a new player on the helper's handler thread for
 * CameraSettings.rtspUri(profile), which carries any saved credentials, and starts it once
 * prepared. Video size changes resize the texture. A player error or the end of the stream marks
 * the lease ERROR; stopBackend releases the player.
 */
package eu.pelnemex.conversations.camera;

import android.media.MediaPlayer;
import android.net.Network;

import java.io.IOException;
import java.security.GeneralSecurityException;

final class RtspVideoCapturer extends TextureVideoCapturer {
    private volatile MediaPlayer player;

    RtspVideoCapturer(final CameraProfile profile, final CameraRuntime.Lease lease) {
        super(profile, lease);
    }

    @Override
    protected void startBackend(final Network network) {
        stopBackend();
        if (!running || network == null) {
            lease.state(CameraRuntime.State.ERROR);
            return;
        }
        lease.state(CameraRuntime.State.CONNECTING);
        final MediaPlayer created = new MediaPlayer();
        player = created;
        try {
            synchronized (surfaceLock) {
                if (surface == null) {
                    stopBackend();
                    return;
                }
                created.setSurface(surface);
            }
            created.setDataSource(context, new CameraSettings(context).rtspUri(profile));
            created.setOnVideoSizeChangedListener(
                    (media, width, height) -> {
                        if (player == media && width > 0 && height > 0) helper.setTextureSize(width, height);
                    });
            created.setOnPreparedListener(
                    media -> {
                        if (player == media) media.start();
                    });
            created.setOnErrorListener(
                    (media, what, extra) -> {
                        if (player == media) lease.state(CameraRuntime.State.ERROR);
                        return true;
                    });
            created.setOnCompletionListener(
                    media -> {
                        if (player == media) lease.state(CameraRuntime.State.ERROR);
                    });
            created.prepareAsync();
        } catch (final IOException | GeneralSecurityException | RuntimeException e) {
            stopBackend();
            lease.state(CameraRuntime.State.ERROR);
        }
    }

    @Override
    protected void stopBackend() {
        if (player == null) return;
        final MediaPlayer stopped = player;
        player = null;
        stopped.release();
    }
}
