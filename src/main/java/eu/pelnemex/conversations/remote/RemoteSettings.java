/*
 * Keeps remote-control settings in a private SharedPreferences file, where each key holds one JSON
 * object sealed and opened through DeviceSecrets. The stored data are per-contact command grants
 * with a timeout, per-contact approved device fingerprints, a readiness flag, a replay ledger of
 * digests and a rolling audit log. Every public accessor reads or rewrites whole JSON objects
 * while holding one static lock, so read-modify-write steps do not interleave. Enabling readiness,
 * approving devices and saving grants require PrivacyLock to be enabled with its vault open.
 * Enabling readiness also needs at least one usable grant, and saving grants needs readiness
 * stopped.
 * Enabling readiness starts RemoteControlService, which stops itself once it is disabled.
 */
package eu.pelnemex.conversations.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import eu.pelnemex.conversations.camera.TrustedCallSettings;
import eu.pelnemex.conversations.privacy.DeviceSecrets;
import eu.pelnemex.conversations.privacy.PrivacyLock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteSettings {
    /**
     * Static, so every instance in the process shares it. This keeps updates such as reserve and
     * audit from losing each other's writes.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;
    private final Context context;

    public RemoteSettings(Context context) {
        // The application context is kept so approveDevices can build TrustedCallSettings later.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("remote_control", Context.MODE_PRIVATE);
    }

    public boolean readinessRequested() {
        synchronized (LOCK) {
            // A missing key reads as an empty object, so readiness defaults to off. Unreadable
            // data throws from read instead of falling back.
            return read("readiness").optBoolean("enabled", false);
        }
    }

    public void enableReadiness() {
        if (!PrivacyLock.enabled() || !PrivacyLock.vaultOpen()) {
            throw new SecurityException("Protected PIN required");
        }
        synchronized (LOCK) {
            // The nested synchronized call to grants() is allowed because Java monitors are
            // reentrant.
            if (grants().isEmpty()) throw new IllegalStateException("No command grants");
            try {
                write("readiness", new JSONObject().put("enabled", true));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        context.startService(new Intent(context, RemoteControlService.class));
    }

    public void disableReadiness() {
        synchronized (LOCK) {
            // commit() is synchronous and reports failure, so a caller is never told readiness was
            // revoked when the removal was not saved.
            if (!prefs.edit().remove("readiness").commit()) {
                throw new IllegalStateException("Readiness revocation failed");
            }
        }
    }

    public Set<String> approvedDevices(String contact) {
        synchronized (LOCK) {
            TreeSet<String> values = new TreeSet<>();
            JSONArray array = read("approved_devices").optJSONArray(contact);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.optString(i));
                }
            }
            // The result is unmodifiable. Set.copyOf does not keep the TreeSet's sorted iteration
            // order.
            return Set.copyOf(values);
        }
    }

    public boolean deviceApproved(final String contact, final String fingerprint) {
        // Stored fingerprints are lowercased by approveDevices, so the lookup lowercases too. An
        // uppercase hex fingerprint then matches its stored form.
        return fingerprint != null && approvedDevices(contact).contains(fingerprint.toLowerCase(Locale.ROOT));
    }

    public boolean managesDevices(final String contact) {
        synchronized (LOCK) {
            // True even for an empty array. Approving an empty set therefore marks the contact as
            // managed with no device approved, and deviceApproved returns false for any
            // fingerprint.
            return read("approved_devices").has(contact);
        }
    }

    public void approveDevices(final String contact, final Set<String> fingerprints) {
        if (!PrivacyLock.enabled() || !PrivacyLock.vaultOpen()) {
            throw new SecurityException("Protected PIN required");
        }
        synchronized (LOCK) {
            // An empty set skips the grant and trusted-contact check, so clearing a contact's
            // approvals only needs the open vault.
            if (!fingerprints.isEmpty()
                    && (!grants().containsKey(contact)
                            || !new TrustedCallSettings(context).contacts().contains(contact))) {
                throw new SecurityException("Trusted contact and command grant required");
            }
            try {
                final JSONArray array = new JSONArray();
                for (final String fingerprint : fingerprints) {
                    // Accepts 64 hex digits, or "05" followed by 64 hex digits (66 characters).
                    // One bad entry aborts the whole call before anything is written.
                    if (fingerprint == null
                            || !fingerprint.matches("(?:[0-9a-fA-F]{64}|05[0-9a-fA-F]{64})")) {
                        throw new IllegalArgumentException("Invalid fingerprint");
                    }
                    array.put(fingerprint.toLowerCase(Locale.ROOT));
                }
                // Only this contact's entry is replaced. Other contacts' approvals are written
                // back unchanged.
                final JSONObject object = read("approved_devices");
                object.put(contact, array);
                write("approved_devices", object);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private JSONObject read(String key) {
        try {
            String value = prefs.getString(key, null);
            // A missing key yields an empty object. Any failure to open, decode or parse becomes
            // an IllegalStateException.
            return value == null ? new JSONObject() : new JSONObject(new String(DeviceSecrets.open(value), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Remote settings unavailable", e);
        }
    }

    private void write(String key, JSONObject value) {
        try {
            // The "Save failed" exception is caught by the handler below, so a false commit
            // surfaces wrapped as "Remote settings save failed".
            if (!prefs.edit().putString(key, DeviceSecrets.seal(value.toString().getBytes(StandardCharsets.UTF_8))).commit()) {
                throw new IllegalStateException("Save failed");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Remote settings save failed", e);
        }
    }

    public Map<String, Set<RemoteCommand>> grants() {
        synchronized (LOCK) {
            TreeMap<String, Set<RemoteCommand>> out = new TreeMap<>();
            // Grants live under "config" as an object mapping each contact to an array of wire
            // names.
            JSONObject grants = read("config").optJSONObject("grants");
            if (grants == null) return out;
            Iterator<String> contacts = grants.keys();
            while (contacts.hasNext()) {
                String contact = contacts.next();
                EnumSet<RemoteCommand> values = EnumSet.noneOf(RemoteCommand.class);
                JSONArray array = grants.optJSONArray(contact);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        RemoteCommand command = RemoteCommand.parse(array.optString(i));
                        // Entries for which parse yields null are dropped instead of failing the
                        // read.
                        if (command != null) {
                            values.add(command);
                        }
                    }
                }
                // Contacts with no recognised command are left out, so an empty result means no
                // usable grant at all.
                if (!values.isEmpty()) {
                    out.put(contact, Set.copyOf(values));
                }
            }
            return out;
        }
    }

    public int seconds() {
        synchronized (LOCK) {
            JSONObject object = read("config");
            int seconds = object.optInt("seconds", 15);
            // Only 15, 30 or 60 are kept. For example, a stored 45 or a missing value reads as 15.
            return seconds == 15 || seconds == 30 || seconds == 60 ? seconds : 15;
        }
    }

    public void save(Map<String, Set<RemoteCommand>> grants, int seconds) {
        if (!PrivacyLock.enabled() || !PrivacyLock.vaultOpen()) {
            throw new SecurityException("Protected PIN required");
        }
        // This check runs before the lock is taken.
        if (RemoteControlService.isArmed() || readinessRequested()) {
            throw new IllegalStateException("Stop readiness first");
        }
        if (seconds != 15 && seconds != 30 && seconds != 60) {
            throw new IllegalArgumentException();
        }
        synchronized (LOCK) {
            try {
                JSONObject object = new JSONObject();
                for (Map.Entry<String, Set<RemoteCommand>> entry : grants.entrySet()) {
                    JSONArray array = new JSONArray();
                    for (RemoteCommand command : entry.getValue()) {
                        array.put(command.wire);
                    }
                    object.put(entry.getKey(), array);
                }
                // The whole config is overwritten, so grants are replaced rather than merged.
                // Approved devices are stored separately and are not pruned here.
                write("config", new JSONObject().put("grants", object).put("seconds", seconds));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean allows(String contact, RemoteCommand command) {
        // An unknown contact maps to an empty set, so the answer is false.
        return grants().getOrDefault(contact, Collections.emptySet()).contains(command);
    }

    // Records digests of the command id and the normalized payload; rejects anything seen before.
    public boolean reserve(String contact, String id, String payload) {
        if (id == null || id.isEmpty() || id.length() > 512 || payload == null || payload.isEmpty()) return false;
        try {
            // Decoding and re-encoding without wrapping makes the same bytes digest alike whatever
            // line breaks the sender used. Input that Base64 cannot decode is rejected.
            payload = Base64.encodeToString(Base64.decode(payload, Base64.DEFAULT), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return false;
        }
        synchronized (LOCK) {
            JSONObject replay = read("replay");
            // The contact prefix scopes digests per contact. The "id:" and "payload:" tags keep an
            // id from colliding with a payload that has the same text.
            String idDigest = digest(contact + "\nid:" + id);
            String payloadDigest = digest(contact + "\npayload:" + payload);
            // A repeated id or payload fails without writing anything. Each success adds two keys,
            // so the ledger fills after 10000 reservations, and from then on every call returns
            // false.
            if (replay.has(idDigest) || replay.has(payloadDigest) || replay.length() >= 20000) return false;
            try {
                replay.put(idDigest, true).put(payloadDigest, true);
                write("replay", replay);
                return true;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void audit(String contact, String action, String status) {
        synchronized (LOCK) {
            try {
                JSONArray old = read("audit").optJSONArray("entries");
                if (old == null) {
                    old = new JSONArray();
                }
                JSONArray arr = new JSONArray();
                // Keeps at most the newest 199 old entries, so the log holds 200 after the append.
                // For example, with 250 old entries copying starts at index 51.
                for (int i = Math.max(0, old.length() - 199); i < old.length(); i++) {
                    arr.put(old.get(i));
                }
                arr.put(new JSONObject().put("time", System.currentTimeMillis()).put("contact", contact).put("command", action).put("result", status));
                write("audit", new JSONObject().put("entries", arr));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public JSONArray journal() {
        synchronized (LOCK) {
            JSONArray entries = read("audit").optJSONArray("entries");
            // read parses fresh JSON on each call, so the array returned is not shared with stored
            // state.
            return entries == null ? new JSONArray() : entries;
        }
    }

    private static String digest(String value) {
        try {
            // SHA-256 gives 32 bytes, which encode to 44 Base64 characters used as ledger keys.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
