/*
 * Converts dp to pixels and looks up string resources through the application context kept in
 * Keyboard.Companion, so callers need no Context.
 */
package app.util;

import android.content.res.Resources;

import org.obvibex.keyboard.Keyboard;

public final class ResourcesKt {
    public static final int dpToPx(double dp) {
        Resources resources = Keyboard.Companion.getAppContext().getResources();
        double d = (double) resources.getDisplayMetrics().density;
        double d2 = (double) 0.5f;
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 20 dp at density
        // 2.625 gives 52.5 + 0.5, which becomes 53.
        return (int) (dp * d + d2);
    }

    public static final String getStringRes(int StringResource) {
        String string = Keyboard.Companion.getAppContext().getResources().getString(StringResource);
        return string;
    }

    public static final int dpToPxInt(int dp) {
        Resources resources = Keyboard.Companion.getAppContext().getResources();
        float f = (float) dp;
        // Same rounding as dpToPx, for whole dp values.
        return (int) ((resources.getDisplayMetrics().density * f) + 0.5f);
    }
}
