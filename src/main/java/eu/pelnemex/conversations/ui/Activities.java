/* Helpers shared by the screens. */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowInsetsController;

public final class Activities {
    private Activities() {}

    /**
     * Asks for dark status and navigation bar icons on a light theme and light ones on a dark
     * theme, so the bars stay readable over the screen's background.
     */
    public static void setStatusAndNavigationBarColors(final Activity activity, final View view) {
        final WindowInsetsController controller = view.getWindowInsetsController();
        if (controller == null) {
            return;
        }
        final boolean night =
                (activity.getResources().getConfiguration().uiMode
                                & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        final int light =
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(night ? 0 : light, light);
    }
}
