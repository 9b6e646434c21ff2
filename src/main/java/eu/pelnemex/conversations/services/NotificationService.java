/* Clears the app's message and missed-call notifications. */
package eu.pelnemex.conversations.services;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationService {
    private static final int MESSAGES = 1;
    private static final int MISSED_CALLS = 2;

    private final Context context;

    NotificationService(final Context context) {
        this.context = context;
    }

    public void clearMessages() {
        manager().cancel(MESSAGES);
    }

    public void clearMissedCalls() {
        manager().cancel(MISSED_CALLS);
    }

    private NotificationManager manager() {
        return context.getSystemService(NotificationManager.class);
    }
}
