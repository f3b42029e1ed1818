/*
 * Starts a Swing3270Adapter from a settings file and a profile that point at a StandInHost, with
 * the temporary home from TempHomeTest. It records a macro while keys are sent straight to the
 * window's EmulatorPanel, disconnects and reconnects, then plays the macro back. The host must
 * receive the same ENTER with the same fields both times. The macro status Option must show Record
 * while recording and Play during playback, and be cleared after each.
 */
package com.talrorel.ui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.StandInHost;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.Macro;
import com.talrorel.ui.Option;
import com.talrorel.ui.TempHomeTest;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * A macro recorded from the keys typed on the screen of the user-mode window, and played back
 * against the stand-in host after a new connect.
 */
class MacroManagerTest extends TempHomeTest {

    /**
     * keyTyped is called directly on the test thread with VK_UNDEFINED, so each character arrives
     * as a typed event only. press sends a pressed event for keys that have no typed character.
     */
    private static void type(EmulatorPanel panel, String text) {
        for (char c : text.toCharArray()) {
            panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, c));
        }
    }

    private static void press(EmulatorPanel panel, int keyCode, char c) {
        panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, c));
    }

    @Test
    void recordedMacroPlaysBackAfterANewConnect() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (StandInHost host = new StandInHost()) {
            // The settings file skips the connect dialog, starts the connection at once and turns
            // on autoConfirm and silent.
            Files.writeString(dir.resolve(".talrorel.emulator.3270.properties"),
                "talrorel.emulator.connectDialog=false\ntalrorel.emulator.autoStart=true\n"
                    + "talrorel.emulator.autoConfirm=true\ntalrorel.emulator.silent=true\n");
            Path profile = dir.resolve("macro.profile");
            Files.writeString(profile, "talrorel.host=localhost\ntalrorel.port=" + host.port + "\n");
            // Not in development mode, as BrandedSwing3270Adapter starts it: the Macro menu is there.
            Swing3270Adapter adapter = new Swing3270Adapter("macrotest", profile.toString(), false);
            try {
                // The window is taken from the private myWindow field declared on
                // AbstractUserInterfaceAdapter.
                AbstractJFrameWindow window = (AbstractJFrameWindow) Swing3270AdapterTest.get(
                    AbstractUserInterfaceAdapter.class, adapter, "myWindow");
                Macro macro = window.getMacro();
                assertNotNull(macro);
                Option macroStatus = window.getHiddenOrMacroOption();
                EmulatorPanel panel = window.myScreen;
                // Keys are only sent once the session is connected and the keyboard is unlocked
                // (waitForUnlock with a 5000 argument).
                ProfileTest.await(adapter::isConnected);
                assertTrue(adapter.waitForUnlock(5000));

                // The same action starts and stops recording.
                macro.processAction(new ActionEvent(this, 0, "Record Macro"));
                assertTrue(macroStatus.isSelected(), "the status shows Record");
                type(panel, "BOB");
                press(panel, KeyEvent.VK_TAB, '\t');
                type(panel, "PW");
                press(panel, KeyEvent.VK_ENTER, '\n');
                // host.next("received") returns the host's next "received" line: the AID, the
                // cursor position and the values of both fields.
                assertEquals("received AID=ENTER CURSOR=3,17 USER=BOB PASSWORD=2", host.next("received"));
                macro.processAction(new ActionEvent(this, 0, "Record Macro"));
                assertFalse(macroStatus.isSelected());

                // A fresh connection shows that the recording survives the session it was made on.
                adapter.processAction(new ActionEvent(this, 0, "Disconnect Session"));
                ProfileTest.await(() -> !adapter.isConnected());
                adapter.processAction(new ActionEvent(this, 0, "Connect Session"));
                ProfileTest.await(adapter::isConnected);
                assertTrue(adapter.waitForUnlock(5000));

                List<String> status = new CopyOnWriteArrayList<>();
                ((JLabel) macroStatus).addPropertyChangeListener("text", e -> status.add(e.getNewValue() + ""));
                macro.processAction(new ActionEvent(this, 0, "Play Macro"));
                assertTrue(status.stream().anyMatch(text -> text.contains("Play")), "the status shows Play");
                // Playback must send exactly what was recorded.
                assertEquals("received AID=ENTER CURSOR=3,17 USER=BOB PASSWORD=2", host.next("received"));
                ProfileTest.await(() -> !macro.isPlaying());
                assertFalse(macroStatus.isSelected());
                // The host's answer must appear at row 23, column 1 within 5000.
                assertTrue(adapter.waitForPosition(23, 1, "AID=ENTER", 5000));
            } finally {
                // The session is aborted first, if one was opened, and then the adapter is closed.
                if (adapter.getSession() != null) {
                    adapter.getSession().abort();
                }
                adapter.close();
            }
        }
    }
}
