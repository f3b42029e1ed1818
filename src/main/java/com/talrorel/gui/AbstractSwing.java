package com.talrorel.gui;

import com.talrorel.AbstractSession;
import com.talrorel.Location;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

/**
 * The frame of a GUI emulator: menus, tool bar, status bar and the screen of the session. The
 * subclass creates the session, connects it, maps its keys (this frame is the screen's
 * KeyListener) and chooses the colours of a field attribute; the frame paints through those hooks.
 */
public abstract class AbstractSwing extends JFrame implements ActionListener, KeyListener {

	/** Slow update speed in milliseconds. */
	protected static final int SLOW_SPEED = 2000;
	/** Medium update speed in milliseconds. */
	protected static final int MEDIUM_SPEED = 1000;
	/** Fast update speed in milliseconds. */
	protected static final int FAST_SPEED = 100;
	/** Cursor and blinking field period in milliseconds. */
	private static final int BLINK_SPEED = 500;
	/** Rows shown before a session gives its own size. */
	private static final int DEFAULT_ROWS = 24;
	/** Columns shown before a session gives its own size. */
	private static final int DEFAULT_COLUMNS = 80;
	/** Pixels around the screen. */
	private static final int MARGIN = 8;
	/** Background of selected positions. */
	private static final Color SELECTION_COLOR = new Color(160, 160, 160);
	/** Font of menus, buttons and the status bar. */
	private static final Font CONTROL_FONT = new Font("Dialog", Font.BOLD, 12);

	/** The host session. */
	AbstractSession mySession;
	/** True while keys are sent to the session. */
	boolean myIsInteractive;
	/** True while the session is connected. */
	boolean myIsConnected;
	/** True while the keyboard is locked, as last shown. */
	boolean myIsLocked;
	/** True while host output is not shown. */
	boolean myIsPaused;
	/** True when the Open Session dialog was cancelled. */
	boolean myIsCancelled;
	/** Blink phase: true while the cursor and blinking fields are shown. */
	boolean myIsBlink;
	/** First selected position. */
	int mySelectionBegin;
	/** Last selected position; less than mySelectionBegin when nothing is selected. */
	int mySelectionEnd = -1;
	/** Update speed in milliseconds. */
	int mySpeed = FAST_SPEED;
	/** Program icon, or null. */
	ImageIcon myIcon;
	/** Polls the session for changes; set by connect. */
	Timer myUpdateTimer;
	/** The cursor as last shown, or null. */
	Location myCursor;
	/** The screen. */
	JPanel myPanel;

	/** Characters shown, row by row. */
	private char[] myScreen;
	/** Attribute of each position, as getAttribute gives it. */
	private int[] myAttributes;
	/** Rows shown. */
	private int myRows = DEFAULT_ROWS;
	/** Columns shown. */
	private int myColumns = DEFAULT_COLUMNS;
	/** Position where the mouse pressed. */
	private int mySelectionStart;
	/** Screen font. */
	private Font myFont = new Font("Monospaced", Font.PLAIN, 14);
	/** Screen font of intensified positions. */
	private Font myBoldFont = myFont.deriveFont(Font.BOLD);
	/** Cell width. */
	private int myCellWidth;
	/** Cell height. */
	private int myCellHeight;
	/** Cell ascent. */
	private int myAscent;
	/** Time of the last setTime(false). */
	private long myBeginTime;
	/** Toggles myIsBlink. */
	private Timer myBlinkTimer;
	/** Connected marker. */
	private JLabel myConnectedLabel;
	/** Locked marker. */
	private JLabel myLockedLabel;
	/** Insert mode marker. */
	private JLabel myInsertLabel;
	/** Paused marker. */
	private JLabel myPausedLabel;
	/** Response time. */
	private JLabel myTimeLabel;
	/** Cursor row and column. */
	private JLabel myCursorLabel;

	/**
	 * Creates an interactive window with a new session.
	 * 
	 * @param n the session name.
	 * @exception TalrorelException if the session failed to initialize.
	 */
	AbstractSwing(String n) throws TalrorelException {
		mySession = createSession(n);
		myIsInteractive = true;
		init();
	}

	/**
	 * Creates a window that shows a session; keys are not sent.
	 * 
	 * @param s the session.
	 * @exception TalrorelException if the window failed to initialize.
	 */
	AbstractSwing(AbstractSession s) throws TalrorelException {
		mySession = s;
		init();
	}

	/**
	 * Creates an empty session.
	 * 
	 * @param n the session name.
	 * @return the session.
	 * @exception TalrorelException if the session fails to initialize.
	 */
	protected abstract AbstractSession createSession(String n) throws TalrorelException;

	/**
	 * Gets the attribute of a position, as the colour hooks take it.
	 * 
	 * @param r the row.
	 * @param c the column.
	 * @return the attribute.
	 * @exception TalrorelException if the attribute cannot be read.
	 */
	protected abstract int getAttribute(int r, int c) throws TalrorelException;

	/**
	 * Returns the background color.
	 * 
	 * @param f the attribute.
	 * @return the color.
	 */
	protected abstract Color getBackground(int f);

	/**
	 * Returns the foreground color.
	 * 
	 * @param f the attribute.
	 * @return the color.
	 */
	protected abstract Color getForeground(int f);

	/**
	 * Returns if the attribute is underlined.
	 * 
	 * @param f the attribute.
	 * @return if underlined.
	 */
	protected abstract boolean isUnderline(int f);

	/**
	 * Returns if the attribute is intensified.
	 * 
	 * @param f the attribute.
	 * @return if intensified.
	 */
	protected abstract boolean isIntensified(int f);

	/**
	 * Returns if the attribute blinks.
	 * 
	 * @param f the attribute.
	 * @return if blinking.
	 */
	protected abstract boolean isBlink(int f);

	/**
	 * Gets the key help: each entry is a function and its key, separated by a tab.
	 * 
	 * @return the key mappings.
	 */
	protected abstract String[] getMappings();

	/** Opens the session and starts myUpdateTimer. */
	protected abstract void connect();

	/**
	 * Shows information about a position; called on a right click.
	 * 
	 * @param r the row.
	 * @param c the column.
	 */
	abstract void popup(int r, int c);

	/**
	 * Builds and shows the window.
	 */
	private void init() {
		setTitle(getClass().getSimpleName() + " - " + mySession.getName());
		URL u = AbstractSwing.class.getResource("/com/talrorel/ui/images/talrorel_icon.jpg");
		if (u != null) {
			myIcon = new ImageIcon(u);
			setIconImage(myIcon.getImage());
		}

		JMenuBar mb = new JMenuBar();
		JMenu m = createMenu("File", KeyEvent.VK_F);
		m.add(createMenuItem("Open Session...", KeyEvent.VK_O));
		m.add(createMenuItem("Close Session", KeyEvent.VK_L));
		m.addSeparator();
		m.add(createMenuItem("Exit", KeyEvent.VK_X));
		mb.add(m);
		m = createMenu("Edit", KeyEvent.VK_E);
		m.add(createMenuItem("Copy", KeyEvent.VK_C));
		mb.add(m);
		m = createMenu("Help", KeyEvent.VK_H);
		m.add(createMenuItem("Keyboard Mapping...", KeyEvent.VK_K));
		mb.add(m);
		setJMenuBar(mb);

		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.add(createButton("connect.gif", "Open Session"));
		tb.add(createButton("disconnect.gif", "Close Session"));
		tb.add(createButton("copy.gif", "Copy"));
		tb.add(createButton("help.gif", "Keyboard Mapping"));
		tb.add(createButton("exit.gif", "Exit"));

		JPanel sb = new JPanel(new GridLayout(1, 6));
		myConnectedLabel = createLabel(" Disconnected");
		sb.add(myConnectedLabel);
		myLockedLabel = createLabel("");
		sb.add(myLockedLabel);
		myInsertLabel = createLabel("");
		sb.add(myInsertLabel);
		myPausedLabel = createLabel("");
		sb.add(myPausedLabel);
		myTimeLabel = createLabel("");
		sb.add(myTimeLabel);
		myCursorLabel = createLabel("");
		sb.add(myCursorLabel);

		myPanel = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintScreen(g);
			}
		};
		myPanel.setBackground(Color.black);
		myPanel.setFocusable(true);
		// Tab and Shift Tab are keys of the session, not focus moves.
		myPanel.setFocusTraversalKeysEnabled(false);
		myPanel.addKeyListener(this);
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				myPanel.requestFocusInWindow();
				int p = getPosition(e);
				if (p < 0) {
					return;
				}
				if (e.isPopupTrigger()) {
					popup(p / myColumns, p % myColumns);
					myPanel.requestFocus();
				} else {
					mySelectionStart = p;
					mySelectionBegin = 0;
					mySelectionEnd = -1;
					myPanel.repaint();
				}
			}

			public void mouseReleased(MouseEvent e) {
				int p = getPosition(e);
				if (p >= 0 && e.isPopupTrigger()) {
					popup(p / myColumns, p % myColumns);
					myPanel.requestFocus();
				}
			}

			public void mouseDragged(MouseEvent e) {
				int p = getPosition(e);
				if (p < 0) {
					return;
				}
				mySelectionBegin = Math.min(p, mySelectionStart);
				mySelectionEnd = Math.max(p, mySelectionStart);
				myPanel.repaint();
			}
		};
		myPanel.addMouseListener(ma);
		myPanel.addMouseMotionListener(ma);

		FontMetrics fm = myPanel.getFontMetrics(myFont);
		myCellWidth = fm.charWidth('W');
		myCellHeight = fm.getHeight();
		myAscent = fm.getAscent();
		clearScreen();

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tb, BorderLayout.NORTH);
		getContentPane().add(myPanel, BorderLayout.CENTER);
		getContentPane().add(sb, BorderLayout.SOUTH);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		myBlinkTimer = new Timer(BLINK_SPEED, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (myIsConnected) {
					myIsBlink = !myIsBlink;
					myPanel.repaint();
				}
			}
		});
		myBlinkTimer.start();

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		myPanel.requestFocusInWindow();
	}

	/**
	 * Creates a menu.
	 * 
	 * @param t the text.
	 * @param k the mnemonic.
	 * @return the menu.
	 */
	private JMenu createMenu(String t, int k) {
		JMenu m = new JMenu(t);
		m.setMnemonic(k);
		m.setFont(CONTROL_FONT);
		return m;
	}

	/**
	 * Creates a menu item whose action command is its text.
	 * 
	 * @param t the text.
	 * @param k the mnemonic.
	 * @return the menu item.
	 */
	private JMenuItem createMenuItem(String t, int k) {
		JMenuItem mi = new JMenuItem(t, k);
		mi.setFont(CONTROL_FONT);
		mi.addActionListener(this);
		return mi;
	}

	/**
	 * Creates a tool bar button that leaves the keyboard focus on the screen.
	 * 
	 * @param i the image name.
	 * @param a the action command, also the tool tip.
	 * @return the button.
	 */
	private JButton createButton(String i, String a) {
		URL u = AbstractSwing.class.getResource("/com/talrorel/ui/images/" + i);
		JButton b = (u != null) ? new JButton(new ImageIcon(u)) : new JButton(a);
		b.setActionCommand(a);
		b.setToolTipText(a);
		b.setFocusable(false);
		b.addActionListener(this);
		return b;
	}

	/**
	 * Creates a status bar label.
	 * 
	 * @param t the text.
	 * @return the label.
	 */
	private JLabel createLabel(String t) {
		JLabel l = new JLabel(t);
		l.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		l.setForeground(Color.black);
		l.setFont(CONTROL_FONT);
		return l;
	}

	/**
	 * Gets the screen position under the mouse.
	 * 
	 * @param e the mouse event.
	 * @return the position, or -1 outside the screen.
	 */
	private int getPosition(MouseEvent e) {
		if (!myIsConnected) {
			return -1;
		}
		int r = (e.getY() - MARGIN) / myCellHeight;
		int c = (e.getX() - MARGIN) / myCellWidth;
		if (e.getY() < MARGIN || e.getX() < MARGIN || r >= myRows || c >= myColumns) {
			return -1;
		}
		return r * myColumns + c;
	}

	/**
	 * Empties the screen at the current size.
	 */
	private void clearScreen() {
		myScreen = new char[myRows * myColumns];
		Arrays.fill(myScreen, ' ');
		myAttributes = new int[myScreen.length];
		mySelectionBegin = 0;
		mySelectionEnd = -1;
		myPanel.setPreferredSize(new Dimension(myColumns * myCellWidth + 2 * MARGIN, myRows
				* myCellHeight + 2 * MARGIN));
	}

	/**
	 * Adopts the size of the session and empties the screen.
	 */
	void changeSize() {
		myRows = mySession.getHeight();
		myColumns = mySession.getWidth();
		clearScreen();
		pack();
		myPanel.repaint();
	}

	/**
	 * Paints the screen as last read by output.
	 * 
	 * @param g the graphics.
	 */
	private void paintScreen(Graphics g) {
		if (!myIsConnected) {
			return;
		}
		for (int p = 0; p < myScreen.length; p++) {
			int x = MARGIN + (p % myColumns) * myCellWidth;
			int y = MARGIN + (p / myColumns) * myCellHeight;
			int a = myAttributes[p];
			if (p >= mySelectionBegin && p <= mySelectionEnd) {
				g.setColor(SELECTION_COLOR);
			} else {
				g.setColor(getBackground(a));
			}
			g.fillRect(x, y, myCellWidth, myCellHeight);
			g.setColor(getForeground(a));
			if (myScreen[p] > ' ' && (myIsBlink || !isBlink(a))) {
				g.setFont(isIntensified(a) ? myBoldFont : myFont);
				g.drawString(String.valueOf(myScreen[p]), x, y + myAscent);
			}
			if (isUnderline(a)) {
				g.fillRect(x, y + myAscent + 1, myCellWidth, 1);
			}
		}
		if (myCursor != null && myIsBlink) {
			g.setColor(Color.white);
			g.fillRect(MARGIN + myCursor.getColumn() * myCellWidth, MARGIN
					+ (myCursor.getRow() + 1) * myCellHeight - 2, myCellWidth, 2);
		}
	}

	/**
	 * Reads the screen, cursor, lock and insert state from the session and repaints.
	 * 
	 * @param h true for output of the host, which ends the response time.
	 * @exception TalrorelException if the session cannot be read.
	 */
	void output(boolean h) throws TalrorelException {
		if (myRows != mySession.getHeight() || myColumns != mySession.getWidth()) {
			changeSize();
		}
		char[] s = mySession.readScreenText();
		int[] a = new int[s.length];
		for (int p = 0; p < s.length; p++) {
			a[p] = getAttribute(p / myColumns, p % myColumns);
		}
		myScreen = s;
		myAttributes = a;
		myCursor = mySession.readCursorLocation();
		myCursorLabel.setText(" " + myCursor.getRow() + "," + myCursor.getColumn());
		checkLocked();
		checkInsert();
		if (h) {
			setTime(true);
		}
		myPanel.repaint();
	}

	/**
	 * Starts or ends the response time.
	 * 
	 * @param end false to start it, true to end it and show it.
	 */
	void setTime(boolean end) {
		if (end) {
			myTimeLabel.setText(" " + (System.currentTimeMillis() - myBeginTime) + " ms");
		} else {
			myBeginTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reads the keyboard lock from the session and shows it.
	 */
	void checkLocked() {
		boolean l = false;
		if (myIsConnected) {
			try {
				l = !mySession.waitForUnlock(0);
			} catch (TalrorelException e) {
				// a session that cannot tell is shown unlocked
			}
		}
		myIsLocked = l;
		myLockedLabel.setText(l ? " Locked" : "");
	}

	/**
	 * Reads insert mode from the session and shows it.
	 */
	void checkInsert() {
		myInsertLabel.setText(myIsConnected && mySession.isInsertOn() ? " Insert" : "");
	}

	/**
	 * Sets and shows the connected state.
	 * 
	 * @param c the connected state.
	 */
	void setConnected(boolean c) {
		myIsConnected = c;
		myConnectedLabel.setText(c ? " Connected" : " Disconnected");
	}

	/**
	 * Sets and shows the paused state; resuming shows the current screen.
	 * 
	 * @param p the paused state.
	 */
	void setPaused(boolean p) {
		myIsPaused = p;
		myPausedLabel.setText(p ? " Paused" : "");
		if (!p && myIsConnected) {
			try {
				output(true);
			} catch (TalrorelException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the updates, closes the session and empties the screen.
	 */
	void disconnect() {
		if (myUpdateTimer != null) {
			myUpdateTimer.stop();
			myUpdateTimer = null;
		}
		setConnected(false);
		setPaused(false);
		mySession.abort();
		myCursor = null;
		checkLocked();
		checkInsert();
		myTimeLabel.setText("");
		myCursorLabel.setText("");
		clearScreen();
		myPanel.repaint();
	}

	/**
	 * Writes the screen to the session's log at debug level.
	 */
	void logScreen() {
		Loggable l = mySession.getLoggable();
		if (l.isDebugEnabled()) {
			try {
				StringBuilder sb = new StringBuilder(Logger.NL);
				String[] s = mySession.readScreen();
				for (int i = 0; i < s.length; i++) {
					sb.append(s[i]).append(Logger.NL);
				}
				l.debug(sb.toString());
			} catch (TalrorelException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the selected text to the clipboard, one line a row, and clears the selection.
	 */
	private void copy() {
		if (mySelectionEnd < mySelectionBegin) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int p = mySelectionBegin; p <= mySelectionEnd; p++) {
			if (p > mySelectionBegin && p % myColumns == 0) {
				sb.append('\n');
			}
			sb.append(myScreen[p] < ' ' ? ' ' : myScreen[p]);
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new StringSelection(sb.toString()), null);
		mySelectionBegin = 0;
		mySelectionEnd = -1;
		myPanel.repaint();
	}

	/**
	 * Shows getMappings in a dialog.
	 */
	private void keyMapping() {
		final JDialog d = new JDialog(this, "Keyboard Mapping", true);
		JTextArea t = new JTextArea();
		t.setEditable(false);
		t.setFont(new Font("Monospaced", Font.PLAIN, 12));
		t.setTabSize(16);
		String[] m = getMappings();
		for (int i = 0; i < m.length; i++) {
			t.append((i > 0 ? "\n " : " ") + m[i]);
		}
		t.setFocusable(false);
		t.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		});
		JPanel bp = new JPanel();
		bp.add(ok);
		d.getContentPane().add(t, BorderLayout.CENTER);
		d.getContentPane().add(bp, BorderLayout.SOUTH);
		d.getRootPane().setDefaultButton(ok);
		d.pack();
		d.setLocationRelativeTo(this);
		d.setVisible(true);
	}

	/**
	 * Closes the session and the window; an interactive window ends the program.
	 */
	private void exit() {
		if (myIsConnected) {
			disconnect();
		}
		myBlinkTimer.stop();
		dispose();
		if (myIsInteractive) {
			System.exit(0);
		}
	}

	/**
	 * Handles menus, tool bar buttons and the speed buttons.
	 * 
	 * @param e the event.
	 */
	public void actionPerformed(ActionEvent e) {
		String c = e.getActionCommand();
		if (c.startsWith("Open Session")) {
			connect();
			myPanel.requestFocus();
		} else if (c.equals("Close Session")) {
			if (myIsConnected) {
				disconnect();
			}
		} else if (c.equals("Exit")) {
			exit();
		} else if (c.equals("Copy")) {
			copy();
		} else if (c.startsWith("Keyboard Mapping")) {
			keyMapping();
			myPanel.requestFocus();
		} else if (c.equals("Slow") || c.equals("Medium") || c.equals("Fast")) {
			mySpeed = c.equals("Slow") ? SLOW_SPEED : c.equals("Medium") ? MEDIUM_SPEED
					: FAST_SPEED;
			if (myUpdateTimer != null) {
				myUpdateTimer.setDelay(mySpeed);
			}
		}
	}

	/**
	 * Ignores key releases.
	 * 
	 * @param e the event.
	 */
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Ignores typed keys; keyPressed handles them.
	 * 
	 * @param e the event.
	 */
	public void keyTyped(KeyEvent e) {
	}
}
