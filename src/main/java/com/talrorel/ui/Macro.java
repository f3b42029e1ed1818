package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.Location;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JMenu;

/**
 * Records the keys typed on a screen and plays them back.
 */

public interface Macro {

    /**
     * The menu holding the macro commands. Its actions are handled by processAction.
     */
    JMenu getMenu();

    /**
     * Get a toolbar button.
     * @param index the index from 0.
     * @return the button, or null past the last one.
     */

    JButton getButton(int index);

    /**
     * Handle a menu or button action.
     * @return true if the action was handled.
     */

    boolean processAction(ActionEvent event);

    /**
     * True while recorded keys are being played back.
     */
    boolean isPlaying();

    /**
     * Record a character typed at the cursor.
     */

    void recordCharEvent(KeyEvent event, char c, Location cursor);

    /**
     * Record a key pressed at the cursor.
     */

    void recordKeyEvent(KeyEvent event, Key key, Location cursor);
}
