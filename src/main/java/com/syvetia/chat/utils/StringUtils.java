package com.syvetia.chat.utils;

/**
 * Text helpers for titles and message previews.
 */
public class StringUtils {

    /**
     * A text longer than max keeps its start and its last tail characters around "...", so the
     * result is max characters long; a shorter text is returned as it is.
     */
    public static String ellipsize(String text, int max, int tail) {
        if (text.length() <= max) {
            return text;
        }
        // Example: a 30-character text with max 20 and tail 5 gives 12 + "..." + 5 = 20
        // characters. max must be at least tail + 3, or substring throws.
        return text.substring(0, max - tail - 3) + "..." + text.substring(text.length() - tail);
    }

    /**
     * Upper-cases the first letter of every word and lower-cases the rest; null becomes "".
     */
    public static String toTitleCase(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            result.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Only whitespace starts a new word, so "hello-world" becomes "Hello-world".
            startOfWord = Character.isWhitespace(c);
        }
        return result.toString();
    }
}
