package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Panel3270 maps 3270 field attributes onto the feature word AbstractPanel paints.
 */
class Panel3270Test {

    @Test
    void unformattedScreenAndFieldStartsKeepTheirMarks() {
        assertEquals(-1, Panel3270.getFeature(-1, false, false));
        assertEquals(FeatureHelper.FEATURE, Panel3270.getFeature(0x20, true, false));
        assertEquals(FeatureHelper.FEATURE, Panel3270.getFeature(0x00, true, true));
    }

    @Test
    void protectedAndInputFieldsAreToldApart() {
        short label = Panel3270.getFeature(0x20, false, false);
        short input = Panel3270.getFeature(0x00, false, false);
        assertTrue(FeatureHelper.isProtected(label));
        assertFalse(FeatureHelper.isProtected(input));
        assertEquals(FeatureHelper.COLOR_BLUE, FeatureHelper.getForeground(label));
        assertEquals(FeatureHelper.COLOR_GREEN, FeatureHelper.getForeground(input));
        // A protected field the host marked modified stays protected.
        assertTrue(FeatureHelper.isProtected(Panel3270.getFeature(0x21, false, false)));
        assertTrue(FeatureHelper.isModified(Panel3270.getFeature(0x01, false, false)));
        assertTrue(FeatureHelper.isNumeric(Panel3270.getFeature(0x10, false, false)));
        assertFalse(FeatureHelper.isNumeric(input));
    }

    @Test
    void intensifiedAndHiddenFields() {
        short title = Panel3270.getFeature(0x28, false, false);
        assertTrue(FeatureHelper.isBold(title));
        assertEquals(FeatureHelper.COLOR_WHITE, FeatureHelper.getForeground(title));
        assertEquals(FeatureHelper.COLOR_RED,
            FeatureHelper.getForeground(Panel3270.getFeature(0x08, false, false)));
        assertTrue(FeatureHelper.isHidden(Panel3270.getFeature(0x0C, false, false)));
        assertTrue(FeatureHelper.isHidden(Panel3270.getFeature(0x0C, false, true)));
        assertFalse(FeatureHelper.isHidden(Panel3270.getFeature(0x00, false, true)));
    }

    @Test
    void extendedOffLeavesTheDefaultColour() {
        for (int attribute : new int[] {0x00, 0x08, 0x20, 0x28}) {
            short on = Panel3270.getFeature(attribute, false, false);
            short off = Panel3270.getFeature(attribute, false, true);
            assertEquals(FeatureHelper.COLOR_DEFAULT, FeatureHelper.getForeground(off));
            assertEquals(FeatureHelper.isProtected(on), FeatureHelper.isProtected(off));
            assertEquals(FeatureHelper.isBold(on), FeatureHelper.isBold(off));
        }
    }
}
