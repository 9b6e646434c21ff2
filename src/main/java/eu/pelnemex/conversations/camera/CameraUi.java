/*
 * Maps runtime states to string resources and works out which runtime permissions a call needs,
 * asking for the camera permission only when the relevant profile requires it.
 */
package eu.pelnemex.conversations.camera;

import android.Manifest;
import android.content.Context;

import dev.fieldcall.android.R;

import java.util.ArrayList;
import java.util.List;

public final class CameraUi {
    private CameraUi() {}

    public static int statusText(final CameraRuntime.State state) {
        return switch (state) {
            case IDLE -> R.string.camera_idle;
            case CONNECTING -> R.string.camera_connecting;
            case STREAMING -> R.string.camera_streaming;
            case NO_FRAMES -> R.string.camera_no_frames;
            case ERROR -> R.string.camera_error;
        };
    }

    /**
     * Audio and Bluetooth are always requested; the camera permission is added only when the call
     * uses the camera and requiresCamera agrees.
     */
    public static List<String> callPermissions(final Context context, final boolean useCamera) {
        final var permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (useCamera && requiresCamera(context)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        return permissions;
    }

    /**
     * Prefers the profile of the running stream, then the saved active profile; when the stored
     * source name can't be parsed, the camera permission is requested anyway.
     */
    public static boolean requiresCamera(final Context context) {
        try {
            var profile = CameraRuntime.snapshot().profile();
            if (profile == null) profile = new CameraSettings(context).profile();
            return profile.requiresCameraPermission();
        } catch (final IllegalArgumentException invalidProfile) {
            return true;
        }
    }
}
