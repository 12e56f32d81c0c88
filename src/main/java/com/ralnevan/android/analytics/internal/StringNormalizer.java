package com.ralnevan.android.analytics.internal;

/**
 * Makes text safe for use inside ids.
 */
final class StringNormalizer {

    private StringNormalizer() {
    }

    /**
     * Keeps only the ASCII letters and digits of the text, e.g. "My Game-1" gives "MyGame1".
     */
    static String normalize(String text) {
        final StringBuilder normalized = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }
}
