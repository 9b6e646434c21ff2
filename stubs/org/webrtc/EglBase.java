/*
 * Stand-in for WebRTC's EglBase. The stand-ins render and capture without OpenGL, so the context
 * is only a token that is handed from the EGL base to helpers and renderers.
 */
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        final Context context = new Context() {};
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
