package com.syvetia.chat.view.utils;

import android.content.Context;

/**
 * Holds the application context for the app's fonts.
 */
public class FontManager {
    private final Context context;

    /**
     * The given context is kept for as long as this manager lives.
     */
    public FontManager(Context context) {
        this.context = context;
    }
}
