package com.talrorel.ui;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each test with user.home in a folder of its own, so the settings and profiles start empty.
 */
public abstract class TempHomeTest {

    private String home;

    protected Path dir;

    @BeforeEach
    void setHome(@TempDir Path dir) throws Exception {
        this.dir = dir;
        home = System.getProperty("user.home");
        // user.home is changed before the singleton is cleared, so the next read of the settings
        // uses the temporary folder.
        System.setProperty("user.home", dir.toString());
        // The program has one home: its settings are read once.
        Field settings = EmulatorSettings.class.getDeclaredField("ourInstance");
        settings.setAccessible(true);
        // Clearing the static instance forces a fresh read. Otherwise settings from an earlier
        // test would carry over.
        settings.set(null, null);
    }

    @AfterEach
    void restoreHome() {
        // JUnit deletes the temporary folder after the test.
        System.setProperty("user.home", home);
    }
}
