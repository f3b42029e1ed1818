/*
 * Saves a new Profile under the name "lab", then starts a Swing3270Adapter by that name and checks
 * that it connects to the StandInHost with the saved values and shows the name in its title. A
 * second test drives the Open and New actions on a profile. Dialogs and file choosers are answered
 * by the RecordingWindow handler behind a generated WindowView: methods returning String get its
 * path and methods returning Profile get its profile. await is shared with MacroManagerTest.
 */
package com.talrorel.ui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.StandInHost;
import com.talrorel.Session3270;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.Profile;
import com.talrorel.ui.WindowView;
import com.talrorel.ui.TempHomeTest;
import com.talrorel.util.TalrorelException;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * A profile saved, opened again by its name and connected with its values.
 */
class ProfileTest extends TempHomeTest {

    /**
     * Polls up to 100 times, 100 ms apart, then checks the condition once more, so a condition
     * still false after about 10 s fails the test.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void savedProfileConnectsWithoutTheDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The settings file in the temporary home skips the connect dialog and connects on start.
        Files.writeString(dir.resolve(".talrorel.emulator.3270.properties"),
            "talrorel.emulator.connectDialog=false\ntalrorel.emulator.autoStart=true\n");
        // Every method of the generated window goes to recorder, so no real dialog appears.
        Swing3270AdapterTest.RecordingWindow recorder = new Swing3270AdapterTest.RecordingWindow();
        WindowView window = (WindowView) Proxy.newProxyInstance(WindowView.class.getClassLoader(),
            new Class<?>[] {WindowView.class}, recorder);
        Swing3270Adapter adapter = new Swing3270Adapter(window, new Session3270("profiletest", new Properties()));
        try (StandInHost host = new StandInHost()) {
            // New, filled as the connect dialog fills it, and Save As "lab".
            Profile profile = new Profile(window, adapter, null);
            assertTrue(profile.isNew());
            assertFalse(profile.isConfigured());
            profile.getProperties().setProperty("talrorel.host", "localhost");
            profile.getProperties().setProperty("talrorel.port", String.valueOf(host.port));
            profile.getProperties().setProperty("talrorel.terminal", "IBM-3278-2-E");
            profile.getProperties().setProperty("deviceName", "LU9");
            // The save dialog answers with this path, which has no extension; saveAs must still
            // write lab.profile there and name the profile "lab".
            recorder.path = dir.resolve(".talrorel").resolve("lab").toString();
            profile.saveAs();
            assertEquals("lab", profile.getName());
            assertFalse(profile.isNew());
            assertTrue(Files.isRegularFile(dir.resolve(".talrorel/lab.profile")));

            // Started again with the name, without the connect dialog and connecting at once.
            Swing3270Adapter restarted = new Swing3270Adapter("profiletest", "lab", true);
            try {
                // The host reports the terminal type without "-E" and the device name saved in the
                // profile.
                assertEquals("connected TN3270E type=IBM-3278-2 device=LU9", host.next("connected"));
                await(restarted::isConnected);
                assertEquals(String.valueOf(host.port), restarted.getProps().get("talrorel.port"));
                assertTrue(restarted.getTitle().endsWith("(lab)"), restarted.getTitle());
            } finally {
                // The session is aborted before close so that the test does not wait for a clean
                // disconnect.
                restarted.getSession().abort();
                restarted.close();
            }
        }
    }

    @Test
    void openReadsAProfileAndReportsOneThatCannotBeRead() throws Exception {
        Swing3270AdapterTest.RecordingWindow recorder = new Swing3270AdapterTest.RecordingWindow();
        WindowView window = (WindowView) Proxy.newProxyInstance(WindowView.class.getClassLoader(),
            new Class<?>[] {WindowView.class}, recorder);
        Swing3270Adapter adapter = new Swing3270Adapter(window, new Session3270("opentest", new Properties()));
        Path other = dir.resolve("other.profile");
        // This file is what the open dialog returns for the first Open action.
        Files.writeString(other, "talrorel.host=otherhost\ntalrorel.port=2323\n");
        Path bad = dir.resolve("bad.profile");
        Files.writeString(bad, "talrorel.host=\\uZZZZ\n");

        Profile profile = new Profile(window, adapter, Profile.DEFAULT_PROFILE);
        // The default profile has no name, so none is shown in the title.
        assertNull(profile.getName(), "the default profile is not named in the title");
        assertFalse(profile.isNew());
        // The recorder hands out this profile and this path when the window asks for them.
        recorder.profile = profile;
        recorder.path = other.toString();
        adapter.processAction(new ActionEvent(this, 0, "Open"));
        assertEquals("other", profile.getName());
        assertTrue(profile.isConfigured());
        assertEquals("otherhost", adapter.getProps().get("talrorel.host"), "the dialog shows its values");

        // Opening the unreadable file must raise a warning dialog and keep the profile that was
        // open, named "other".
        recorder.path = bad.toString();
        recorder.calls.clear();
        adapter.processAction(new ActionEvent(this, 0, "Open"));
        assertTrue(recorder.calls.contains("showMsgDialogThread " + JOptionPane.WARNING_MESSAGE), recorder.calls.toString());
        assertEquals("other", profile.getName());
        // Built directly, the same file throws error 1 instead of showing a dialog.
        TalrorelException e = assertThrows(TalrorelException.class, () -> new Profile(window, adapter, bad.toString()));
        assertEquals(1, e.getError());

        // New must clear the name and mark the profile as new again.
        adapter.processAction(new ActionEvent(this, 0, "New"));
        assertTrue(profile.isNew());
        assertNull(profile.getName());
    }
}
