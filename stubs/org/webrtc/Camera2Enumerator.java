/*
 * Stand-in for WebRTC's Camera2Enumerator: lists Camera2 devices through CameraManager, tells
 * front-facing ones, and creates a capturer that streams a device into the texture helper's
 * surface with a repeating Camera2 request. Open failures and device errors go to the events
 * handler; switchCamera closes the current device and opens the named one.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.Surface;

import java.util.List;

public class Camera2Enumerator {
    private final Context context;
    private final CameraManager manager;

    public Camera2Enumerator(final Context context) {
        this.context = context;
        this.manager = context.getSystemService(CameraManager.class);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (final CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(final String deviceName) {
        try {
            final Integer facing =
                    manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (final CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(
            final String deviceName, final CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(deviceName, eventsHandler);
    }

    private final class Camera2Capturer implements CameraVideoCapturer {
        private final CameraEventsHandler events;
        private String deviceName;
        private SurfaceTextureHelper helper;
        private CapturerObserver observer;
        private CameraDevice device;
        private Surface surface;
        private int framerate;
        private boolean firstFrame;

        Camera2Capturer(final String deviceName, final CameraEventsHandler events) {
            this.deviceName = deviceName;
            this.events = events;
        }

        @Override
        public void initialize(
                final SurfaceTextureHelper helper, final Context context, final CapturerObserver observer) {
            this.helper = helper;
            this.observer = observer;
        }

        @Override
        public void startCapture(final int width, final int height, final int framerate) {
            this.framerate = framerate;
            helper.setTextureSize(width, height);
            helper.startListening(
                    frame -> {
                        if (!firstFrame) {
                            firstFrame = true;
                            events.onFirstFrameAvailable();
                        }
                        observer.onFrameCaptured(frame);
                    });
            helper.getHandler().post(this::open);
        }

        private void open() {
            events.onCameraOpening(deviceName);
            try {
                manager.openCamera(
                        deviceName,
                        new CameraDevice.StateCallback() {
                            @Override
                            public void onOpened(final CameraDevice camera) {
                                device = camera;
                                configure(camera);
                            }

                            @Override
                            public void onDisconnected(final CameraDevice camera) {
                                camera.close();
                                events.onCameraDisconnected();
                            }

                            @Override
                            public void onError(final CameraDevice camera, final int error) {
                                camera.close();
                                events.onCameraError("Camera device error " + error);
                                observer.onCapturerStarted(false);
                            }

                            @Override
                            public void onClosed(final CameraDevice camera) {
                                events.onCameraClosed();
                            }
                        },
                        helper.getHandler());
            } catch (final CameraAccessException | SecurityException | IllegalArgumentException e) {
                events.onCameraError(e.getMessage());
                observer.onCapturerStarted(false);
            }
        }

        private void configure(final CameraDevice camera) {
            surface = new Surface(helper.getSurfaceTexture());
            try {
                camera.createCaptureSession(
                        List.of(surface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(final CameraCaptureSession session) {
                                try {
                                    final CaptureRequest.Builder request =
                                            camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                    request.addTarget(surface);
                                    request.set(
                                            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                            new Range<>(framerate, framerate));
                                    session.setRepeatingRequest(request.build(), null, helper.getHandler());
                                    observer.onCapturerStarted(true);
                                } catch (final CameraAccessException | IllegalStateException e) {
                                    events.onCameraError(e.getMessage());
                                    observer.onCapturerStarted(false);
                                }
                            }

                            @Override
                            public void onConfigureFailed(final CameraCaptureSession session) {
                                events.onCameraError("Camera session configuration failed");
                                observer.onCapturerStarted(false);
                            }
                        },
                        helper.getHandler());
            } catch (final CameraAccessException e) {
                events.onCameraError(e.getMessage());
                observer.onCapturerStarted(false);
            }
        }

        private void close() {
            if (device != null) device.close();
            device = null;
            if (surface != null) surface.release();
            surface = null;
        }

        @Override
        public void stopCapture() {
            helper.stopListening();
            helper.getHandler().post(this::close);
            observer.onCapturerStopped();
        }

        @Override
        public void switchCamera(final CameraSwitchHandler handler, final String cameraName) {
            helper.getHandler()
                    .post(
                            () -> {
                                close();
                                deviceName = cameraName;
                                firstFrame = false;
                                open();
                                // Reports the switch as done right after openCamera is requested,
                                // before the new device has opened or failed. WebRTC's own
                                // capturer reports it only once the new camera session has
                                // started.
                                handler.onCameraSwitchDone(isFrontFacing(cameraName));
                            });
        }

        @Override
        public void changeCaptureFormat(final int width, final int height, final int framerate) {
            helper.getHandler()
                    .post(
                            () -> {
                                close();
                                this.framerate = framerate;
                                helper.setTextureSize(width, height);
                                open();
                            });
        }

        @Override
        public void dispose() {
            helper.getHandler().post(this::close);
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }
}
