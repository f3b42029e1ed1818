/*
 * Drives SwingVt and other AbstractPanel windows by calling the panel's keyPressed directly on the
 * event thread. It reads back the painted text from AbstractPanel's private myScreen char array
 * and counts the pixels of one colour in an offscreen paint. press, type, painted and waitFor are
 * package-level so that Swing3270Test can use them too. One test checks that the Spinner steps
 * from typed text and how the private translateEscapes treats escapes. The other connects to a
 * local VtHost shell and checks the echoed command, its answer and bold red text being painted
 * red.
 */
package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.VtHost;
import com.talrorel.util.TalrorelProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The VT window on a telnet host on localhost; needs a display (xvfb-run -a mvn ...).
 */
class SwingVtTest {

    /**
     * The listener is called directly instead of through the event queue. invokeAndWait runs it on
     * the event thread and returns only after it has been handled, so the next key cannot overtake
     * it.
     */
    static void press(AbstractPanel panel, int code, int modifiers, char c) throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.keyPressed(new KeyEvent(panel,
            KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, c)));
    }

    /** Types the text on the panel's keys; a new line is Enter. */
    static void type(AbstractPanel panel, String text) throws Exception {
        // The key code comes from getExtendedKeyCodeForChar, so '\n' presses Enter and '\t'
        // presses Tab.
        for (char c : text.toCharArray()) {
            press(panel, KeyEvent.getExtendedKeyCodeForChar(c), 0, c);
        }
    }

    /** The text the panel has painted, one line a row. */
    static String painted(AbstractPanel panel) throws Exception {
        // The screen buffer is private, so reflection is used to read it. The one-element array
        // carries the result out of the event-thread lambda.
        Field field = AbstractPanel.class.getDeclaredField("myScreen");
        field.setAccessible(true);
        String[] out = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                char[] screen = (char[])field.get(panel);
                int width = panel.getSession().getWidth();
                StringBuilder rows = new StringBuilder();
                // The buffer is cut into rows of the session width, each followed by '\n'; for
                // example, 1920 characters at width 80 give 24 rows. A last partial row is kept
                // shorter.
                for (int i = 0; i < screen.length; i += width) {
                    rows.append(screen, i, Math.min(width, screen.length - i)).append('\n');
                }
                out[0] = rows.toString();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return out[0];
    }

    /** The number of pixels of the colour in the painted panel. */
    private static int pixels(AbstractPanel panel, Color color) throws Exception {
        int[] count = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(),
                BufferedImage.TYPE_INT_RGB);
            // The panel paints into an image of its own size, and only pixels whose RGB exactly
            // equals the colour are counted, so blended shades are missed.
            panel.paint(image.getGraphics());
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    if (image.getRGB(x, y) == color.getRGB()) {
                        count[0]++;
                    }
                }
            }
        });
        return count[0];
    }

    /**
     * Polls the painted text up to 100 times, 100 ms apart, which is about 10 seconds.
     */
    static boolean waitFor(AbstractPanel panel, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (painted(panel).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * The Open Session dialog's inputs: the rows spinner steps from a typed number, and an
     * answerback escape without four hex digits is kept as typed.
     */
    @Test
    void rowsStepFromTypedTextAndAShortUnicodeEscapeIsKept() throws Exception {
        // After "30" is typed into the editor, a click on the up arrow must give 31, so the step
        // starts from the typed text and not from the starting value 24.
        Spinner rows = new Spinner(24, 10, 50);
        ((JTextField)rows.getComponent(0)).setText("30");
        Component up = ((Container)rows.getComponent(1)).getComponent(0);
        rows.mouseClicked(new MouseEvent(up, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        assertEquals(31, rows.getValue());

        // The method is looked up before the display check, so the spinner part above runs even
        // without a display.
        Method translate = SwingVt.class.getDeclaredMethod("translateEscapes", String.class);
        translate.setAccessible(true);
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SwingVt frame = new SwingVt("swingVtTest");
        try {
            assertEquals("A\r\u0041\\u4G", translate.invoke(frame, "A\\r\\u0041\\u4G"));
        } finally {
            frame.dispose();
        }
    }

    @Test
    void typedTextReachesTheHostAndItsAnswerIsPainted() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (VtHost host = new VtHost()) {
            SwingVt frame = new SwingVt("swingVtTest");
            try {
                TalrorelProperties properties = frame.getSession().getProperties();
                properties.set("talrorel.host", "127.0.0.1");
                properties.set("talrorel.port", String.valueOf(host.port));
                // Switches off the connect dialog so that "Open Session..." connects straight to
                // the host and port set above.
                properties.set("connectDialog", "false");
                frame.actionPerformed(
                    new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "Open Session..."));
                AbstractPanel panel = frame.getPanel();
                assertTrue(waitFor(panel, "#"), () -> "no prompt");
                assertTrue(frame.isConnected());

                // Home has no character and is not in the key map: nothing is sent for it.
                press(panel, KeyEvent.VK_HOME, 0, KeyEvent.CHAR_UNDEFINED);
                type(panel, "echo hi-$((6*7))\n");
                // The shell expands $((6*7)) to 42, and the answer starts its own row, hence the
                // leading '\n'.
                assertTrue(waitFor(panel, "\nhi-42 "), () -> "no answer");
                String screen = painted(panel);
                assertTrue(screen.contains("# echo hi-$((6*7))"), screen);
                assertFalse(screen.contains("?"), screen);

                // Before the coloured output there is no pure red on the panel, so any red counted
                // later comes from the SGR text.
                assertEquals(0, pixels(panel, Color.red));
                // The shell prints SGR 1;31 (bold, red foreground), the text and SGR 0 (reset).
                type(panel, "printf '\\033[1;31mRRRR\\033[0m\\n'\n");
                assertTrue(waitFor(panel, "\nRRRR"), () -> "no red text");
                // waitFor only proves that the characters are in the screen buffer, so the panel
                // is given a moment before pixels paints it.
                Thread.sleep(300);
                assertTrue(pixels(panel, Color.red) > 0, "bold red is painted red");
            } finally {
                // Disconnect and dispose run on the event thread before the try-with-resources
                // closes the host.
                SwingUtilities.invokeAndWait(() -> {
                    frame.disconnect();
                    frame.dispose();
                });
            }
        }
    }
}
