package com.talrorel.ui;

import com.talrorel.util.TalrorelException;

/**
 * A window that shows a session: the session calls it when its screen has changed.
 */

public interface UserInterface {

    /**
     * Show the session's current screen.
     */

    void update() throws TalrorelException;

    /**
     * Show a message.
     * @param level the JOptionPane message type.
     * @param title the title.
     * @param message the message.
     */

    void notify(int level, String title, String message);
}
