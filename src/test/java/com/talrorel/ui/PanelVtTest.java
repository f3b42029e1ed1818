package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.Key;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * PanelVt's key map and the panel's attribute-to-colour rules on VT attribute words (AttrPlaneVt:
 * default 0x2000, SGR 1 sets 0x10, 4 0x20, 5 0x40, 7 0x80, 30-37 the foreground nibble, 40-47 the
 * background nibble).
 */
class PanelVtTest {

    private static final short DEFAULT = 0x2000;

    private static KeyAction action(PanelVt panel, int code, int modifiers) {
        return (KeyAction)panel.getKeyMap().get(KeyStroke.getKeyStroke(code, modifiers));
    }

    private static Color color(String rule, short feature) throws Exception {
        Method method = AbstractPanel.class.getDeclaredMethod(rule, short.class);
        method.setAccessible(true);
        return (Color)method.invoke(panel, feature);
    }

    private static PanelVt panel;

    private static PanelVt panel() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        if (panel == null) {
            panel = new PanelVt(new SwingVt());
        }
        return panel;
    }

    @Test
    void keyMapSendsVtKeys() {
        PanelVt panel = panel();
        assertEquals(Key.ENTER, action(panel, KeyEvent.VK_ENTER, 0).getKey());
        assertEquals(Key.PF1, action(panel, KeyEvent.VK_F1, 0).getKey());
        assertEquals(Key.PF12, action(panel, KeyEvent.VK_F12, 0).getKey());
        assertEquals(Key.KEYPAD_5, action(panel, KeyEvent.VK_NUMPAD5, 0).getKey());
        KeyAction up = action(panel, KeyEvent.VK_UP, 0);
        assertEquals(Key.UP_ARROW, up.getKey());
        assertEquals(KeyAction.BLINK_ACTION, up.getAction());
        assertEquals(Key.BACKSPACE, action(panel, KeyEvent.VK_BACK_SPACE, 0).getKey());
        KeyAction refresh = action(panel, KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK);
        assertNull(refresh.getKey());
        assertEquals(KeyAction.REFRESH_ACTION, refresh.getAction());
        assertEquals("Refresh", refresh.toString());
        assertNull(action(panel, KeyEvent.VK_A, 0));
        assertNull(action(panel, KeyEvent.VK_HOME, 0));
        // Keyboard Mapping lists the keys in the order they were put.
        Iterator keys = panel.getKeyMap().keySet().iterator();
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), keys.next());
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), keys.next());
    }

    @Test
    void featureHelperReadsVtAttributeWords() {
        short boldRed = (short)(0x1000 | FeatureHelper.BOLD_MARK);
        assertEquals(FeatureHelper.COLOR_GREEN, FeatureHelper.getForeground(DEFAULT));
        assertEquals(FeatureHelper.COLOR_BLACK, FeatureHelper.getBackground(DEFAULT));
        assertEquals(FeatureHelper.COLOR_RED, FeatureHelper.getForeground(boldRed));
        assertTrue(FeatureHelper.isBold(boldRed));
        assertFalse(FeatureHelper.isBold(DEFAULT));
        assertTrue(FeatureHelper.isUnderline((short)(DEFAULT | 0x20)));
        assertTrue(FeatureHelper.isBlink((short)(DEFAULT | 0x40)));
        assertTrue(FeatureHelper.isReverse((short)(DEFAULT | 0x80)));
        assertTrue(FeatureHelper.isHidden((short)0));
        short blueOnWhite = FeatureHelper.setBackground(
            FeatureHelper.setForeground(DEFAULT, FeatureHelper.COLOR_BLUE), FeatureHelper.COLOR_WHITE);
        assertEquals(0x4700, blueOnWhite);
        assertEquals(FeatureHelper.COLOR_BLUE, FeatureHelper.getForeground(blueOnWhite));
        assertEquals(FeatureHelper.COLOR_WHITE, FeatureHelper.getBackground(blueOnWhite));
    }

    @Test
    void panelColoursFollowTheAttributes() throws Exception {
        panel();
        Color bright = new Color(0, 255, 127);
        // The default foreground shows green, bold bright green, protected cyan.
        assertEquals(Color.green, color("getForeground", DEFAULT));
        assertEquals(bright, color("getForeground", (short)(DEFAULT | FeatureHelper.BOLD_MARK)));
        assertEquals(Color.cyan, color("getForeground", (short)(DEFAULT | FeatureHelper.PROTECTED)));
        assertEquals(Color.black, color("getBackground", DEFAULT));
        // A colour the host sets is kept, with or without bold.
        assertEquals(Color.red, color("getForeground", (short)0x1000));
        assertEquals(Color.red, color("getForeground", (short)(0x1000 | FeatureHelper.BOLD_MARK)));
        assertEquals(Color.blue, color("getBackground", (short)0x2400));
        // Reverse swaps foreground and background.
        assertEquals(Color.red, color("getBackground", (short)(0x1000 | 0x80)));
        assertEquals(Color.black, color("getForeground", (short)(0x1000 | 0x80)));
        // Cells never written (3) are green on black.
        assertEquals(Color.green, color("getForeground", (short)3));
        assertEquals(Color.black, color("getBackground", (short)3));
    }
}
