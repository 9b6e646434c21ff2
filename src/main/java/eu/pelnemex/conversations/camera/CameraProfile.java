/*
 * Holds one validated camera configuration. The compact constructor normalizes text fields,
 * accepts only the allowed resolutions, frame rates and rotations, and checks addresses or device
 * ids per source, so every instance, including copies, meets these rules.
 */
package eu.pelnemex.conversations.camera;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public record CameraProfile(
        Source source,
        String endpoint,
        String cameraId,
        int height,
        int fps,
        int rotation,
        boolean cellularInternet) {

    public CameraProfile {
        if (source == null) throw new IllegalArgumentException("Missing source");
        // Null text becomes empty, and endpoints are trimmed before validation.
        endpoint = endpoint == null ? "" : endpoint.trim();
        cameraId = cameraId == null ? "" : cameraId;
        if (height != 480 && height != 720) {
            throw new IllegalArgumentException("Invalid resolution");
        }
        if (fps != 15 && fps != 25 && fps != 30) {
            throw new IllegalArgumentException("Invalid frame rate");
        }
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Invalid rotation");
        }
        if (source == Source.RTSP || source == Source.MJPEG) validateEndpoint(source, endpoint);
        // Device ids are validated by encoding them, which throws on bad input. Endpoints are
        // cleared because these sources are found by device id.
        if (source == Source.LOOKCAM) {
            LookCamProtocol.deviceId(cameraId);
            endpoint = "";
        }
        if (source == Source.FTYCAM) {
            FtyCamProtocol.deviceId(cameraId);
            endpoint = "";
        }
        // cellularInternet is forced to false for PHONE and USB_CAMERA2, matching isNetwork.
        cellularInternet =
                cellularInternet
                        && (source == Source.RTSP
                                || source == Source.MJPEG
                                || source == Source.LOOKCAM
                                || source == Source.FTYCAM);
    }

    public static CameraProfile defaults() {
        return new CameraProfile(Source.PHONE, "", "", 720, 25, 0, false);
    }

    public boolean isNetwork() {
        return source == Source.RTSP
                || source == Source.MJPEG
                || source == Source.LOOKCAM
                || source == Source.FTYCAM;
    }

    public boolean requiresCameraPermission() {
        return !isNetwork();
    }

    /**
     * Only 16:9 sizes exist: 720 gives 1280 and 480 gives 640.
     */
    public int width() {
        return height == 720 ? 1280 : 640;
    }

    /**
     * Throws IllegalArgumentException on rejection. RTSP needs the rtsp scheme and MJPEG needs
     * http or https; any other source always fails.
     */
    public static void validateEndpoint(final Source source, final String value) {
        try {
            final var uri = new URI(value);
            final var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            final var schemeValid =
                    source == Source.RTSP
                            ? scheme.equals("rtsp")
                            : source == Source.MJPEG
                                    && (scheme.equals("http") || scheme.equals("https"));
            // User info is refused, so credentials cannot sit inside the address. A missing port
            // (-1) is allowed, while port 0 and ports above 65535 are not.
            if (!schemeValid
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getFragment() != null
                    || uri.getPort() > 65535
                    || uri.getPort() == 0) {
                throw new IllegalArgumentException("Invalid stream address; use separate credentials");
            }
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException("Invalid stream address");
        }
    }

    public enum Source {
        PHONE,
        RTSP,
        MJPEG,
        USB_CAMERA2,
        LOOKCAM,
        FTYCAM
    }
}
