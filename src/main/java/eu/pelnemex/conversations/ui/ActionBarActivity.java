/* Shared set-up of a screen's action bar. */
package eu.pelnemex.conversations.ui;

import androidx.appcompat.app.ActionBar;

public final class ActionBarActivity {
    private ActionBarActivity() {}

    /** Shows the title and an up arrow; does nothing for a screen without an action bar. */
    public static void configureActionBar(final ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }
}
