package com.talrorel.ui;

/**
 * A status text of a window.
 */

public interface Indicator {

    /**
     * Replaces the status text shown for this indicator.
     */
    void setText(String text);

    boolean isEnabled();
}
