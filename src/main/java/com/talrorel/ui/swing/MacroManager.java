package com.talrorel.ui.swing;

import com.talrorel.AbstractSession;
import com.talrorel.Key;
import com.talrorel.Location;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.Macro;
import com.talrorel.ui.UserInterface;
import com.talrorel.util.I18n;
import com.talrorel.util.TalrorelException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;

/**
 * The Macro menu and toolbar buttons of a window in user mode. Record starts recording the keys
 * and characters the screen hands over, each with the cursor where it was typed, and a second
 * Record stops it; Play sends them to the session again, putting the cursor back where each was
 * typed and waiting for the keyboard after each key that waits, while the status shows Play.
 */
public class MacroManager implements Macro {
    
    /**
     * The longest wait for the keyboard after a key, in milliseconds.
     */
    private static final int UNLOCK_TIMEOUT = 30000;
    
    /**
     * Used for status text, the connection check, the session and updates during play.
     */
    private final AbstractUserInterfaceAdapter adapter;
    
    private final AbstractJFrameWindow window;
    
    /**
     * The menu and buttons, made when the window first asks for them, after its look and feel is
     * set.
     */
    private JMenu menu;
    
    private JButton[] buttons;
    
    /**
     * The recorded steps: a Key or a Character, each with its cursor.
     */
    private List<Object[]> steps = new ArrayList<Object[]>();
    
    /**
     * Not null only while recording. Stopping moves it into steps and sets it back to null.
     */
    private List<Object[]> recording;
    
    /**
     * Volatile because the play thread clears it in its finally block and isPlaying reads it
     * without the lock.
     */
    private volatile boolean playing;
    
    MacroManager(AbstractUserInterfaceAdapter adapter, AbstractJFrameWindow window) {
        this.adapter = adapter;
        this.window = window;
    }
    
    public JMenu getMenu() {
        if (menu == null) {
            menu = window.createMenu(I18n.getText("gui.menu.macro"), KeyEvent.VK_M);
            menu.add(window.createMenuItem(I18n.getText("gui.menu.record_macro"), "Record Macro",
                    KeyEvent.VK_R, java.awt.Event.SHIFT_MASK));
            menu.add(window.createMenuItem(I18n.getText("gui.menu.play_macro"), "Play Macro",
                    KeyEvent.VK_P, java.awt.Event.SHIFT_MASK));
        }
        return menu;
    }
    
    public JButton getButton(int index) {
        if (buttons == null) {
            buttons = new JButton[] {
                window.createButton(UserInterface.class, window.getToolbarImage("record"),
                        "Record Macro", I18n.getText("gui.tip.record_macro")),
                window.createButton(UserInterface.class, window.getToolbarImage("play"),
                        "Play Macro", I18n.getText("gui.tip.play_macro"))
            };
        }
        // An index past the two buttons gives null. A negative index throws.
        return index < buttons.length ? buttons[index] : null;
    }
    
    public boolean processAction(ActionEvent event) {
        String command = event.getActionCommand();
        if (command.equals("Record Macro")) {
            record();
        } else if (command.equals("Play Macro")) {
            play();
        } else {
            return false;
        }
        return true;
    }
    
    public boolean isPlaying() {
        return playing;
    }
    
    /**
     * Synchronized with record, so a step cannot be added while the list is being handed over to
     * steps.
     */
    public synchronized void recordCharEvent(KeyEvent event, char c, Location cursor) {
        if (recording != null) {
            recording.add(new Object[] {Character.valueOf(c), cursor});
        }
    }
    
    public synchronized void recordKeyEvent(KeyEvent event, Key key, Location cursor) {
        if (recording != null) {
            recording.add(new Object[] {key, cursor});
        }
    }
    
    /**
     * Start recording, or stop it and keep what was recorded.
     */
    private synchronized void record() {
        // Recording cannot start or stop while a macro plays. It only beeps.
        if (playing) {
            window.beepThread(1);
        } else if (recording == null) {
            recording = new ArrayList<Object[]>();
            adapter.setShowHiddenOrMacro(true, " " + I18n.getText("gui.option.record"));
        } else {
            // A recording with no steps also replaces the previous macro, so Play then only beeps.
            steps = recording;
            recording = null;
            adapter.setShowHiddenOrMacro(false);
        }
    }
    
    /**
     * Play the recorded steps on a new thread; without a connection or steps it only beeps.
     */
    private synchronized void play() {
        // Play while recording first stops the recording, so the steps just recorded are played.
        if (recording != null) {
            record();
        }
        if (playing || !adapter.isConnected() || steps.isEmpty()) {
            window.beepThread(1);
            return;
        }
        // Set before the thread starts, so a second Play during this run beeps instead of starting
        // another.
        playing = true;
        adapter.setShowHiddenOrMacro(true, " " + I18n.getText("gui.option.play"));
        // The play thread keeps this list, so a later recording that replaces steps does not
        // change this run.
        final List<Object[]> macro = steps;
        new Thread(new Runnable() {
            public void run() {
                try {
                    AbstractSession session = adapter.getSession();
                    for (Object[] step : macro) {
                        Location cursor = (Location) step[1];
                        // The cursor is written only when it differs from the session's, to save a
                        // write per typed step.
                        if (!cursor.equals(session.readCursorLocation())) {
                            session.writeCursor(cursor);
                        }
                        if (step[0] instanceof Key) {
                            Key key = (Key) step[0];
                            session.writeKey(key);
                            if (key.isWaitKey()) {
                                // Waits up to UNLOCK_TIMEOUT, 30000 ms, before the next step is
                                // sent.
                                adapter.waitForUnlock(UNLOCK_TIMEOUT);
                            }
                        } else {
                            session.writeString(step[0].toString());
                        }
                        adapter.update();
                    }
                } catch (TalrorelException e) {
                    // The first failing step ends the run. The remaining steps are not sent.
                    adapter.processException(e);
                } finally {
                    // Runs on any exit, so the status always leaves Play and Play can start again.
                    playing = false;
                    adapter.setShowHiddenOrMacro(false);
                }
            }
        }).start();
    }
}
