/*
 * Keeps a capped list of saved camera configurations as one JSON array in the private
 * "camera_control" preferences, next to flat keys that mirror whichever entry is active. Every
 * read goes through list(), which first runs migrate() to turn a lone older flat configuration
 * into a one-entry list. save, activate and delete each change the array, the flat keys and the
 * trusted set in a single commit under one static lock. Entries are found by id or by identity(),
 * so saving a profile whose identity is already stored replaces that entry and keeps its id.
 * Writes are refused while a camera lease is held or the trusted call service is armed.
 */
package eu.pelnemex.conversations.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class CameraProfileStore {
    /**
     * Static, so every instance in the process shares it; Java monitors are reentrant, which lets
     * save and delete call list(), forProfile and activeId while already holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * The mere presence of this key marks migration as done, so migrate() returns at once on every
     * later call.
     */
    private static final String SAVED = "saved_cameras_v1";
    /**
     * Only adding a new identity counts against this cap; replacing an existing entry is still
     * allowed when 64 are stored.
     */
    private static final int MAX = 64;

    public record Saved(
            String id,
            String name,
            CameraProfile profile,
            String username,
            String encryptedPassword,
            boolean autoMinimize) {
        /**
         * Produces the entry's key in the trusted_cameras set; for ids from UUID.randomUUID(),
         * which are lowercase hex, the result passes isProfileKey.
         */
        public String key() {
            return "profile:" + id;
        }
    }

    private final SharedPreferences prefs;

    public CameraProfileStore(Context context) {
        // Same file as CameraSettings, so the flat keys written by writeActive are the ones
        // CameraSettings.profile() reads back.
        prefs = context.getSharedPreferences("camera_control", Context.MODE_PRIVATE);
    }

    public static boolean isProfileKey(final String key) {
        // matches() must cover the whole string, so only the prefix followed by a lowercase
        // hyphenated UUID passes; uppercase hex or extra text fails.
        return key != null
                && key.matches("profile:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    public static String identity(final CameraProfile profile) {
        final var id = switch (profile.source()) {
            case LOOKCAM -> Arrays.toString(LookCamProtocol.deviceId(profile.cameraId()));
            case FTYCAM -> Arrays.toString(FtyCamProtocol.deviceId(profile.cameraId()));
            case RTSP, MJPEG -> profile.endpoint();
            default -> profile.cameraId();
        };
        return profile.source().name() + "\n" + id;
    }

    /**
     * Rebuilds each entry field by field from the stored array; one entry with a missing field or
     * an unknown source name makes the whole read fail.
     */
    public List<Saved> list() {
        synchronized (LOCK) {
            migrate();
            try {
                final var root = JsonParser.parseString(prefs.getString(SAVED, "[]"))
                        .getAsJsonArray();
                final var result = new ArrayList<Saved>();
                for (final var item : root) {
                    final var object = item.getAsJsonObject();
                    result.add(new Saved(
                            object.get("id").getAsString(),
                            object.get("name").getAsString(),
                            new CameraProfile(
                                    CameraProfile.Source.valueOf(
                                            object.get("source").getAsString()),
                                    object.get("endpoint").getAsString(),
                                    object.get("camera_id").getAsString(),
                                    object.get("height").getAsInt(),
                                    object.get("fps").getAsInt(),
                                    object.get("rotation").getAsInt(),
                                    object.get("cellular").getAsBoolean()),
                            object.get("username").getAsString(),
                            object.get("password").getAsString(),
                            object.get("auto_minimize").getAsBoolean()));
                }
                // Unmodifiable, so callers that edit the list (save, delete) copy it into an
                // ArrayList first.
                return List.copyOf(result);
            } catch (final RuntimeException e) {
                // Wraps any parse or field error, such as a null from get() leading to a
                // NullPointerException or an unknown enum name from valueOf.
                throw new IllegalStateException("Saved cameras could not be read");
            }
        }
    }

    // The sole synchronized caller, list(), holds LOCK before delegating here.
    private void migrate() {
        // Runs at most once per successful commit, because every path below writes SAVED.
        if (prefs.contains(SAVED)) return;
        final var editor = prefs.edit();
        // No older "source" key means nothing to migrate; an empty array is stored so later calls
        // skip straight past.
        if (!prefs.contains("source")) {
            commit(editor.putString(SAVED, "[]"));
            return;
        }
        // These defaults match the ones in CameraSettings.profile(), so the migrated entry equals
        // what the app was already using.
        final var profile =
                new CameraProfile(
                        CameraProfile.Source.valueOf(
                                prefs.getString("source", CameraProfile.Source.PHONE.name())),
                        prefs.getString("endpoint", ""),
                        prefs.getString("camera_id", ""),
                        prefs.getInt("height", 720),
                        prefs.getInt("fps", 25),
                        prefs.getInt("rotation", 0),
                        prefs.getBoolean("cellular", false));
        // The older password value is copied unchanged into encryptedPassword.
        final var migrated =
                new Saved(
                        UUID.randomUUID().toString(),
                        defaultName(profile),
                        profile,
                        prefs.getString("username", ""),
                        prefs.getString("password", ""),
                        prefs.getBoolean("auto_minimize", false));
        // Copied because the set returned by getStringSet must not be modified in place.
        final var trusted =
                new HashSet<>(
                        prefs.getStringSet("trusted_cameras", Collections.emptySet()));
        // The older "configured" marker is replaced by this entry's key, e.g. "profile:" plus the
        // new UUID, so trust carries over to the migrated camera.
        if (trusted.remove("configured")) trusted.add(migrated.key());
        // Flat keys are left as they are, since they already describe the migrated entry that
        // becomes active here.
        commit(
                editor.putString(SAVED, encode(List.of(migrated)))
                        .putString("active_camera_id", migrated.id())
                        .putStringSet("trusted_cameras", trusted));
    }

    public String activeId() {
        // Called only for its migration step, so active_camera_id exists whenever older data did;
        // returns "" when nothing is active.
        list();
        return prefs.getString("active_camera_id", "");
    }

    public Saved find(final String id) {
        // Returns null when no entry has this id, including when id is null.
        return list().stream().filter(item -> item.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Returns the first entry with the same identity() string, or null; each call parses the whole
     * stored list again.
     */
    public Saved forProfile(final CameraProfile profile) {
        final var value = identity(profile);
        return list().stream()
                .filter(item -> identity(item.profile()).equals(value))
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds or replaces an entry and makes it the active camera, returning what was stored; the
     * password is stored exactly as passed.
     */
    public Saved save(
            final CameraProfile profile,
            final String requestedName,
            final String username,
            final String password,
            final boolean autoMinimize) {
        final Saved saved;
        synchronized (LOCK) {
            // Checked before any read so nothing is changed while the camera is running.
            checkEditable();
            final var current = new ArrayList<>(list());
            // A match here decides both the id that is reused and whether the cap applies.
            final var existing = forProfile(profile);
            if (existing == null && current.size() >= MAX) {
                throw new IllegalStateException("Camera limit reached");
            }
            // Null or blank keeps the existing name, or falls back to defaultName for a new entry;
            // otherwise the trimmed text is used, e.g. "  Door  " becomes "Door".
            final var name =
                    requestedName == null || requestedName.isBlank()
                            ? existing == null ? defaultName(profile) : existing.name()
                            : requestedName.trim();
            // Also applies to generated default names, so a long cameraId can make saving fail.
            if (name.length() > 80 || name.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Invalid camera name");
            }
            // Non-network profiles never keep credentials, whatever the caller passed.
            saved =
                    new Saved(
                            existing == null ? UUID.randomUUID().toString() : existing.id(),
                            name,
                            profile,
                            profile.isNetwork() ? username : "",
                            profile.isNetwork() ? password : "",
                            autoMinimize);
            // Removing by id and appending moves a replaced entry to the end of the list.
            current.removeIf(item -> item.id().equals(saved.id()));
            current.add(saved);
            // Activating and rewriting the list in one commit means a failure leaves both
            // unchanged.
            commit(
                    writeActive(prefs.edit(), saved)
                            .putString(SAVED, encode(current)));
        }
        return saved;
    }

    /**
     * Switches the active camera by rewriting only the flat keys; the saved list is not touched,
     * and an unknown id throws.
     */
    public void activate(final String id) {
        synchronized (LOCK) {
            checkEditable();
            final var selected = find(id);
            if (selected == null) throw new IllegalArgumentException("Camera not found");
            commit(writeActive(prefs.edit(), selected));
        }
    }

    /**
     * Deleting an id that is not stored still commits, leaving the list as it was.
     */
    public void delete(final String id) {
        synchronized (LOCK) {
            checkEditable();
            // The active entry must stay, because the flat keys and active_camera_id still point
            // at it.
            if (activeId().equals(id)) {
                throw new IllegalStateException("Choose another active camera first");
            }
            final var current = new ArrayList<>(list());
            current.removeIf(item -> item.id().equals(id));
            final var trusted =
                    new HashSet<>(
                            prefs.getStringSet("trusted_cameras", Collections.emptySet()));
            // Drops this camera's trust marker so a later entry cannot inherit it.
            trusted.remove("profile:" + id);
            commit(
                    prefs.edit()
                            .putString(SAVED, encode(current))
                            .putStringSet("trusted_cameras", trusted));
        }
    }

    /**
     * Shared guard for every write: a held camera lease or an armed trusted call blocks changes.
     */
    private static void checkEditable() {
        if (CameraRuntime.isInUse() || TrustedCallService.isArmed()) {
            throw new IllegalStateException("Camera is in use");
        }
    }

    /**
     * commit() writes synchronously and returns false on failure, which is turned into an
     * exception so callers never assume a write that did not happen.
     */
    private static void commit(final SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException("Could not save cameras");
    }

    /**
     * Copies one entry into the flat keys that CameraSettings reads as the active configuration.
     */
    private static SharedPreferences.Editor writeActive(
            final SharedPreferences.Editor editor, final Saved camera) {
        final var profile = camera.profile();
        return editor.putString("active_camera_id", camera.id())
                .putString("source", profile.source().name())
                .putString("endpoint", profile.endpoint())
                .putString("camera_id", profile.cameraId())
                .putInt("height", profile.height())
                .putInt("fps", profile.fps())
                .putInt("rotation", profile.rotation())
                .putBoolean("cellular", profile.cellularInternet())
                .putString("username", camera.username())
                .putString("password", camera.encryptedPassword())
                .putBoolean("auto_minimize", camera.autoMinimize());
    }

    private static String defaultName(final CameraProfile profile) {
        return profile.source().name()
                + (profile.cameraId().isEmpty()
                        ? profile.endpoint().isEmpty()
                                ? ""
                                : host(profile.endpoint())
                        : " " + profile.cameraId());
    }

    /**
     * A space and the endpoint's host, or "" when the endpoint, such as one left over from another
     * source, is not an address with a host.
     */
    private static String host(final String endpoint) {
        try {
            final var host = new URI(endpoint).getHost();
            return host == null ? "" : " " + host;
        } catch (final URISyntaxException e) {
            return "";
        }
    }

    /**
     * Field names here must match the ones list() reads, or saved entries become unreadable.
     */
    private static String encode(final List<Saved> cameras) {
        final var root = new JsonArray();
        for (final var camera : cameras) {
            final var profile = camera.profile();
            final var object = new JsonObject();
            object.addProperty("id", camera.id());
            object.addProperty("name", camera.name());
            object.addProperty("source", profile.source().name());
            object.addProperty("endpoint", profile.endpoint());
            object.addProperty("camera_id", profile.cameraId());
            object.addProperty("height", profile.height());
            object.addProperty("fps", profile.fps());
            object.addProperty("rotation", profile.rotation());
            object.addProperty("cellular", profile.cellularInternet());
            object.addProperty("username", camera.username());
            object.addProperty("password", camera.encryptedPassword());
            object.addProperty("auto_minimize", camera.autoMinimize());
            root.add(object);
        }
        return root.toString();
    }
}
