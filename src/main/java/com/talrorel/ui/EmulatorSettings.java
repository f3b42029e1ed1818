package com.talrorel.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings a user chooses in an emulator window (check boxes, keymap, font and window size),
 * kept across runs in the file .talrorel.emulator.&lt;product&gt;.properties of the user's home
 * directory. There is one instance.
 */

public final class EmulatorSettings {

    /**
     * The one instance.
     */

    private static EmulatorSettings ourInstance;

    private final File myFile;

    private final Properties myProperties = new Properties();

    /**
     * A missing file leaves the properties empty, so every get gives null or the default.
     */
    private EmulatorSettings(File file) {
        myFile = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                myProperties.load(in);
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file gives the defaults; it is written again on save.
                System.err.println("Cannot read settings " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * Get the settings of the adapter's product for the current user.
     */

    public static synchronized EmulatorSettings getInstance(AbstractUserInterfaceAdapter adapter) {
        // The first adapter fixes the file. Later calls return this same instance, even for an
        // adapter of another product.
        if (ourInstance == null) {
            ourInstance = new EmulatorSettings(new File(System.getProperty("user.home"),
                ".talrorel.emulator." + adapter.getProduct() + ".properties"));
        }
        return ourInstance;
    }

    /**
     * Get a setting.
     * @return the value, or null if it is not set.
     */

    public synchronized String get(String key) {
        return myProperties.getProperty(key);
    }

    /**
     * Get a setting or the default when it is not set.
     */

    public synchronized String getOrDefault(String key, String def) {
        return myProperties.getProperty(key, def);
    }

    /**
     * The value stays in memory until save writes it.
     */
    public synchronized void put(String key, String value) {
        myProperties.setProperty(key, value);
    }

    /**
     * Write the settings to the user's file.
     */

    public synchronized void save(AbstractUserInterfaceAdapter adapter) throws IOException {
        // Rewrites the whole file with every property held, not only the changed ones.
        try (OutputStream out = new FileOutputStream(myFile)) {
            myProperties.store(out, adapter.getProductName() + " settings");
        }
    }
}
