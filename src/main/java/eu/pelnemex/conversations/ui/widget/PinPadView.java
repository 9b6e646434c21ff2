/*
 * A numeric keypad for PIN entry: a row of dots showing how many digits are typed, then digit
 * buttons 1-9, a delete key and 0. Digits are kept in a private buffer; once the set length is
 * reached a copy is handed to the listener (which owns and wipes it) and the buffer is zeroed.
 * reset empties the buffer, busy disables every key while a check runs.
 */
package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class PinPadView extends LinearLayout {
    private final int length;
    private final Consumer<char[]> listener;
    private final char[] digits;
    private final TextView dots;
    private final List<Button> keys = new ArrayList<>();
    private int typed;

    public PinPadView(final Context context, final int length, final Consumer<char[]> listener) {
        super(context);
        this.length = length;
        this.listener = listener;
        this.digits = new char[length];
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        dots = new TextView(context);
        dots.setTextColor(Color.WHITE);
        dots.setTextSize(28);
        dots.setGravity(Gravity.CENTER);
        dots.setLetterSpacing(0.3f);
        final int gap = FieldScreen.dp(context, 16);
        dots.setPadding(0, gap, 0, gap);
        addView(dots);
        final GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        for (final String key : List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0")) {
            final Button button = new Button(context);
            button.setText(key);
            button.setTextSize(24);
            button.setMinimumWidth(FieldScreen.dp(context, 80));
            if ("⌫".equals(key)) {
                button.setContentDescription("delete");
                button.setOnClickListener(v -> delete());
            } else {
                final char digit = key.charAt(0);
                button.setOnClickListener(v -> type(digit));
            }
            keys.add(button);
            grid.addView(button);
        }
        addView(grid);
        show();
    }

    /** Wipes the typed digits. */
    public void reset() {
        Arrays.fill(digits, '\0');
        typed = 0;
        show();
    }

    public void busy(final boolean busy) {
        for (final Button key : keys) key.setEnabled(!busy);
    }

    private void type(final char digit) {
        if (typed >= length) return;
        digits[typed++] = digit;
        show();
        if (typed == length) {
            // The listener gets its own copy and the pad's buffer is cleared before it runs.
            final char[] pin = Arrays.copyOf(digits, length);
            reset();
            listener.accept(pin);
        }
    }

    private void delete() {
        if (typed == 0) return;
        digits[--typed] = '\0';
        show();
    }

    private void show() {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; ++i) text.append(i < typed ? '●' : '○');
        dots.setText(text);
        // Announces the count, never the digits.
        dots.setContentDescription(typed + "/" + length);
        dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
