/*
 * Builds the simple code-made screens: create puts a scrolling page with a title into the
 * activity and returns the empty column beneath the title; section adds a titled block to that
 * column; text, button and secret append a line, a full-width button or a password field to a
 * block; dp converts density-independent pixels to pixels.
 */
package eu.pelnemex.conversations.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class FieldScreen {
    private FieldScreen() {}

    /**
     * The title sits outside the returned column, so callers may clear and refill the column.
     */
    public static LinearLayout create(final Activity activity, final int titleRes) {
        final ScrollView root = new ScrollView(activity);
        root.setFillViewport(true);
        root.setFitsSystemWindows(true);
        final LinearLayout page = column(activity);
        final int pad = dp(activity, 16);
        page.setPadding(pad, pad, pad, pad);
        root.addView(page);
        final TextView title = new TextView(activity);
        title.setText(titleRes);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        page.addView(title);
        final LinearLayout content = column(activity);
        page.addView(content, fullWidth());
        activity.setContentView(root);
        return content;
    }

    /** A block with a heading, or none when titleRes is 0. */
    public static LinearLayout section(final LinearLayout parent, final int titleRes) {
        final Context context = parent.getContext();
        final LinearLayout section = column(context);
        section.setPadding(0, dp(context, 16), 0, 0);
        if (titleRes != 0) {
            final TextView title = new TextView(context);
            title.setText(titleRes);
            title.setTextSize(18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            section.addView(title);
        }
        parent.addView(section, fullWidth());
        return section;
    }

    /** A line of text; with textRes 0 it starts empty for the caller to fill. */
    public static TextView text(final LinearLayout section, final int textRes) {
        final TextView text = new TextView(section.getContext());
        if (textRes != 0) text.setText(textRes);
        text.setPadding(0, dp(section.getContext(), 4), 0, dp(section.getContext(), 4));
        section.addView(text, fullWidth());
        return text;
    }

    /** A full-width button; primary ones are drawn in bold. */
    public static Button button(
            final LinearLayout section,
            final int textRes,
            final boolean primary,
            final Runnable action) {
        final Button button = new Button(section.getContext());
        button.setText(textRes);
        if (primary) button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setOnClickListener(v -> action.run());
        section.addView(button, fullWidth());
        return button;
    }

    /** A single-line password field kept out of saved state and autofill. */
    public static EditText secret(final LinearLayout section, final int hintRes) {
        final EditText field = new EditText(section.getContext());
        field.setHint(hintRes);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setSingleLine(true);
        field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        section.addView(field, fullWidth());
        return field;
    }

    /** For example 16 dp is 32 px at density 2.0. */
    public static int dp(final Context context, final int dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    private static LinearLayout column(final Context context) {
        final LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private static LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
