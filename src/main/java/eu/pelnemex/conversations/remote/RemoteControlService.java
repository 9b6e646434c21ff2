/*
 * Runs while remote-control readiness is requested in RemoteSettings and carries out commands
 * delivered to it as ACTION_COMMAND intents (sender address, sender device fingerprint, command
 * id, wire word and Base64 payload). A start without readiness stops the service at once, and
 * removing readiness stops a running one. Each command is checked on a worker thread in turn:
 * the word must be known and granted to the sender, the sending device approved for it, and the
 * id and payload never seen before; the outcome is written to the audit log either way.
 */
package eu.pelnemex.conversations.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import eu.pelnemex.conversations.camera.TrustedCallService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteControlService extends Service {
    public static final String ACTION_COMMAND = "eu.pelnemex.conversations.remote.COMMAND";
    public static final String EXTRA_CONTACT = "contact";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_PAYLOAD = "payload";

    private static volatile boolean armed;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private RemoteSettings settings;
    private SharedPreferences prefs;

    /** Stops the service as soon as the readiness key is removed. */
    private final SharedPreferences.OnSharedPreferenceChangeListener readiness =
            (preferences, key) -> {
                if (key == null || "readiness".equals(key)) {
                    worker.execute(
                            () -> {
                                if (!ready()) {
                                    armed = false;
                                    stopSelf();
                                }
                            });
                }
            };

    public static boolean isArmed() {
        return armed;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new RemoteSettings(this);
        prefs = getSharedPreferences("remote_control", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(readiness);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (!ready()) {
            armed = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        armed = true;
        if (intent != null && ACTION_COMMAND.equals(intent.getAction())) {
            final String contact = intent.getStringExtra(EXTRA_CONTACT);
            final String device = intent.getStringExtra(EXTRA_DEVICE);
            final String id = intent.getStringExtra(EXTRA_ID);
            final String word = intent.getStringExtra(EXTRA_COMMAND);
            final String payload = intent.getStringExtra(EXTRA_PAYLOAD);
            worker.execute(() -> receive(contact, device, id, word, payload));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        armed = false;
        prefs.unregisterOnSharedPreferenceChangeListener(readiness);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    private boolean ready() {
        try {
            return settings.readinessRequested();
        } catch (final IllegalStateException unreadable) {
            return false;
        }
    }

    /** Checks one command and carries it out; the audit entry names the outcome. */
    private void receive(
            final String contact,
            final String device,
            final String id,
            final String word,
            final String payload) {
        final String action = word == null ? "" : word;
        if (contact == null) {
            settings.audit("", action, "no_sender");
            return;
        }
        if (!ready()) {
            settings.audit(contact, action, "not_ready");
            return;
        }
        final RemoteCommand command = RemoteCommand.parse(word);
        if (command == null) {
            settings.audit(contact, action, "unknown");
        } else if (!settings.allows(contact, command)) {
            settings.audit(contact, action, "not_granted");
        } else if (!settings.deviceApproved(contact, device)) {
            settings.audit(contact, action, "device_not_approved");
        } else if (!settings.reserve(contact, id, payload)) {
            settings.audit(contact, action, "replay_refused");
        } else {
            try {
                run(command);
                settings.audit(contact, action, "done");
            } catch (final RuntimeException e) {
                settings.audit(contact, action, "failed");
            }
        }
    }

    private void run(final RemoteCommand command) {
        final Intent calls = new Intent(this, TrustedCallService.class);
        switch (command) {
            case ARM_CALLS -> startService(calls);
            case DISARM_CALLS -> stopService(calls);
        }
    }
}
