package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The panel's attribute-to-colour rules on VT attribute words (AttrPlaneVt:
 * default 0x2000, SGR 1 sets 0x10, 4 0x20, 5 0x40, 7 0x80, 30-37 the foreground nibble, 40-47 the
 * background nibble).
 */
class PanelVtTest {

    private static final short DEFAULT = 0x2000;

    /**
     * Calls the private rule of AbstractPanel by name, so the name must match the method there.
     */
    private static Color color(String rule, short feature) throws Exception {
        Method method = AbstractPanel.class.getDeclaredMethod(rule, short.class);
        method.setAccessible(true);
        return (Color)method.invoke(panel, feature);
    }

    private static PanelVt panel;

    /**
     * One panel is shared by all tests; without a display the test is skipped.
     */
    private static PanelVt panel() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        if (panel == null) {
            panel = new PanelVt(new SwingVt());
        }
        return panel;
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
