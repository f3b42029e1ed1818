package com.talrorel.ui;

import com.talrorel.util.TalrorelException;

/**
 * The window an adapter drives: its screen, status options and indicators, profile and dialogs.
 */

public interface WindowView {

    /**
     * The adapter has to be set before createUi, because building the window reads the adapter's
     * modes and properties.
     */
    void setAdapter(AbstractUserInterfaceAdapter adapter);

    /**
     * Build the window and show it.
     * @param profileName the profile to open, or null.
     */

    void createUi(String profileName) throws TalrorelException;

    ScreenView getScreen();

    Profile getProfile();

    /**
     * Replace the profile by an unnamed one with the default values.
     */

    void newProfile() throws TalrorelException;

    Option getConnectedOption();

    Option getLockedOption();

    Option getPausedOption();

    Option getSslOption();

    Option getInsertOption();

    Option getExtendedOffOption();

    Option getPreviousScreenOption();

    /**
     * One status toggle serves two roles. Its label reads Play or Hidden depending on the
     * session's modes, and it shows hidden fields only in development mode.
     */
    Option getHiddenOrMacroOption();

    Indicator getTimerIndicator();

    Indicator getCursorIndicator();

    boolean isExtendedOff();

    boolean isShowHidden();

    boolean isPaused();

    /**
     * Ask for the connection values.
     * @return false if the connection is not to be made.
     */

    boolean connect();

    /**
     * Show a newly connected session.
     */

    void begin() throws TalrorelException;

    /**
     * Show the session's current screen.
     */

    void update(boolean isResetSelection) throws TalrorelException;

    /**
     * Clear the screen after a disconnect.
     */

    void end();

    /**
     * Save the window settings and close the window.
     */

    void destroy();

    void setTitle();

    void focus();

    void resetSelection();

    /**
     * The count is the number of beeps, and the call does not wait for them to finish.
     */
    void beepThread(int count);

    boolean showConfirmDialog(String title, String text);

    /**
     * The type is a JOptionPane message type, as in UserInterface.notify.
     */
    void showMsgDialog(int type, String title, String text);

    void showMsgDialog(String title, String text);

    void showMsgDialogThread(int type, String title, String text);

    /**
     * Choose a file to read.
     * @return the path, or null if none was chosen.
     */

    String showOpenDialog(String dir, String title, String type, String text, String toolTip);

    /**
     * Choose a file to write.
     * @return the path, or null if none was chosen.
     */

    String showSaveDialog(String dir, String title, String type, String text, String toolTip,
        String file);

    void keyMapping();

    void printThread();
}
