/*
 * Builds a Swing 3270 adapter on a session whose properties differ from a settings file written
 * into the temporary home directory. It checks which of the two wins for each key, and that the
 * settings object reads the file and writes back old and new keys together.
 */
package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.Session3270;
import com.talrorel.ui.swing.Swing3270Adapter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The per-user settings store and how the adapter reads its check boxes from it.
 */
class EmulatorSettingsTest extends TempHomeTest {

    private static AbstractUserInterfaceAdapter adapter(Properties properties) throws Exception {
        // The adapter is built with null as its first argument, and only its settings are
        // exercised.
        return new Swing3270Adapter(null, new Session3270("settingstest", properties));
    }

    @Test
    void settingsAreKeptInTheUsersHome() throws Exception {
        Path file = dir.resolve(".talrorel.emulator.3270.properties");
        Files.writeString(file, "talrorel.emulator.silent=true\ntalrorel.emulator.fontSize=17\n");
        Properties properties = new Properties();
        properties.setProperty("talrorel.emulator.autoTab", "true");
        properties.setProperty("talrorel.emulator.silent", "false");
        AbstractUserInterfaceAdapter adapter = adapter(properties);

        // A value of the user's settings wins over the property and is copied into it.
        assertTrue(adapter.getSetting("talrorel.emulator.silent", false));
        // The settings file's true has replaced the property's false in the session properties.
        assertEquals("true", adapter.getProps().get("talrorel.emulator.silent", null));
        // Without one, the property and then the default are used.
        assertTrue(adapter.getSetting("talrorel.emulator.autoTab", false));
        assertFalse(adapter.getSetting("talrorel.emulator.autoConfirm", false));

        EmulatorSettings settings = EmulatorSettings.getInstance(adapter);
        assertEquals("17", settings.get("talrorel.emulator.fontSize"));
        // keymap is not in the file, so get returns null and getOrDefault returns the default.
        assertNull(settings.get("talrorel.emulator.keymap"));
        assertEquals(":extra:", settings.getOrDefault("talrorel.emulator.keymap", ":extra:"));
        settings.put("talrorel.emulator.keymap", "/tmp/user.keymap");
        settings.save(adapter);

        // Reads the file again after saving: the new keymap entry sits beside the silent and
        // fontSize values that were there before.
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            saved.load(in);
        }
        assertEquals("/tmp/user.keymap", saved.getProperty("talrorel.emulator.keymap"));
        assertEquals("true", saved.getProperty("talrorel.emulator.silent"));
        assertEquals("17", saved.getProperty("talrorel.emulator.fontSize"));
    }
}
