/*
 * Starts the app in its host here, Robolectric: resolves the manifest's launcher activity, runs it
 * through create, start and resume, and prints what its screen shows, one view per line. Run with
 * `mvn -q test -Dtest=StartApp`; the normal test run leaves it out.
 */
package eu.pelnemex.conversations;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final var context = RuntimeEnvironment.getApplication();
        final var launcher =
                context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
        final var activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // The launcher may hand over to another screen at once (the privacy lock does).
        final Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            activity =
                    Robolectric.buildActivity(
                                    Class.forName(next.getComponent().getClassName())
                                            .asSubclass(Activity.class),
                                    next)
                            .setup()
                            .get();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(final View view, final String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + text.getText());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
