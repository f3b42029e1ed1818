/*
 * Turns Swing key presses into terminal input for a session and reads per-cell display features
 * from that same session. The constructor fills a key stroke to KeyAction table for Enter,
 * function keys, keypad, paging, arrows, editing keys, Escape and Ctrl+R. processKey looks up each
 * event in that table: a mapped Key goes to the session, Ctrl+R clears and repaints, a mapped
 * symbol is sent as text, and an unmapped printable character is sent as a one-character string.
 * Afterwards the frame is either updated, or, for wait keys and ignored keystrokes, checked for
 * lock with its timer restarted.
 */
package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Swing display VT panel.
 */
public class PanelVt extends AbstractPanel {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 2912193168992496781L;

	/**
	 * Map of key strokes to KeyAction
	 */
	private LinkedHashMap myKeyMap = new LinkedHashMap();

	/**
	 * Construct display model panel.
	 * 
	 * @param frame The JFrame
	 */
	protected PanelVt(AbstractSwing frame) {
		super(frame);

		// Each stroke is built with no modifiers, so it matches only an event with that key code
		// and no modifier held; Shift+F1, for example, finds no entry and falls to the plain
		// typing test in processKey.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new KeyAction(
				Key.ENTER));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), new KeyAction(
				Key.PF1));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), new KeyAction(
				Key.PF2));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), new KeyAction(
				Key.PF3));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), new KeyAction(
				Key.PF4));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), new KeyAction(
				Key.PF5));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), new KeyAction(
				Key.PF6));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), new KeyAction(
				Key.PF7));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), new KeyAction(
				Key.PF8));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), new KeyAction(
				Key.PF9));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), new KeyAction(
				Key.PF10));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), new KeyAction(
				Key.PF11));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), new KeyAction(
				Key.PF12));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD0, 0), new KeyAction(Key.KEYPAD_0));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD1, 0), new KeyAction(Key.KEYPAD_1));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD2, 0), new KeyAction(Key.KEYPAD_2));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD3, 0), new KeyAction(Key.KEYPAD_3));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD4, 0), new KeyAction(Key.KEYPAD_4));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD5, 0), new KeyAction(Key.KEYPAD_5));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD6, 0), new KeyAction(Key.KEYPAD_6));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD7, 0), new KeyAction(Key.KEYPAD_7));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD8, 0), new KeyAction(Key.KEYPAD_8));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_NUMPAD9, 0), new KeyAction(Key.KEYPAD_9));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), new KeyAction(
				Key.KEYPAD_HYPHEN));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), new KeyAction(
				Key.KEYPAD_COMMA));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), new KeyAction(
				Key.PAGE_UP));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), new KeyAction(Key.PAGE_DOWN));
		// The arrow and editing keys carry BLINK_ACTION, so processKey turns blinking on after
		// writing them to the session.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new KeyAction(
				Key.UP_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new KeyAction(
				Key.DOWN_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), new KeyAction(
				Key.LEFT_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), new KeyAction(
				Key.RIGHT_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke
				.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), new KeyAction(
				Key.BACKSPACE, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new KeyAction(
				Key.DELETE, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new KeyAction(
				Key.TAB, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new KeyAction(
				Key.ESCAPE));
		// This entry has no Key, so processKey skips the session and takes the refresh branch,
		// clearing and repainting the panel.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK),
				new KeyAction(KeyAction.REFRESH_ACTION, "Refresh"));
	}

	/**
	 * Get feature at row and column.
	 */
	protected short getFeature(int row, int column) throws TalrorelException {
		// The int attribute is cut to its low 16 bits, the layout FeatureHelper reads: foreground
		// in bits 12 to 15, background in bits 8 to 11, marks in the low byte.
		return (short) getSession().getAttributeForPosition(row, column);
	}

	/**
	 * Get map of key stroke to key action.
	 * 
	 * @return Map of key stroke to key action
	 */
	protected LinkedHashMap getKeyMap() {
		// This is the same map processKey consults, not a copy, so entries added through it take
		// effect on the next key.
		return myKeyMap;
	}

	/**
	 * Show position information in development mode.
	 */
	protected void processRightClick(int row, int column) {
		// Outside development mode a right click does nothing.
		if (!getFrame().isDevelopment()) {
			return;
		}
		StringBuffer s = new StringBuffer();
		synchronized (s) {
			s.append("Row: ").append(row);
			s.append("\n");
			s.append("Column: ").append(column);
		}
		JOptionPane.showMessageDialog(this, s.toString(), "Position Information",
				JOptionPane.INFORMATION_MESSAGE, getFrame().getIcon());
	}

	/**
	 * Process key for KeyEvent.
	 * 
	 * @param event The KeyEvent
	 */
	public void processKey(KeyEvent event) {
		boolean isUpdate = false;
		// A null result means the keystroke, with its exact modifiers, has no entry in the table.
		KeyAction keyAction = (KeyAction) myKeyMap.get(KeyStroke
				.getKeyStrokeForEvent(event));
		try {
			if (keyAction == null) {
				// Plain typing is sent only when Shift is the sole modifier and the key is not
				// Shift or Caps Lock alone, so Ctrl and Alt combinations, bare modifier presses and
				// unmapped keys without a character (Home, End, ...) are never written as text.
				if (((event.getModifiers() & ~InputEvent.SHIFT_MASK) == 0)
						&& event.getKeyCode() != KeyEvent.VK_SHIFT
						&& event.getKeyCode() != KeyEvent.VK_CAPS_LOCK
						&& event.getKeyChar() != KeyEvent.CHAR_UNDEFINED
						&& !Character.isIdentifierIgnorable(event.getKeyChar())) {
					getSession().writeString(String.valueOf(event.getKeyChar()));
					isUpdate = true;
				}
			}
			else if (keyAction.getKey() != null) {
				// The update flag follows the action's wait setting, which by default comes from
				// the Key's own isWaitKey.
				getSession().writeKey(keyAction.getKey());
				isUpdate = !keyAction.isWait();
				if (keyAction.getAction() == KeyAction.BLINK_ACTION) {
					setBlink(true);
				}
			}
			else if (keyAction.getAction() == KeyAction.REFRESH_ACTION) {
				clearScreen();
				repaint();
				isUpdate = true;
			}
			else {
				getSession().writeString(keyAction.getSymbol());
				isUpdate = true;
			}
			AbstractSwing swingFrame = getFrame();
			// Keys sent without waiting, plain characters, symbols and refreshes update the frame;
			// wait keys and keystrokes that sent nothing take the lock check and timer reset
			// instead.
			if (isUpdate) {
				swingFrame.update();
				swingFrame.beginTime();
			}
			else {
				swingFrame.checkLocked();
				swingFrame.resetTime();
				swingFrame.beginTime();
				// Alt and its combinations are the menus' accelerators, e.g. Alt+C copies the
				// selection, so they keep it.
				if ((event.getModifiers() & InputEvent.ALT_MASK) == 0) {
					resetSelection();
				}
			}
		}
		catch (TalrorelException e) {
			// A failing session call skips the frame update and timer steps, since they sit inside
			// the try.
			processException(e);
		}
	}
}
