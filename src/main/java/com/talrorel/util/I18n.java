package com.talrorel.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the windows in the chosen language, read from the bundle
 * com/talrorel/util/messages.properties and its translations. A key without a text stands for
 * itself, so a text that is already translated can be passed again.
 */

public final class I18n {

    private static final String BUNDLE = "com.talrorel.util.messages";

    /**
     * English until setLanguage is called.
     */
    private static ResourceBundle ourBundle = ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH);

    private I18n() {
    }

    /**
     * Choose the language.
     * @param language an ISO 639 code, e.g. "en"; a language without texts gives English.
     */

    public static synchronized void setLanguage(String language) {
        // The no-fallback control skips the JVM's default locale, so a language without texts
        // falls back to the base bundle.
        ourBundle = ResourceBundle.getBundle(BUNDLE, new Locale(language),
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    /**
     * Get the text of a key.
     */

    public static synchronized String getText(String key) {
        // Synchronized with setLanguage, so every call sees the bundle most recently set.
        try {
            return ourBundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key is returned unchanged.
            return key;
        }
    }

    /**
     * Get the text of a key with {0} replaced by the argument.
     */

    public static String getText(String key, String arg) {
        // The text is a MessageFormat pattern. A single quote in it starts quoting, and a missing
        // key is used as the pattern.
        return MessageFormat.format(getText(key), arg);
    }
}
