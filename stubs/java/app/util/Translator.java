package app.util;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the online translation service a long press on a comment asks (not reachable
 * here): it has no translations, so every request fails and the comment stays as it is.
 */
public final class Translator {
    private Translator() {
    }

    public static String openTranslator(Context context, String text, String language) throws IOException {
        throw new IOException("No translation service for " + language);
    }
}
