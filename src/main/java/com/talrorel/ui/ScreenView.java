package com.talrorel.ui;

import com.talrorel.util.TalrorelException;

/**
 * The screen of a window.
 */

public interface ScreenView {

    /**
     * Read the keymap again from the settings.
     */

    void reloadKeymap() throws TalrorelException;

    /**
     * Forget what is painted, so the next update paints every position.
     */

    void refresh();

    /**
     * true makes the cursor blink, and false shows it steady.
     */
    void setBlinkCursor(boolean blink);

    /**
     * Set the font size of the screen.
     */

    void setFontSize(int size);

    void cut();

    void copy();

    void paste();
}
