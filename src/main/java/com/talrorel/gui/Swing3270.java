package com.talrorel.gui;

import com.talrorel.AbstractSession;
import com.talrorel.Key;
import com.talrorel.Session3270;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

/** Swing3270 is a Swing GUI implementation of a 3270 emulator. */
public class Swing3270 extends AbstractSwing {

	/** Screen terminals supported by the emulator. */
	static final String[] TERMINALS = { "IBM-3278-2 (24x80)",
			"IBM-3278-3 (32x80)", "IBM-3278-4 (43x80)", "IBM-3278-5 (27x132)",
			"IBM-3279-2 (24x80)", "IBM-3279-3 (32x80)", "IBM-3279-4 (43x80)",
			"IBM-3279-5 (27x132)", "IBM-3277-2 (24x80)" };

	/**
	 * Index of the last entry in <code>TERMINALS</code> that supports TN3270E.
	 */
	static int MAX_TN3270E = 7;

	/**
	 * Each entry is a 3270 function and its PC key, separated by a tab. These are for display only
	 * and must be kept in step with keyPressed by hand.
	 */
	private static String[] MAPPINGS = {
			"PF1 - PF12\tF1 - F12",
			"PF13 - PF24\tShift F1 - Shift F12",
			"PA1 - PA3\tCtrl PF1 - Ctrl PF3",
			"Clear\tCtrl C",
			"ATTN\tCtrl A",
			"SYSREQ\tCtrl S",
			"Cursor Select\tShift Enter",
			"Home\tHome",
			"Insert\tInsert",
			"Delete\tDelete",
			"Newline\tCtrl N",
			"Back Tab\tShift Tab",
			"Erase EOF\tCtrl F",
			"Erase Input\tCtrl E",
			"Duplicate\tCtrl D",
			"Reset\tEsc",
			"Field Mark\tCtrl M",
			"Not\tCtrl `",
			"(Un)Pause\tCtrl P",
			"Repaint\tCtrl R" };

	/**
	 * Indexed by the value from getAttribute, 0 to 3; the order must match the bit weights
	 * computed there.
	 */
	private static final Color[] FOREGROUND_COLORS = {
			Color.green, Color.red, Color.cyan, Color.white };

	/**
	 * Creates a Swing3270 GUI emulator window with a specified name.
	 * 
	 * @param n the emulator name.
	 * @exception TalrorelException if the emulator failed to initialize.
	 */
	Swing3270(String n) throws TalrorelException {
		super(n);
	}

	/**
	 * Creates a Swing3270 GUI emulator window with a default name "swing3270".
	 * 
	 * @exception TalrorelException if the emulator failed to initialize.
	 */
	private Swing3270() throws TalrorelException {
		this("swing3270");
	}

	/**
	 * Creates a Swing3270 GUI emulator window with a specified Session.
	 * 
	 * @param s the 3270 Session.
	 * @exception TalrorelException if the emulator failed to initialize.
	 */
	public Swing3270(Session3270 s) throws TalrorelException {
		super(s);
	}

	/**
	 * Creates an empty session.
	 * 
	 * @return an empty session.
	 * @exception TalrorelException if the session fails to initialize.
	 */
	protected AbstractSession createSession(String n) throws TalrorelException {
		return new Session3270(n);
	}

	/**
	 * Returns the background color.
	 * 
	 * @param f the field attribute
	 * @return the color
	 */

	protected Color getBackground(int f) {
		return Color.black;
	}

	/**
	 * Returns the foreground color based on the field intensity: Colors[0] =
	 * Green Colors[1] = Red Colors[2] = Cyan Colors[3] = White
	 * 
	 * @param f the field attribute
	 * @return the color
	 */
	protected Color getForeground(int f) {
		// The index must be 0 to 3, as getAttribute returns; any other value throws
		// ArrayIndexOutOfBoundsException.
		return FOREGROUND_COLORS[f];
	}

	/**
	 * Returns if the field is underline.
	 * 
	 * @param f the field attribute
	 * @return if the field is underlined
	 */
	protected boolean isUnderline(int f) {
		return false;
	}

	/**
	 * Returns if the field is highlighted.
	 * 
	 * @param f the field attribute
	 * @return if the field is highlighted
	 */
	protected boolean isIntensified(int f) {
		return false;
	}

	/**
	 * Returns if the field is blinking.
	 * 
	 * @param f the field attribute
	 * @return if the field is blinking
	 */
	protected boolean isBlink(int f) {
		return false;
	}

	/**
	 * Gets the array of key mapping strings.
	 * 
	 * @return the array of key mapping strings.
	 */
	protected String[] getMappings() {
		return MAPPINGS;
	}

	/** Connects to a 3270 Session. */
	protected void connect() {

		try {

			TalrorelProperties p = mySession.getProperties();
			if (p.getBoolean("connectDialog", true)) {

				myIsCancelled = false;

				final JDialog d = new JDialog(this, "Open Session", true);
				d.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						myIsCancelled = true;
					}
				});
				d.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							d.setVisible(false);
						}
					}
				});
				d.getContentPane().setLayout(new BorderLayout());
				d.setResizable(false);

				JButton bok = new JButton("OK");
				bok.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						d.setVisible(false);
					}
				});
				JButton bcancel = new JButton("Cancel");
				bcancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						d.setVisible(false);
						myIsCancelled = true;
					}
				});
				JPanel bp1 = new JPanel();
				bp1.add(Box.createHorizontalGlue());
				bp1.add(bok);
				bp1.add(bcancel);
				bp1.add(Box.createHorizontalGlue());
				d.getContentPane().add(bp1, BorderLayout.SOUTH);

				JPanel p1 = new JPanel();
				p1.setLayout(new GridLayout(6, 2));
				p1.add(Box.createHorizontalGlue());
				p1.add(Box.createHorizontalGlue());

				JLabel l = new JLabel("Host:");
				l.setForeground(Color.black);
				p1.add(l);
				final JTextField host = new JTextField();
				host.setText(p.get("talrorel.host", ""));
				host.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							d.setVisible(false);
						}
					}
				});
				p1.add(host);

				l = new JLabel("Port:");
				l.setForeground(Color.black);
				p1.add(l);
				JPanel p2 = new JPanel();
				p2.setLayout(new GridLayout(1, 1));
				final JTextField port = new JTextField();
				port.setText(p.get("talrorel.port", "23"));
				port.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							d.setVisible(false);
						}
					}
				});
				p2.add(port);
				p2.add(Box.createHorizontalGlue());
				p2.add(Box.createHorizontalGlue());
				p1.add(p2);

				l = new JLabel("TN3270E:");
				l.setForeground(Color.black);
				p1.add(l);
				final JCheckBox cb = new JCheckBox();
				cb.setBorder(null);
				String ttn = p.get("talrorel.terminal", "").toUpperCase();
				// A stored terminal ending in "-E" means TN3270E; the suffix is removed so the
				// name can match a TERMINALS entry.
				if (ttn.endsWith("-E")) {
					ttn = ttn.substring(0, ttn.length() - 2);
					cb.setSelected(true);
				}
				p1.add(cb);

				final boolean rfc1646 = p.getBoolean("talrorel.rfc1646", false);

				l = new JLabel("Device/LU Name:");
				l.setForeground(Color.black);
				p1.add(l);
				final JTextField dn = new JTextField();
				dn.setPreferredSize(host.getPreferredSize());
				// With talrorel.rfc1646 set, the device name stays editable whatever the checkbox
				// says; otherwise it follows the checkbox.
				dn.setEnabled(rfc1646 || cb.isSelected());
				dn.setText(p.get("deviceName", ""));
				dn.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
							d.setVisible(false);
						}
					}
				});
				p1.add(dn);

				if (!rfc1646) {
					cb.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dn.setEnabled(cb.isSelected());
						}
					});
				}

				// If no entry starts with the stored name, the first terminal is selected.
				int ntn = 0;
				for (int i = 0; i < TERMINALS.length; i++) {
					if (TERMINALS[i].startsWith(ttn)) {
						ntn = i;
						break;
					}
				}

				l = new JLabel("Terminal:");
				l.setForeground(Color.black);
				p1.add(l);
				final JComboBox terminal = new JComboBox(TERMINALS);
				// Registered before setSelectedIndex so that selecting the stored terminal also
				// applies the TN3270E rule.
				terminal.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (terminal.getSelectedIndex() > MAX_TN3270E) {
							cb.setSelected(false);
							cb.setEnabled(false);
							dn.setEnabled(rfc1646);
						} else {
							cb.setEnabled(true);
						}
					}
				});
				terminal.setSelectedIndex(ntn);
				terminal.setPreferredSize(new Dimension(145, host
						.getPreferredSize().height + 2));
				p1.add(terminal);

				JPanel p4 = new JPanel();
				p4.setLayout(new BorderLayout());
				p4.add(Box.createHorizontalStrut(40), BorderLayout.WEST);
				p4.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
				p4.add(p1, BorderLayout.CENTER);
				d.getContentPane().add(p4, BorderLayout.NORTH);

				JRadioButton s = new JRadioButton("Slow");
				// Only 2000, 1000 and 100 ms have buttons; any other mySpeed leaves no button
				// selected.
				s.setSelected(mySpeed == SLOW_SPEED);
				s.addActionListener(this);
				JRadioButton m = new JRadioButton("Medium");
				m.setSelected(mySpeed == MEDIUM_SPEED);
				m.addActionListener(this);
				JRadioButton f = new JRadioButton("Fast");
				f.setSelected(mySpeed == FAST_SPEED);
				f.addActionListener(this);
				ButtonGroup bg2 = new ButtonGroup();
				bg2.add(s);
				bg2.add(m);
				bg2.add(f);
				JPanel p3 = new JPanel();
				JLabel updateSpeed = new JLabel("  Update Speed:  ");
				updateSpeed.setForeground(Color.black);
				p3.add(updateSpeed);
				JPanel p5 = new JPanel();
				p5.add(s);
				p5.add(m);
				p5.add(f);
				p3.add(p5);
				d.getContentPane().add(p3, BorderLayout.CENTER);

				bok.grabFocus();
				d.pack();

				Point mp1 = getLocationOnScreen();
				Dimension d1 = getSize();
				Dimension d2 = d.getSize();
				// Centres the dialog on this window; an 800-wide window and a 400-wide dialog give
				// an x offset of 200.
				d.setLocation(mp1.x + (d1.width - d2.width) / 2, mp1.y
						+ (d1.height - d2.height) / 2);

				// The dialog is modal, so this blocks until OK, Cancel, Enter or its close box hides
				// it. Cancel and the close box set myIsCancelled, so Enter counts as OK.
				d.setVisible(true);
				d.dispose();
				if (myIsCancelled) {
					return;
				}

				// Nothing is saved and no connection is made if the host or port is empty.
				if (Util.isEmpty(host.getText())) {
					JOptionPane.showMessageDialog(this,
							"Host not specified", "Open Session Error",
							JOptionPane.ERROR_MESSAGE, myIcon);
					return;
				}
				if (Util.isEmpty(port.getText())) {
					JOptionPane.showMessageDialog(this,
							"Port not specified", "Open Session Error",
							JOptionPane.ERROR_MESSAGE, myIcon);
					return;
				}

				p.set("talrorel.host", host.getText());
				p.set("talrorel.port", port.getText());
				p.set("deviceName", dn.getText());
				String t = (String) terminal.getSelectedItem();
				// Keeps the name before the first space, so "IBM-3278-2 (24x80)" becomes
				// "IBM-3278-2", with "-E" appended when TN3270E is checked.
				t = t.substring(0, t.indexOf(" "));
				if (cb.isSelected()) {
					p.set("talrorel.terminal", t + "-E");
				} else {
					p.set("talrorel.terminal", t);
				}
			}

			// Any open connection is closed before the session is reopened.
			if (myIsConnected) {
				disconnect();
			}
			mySession.open();
			checkLocked();
			setConnected(true);

			myCursor = mySession.readCursorLocation();
			changeSize();

			Action updateAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					try {
						if (myIsConnected && !myIsPaused) {
							// Repaints only when the screen changes within 100 ms or when the lock
							// test holds, so ticks with no change do no drawing.
							if (mySession.waitForChange(100)
									|| myIsLocked == mySession
											.waitForUnlock(0)) {
								output(true);
							}
						}
					} catch (TalrorelException ee) {
						// Codes 1 and 15 disconnect, as does 16, the 3270 session's host
						// disconnected; code 2 ends the whole process, and any other code is only
						// printed.
						if (ee.getError() == 1) {
							disconnect();
							ee.printStackTrace();
						} else if (ee.getError() == 15 || ee.getError() == 16) {
							disconnect();
						} else if (ee.getError() == 2) {
							System.exit(0);
						} else {
							ee.printStackTrace();
						}
					}
				}
			};
			// Polls every mySpeed milliseconds on the Swing event thread.
			myUpdateTimer = new Timer(mySpeed, updateAction);
			myUpdateTimer.start();

		} catch (TalrorelException e) {
			e.printStackTrace();
			if (e.hasException()) {
				e.getException().printStackTrace();
			}
		}
		// Runs even when connecting failed, so the window reflects the current state.
		myPanel.repaint();
		setTime(false);
	}

	/**
	 * Gets the color index for the field attribute at a position.
	 * 
	 * @param r the row.
	 * @param c the column.
	 * @return 2 if the field is protected, plus 1 if it is intensified; 0 if
	 *         there is no attribute.
	 * @exception TalrorelException if the attribute cannot be read.
	 */
	protected int getAttribute(int r, int c) throws TalrorelException {
		int a = mySession.getAttributeForPosition(r, c);
		// A value of -1 means no attribute and maps to 0, the first foreground color.
		if (a == -1) {
			return 0;
		} else {
			// Keeps only bits 0x20 and 0x08; 0x20 adds 2 and 0x08 adds 1, so 0x28 gives 3 (white),
			// 0x20 gives 2 and 0x08 gives 1.
			a = (a & 0x28);
			return (a >>> 4) | ((a >>> 3) & 1);
		}
	}

	/**
	 * Handles key events in this window.
	 * 
	 * @param e the event.
	 */
	public void keyPressed(KeyEvent e) {
		if (!myIsInteractive || !myIsConnected) {
			return;
		}

		// Modifier text and key text are joined with no separator, so Shift with F1 gives
		// "ShiftF1". The checks below depend on these English names.
		String s = KeyEvent.getKeyModifiersText(e.getModifiers())
				+ KeyEvent.getKeyText(e.getKeyCode());
		boolean output = false;
		try {
			if (s.equals("Enter")) {
				mySession.writeKey(Key.ENTER);
			} else if (s.equals("F1")) {
				mySession.writeKey(Key.PF1);
			} else if (s.equals("F2")) {
				mySession.writeKey(Key.PF2);
			} else if (s.equals("F3")) {
				mySession.writeKey(Key.PF3);
			} else if (s.equals("F4")) {
				mySession.writeKey(Key.PF4);
			} else if (s.equals("F5")) {
				mySession.writeKey(Key.PF5);
			} else if (s.equals("F6")) {
				mySession.writeKey(Key.PF6);
			} else if (s.equals("F7")) {
				mySession.writeKey(Key.PF7);
			} else if (s.equals("F8")) {
				mySession.writeKey(Key.PF8);
			} else if (s.equals("F9")) {
				mySession.writeKey(Key.PF9);
			} else if (s.equals("F10")) {
				mySession.writeKey(Key.PF10);
			} else if (s.equals("F11")) {
				mySession.writeKey(Key.PF11);
			} else if (s.equals("F12")) {
				mySession.writeKey(Key.PF12);
			} else if (s.equals("ShiftF1")) {
				mySession.writeKey(Key.PF13);
			} else if (s.equals("ShiftF2")) {
				mySession.writeKey(Key.PF14);
			} else if (s.equals("ShiftF3")) {
				mySession.writeKey(Key.PF15);
			} else if (s.equals("ShiftF4")) {
				mySession.writeKey(Key.PF16);
			} else if (s.equals("ShiftF5")) {
				mySession.writeKey(Key.PF17);
			} else if (s.equals("ShiftF6")) {
				mySession.writeKey(Key.PF18);
			} else if (s.equals("ShiftF7")) {
				mySession.writeKey(Key.PF19);
			} else if (s.equals("ShiftF8")) {
				mySession.writeKey(Key.PF20);
			} else if (s.equals("ShiftF9")) {
				mySession.writeKey(Key.PF21);
			} else if (s.equals("ShiftF10")) {
				mySession.writeKey(Key.PF22);
			} else if (s.equals("ShiftF11")) {
				mySession.writeKey(Key.PF23);
			} else if (s.equals("ShiftF12")) {
				mySession.writeKey(Key.PF24);
			} else if (s.equals("CtrlF1")) {
				mySession.writeKey(Key.PA1);
			} else if (s.equals("CtrlF2")) {
				mySession.writeKey(Key.PA2);
			} else if (s.equals("CtrlF3")) {
				mySession.writeKey(Key.PA3);
			} else if (s.equals("CtrlC")) {
				mySession.writeKey(Key.CLEAR);
			} else if (s.equals("CtrlA")) {
				mySession.writeKey(Key.ATTN);
			} else if (s.equals("CtrlS")) {
				mySession.writeKey(Key.SYSREQ);
			} else if (s.equals("ShiftEnter")) {
				mySession.writeKey(Key.CURSOR_SELECT);
				output = true;
			} else if (s.equals("Up")) {
				mySession.writeKey(Key.UP_ARROW);
				output = true;
				myIsBlink = true;
			} else if (s.equals("Down")) {
				mySession.writeKey(Key.DOWN_ARROW);
				output = true;
				myIsBlink = true;
			} else if (s.equals("Left")) {
				mySession.writeKey(Key.LEFT_ARROW);
				output = true;
				myIsBlink = true;
			} else if (s.equals("Right")) {
				mySession.writeKey(Key.RIGHT_ARROW);
				output = true;
				myIsBlink = true;
			} else if (s.equals("Home")) {
				mySession.writeKey(Key.HOME);
				output = true;
				myIsBlink = true;
			} else if (s.equals("CtrlN")) {
				mySession.writeKey(Key.NEWLINE);
				output = true;
				myIsBlink = true;
			} else if (s.equals("Tab")) {
				mySession.writeKey(Key.TAB);
				output = true;
				myIsBlink = true;
			} else if (s.equals("ShiftTab")) {
				mySession.writeKey(Key.BACK_TAB);
				output = true;
				myIsBlink = true;
			} else if (s.equals("Insert")) {
				mySession.writeKey(Key.INSERT);
				checkInsert();
			} else if (s.indexOf("Delete") != -1) {
				mySession.writeKey(Key.DELETE);
				output = true;
			} else if (s.equals("CtrlF")) {
				mySession.writeKey(Key.ERASE_EOF);
				output = true;
			} else if (s.equals("CtrlE")) {
				mySession.writeKey(Key.ERASE_INPUT);
				output = true;
			} else if (s.equals("CtrlD")) {
				mySession.writeKey(Key.DUPLICATE);
				output = true;
			} else if (s.equals("Backspace")) {
				mySession.writeKey(Key.BACKSPACE);
				output = true;
			} else if (s.equals("Escape")) {
				mySession.writeKey(Key.RESET);
				output = true;
			} else if (s.equals("CtrlBackspace")) {
				logScreen();
			} else if (s.equals("CtrlR")) {
				output = true;
				repaint();
			} else if (s.equals("CtrlP")) {
				myIsPaused = !myIsPaused;
				setPaused(myIsPaused);
			} else if (s.equals("CtrlM")) {
				// field mark
				mySession.writeString("\u001e");
				output = true;
			} else if (s.equals("CtrlBack Quote")) {
				// not sign
				mySession.writeString("\u00ac");
				output = true;
			} else if (s.indexOf("Ctrl") != -1
					|| s.equals("ShiftShift")
					|| s.indexOf("Alt") != -1
					|| s.indexOf("Caps Lock") != -1
					|| s.indexOf("Page") != -1
					|| s.indexOf("Num Lock") != -1
					|| s.indexOf("Print Screen") != -1
					|| s.indexOf("Scroll Lock") != -1
					|| s.indexOf("Pause") != -1
					|| s.indexOf("Cancel") != -1 
					|| s.indexOf("End") != -1
					|| Character.isIdentifierIgnorable(e
							.getKeyChar())) {
			} else {
				mySession.writeString(String.valueOf(e.getKeyChar()));
				output = true;
			}
			// Keys that change the screen redraw it at once. Otherwise only the lock state and
			// clock are updated, and the selection is cleared (an end of -1 means none).
			if (output) {
				output(false);
			} else {
				checkLocked();
				setTime(false);
				mySelectionBegin = 0;
				mySelectionEnd = -1;
			}
		} catch (TalrorelException ee) {
			ee.printStackTrace();
		}
		// Consumed even when writing fails, so the key never reaches other listeners.
		e.consume();
	}

	/**
	 * Displays a 3270 field position.
	 * 
	 * @param r the row.
	 * @param c the column.
	 */
	void popup(int r, int c) {
		// Single-element arrays receive the field offset and length from getPositionField.
		int[] o = new int[1];
		int[] l = new int[1];
		int f = 0;
		try {
			// Linear position is row times width plus column; row 2, column 5 on an 80-column
			// screen is 165.
			f = ((Session3270) mySession).getPositionField(r
					* mySession.getWidth() + c, o, l);
		} catch (TalrorelException e) {
		}
		StringBuffer sb = new StringBuffer();
		synchronized (sb) {
			sb.append("Row: ").append(r);
			sb.append("\n");
			sb.append("Column: ").append(c);
			// f stays 0 when the lookup throws or finds no field, and then only the row and column
			// are shown.
			if (f > 0) {
				sb.append("\n");
				sb.append("Field Number: ").append(f);
				sb.append("\n");
				sb.append("Field Offset: ").append(o[0]);
				sb.append("\n");
				sb.append("Field Length: ").append(l[0]);
			}
		}
		JOptionPane.showMessageDialog(this, sb.toString(), "Position Information",
			JOptionPane.INFORMATION_MESSAGE, myIcon);
	}

	/**
	 * Starts the emulator as a GUI on the local machine.
	 * 
	 * @param a the command line arguments.
	 */
	public static void main(String[] a) {
		try {
			// The constructor builds the window; a failure is only printed.
			new Swing3270();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
