/*
 * The application Robolectric creates for the tests and StartApp (robolectric.properties). A
 * device binds the app's service on demand; Robolectric binds nothing itself and hands a bound
 * screen the binder it was given, so this starts XmppConnectionService and gives its binder.
 */
package eu.pelnemex.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.security.keystore2.KeyStoreHostApplication;

import eu.pelnemex.conversations.services.XmppConnectionService;

import org.robolectric.Robolectric;

public class HostApplication extends KeyStoreHostApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        startXmppService();
    }

    /** Starts the service anew, so it reads what the server stand-in holds now. */
    public XmppConnectionService startXmppService() {
        final var service = Robolectric.setupService(XmppConnectionService.class);
        shadowOf(this)
                .setComponentNameAndServiceForBindService(
                        new ComponentName(this, XmppConnectionService.class), service.onBind(null));
        return service;
    }
}
