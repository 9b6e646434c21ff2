/*
 * Shows a minimal call screen above the lock screen for one Jingle RTP session, named by the
 * launching intent's account, with and session_id extras. While started, it binds to
 * XmppConnectionService and redraws every 500 ms. Each redraw looks up the session again and sets
 * the status text, the answer button's visibility and whether hang-up is enabled. Answering needs
 * microphone permission, and also camera permission for video calls where the camera is required.
 * An intent with the action_accept_call action answers the call once the service is bound.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.camera.CameraRuntime;
import eu.pelnemex.conversations.camera.CameraSettings;
import eu.pelnemex.conversations.camera.CameraUi;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.widget.FieldScreen;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

public final class LockedCallActivity extends ComponentActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 500 ms on the main looper. It is started in onStart and removed in
     * onStop, so polling runs only while the activity is started.
     */
    private final Runnable tick =
            new Runnable() {
                @Override
                public void run() {
                    render();
                    handler.postDelayed(this, 500L);
                }
            };
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop. While it is
     * null, call() returns null.
     */
    private XmppConnectionService service;
    private boolean bound;
    private TextView status;
    private Button answer;
    private Button end;
    private boolean autoMinimizeChecked;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks screenshots and display on non-secure screens while call details are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Lets the activity appear above the keyguard and wake the display for an incoming call.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        final LinearLayout panel =
                FieldScreen.section(FieldScreen.create(this, R.string.app_name), 0);
        status = FieldScreen.text(panel, 0);
        status.setTextSize(26f);
        status.setPadding(0, FieldScreen.dp(this, 24), 0, FieldScreen.dp(this, 16));
        FieldScreen.text(panel, R.string.locked_call_explanation);
        answer = FieldScreen.button(panel, R.string.answer_call, true, this::accept);
        end =
                FieldScreen.button(
                        panel,
                        R.string.hang_up,
                        false,
                        () -> {
                            // Looks the session up fresh rather than caching it. It ends the call
                            // only if it is still live, and finishes the activity either way.
                            final var connection = call();
                            if (connection != null && !connection.isTerminated()) {
                                connection.endCall();
                            }
                            finish();
                        });
        FieldScreen.button(
                panel, R.string.locked_call_minimize, false, () -> moveTaskToBack(true));
        // The service is not bound yet, so this first pass hides answer, disables hang-up and
        // shows the unavailable text.
        render();
    }

    /**
     * Resolves the session on every use instead of keeping a reference. It returns null when the
     * service is unbound, the account is unknown, or the account has no connection. It also
     * returns null when the session id is missing or the found reference yields nothing.
     */
    private JingleRtpConnection call() {
        if (service == null) {
            return null;
        }
        try {
            final var intent = getIntent();
            final var account = service.findAccountByJid(Jid.of(intent.getStringExtra("account")));
            final var with = Jid.of(intent.getStringExtra("with"));
            final var sessionId = intent.getStringExtra("session_id");
            if (account == null || account.getXmppConnection() == null || sessionId == null) {
                return null;
            }
            final var ref =
                    account.getXmppConnection()
                            .getManager(JingleManager.class)
                            .findJingleRtpConnection(with, sessionId);
            return ref == null ? null : ref.get();
        } catch (final IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }

    /**
     * Acts only in INCOMING_CALL, so a second tap or a late notification action after the state
     * has moved on does nothing.
     */
    private void accept() {
        final var connection = call();
        if (connection == null
                || connection.getEndUserState() != RtpEndUserState.INCOMING_CALL) {
            return;
        }
        // Because && binds tighter than ||, the camera check applies only to video calls where
        // CameraUi.requiresCamera is true. For example, an audio-only call with the microphone
        // granted is accepted without any camera permission.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                || connection.getMedia().contains(Media.VIDEO)
                        && CameraUi.requiresCamera(this)
                        && checkSelfPermission(Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
            // Permissions are not requested here. The next tick's render overwrites this message
            // within about 500 ms.
            status.setText(R.string.locked_call_permissions);
            return;
        }
        connection.acceptCall();
        render();
    }

    private void acceptNotificationAction() {
        // Replacing the action keeps a later onNewIntent or service reconnect from answering a
        // second time.
        if ("action_accept_call".equals(getIntent().getAction())) {
            getIntent().setAction(Intent.ACTION_VIEW);
            accept();
        }
    }

    private void render() {
        if (status == null) {
            return;
        }
        final var connection = call();
        final RtpEndUserState state = connection == null ? null : connection.getEndUserState();
        answer.setVisibility(state == RtpEndUserState.INCOMING_CALL ? View.VISIBLE : View.GONE);
        end.setEnabled(connection != null && !connection.isTerminated());
        // An incoming call shows the video-call or audio-call string by its media. Terminated or
        // unknown states fall through to the unavailable text.
        status.setText(
                state == RtpEndUserState.INCOMING_CALL
                        ? connection.getMedia().contains(Media.VIDEO)
                                ? R.string.rtp_state_incoming_video_call
                                : R.string.rtp_state_incoming_audio_call
                        : state == RtpEndUserState.CONNECTED
                                ? R.string.locked_call_connected
                                : state == RtpEndUserState.CONNECTING
                                                || state == RtpEndUserState.RECONNECTING
                                        ? R.string.locked_call_connecting
                                        : R.string.locked_call_unavailable);
        // For a connected video call, the camera-waiting text replaces the connected text until
        // CameraRuntime reports fresh frames.
        if (state == RtpEndUserState.CONNECTED
                && connection.getMedia().contains(Media.VIDEO)
                && !CameraRuntime.snapshot().hasFreshFrames()) {
            status.setText(R.string.locked_call_waiting_camera);
        }
        // With "minimize automatically" saved on the camera screen, the screen moves itself to the
        // back once, when its video call is connected; the setting is read that one time.
        if (state == RtpEndUserState.CONNECTED
                && connection.getMedia().contains(Media.VIDEO)
                && !autoMinimizeChecked) {
            autoMinimizeChecked = true;
            if (new CameraSettings(this).autoMinimize()) moveTaskToBack(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records whether binding succeeded, so onStop unbinds only a connection that exists.
        bound =
                bindService(
                        new Intent(this, XmppConnectionService.class),
                        backend,
                        Context.BIND_AUTO_CREATE);
        handler.post(tick);
    }

    @Override
    protected void onStop() {
        // Stops polling first, so no tick runs after the service reference is cleared below.
        handler.removeCallbacks(tick);
        if (bound) {
            unbindService(backend);
        }
        bound = false;
        // onServiceDisconnected is not called on an explicit unbind, so the reference is cleared
        // here.
        service = null;
        super.onStop();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes call() read the new extras. If the service is not yet
        // bound, the accept action waits for onServiceConnected.
        setIntent(intent);
        if (service != null) {
            acceptNotificationAction();
        }
        render();
    }

    private final ServiceConnection backend =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder binder) {
                    service = ((XmppConnectionService.XmppConnectionBinder) binder).getService();
                    // A notification accept that arrived before binding is handled now that
                    // sessions can be looked up.
                    acceptNotificationAction();
                    render();
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    service = null;
                    render();
                }
            };
}
