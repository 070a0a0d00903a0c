package com.seltarex.util;

import java.util.Locale;

public class Language {

    /**
     * The device's language code, e.g. "en".
     */
    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
