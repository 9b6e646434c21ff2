/*
 * Base of the screens that need the app's service. While started it is bound to
 * XmppConnectionService; once bound, xmppConnectionService is set and the screen is told through
 * onBackendConnected and refreshUiReal. Unbinding on stop clears the field again.
 */
package eu.pelnemex.conversations.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import eu.pelnemex.conversations.services.XmppConnectionService;

public abstract class XmppActivity extends AppCompatActivity {
    protected XmppConnectionService xmppConnectionService;
    private boolean bound;

    private final ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder binder) {
                    xmppConnectionService =
                            ((XmppConnectionService.XmppConnectionBinder) binder).getService();
                    onBackendConnected();
                    refreshUiReal();
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    xmppConnectionService = null;
                }
            };

    protected abstract void onBackendConnected();

    protected abstract void refreshUiReal();

    /** The up arrow that ActionBarActivity shows leaves the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bound =
                bindService(
                        new Intent(this, XmppConnectionService.class),
                        connection,
                        Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(connection);
        }
        bound = false;
        xmppConnectionService = null;
        super.onStop();
    }
}
