package billing;

import android.content.Context;

/**
 * Stand-in for the app store's billing service (not rebuilt here). Every purchase comes back
 * unpaid; only test code may change {@link #answerPaid}.
 */
public final class Billing {
    /** What the stand-in answers. Left false by the app; tests alone may set it. */
    public static boolean answerPaid = false;

    public interface Result {
        void onResult(boolean paid);
    }

    private Billing() {
    }

    /** Asks the store to sell the given product and reports whether it was paid. */
    public static void purchase(Context context, String product, Result result) {
        result.onResult(answerPaid);
    }
}
