/*
 * One Jingle RTP session with a peer. An incoming proposal starts it in INCOMING_CALL; acceptCall
 * sends the accept to the peer and waits in CONNECTING until the peer's answer arrives through
 * onPeerAnswer, which makes it CONNECTED; endCall, or the peer ending it, makes it ENDED. A
 * connected video call streams the saved active camera profile as its outgoing video until it ends;
 * when that camera can't be had, the call goes on without it.
 */
package eu.pelnemex.conversations.xmpp.jingle;

import android.content.Context;

import eu.pelnemex.conversations.camera.CameraNetworkPolicy;
import eu.pelnemex.conversations.camera.CameraSettings;
import eu.pelnemex.conversations.camera.ManagedVideoSource;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;

public final class JingleRtpConnection {
    private final XmppConnection connection;
    private final Jid with;
    private final String sessionId;
    private final Set<Media> media;
    private RtpEndUserState state = RtpEndUserState.INCOMING_CALL;
    private Context context;
    private EglBase egl;
    private PeerConnectionFactory factory;
    private ManagedVideoSource camera;
    private VideoTrack video;

    public JingleRtpConnection(
            final XmppConnection connection, final Jid with, final String sessionId, final Set<Media> media) {
        this.connection = connection;
        this.with = with;
        this.sessionId = sessionId;
        this.media = Set.copyOf(media);
    }

    public Jid getWith() {
        return with;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The context the call's camera is opened with, set by the service that owns the call. */
    public void setContext(final Context context) {
        this.context = context;
    }

    public synchronized RtpEndUserState getEndUserState() {
        return state;
    }

    public Set<Media> getMedia() {
        return media;
    }

    public synchronized void acceptCall() {
        if (state != RtpEndUserState.INCOMING_CALL) return;
        state = RtpEndUserState.CONNECTING;
        connection.server().accept(connection.getAccountJid(), with, sessionId);
    }

    public synchronized void endCall() {
        if (state == RtpEndUserState.ENDED) return;
        state = RtpEndUserState.ENDED;
        stopCamera();
        connection.server().terminate(connection.getAccountJid(), with, sessionId);
    }

    /** The peer's answer to our accept: media flows from now on. */
    public synchronized void onPeerAnswer() {
        if (state != RtpEndUserState.CONNECTING) return;
        state = RtpEndUserState.CONNECTED;
        if (media.contains(Media.VIDEO)) startCamera();
    }

    /** The peer ended the session. */
    public synchronized void onPeerTerminate() {
        state = RtpEndUserState.ENDED;
        stopCamera();
    }

    /** Starts the saved active camera the way the camera screen's preview does. */
    private void startCamera() {
        try {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setFieldTrials("WebRTC-BindUsingInterfaceName/Enabled/")
                            .createInitializationOptions());
            egl = EglBase.create();
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            camera =
                    new ManagedVideoSource(
                            context, CameraNetworkPolicy.resolve(context, new CameraSettings(context).profile()));
            camera.initialize(factory, egl.getEglBaseContext());
            video = factory.createVideoTrack("call-video", camera.source());
            camera.start();
        } catch (final RuntimeException | UnsatisfiedLinkError e) {
            // A busy camera or an unusable profile: the call goes on without video.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (video != null) video.dispose();
        if (camera != null) camera.close();
        if (factory != null) factory.dispose();
        if (egl != null) egl.release();
        video = null;
        camera = null;
        factory = null;
        egl = null;
    }

    public synchronized boolean isTerminated() {
        return state == RtpEndUserState.ENDED;
    }
}
