/*
 * Wraps a WebRTC VideoSource fed by one capturer chosen from the profile's source type, and
 * reports status through a CameraRuntime lease. initialize creates the texture helper and source
 * and builds the capturer; start and stop control capture; selectProfile swaps capturer and lease
 * in place; close tears everything down. A generation counter stamps each capturer's observer, so
 * callbacks from a replaced capturer are dropped. Real frames are forwarded with the profile
 * rotation added. A one-second watchdog on the helper's handler keeps the power session alive, and
 * after three seconds without frames it marks NO_FRAMES and pushes a black frame.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class ManagedVideoSource implements AutoCloseable {
    private final Context context;
    /**
     * Acquired in the constructor, so close must run even if initialize never does; replaced by
     * selectProfile.
     */
    private CameraRuntime.Lease lease;
    private volatile CameraProfile profile;
    private VideoSource source;
    private SurfaceTextureHelper helper;
    private VideoCapturer capturer;
    private String deviceId;
    /**
     * Set by start and cleared by stop; gates frame forwarding and watchdog rescheduling.
     */
    private volatile boolean capturing;
    private boolean front;
    /**
     * Phone camera ids available for switching; empty for every other source, which makes
     * canSwitch false.
     */
    private List<String> phoneCameras = Collections.emptyList();
    private volatile CameraPowerSession power;
    private volatile int generation;
    private boolean closed;
    /**
     * Elapsed-realtime time of the last real frame; start resets it, which gives a fresh camera
     * three seconds of grace.
     */
    private volatile long lastFrameMs;
    private final Runnable watchdog =
            new Runnable() {
                @Override
                public void run() {
                    // Once capture stops, the watchdog does not reschedule itself.
                    if (!capturing) return;
                    CameraPowerSession keepAlive = power;
                    if (keepAlive != null) keepAlive.keepAlive();
                    // Example: with the last frame at 10 000 ms, the tick at 13 000 ms sends
                    // black. Black frames do not update lastFrameMs, so each later tick repeats
                    // this until a real frame arrives.
                    if (SystemClock.elapsedRealtime() - lastFrameMs >= 3_000) {
                        // An ERROR state is not overwritten with NO_FRAMES.
                        if (CameraRuntime.snapshot().state() != CameraRuntime.State.ERROR)
                            lease.state(CameraRuntime.State.NO_FRAMES);
                        // Always 640x480 whatever the profile; Y 16 with U and V 128 is black in
                        // limited-range YUV.
                        JavaI420Buffer black = JavaI420Buffer.allocate(640, 480);
                        fill(black.getDataY(), (byte) 16);
                        fill(black.getDataU(), (byte) 128);
                        fill(black.getDataV(), (byte) 128);
                        VideoFrame frame = new VideoFrame(black, 0, System.nanoTime());
                        try {
                            source.getCapturerObserver().onFrameCaptured(frame);
                        } finally {
                            frame.release();
                        }
                    }
                    helper.getHandler().postDelayed(this, 1_000);
                }
            };

    public ManagedVideoSource(Context context, CameraProfile profile) {
        this.context = context.getApplicationContext();
        this.profile = profile;
        // A failure here leaves nothing to dispose yet.
        this.lease = CameraRuntime.acquire(profile);
    }

    public void initialize(PeerConnectionFactory factory, EglBase.Context eglContext) {
        try {
            helper = SurfaceTextureHelper.create("external-camera-frames", eglContext);
            if (helper == null) throw new IllegalStateException("Camera EGL unavailable");
            source = factory.createVideoSource(false);
            configureOutputFormat(source, profile);
            initializeCapturer();
        } catch (RuntimeException e) {
            close();
            throw new IllegalStateException("Selected camera source could not be initialized");
        }
    }

    private void initializeCapturer() {
        // Captured by the observer below so its callbacks can tell whether this capturer has since
        // been replaced.
        final int captureGeneration = ++generation;
        capturer =
                switch (profile.source()) {
                    case PHONE, USB_CAMERA2 -> createSystemCamera();
                    case RTSP -> new RtspVideoCapturer(profile, lease);
                    case MJPEG -> new MjpegVideoCapturer(profile, lease);
                    case LOOKCAM -> new LookCamVideoCapturer(profile, lease);
                    case FTYCAM -> new FtyCamVideoCapturer(profile, lease);
                };
        capturer.initialize(
                helper,
                context,
                new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean success) {
                        if (captureGeneration != generation) return;
                        if (!success) lease.state(CameraRuntime.State.ERROR);
                        // The source is told the current capturing flag, not the capturer's
                        // success value.
                        source.getCapturerObserver().onCapturerStarted(capturing);
                    }

                    @Override
                    public void onCapturerStopped() {
                        if (captureGeneration != generation) return;
                        // A stop that arrives while still capturing was not requested by stop(),
                        // so it is reported as ERROR instead of being forwarded.
                        if (!capturing) source.getCapturerObserver().onCapturerStopped();
                        else lease.state(CameraRuntime.State.ERROR);
                    }

                    @Override
                    public void onFrameCaptured(VideoFrame frame) {
                        if (!capturing || captureGeneration != generation) return;
                        lastFrameMs = SystemClock.elapsedRealtime();
                        lease.frame();
                        // The extra retain balances rotated.release(), because the rotated frame
                        // wraps the same buffer the caller still owns.
                        frame.getBuffer().retain();
                        VideoFrame rotated = new VideoFrame(frame.getBuffer(),
                                (frame.getRotation() + profile.rotation()) % 360,
                                frame.getTimestampNs());
                        try {
                            source.getCapturerObserver().onFrameCaptured(rotated);
                        } finally {
                            rotated.release();
                        }
                    }
                });
    }

    public synchronized void selectProfile(CameraProfile selected) {
        if (closed) throw new IllegalStateException("Camera is closed");
        stop();
        // Bumped before disposal so any late callbacks from the old capturer are dropped.
        generation++;
        if (capturer != null) capturer.dispose();
        capturer = null;
        lease.close();
        profile = selected;
        lease = CameraRuntime.acquire(selected);
        configureOutputFormat(source, selected);
        // The switching state belongs to the old profile and is rebuilt by createSystemCamera if
        // needed.
        phoneCameras = Collections.emptyList();
        front = false;
        initializeCapturer();
        start();
    }

    static void configureOutputFormat(VideoSource source, CameraProfile profile) {
        // Example: a 1280x720 profile caps output at 921 600 pixels; the 0:0 aspect ratios place
        // no constraint on shape.
        int pixels = profile.width() * profile.height();
        VideoSource.AspectRatio unrestricted = new VideoSource.AspectRatio(0, 0);
        source.adaptOutputFormat(
                unrestricted,
                pixels,
                unrestricted,
                pixels,
                profile.fps());
    }

    private VideoCapturer createSystemCamera() {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        List<String> allowed = new ArrayList<>();
        // USB_CAMERA2 keeps only external lenses; PHONE keeps only non-external ones.
        for (String device : enumerator.getDeviceNames())
            if (isExternal(context, device) == (profile.source() == CameraProfile.Source.USB_CAMERA2))
                allowed.add(device);
        if (allowed.isEmpty()) throw new IllegalStateException("Selected camera type not available");
        // An explicit id must be among the allowed devices. Otherwise the first allowed device is
        // used, and a PHONE profile prefers the first front-facing one.
        if (!profile.cameraId().isEmpty()) {
            if (!allowed.contains(profile.cameraId())) throw new IllegalStateException(
                    "Selected USB camera not available");
            deviceId = profile.cameraId();
        } else {
            deviceId = allowed.get(0);
            if (profile.source() == CameraProfile.Source.PHONE)
                for (String candidate : allowed)
                    if (enumerator.isFrontFacing(candidate)) {
                        deviceId = candidate;
                        break;
                    }
        }
        front = enumerator.isFrontFacing(deviceId);
        phoneCameras = profile.source() == CameraProfile.Source.PHONE ? List.copyOf(allowed) : Collections.emptyList();
        CameraVideoCapturer created =
                enumerator.createCapturer(
                        deviceId,
                        new CameraVideoCapturer.CameraEventsHandler() {
                            @Override
                            public void onCameraError(String error) {
                                // Errors and disconnects mark the lease ERROR; a freeze marks
                                // NO_FRAMES.
                                lease.state(CameraRuntime.State.ERROR);
                            }

                            @Override
                            public void onCameraDisconnected() {
                                lease.state(CameraRuntime.State.ERROR);
                            }

                            @Override
                            public void onCameraFreezed(String error) {
                                lease.state(CameraRuntime.State.NO_FRAMES);
                            }

                            @Override
                            public void onCameraOpening(String cameraName) {}

                            @Override
                            public void onFirstFrameAvailable() {}

                            @Override
                            public void onCameraClosed() {}
                        });
        if (created == null) throw new IllegalStateException("Camera capturer unavailable");
        return created;
    }

    public static boolean isExternal(Context context, String deviceId) {
        try {
            Integer facing =
                    context.getSystemService(CameraManager.class)
                            .getCameraCharacteristics(deviceId)
                            .get(CameraCharacteristics.LENS_FACING);
            // Any exception, such as an unknown id, counts as not external.
            return facing != null && facing == CameraCharacteristics.LENS_FACING_EXTERNAL;
        } catch (Exception ignored) {
            return false;
        }
    }

    public VideoSource source() {
        if (source == null || closed) throw new IllegalStateException("Camera source is not initialized");
        return source;
    }

    public void start() {
        if (closed || capturer == null)
            throw new IllegalStateException("Camera source is not initialized");
        // Calling start while already capturing does nothing.
        if (capturing) return;
        capturing = true;
        lastFrameMs = SystemClock.elapsedRealtime();
        lease.state(CameraRuntime.State.CONNECTING);
        try {
            // The power session is created before capture begins and closed again if starting
            // fails.
            power = new CameraPowerSession(context);
            capturer.startCapture(profile.width(), profile.height(), profile.fps());
            helper.getHandler().postDelayed(watchdog, 1_000);
        } catch (RuntimeException e) {
            if (power != null) power.close();
            power = null;
            capturing = false;
            // A failed start closes the whole source before the exception is rethrown, so it
            // cannot be restarted.
            close();
            throw e;
        }
    }

    /**
     * Fills from the current position to the limit, then rewinds so readers see the whole plane.
     */
    private static void fill(ByteBuffer buffer, byte value) {
        while (buffer.hasRemaining()) buffer.put(value);
        ((Buffer) buffer).rewind();
    }

    public void stop() {
        if (!capturing) return;
        capturing = false;
        // The watchdog is removed before the capturer stops, so no black frame is pushed during
        // shutdown.
        helper.getHandler().removeCallbacks(watchdog);
        try {
            capturer.stopCapture();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        } finally {
            if (power != null) power.close();
            power = null;
            // In the finally, so power is released and the lease goes IDLE even when stopCapture
            // throws.
            lease.state(CameraRuntime.State.IDLE);
        }
    }

    public boolean isFront() {
        return front;
    }

    public boolean canSwitch() {
        // Needs at least two phone cameras.
        return phoneCameras.size() > 1;
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler callback) {
        if (!canSwitch() || !(capturer instanceof CameraVideoCapturer camera)) {
            callback.onCameraSwitchError("Source does not support switching");
            return;
        }
        // Example: with cameras 0 and 1 and deviceId 1, the index is 1 and (1+1)%2 gives 0. If
        // deviceId is missing from the list, indexOf returns -1, so the first camera is picked.
        int index = phoneCameras.indexOf(deviceId);
        String next = phoneCameras.get((index + 1) % phoneCameras.size());
        camera.switchCamera(
                new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean switchedFront) {
                        // deviceId and front change only after the switch succeeds.
                        deviceId = next;
                        front = switchedFront;
                        callback.onCameraSwitchDone(switchedFront);
                    }

                    @Override
                    public void onCameraSwitchError(String error) {
                        // The underlying error text is not passed on.
                        callback.onCameraSwitchError("Camera switch failed");
                    }
                },
                next);
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        // The nested finally blocks dispose the capturer, then the helper, then the source, and
        // finally close the lease, and each step still runs when an earlier one throws.
        try {
            stop();
        } finally {
            try {
                if (capturer != null) capturer.dispose();
            } finally {
                try {
                    if (helper != null) helper.dispose();
                } finally {
                    try {
                        if (source != null) source.dispose();
                    } finally {
                        lease.close();
                    }
                }
            }
        }
    }
}
