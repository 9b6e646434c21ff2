/*
 * Base of the network camera capturers. startCapture sizes the helper's texture, opens an output
 * surface on it whose drawn frames the helper passes to the capturer observer, and asks
 * CameraNetworkSession for the camera Wi-Fi (plus cellular internet when the profile still needs
 * it after CameraNetworkPolicy). Each time that network becomes ready, startBackend runs with it on
 * the helper's handler; when it goes away, stopBackend runs and the lease shows ERROR. stopCapture
 * undoes all of this. Capturers that decode JPEG themselves hand bitmaps on through deliverJpeg.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Network;
import android.view.Surface;

import java.io.IOException;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

abstract class TextureVideoCapturer implements VideoCapturer {
    protected final CameraProfile profile;
    protected final CameraRuntime.Lease lease;
    /**
     * Guards surface, which stopCapture releases while a backend thread may be building a decoder
     * on it.
     */
    protected final Object surfaceLock = new Object();
    protected Context context;
    protected SurfaceTextureHelper helper;
    protected CapturerObserver observer;
    /**
     * True from startCapture until stopCapture.
     */
    protected volatile boolean running;
    /**
     * Output surface on the helper's texture; null while not capturing.
     */
    protected Surface surface;
    private CameraNetworkSession network;

    TextureVideoCapturer(final CameraProfile profile, final CameraRuntime.Lease lease) {
        this.profile = profile;
        this.lease = lease;
    }

    /**
     * Called on the helper's handler with the camera network once it is ready.
     */
    protected abstract void startBackend(Network network);

    /**
     * Called when the network goes away and on stopCapture; must make the running backend stop.
     */
    protected abstract void stopBackend();

    @Override
    public void initialize(
            final SurfaceTextureHelper helper, final Context context, final CapturerObserver observer) {
        this.helper = helper;
        this.context = context;
        this.observer = observer;
    }

    @Override
    public void startCapture(final int width, final int height, final int framerate) {
        running = true;
        helper.setTextureSize(width, height);
        synchronized (surfaceLock) {
            surface = new Surface(helper.getSurfaceTexture());
        }
        helper.startListening(observer::onFrameCaptured);
        observer.onCapturerStarted(true);
        network =
                new CameraNetworkSession(
                        context,
                        helper.getHandler(),
                        new CameraNetworkSession.Listener() {
                            @Override
                            public void ready(final Network wifi) {
                                if (running) startBackend(wifi);
                            }

                            @Override
                            public void unavailable() {
                                stopBackend();
                                if (running) lease.state(CameraRuntime.State.ERROR);
                            }
                        });
        network.start(true, CameraNetworkPolicy.resolve(context, profile).cellularInternet());
    }

    @Override
    public void stopCapture() {
        running = false;
        if (network != null) network.close();
        network = null;
        stopBackend();
        helper.stopListening();
        synchronized (surfaceLock) {
            if (surface != null) surface.release();
            surface = null;
        }
        observer.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        helper.setTextureSize(width, height);
    }

    @Override
    public void dispose() {
        if (running) stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Decodes one JPEG and passes it to the observer as an I420 frame. A JPEG the platform cannot
     * decode throws.
     */
    protected void deliverJpeg(final BitmapFrameConverter converter, final byte[] jpeg) throws IOException {
        final var options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (bitmap == null) throw new IOException("Undecodable camera JPEG");
        try {
            final VideoFrame frame = new VideoFrame(converter.convert(bitmap), 0, System.nanoTime());
            try {
                observer.onFrameCaptured(frame);
            } finally {
                frame.release();
            }
        } finally {
            bitmap.recycle();
        }
    }
}
