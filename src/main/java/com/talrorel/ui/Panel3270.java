package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.Session3270;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.LinkedHashMap;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Swing display 3270 panel.
 */
public class Panel3270 extends AbstractPanel {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -3270553386151026874L;

	/**
	 * Map of key strokes to KeyAction
	 */
	private LinkedHashMap myKeyMap = new LinkedHashMap();

	/**
	 * Construct display model panel.
	 * 
	 * @param frame The JFrame
	 */
	protected Panel3270(AbstractSwing frame) {
		super(frame);

		// Tab and Shift+Tab are keys of the host screen, not focus moves.
		setFocusTraversalKeysEnabled(false);

		// The map keeps insertion order, so these built-ins come first. A keymap entry for the
		// same keystroke moves to the end.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new KeyAction(
				Key.ENTER));
		// F1 to F12 are PF1 to PF12, and with Shift PF13 to PF24.
		for (int i = 0; i < 12; i++) {
			// Relies on PF1 to PF12 having consecutive ids from PF1_ID, as VK_F1 to VK_F12 are
			// consecutive key codes.
			myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + i, 0), new KeyAction(
					Key.find(Key.PF1_ID + i)));
		}
		for (int i = 0; i < 12; i++) {
			myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + i, InputEvent.SHIFT_MASK),
					new KeyAction(Key.find(Key.PF13_ID + i)));
		}
		// Modifiers are part of the keystroke, so Ctrl+F1 to Ctrl+F3 do not clash with the Shift
		// entries above.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_MASK),
				new KeyAction(Key.PA1));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_MASK),
				new KeyAction(Key.PA2));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.CTRL_MASK),
				new KeyAction(Key.PA3));
		// Ctrl+C is CLEAR here. Copying uses the Alt accelerator named in processKey.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
				new KeyAction(Key.CLEAR));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK),
				new KeyAction(Key.ATTN));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK),
				new KeyAction(Key.SYSREQ));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new KeyAction(
				Key.RESET));
		// BLINK_ACTION turns the cursor blink back on after movement and editing keys.
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new KeyAction(
				Key.TAB, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),
				new KeyAction(Key.BACK_TAB, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), new KeyAction(
				Key.HOME, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK),
				new KeyAction(Key.NEWLINE, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), new KeyAction(
				Key.INSERT, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new KeyAction(
				Key.DELETE, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK),
				new KeyAction(Key.ERASE_EOF, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK),
				new KeyAction(Key.ERASE_INPUT, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new KeyAction(
				Key.UP_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new KeyAction(
				Key.DOWN_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), new KeyAction(
				Key.LEFT_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), new KeyAction(
				Key.RIGHT_ARROW, KeyAction.BLINK_ACTION));
		myKeyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), new KeyAction(
				Key.BACKSPACE, KeyAction.BLINK_ACTION));
	}

	/**
	 * Get feature at row and column: the feature the session reads, or -1 on an unformatted
	 * screen and FeatureHelper.FEATURE at a field attribute, both painted green on black. The
	 * session counts colours as EmulatorPanel's palette does, from 1 with 0 for none, and sets a
	 * background of 1 (black there); here the colour is one lower, no colour is the default and
	 * the background black. Extended off leaves the default colour and no blink, reverse or
	 * underline.
	 */
	protected short getFeature(int row, int column) throws TalrorelException {
		Session3270 session = (Session3270) getSession();
		int attribute = session.getAttributeForPosition(row, column);
		// Positions run row by row: row 2, column 5 on an 80-column screen is 165.
		int position = row * session.getWidth() + column;
		// Returned before the field check, so an unformatted screen never reports FEATURE.
		if (attribute == -1) {
			return -1;
		}
		// Checked before the feature is read, so a field attribute position gives FEATURE (3)
		// whatever its colours.
		if (session.isFeatureAt(position)) {
			return FeatureHelper.FEATURE;
		}
		short feature = session.getFeature(attribute, position);
		// Returned unchanged because the remapping below would give it a default foreground on
		// black, and it would no longer be hidden.
		if (FeatureHelper.isHidden(feature)) {
			return feature;
		}
		// Session colours start at 1. Foreground 3 becomes 2 (COLOR_GREEN), and 0, meaning no
		// colour, becomes -1.
		short color = (short) (FeatureHelper.getForeground(feature) - 1);
		// Extended off clears blink, reverse and underline and forces the default colour. Bold,
		// numeric and the field flags stay.
		if (((AbstractButton) getFrame().getExtendedOffComponent()).isSelected()) {
			feature &= ~(FeatureHelper.BLINK_MARK | FeatureHelper.REVERSE_MARK | FeatureHelper.UNDERLINE_MARK);
			color = -1;
		}
		// -1 becomes COLOR_DEFAULT (15), so setForeground only gets a colour in 0 to 15.
		feature = FeatureHelper.setForeground(feature, color < 0 ? FeatureHelper.COLOR_DEFAULT : color);
		// The session's background is always replaced with black, so only the foreground carries a
		// colour.
		return FeatureHelper.setBackground(feature, FeatureHelper.COLOR_BLACK);
	}

	/**
	 * Get map of key stroke to key action.
	 * 
	 * @return Map of key stroke to key action
	 */
	protected LinkedHashMap getKeyMap() {
		return myKeyMap;
	}

	/**
	 * Show position and field information in development mode.
	 */
	protected void processRightClick(int row, int column) {
		// Right-clicks are ignored unless the frame is in development mode.
		if (!getFrame().isDevelopment()) {
			return;
		}
		// One-element arrays serve as out-parameters. offset[0] and length[0] are read after the
		// call.
		int[] offset = new int[1];
		int[] length = new int[1];
		int field;
		try {
			field = ((Session3270) getSession()).getPositionField(
					row * getSession().getWidth() + column, offset, length);
		} catch (TalrorelException e) {
			// A session error is reported like any other, and no dialog is shown.
			processException(e);
			return;
		}
		StringBuffer s = new StringBuffer();
		s.append("Row: ").append(row);
		s.append("\n");
		s.append("Column: ").append(column);
		s.append("\n");
		s.append("Field: ").append(field);
		s.append("\n");
		s.append("Offset: ").append(offset[0]);
		s.append("\n");
		s.append("Length: ").append(length[0]);
		JOptionPane.showMessageDialog(this, s.toString(), "Position Information",
				JOptionPane.INFORMATION_MESSAGE, getFrame().getIcon());
	}

	/**
	 * Process the exception. The 3270 session reports a host disconnect as 16 and a refused key
	 * as 11, where AbstractPanel reads 15 and 10.
	 */
	protected void processException(TalrorelException e) {
		// Other codes pass through unchanged, and the cause keeps the original 16 or 11.
		if (e.getError() == 16) {
			e = new TalrorelException(15, e.getText(), e);
		} else if (e.getError() == 11) {
			e = new TalrorelException(10, e.getText(), e);
		}
		super.processException(e);
	}

	/**
	 * Process key for KeyEvent.
	 * 
	 * @param event The KeyEvent
	 */
	public void processKey(KeyEvent event) {
		boolean isUpdate = false;
		// The keystroke includes the modifiers, so Shift+F1 finds PF13, not PF1.
		KeyAction keyAction = (KeyAction) myKeyMap.get(KeyStroke
				.getKeyStrokeForEvent(event));
		try {
			if (keyAction == null) {
				// Plain typing is sent only when Shift is the sole modifier and the key has a
				// character, as in PanelVt.
				if (((event.getModifiers() & ~InputEvent.SHIFT_MASK) == 0)
						&& event.getKeyCode() != KeyEvent.VK_SHIFT
						&& event.getKeyCode() != KeyEvent.VK_CAPS_LOCK
						&& event.getKeyChar() != KeyEvent.CHAR_UNDEFINED
						&& !Character.isIdentifierIgnorable(event.getKeyChar())) {
					getSession().writeString(String.valueOf(event.getKeyChar()));
					isUpdate = true;
				}
			}
			else {
				getSession().writeKey(keyAction.getKey());
				// An AID key waits for the host: the update timer paints its answer.
				isUpdate = !keyAction.isWait();
				// Only BLINK_ACTION entries turn blinking back on. Other keys leave it as it is.
				if (keyAction.getAction() == KeyAction.BLINK_ACTION) {
					setBlink(true);
				}
			}
			AbstractSwing swingFrame = getFrame();
			// After typed text or a key that does not wait, the screen is painted now and timing
			// starts.
			if (isUpdate) {
				swingFrame.update();
				swingFrame.beginTime();
			}
			else {
				// Reached for waiting keys and for keys that wrote nothing. The timer is reset
				// before it starts, so the wait is timed from this key.
				swingFrame.checkLocked();
				swingFrame.resetTime();
				swingFrame.beginTime();
				// Alt and its combinations are the menus' accelerators, e.g. Alt+C copies the
				// selection, so they keep it.
				if ((event.getModifiers() & InputEvent.ALT_MASK) == 0) {
					// Any other modifier, or none, clears the selection.
					resetSelection();
				}
			}
		}
		catch (TalrorelException e) {
			// Errors go through the mapping above, so AbstractPanel sees codes 15 and 10.
			processException(e);
		}
	}
}
