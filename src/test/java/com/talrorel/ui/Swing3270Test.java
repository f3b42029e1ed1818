/*
 * Opens a Swing3270 window on a StandInHost through the "Open Session..." action, with the connect
 * dialog switched off and the host values written into the profile. It then checks the logon
 * screen, the field protection, the host's extended colour and reverse video with and without the
 * Extended Off toggle, typed fields and PF keys reaching the host, and the "Disconnected" dialog
 * that follows PF3. press, type and waitFor come from SwingVtTest. The finally block closes the
 * host and then, on the event thread, disconnects the frame if it is still connected and disposes
 * it.
 */
package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.talrorel.ui.SwingVtTest.press;
import static com.talrorel.ui.SwingVtTest.type;
import static com.talrorel.ui.SwingVtTest.waitFor;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import com.talrorel.StandInHost;

import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The 3270 window on the older frame against the stand-in host (stubs/Tn3270Host.java); needs a
 * display (xvfb-run -a mvn ...).
 */
class Swing3270Test {

    @Test
    void typedFieldAndEnterReachTheHostAndPf3EndsTheSession() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        StandInHost host = new StandInHost("--once");
        Swing3270 frame = null;
        try {
            frame = new Swing3270("swing3270Test", null);
            // The values the connect dialog writes to the profile open the session.
            frame.getProps().set("connectDialog", "false");
            Properties profile = frame.getProfile().getProperties();
            profile.setProperty("talrorel.host", "127.0.0.1");
            profile.setProperty("talrorel.port", String.valueOf(host.port));
            profile.setProperty("talrorel.terminal", "IBM-3278-2-E");
            profile.setProperty("deviceName", "LU42");
            frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Open Session..."));
            AbstractPanel panel = frame.getPanel();
            assertTrue(panel instanceof Panel3270);
            // waitFor polls the painted screen for up to about 10 seconds and returns false
            // instead of failing, so each caller gives its own message.
            assertTrue(waitFor(panel, "USER ID"), () -> "no logon screen");
            // The host reports the terminal type without the "-E" suffix, along with the device
            // name from the profile.
            assertEquals("connected TN3270E type=IBM-3278-2 device=LU42", host.next());
            // The frame marks itself connected once open returns.
            for (int i = 0; i < 50 && !frame.isConnected(); i++) {
                Thread.sleep(100);
            }
            assertTrue(frame.isConnected());
            // Row 2, column 1 holds the label and column 15 holds the input field.
            assertTrue(FeatureHelper.isProtected(panel.getFeature(2, 1)), "label");
            assertFalse(FeatureHelper.isProtected(panel.getFeature(2, 15)), "user field");
            // The host's extended colour and highlighting, unless Extended Off is ticked.
            assertEquals(FeatureHelper.COLOR_YELLOW, FeatureHelper.getForeground(panel.getFeature(0, 1)));
            assertTrue(FeatureHelper.isReverse(panel.getFeature(5, 1)), "PF3=END");
            AbstractButton extendedOff = (AbstractButton) frame.getExtendedOffComponent();
            // With the toggle selected, the same cells read back the default colour and no
            // reverse. It is cleared again so that the later steps see the host's attributes.
            extendedOff.setSelected(true);
            assertEquals(FeatureHelper.COLOR_DEFAULT, FeatureHelper.getForeground(panel.getFeature(0, 1)));
            assertFalse(FeatureHelper.isReverse(panel.getFeature(5, 1)));
            extendedOff.setSelected(false);

            // The cursor starts in the user field.
            type(panel, "alice");
            // Tab moves to the next input field. The "\n" in the next string is pressed as Enter.
            press(panel, KeyEvent.VK_TAB, 0, '\t');
            type(panel, "pw\n");
            assertTrue(waitFor(panel, "USER=alice PASSWORD=2"), () -> "no answer");
            // Shift with F1 must reach the host as PF13.
            press(panel, KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
            assertTrue(waitFor(panel, "AID=PF13"), () -> "no PF13");

            // PF3 ends the host's session; the window tells so and disconnects.
            press(panel, KeyEvent.VK_F3, 0, KeyEvent.CHAR_UNDEFINED);
            // Polls up to 100 × 100 ms for a visible JDialog among all windows; if several are
            // visible, the last one in a pass is kept.
            JDialog dialog = null;
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isVisible()) {
                        dialog = (JDialog) window;
                    }
                }
            }
            assertTrue(dialog != null, "no disconnected dialog");
            assertEquals("Disconnected", dialog.getTitle());
            // The dialog is disposed on the event thread. The frame is then polled for up to 5 s
            // until it reports that it is no longer connected.
            SwingUtilities.invokeAndWait(dialog::dispose);
            for (int i = 0; i < 50 && frame.isConnected(); i++) {
                Thread.sleep(100);
            }
            assertFalse(frame.isConnected());
        } finally {
            host.close();
            if (frame != null) {
                Swing3270 shown = frame;
                // Swing calls go to the event thread, and shown is a final copy of frame so that
                // the lambda can use it.
                SwingUtilities.invokeAndWait(() -> {
                    if (shown.isConnected()) {
                        shown.disconnect();
                    }
                    shown.dispose();
                });
            }
        }
    }
}
