package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.Symbols;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.LinkedHashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * User Interface for a GUI session.
 */
public abstract class AbstractSwing extends JFrame implements Symbols, ActionListener, ClipboardOwner, UserInterface {

	/** Host connected key */
	private static final String CONNECTED = " Connected";
	/** Host disconnected key */
	private static final String DISCONNECTED = " Disconnected";
	/** Insert mode key */
	private static final String INSERT = " Insert";
	/** Paused key */
	private static final String PAUSED = " Paused";
	/** Locked key */
	private static final String LOCKED = " Locked";
	/** Secure key */
	private static final String SECURE = " Secure";

	/** Menu font */
	private static final Font MENU_FONT = new Font("Dialog", Font.PLAIN, 14);
	/** Control font */
	protected static final Font CONTROL_FONT = new Font("Dialog", Font.BOLD, 12);
	/** Text font */
	protected static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);
	/** Slow speed */
	protected static final int SLOW_SPEED = 2000;
	/** Medium speed */
	protected static final int MEDIUM_SPEED = 1000;
	/** Fast speed */
	protected static final int FAST_SPEED = 100;
	/** Telnet default port */
	protected static final String DEFAULT_PORT = "23";
	/** SSL default port */
	protected static final String DEFAULT_SSL_PORT = "992";

	/** UserInterface holder */
	public static UserInterface UI;

	/** Mutex object */
	private final Object MUTEX = new Object();
	/** Guards connecting, exiting with a disconnect, and the panel's update timer */
	final Object SESSION_MUTEX = new Object();
	/** Connected marker */
	private JLabel myConnected;
	/** Locked marker */
	private JLabel myLocked;
	/** Insert mode marker */
	private JLabel myInsert;
	/** Paused marker */
	private JLabel myPaused;
	/** Response time */
	private JLabel myTime;
	/** Cursor position */
	private JLabel myCursor;
	/** Secure session marker */
	private JLabel mySsl;
	/** Product name */
	String myProductName;
	/** Version tag */
	private String myVersion;
	/** Begin time stamp */
	private long myBegin;
	/** Locked flag */
	private boolean myIsLocked;
	/** Can write to host/interact */
	private boolean myIsInteractive;
	/** Controls output pause */
	private boolean myIsPaused;
	/** Connected flag */
	private boolean myIsConnected;
	/** Program icon */
	private ImageIcon myIcon;
	/** About image */
	private ImageIcon myImage;
	/** Update speed */
	private int mySpeed;
	/** User interface panel */
	private AbstractPanel myPanel;
	/** Host session */
	private AbstractSession mySession;
	/** Is development */
	private boolean myIsDevelopment;
	/** Print job settings */
	private JobAttributes myJobAttrs = new JobAttributes();
	/** Print page settings */
	private PageAttributes myPageAttrs = new PageAttributes();
	/** Connection profile the connect dialog writes to */
	private Profile myProfile;
	/** Extended off marker */
	private JCheckBox myExtendedOff;

	/**
	 * Print recursive exceptions.
	 * @param e TalrorelException
	 */
	public static void printExceptions(TalrorelException e) {
		e.printStackTrace();
		// Only one level of nested exception is printed.
		if (e.hasException())
			e.getException().printStackTrace();
	}

	/**
	 * Notifies user with a dialog.
	 * @param swingFrame AbstractSwing
	 * @param level Notification level
	 * @param title Title for notification dialog
	 * @param message Message for notification dialog
	 */
	public static void notify(final AbstractSwing swingFrame, int level, final String title, String message) {

		//  Make sure we have punctuation for message
		final String msg;
		// "Failed" becomes "Failed.", while "Done." and text ending in a newline are left
		// unchanged. A null message throws.
		if (message.endsWith(".") == false && message.endsWith("\n") == false)
			msg = message.concat(".");
		else
			msg = message;
		// The beep runs on its own thread and does not delay the dialog.
		swingFrame.beep(1);

		// Level 0 shows the dialog on the caller's thread and blocks until it is dismissed. Any
		// other level shows it from a new thread so the caller continues. Both use the error icon.
		switch (level) {
		case JOptionPane.ERROR_MESSAGE:
			JOptionPane.showMessageDialog(swingFrame, msg, title, JOptionPane.ERROR_MESSAGE);
			break;
		default:
			Runnable r = new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(swingFrame, msg, title, JOptionPane.ERROR_MESSAGE);
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	/**
	 * Creates a default session.
	 * @param name Unique name of host to connect
	 * @return AbstractSession concrete session from implementation
	 * @exception TalrorelException if a session exception occurred
	 */
	protected abstract AbstractSession createSession(String name) throws TalrorelException;

	/**
	 * Creates the panel interface.
	 * @return AbstractPanel concrete emulator
	 * @exception TalrorelException if a panel exception occurred
	 */
	protected abstract AbstractPanel createPanel() throws TalrorelException;

	/**
	 * Default constructor.
	 */
	protected AbstractSwing() {}

	/**
	 * Constructor for a session.
	 * @param name Unique name to connect
	 * @exception TalrorelException if a general exception occurred
	 */
	protected AbstractSwing(String name) throws TalrorelException {
		//  This one is interactive
		myIsInteractive = true;
		init(name);
	}

	/**
	 * Constructor for a dummy session on the fly.
	 * @param session type AbstractSession
	 * @exception TalrorelException if a general exception occurred
	 */
	protected AbstractSwing(AbstractSession session) throws TalrorelException {
		// This constructor does not use createSession and leaves UI untouched. myIsInteractive
		// stays false, so controls are disabled, the window is not resizable and closing is not
		// intercepted.
		mySession = session;

		myIsDevelopment = true;
		init();
		// This must follow init(), which creates the connected label.
		setConnected(true);
	}

	/**
	 * Constructor for a development environment session.
	 * @param o Object whose string form names the session
	 * @exception TalrorelException if a general exception occurred
	 */
	protected AbstractSwing(Object o) throws TalrorelException {

		// Class.toString() has the form "class a.b.Name". Passing a string equal to that selects
		// development mode, and the session name is built from the simple class name. For example,
		// "class a.b.SwingVt" becomes "swingVT".
		String name = this.getClass().toString();
		if (name.equals(o.toString())) {
			//  This is development
			char[] c = name.substring(name.lastIndexOf(".") + 1).toCharArray();
			c[0] = Character.toLowerCase(c[0]);
			if (name.endsWith("Vt"))
				c[c.length - 1] = Character.toUpperCase(c[c.length - 1]);
			name = new String(c);
			myIsDevelopment = true;

		} else {
			//  This one is interactive
			name = o.toString().toLowerCase();
			myIsDevelopment = false;
		}
		init(name);
	}

	/**
	 * Constructor for a development environment session with a profile.
	 * @param clazz Class whose string form names the session
	 * @param configName Name of the profile; this frame keeps a new profile in memory, so none is read
	 * @exception TalrorelException if a general exception occurred
	 */
	protected AbstractSwing(Class clazz, String configName) throws TalrorelException {
		this(clazz);
		myProfile = new Profile();
	}

	/**
	 * Constructor for a session with a profile.
	 * @param name Unique name to connect
	 * @param configName Name of the profile; this frame keeps a new profile in memory, so none is read
	 * @exception TalrorelException if a general exception occurred
	 */
	protected AbstractSwing(String name, String configName) throws TalrorelException {
		this(name);
		myProfile = new Profile();
	}

	/**
	 * Creates the session and initializes the window.
	 * @param name Unique name of host to connect
	 * @exception TalrorelException if a general exception occurred
	 */
	private void init(String name) throws TalrorelException {

		//  Create session and identify the user interface
		mySession = createSession(name);
		// The flag is read before it is overwritten. The String constructor sets it to true first,
		// so UI stays null there; the Object constructor leaves it false, so UI becomes this
		// frame. Every window built through this path is then interactive.
		UI = (myIsInteractive) ? null : this;
		myIsInteractive = true;

		//  Initialize the update speed
		mySpeed = FAST_SPEED;
		init();
	}

	/**
	 * Disconnect the session.
	 */
	protected void disconnect() {

		//  Close the session and set markers
		setConnected(false);
		setPaused(false);
		checkLocked();
		// Clears the secure marker so the next connect sets it again from the properties.
		mySsl.setText("");
		//  Stop updates
		myPanel.stopUpdates();
		//  Clean up session resources
		mySession.abort();
		checkInsert();
		resetTime();
		// Restarts the clock, which has an effect only when the time component is shown.
		beginTime();
		myCursor.setText("");
		myPanel.disconnect();
	}

	/**
	 * Get update speed.
	 * @return int update speed
	 */
	protected int getSpeed() {
		return mySpeed;
	}

	/**
	 * Get icon.
	 * @return ImageIcon icon for current product
	 */
	protected ImageIcon getIcon() {
		return myIcon;
	}

	/**
	 * Get image.
	 * @return ImageIcon image for current product
	 */
	protected ImageIcon getImage() {
		return myImage;
	}

	/**
	 * Get session.
	 * @return AbstractSession for user interface
	 */
	protected AbstractSession getSession() {
		return mySession;
	}

	/**
	 * Get panel.
	 * @return AbstractPanel for user interface
	 */
	protected AbstractPanel getPanel() {
		return myPanel;
	}

	/**
	 * Get product name.
	 * @return String product name
	 */
	protected String getProductName() {
		return myProductName;
	}

	/**
	 * Get the pause status component.
	 * @return JComponent pause component
	 */
	protected JComponent getPauseComponent() {
		return myPaused;
	}

	/**
	 * Get the elapsed time component.
	 * @return JComponent time component
	 */
	protected JComponent getTimeComponent() {
		return myTime;
	}

	/**
	 * Get the cursor component.
	 * @return JComponent cursor component
	 */
	protected JComponent getCursorComponent() {
		return myCursor;
	}

	/**
	 * Get the Secure Socket Layer (SSL) component.
	 * @return JComponent ssl component
	 */
	protected JComponent getSslComponent() {
		return mySsl;
	}

	/**
	 * Get the Extended Off component, a check box that paints without extended colors.
	 * @return JComponent extended off component
	 */
	protected JComponent getExtendedOffComponent() {
		if (myExtendedOff == null) {
			myExtendedOff = new JCheckBox("Extended Off");
			myExtendedOff.setFont(TEXT_FONT);
			myExtendedOff.setFocusable(false);
			// No preferred size, so the status bar cells keep the width of the labels.
			myExtendedOff.setPreferredSize(new Dimension(0, 0));
			// The panel repaints the cells whose feature changed.
			myExtendedOff.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						if (myIsConnected)
							update();
					} catch (TalrorelException e) {
						myPanel.processException(e);
					}
				}
			});
		}
		return myExtendedOff;
	}

	/**
	 * Get session properties.
	 * @return TalrorelProperties of the session
	 */
	protected TalrorelProperties getProps() {
		return mySession.getProperties();
	}

	/**
	 * Get the connection profile.
	 * @return Profile the connect dialog writes to
	 */
	protected Profile getProfile() {
		return myProfile;
	}

	/**
	 * Opens the session with the profile's values, which the connect dialog wrote.
	 * @exception TalrorelException if the session could not be opened
	 */
	protected void openSession() throws TalrorelException {
		Properties values = myProfile.getProperties();
		for (String key : values.stringPropertyNames())
			mySession.getProperties().set(key, values.getProperty(key));
		mySession.open();
	}

	/**
	 * Is interactive flag.
	 * @return boolean interactive flag
	 */
	boolean isInteractive() {
		return myIsInteractive;
	}

	/**
	 * Is connected flag.
	 * @return boolean connected flag
	 */
	boolean isConnected() {
		return myIsConnected;
	}

	/**
	 * Is locked flag.
	 * @return boolean locked flag
	 */
	boolean isLocked() {
		return myIsLocked;
	}

	/**
	 * Is paused flag.
	 * @return boolean paused flag
	 */
	boolean isPaused() {
		return myIsPaused;
	}

	/**
	 * Is development flag.
	 * @return boolean development flag
	 */
	boolean isDevelopment() {
		return myIsDevelopment;
	}

	/**
	 * Execute beep.
	 * @param count Number of times to beep
	 */
	void beep(final int count) {

		// A count of zero or less starts no thread.
		if (count > 0) {
			Runnable r = new Runnable() {
				public void run() {
					for (int i = 0; i < count; i++)
						AbstractSwing.this.getToolkit().beep();
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	/**
	 * Sets the locked marker.
	 * @param isLocked lock flag
	 */
	public final void setLocked(boolean isLocked) {

		myIsLocked = isLocked;
		myLocked.setText((isLocked) ? LOCKED : "");
		myLocked.repaint();
	}

	/**
	 * Notifies user with a dialog.
	 * @param level Notification level
	 * @param title Title for notification dialog
	 * @param message Message for notification dialog
	 */
	public void notify(int level, String title, String message) {
		notify(this, level, title, message);
	}

	/**
	 * Checks for a lock.
	 */
	void checkLocked() {

		try {
			// The locked marker is the inverse of waitForUnlock(0). A session error clears the
			// marker.
			setLocked(!mySession.waitForUnlock(0));

		} catch (TalrorelException e) {
			setLocked(false);
		}
	}

	/**
	 * Checks insert mode.
	 */
	void checkInsert() {
		myInsert.setText((mySession.isInsertOn()) ? INSERT : "");
		myInsert.repaint();
	}

	/**
	 * Check host connected.
	 * @param isConnected connected flag
	 */
	void setConnected(boolean isConnected) {
		myConnected.setText((isConnected) ? CONNECTED : DISCONNECTED);
		myConnected.repaint();
		myIsConnected = isConnected;
	}

	/**
	 * Sets the pause status.
	 * @param isPaused Flag to pause
	 */
	private final void setPaused(boolean isPaused) {

		// The pause state changes only while the pause component is enabled. Otherwise myIsPaused
		// stays false.
		if (myPaused.isEnabled()) {
			myIsPaused = isPaused;
			myPaused.setText((isPaused) ? PAUSED : "");
			myPaused.repaint();
		}
	}

	/**
	 * Marks end of response time.
	 */
	public void endTime() {

		if (myTime.isEnabled()) {
			final StringBuffer sb = new StringBuffer(16);
			// For example, a begin stamp of 1000 ms and a current time of 1250 ms shows " 250 ms".
			sb.append(" ").append(new Date().getTime() - myBegin).append(" ms");
			myTime.setText(sb.toString());
			myTime.repaint();
		}
	}

	/**
	 * Marks beginning of response time.
	 */
	public void beginTime() {

		if (myTime.isEnabled())
			myBegin = new Date().getTime();
	}

	/**
	 * Clears the response time.
	 */
	public void resetTime() {

		if (myTime.isEnabled()) {
			myTime.setText("");
			myTime.repaint();
		}
	}

	/**
	 * Sets cursor coordinates.
	 * @param row int row
	 * @param column int column
	 */
	public void setCursor(int row, int column) {

		if (myCursor.isEnabled()) {
			final StringBuffer sb = new StringBuffer(16);
			// Row 5, column 10 shows " 5,10".
			sb.append(" ").append(row).append(",").append(column);
			myCursor.setText(sb.toString());
			myCursor.repaint();
		}
	}

	/**
	 * Connects the session.
	 * @return boolean true if connected, false otherwise
	 */
	protected abstract boolean connect();

	/**
	 * Convenience method for setting up menus.
	 * @param action Text message for action
	 * @param key Window key code
	 * @return JMenu for new widget
	 */
	protected JMenu createMenu(String action, int key) {

		final JMenu menu = new JMenu(action);
		menu.setMnemonic(key);
		menu.setFont(MENU_FONT);
		// Menus, items and buttons are usable only in an interactive window.
		menu.setEnabled(myIsInteractive);
		return menu;
	}

	/**
	 * Convenience method for setting up menu items.
	 * @param action Text message for action
	 * @param key Window key code
	 * @return JMenuItem for new widget
	 */
	protected JMenuItem createMenuItem(String action, int key) {

		final JMenuItem menuItem = new JMenuItem(action, key);
		// The accelerator is Alt plus the mnemonic key, so Print is Alt+P.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.ALT_MASK));
		menuItem.addActionListener(this);
		menuItem.setFont(MENU_FONT);
		menuItem.setEnabled(myIsInteractive);
		return menuItem;
	}

	/**
	 * Convenience method for setting up tool button.
	 * @param clazz Class used to load the image resource
	 * @param image Image name
	 * @param action Text message for action
	 * @param tip Text message for tool/status tip
	 * @return JButton for new widget
	 */
	protected JButton createButton(Class clazz, String image, String action, String tip) {

		final JButton button = new JButton(new ImageIcon(clazz.getResource(image)));
		button.setMaximumSize(new Dimension(24, 24));
		button.setPreferredSize(new Dimension(24, 24));
		button.setActionCommand(action);
		button.setToolTipText(tip);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(this);
		button.setEnabled(myIsInteractive);
		button.setFocusPainted(false);
		return button;
	}

	/**
	 * Convenience method for setting up label component.
	 * @param msg Text message for action
	 * @return JLabel for new widget
	 */
	protected JLabel createLabelComponent(String msg) {

		final JLabel label = new JLabel(msg);
		label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		label.setForeground(Color.black);
		label.setFont(CONTROL_FONT);
		return label;
	}

	/**
	 * Convenience method for setting up empty component.
	 * @return JComponent for new widget
	 */
	protected JComponent createEmptyComponent() {
		return createLabelComponent("");
	}

	/**
	 * Adds user defined menus to the menu bar.
	 * @param menu JMenu to add
	 * @return JMenu next menu to add, or null when done
	 */
	protected abstract JMenu addMenu(final JMenu menu);

	/**
	 * Adds user defined menu items to the menu.
	 * @param menuItem JMenuItem to add
	 * @return JMenuItem next menu item to add, or null when done
	 */
	protected abstract JMenuItem addMenuItem(final JMenuItem menuItem);

	/**
	 * Adds user defined tool buttons to the tool bar.
	 * @param button JButton to add
	 * @return JButton next button to add, or null when done
	 */
	protected abstract JButton addButton(final JButton button);

	/**
	 * Adds user defined information components.
	 * @param index Information component index
	 * @return JComponent information component
	 */
	protected abstract JComponent addUserComponent(int index);

	/**
	 * Initializes the window on start up.
	 * @exception TalrorelException if a general exception occurred
	 */
	protected void init() throws TalrorelException {

		//  Initialize session and print properties
		myIsPaused = false;
		TalrorelProperties props = mySession.getProperties();
		myProductName = "Talrorel " + props.get("talrorel.product");
		myVersion = props.get("talrorel.version");
		// A printer is preselected only when the property is present.
		String printer = props.get("talrorel.emulator.printer", null);
		if (printer != null)
			myJobAttrs.setPrinter(printer);

		//  Globally set the font for all Dialogs
		UIManager.put("OptionPane.font", CONTROL_FONT);

		//  Set the title
		setTitle(getProductName() + " - " + mySession.getName());
		// Changes to the look-and-feel defaults apply to scroll bars created after this point,
		// including the panel's.
		UIDefaults d = UIManager.getLookAndFeelDefaults();
		d.put("ScrollBar.background", SystemColor.controlHighlight);
		d.put("ScrollBar.foreground", SystemColor.control);
		d.put("ScrollBar.track", SystemColor.controlHighlight);
		d.put("ScrollBar.trackHighlight", SystemColor.controlDkShadow);
		d.put("ScrollBar.thumb", SystemColor.control);
		d.put("ScrollBar.thumbHighlight", SystemColor.controlHighlight);
		d.put("ScrollBar.thumbDarkShadow", SystemColor.controlDkShadow);
		d.put("ScrollBar.thumbLightShadow", SystemColor.controlShadow);

		//  Set up the icon
		if (myIsDevelopment)
			myIcon = new ImageIcon(AbstractSwing.class.getResource("images/swing_icon.jpg"));
		else
			myIcon = new ImageIcon(AbstractSwing.class.getResource("images/talrorel_icon.jpg"));
		setIconImage(getIcon().getImage());
		myImage = new ImageIcon(AbstractSwing.class.getResource("images/talrorel.jpg"));

		//  Create the various menus
		JMenuBar menuBar = new JMenuBar();

		JMenu menu = createMenu("File", KeyEvent.VK_F);
		menu.add(createMenuItem("Open Session...", KeyEvent.VK_O));
		JMenuItem menuItem = createMenuItem("Close Session", KeyEvent.VK_L);
		// Chaining protocol: addMenuItem receives the item just added and returns the next one, or
		// null to stop. The same callback serves the File, Edit and Help menus, and the item
		// passed in shows which one.
		while (menuItem != null) {
			menu.add(menuItem);
			menuItem = addMenuItem(menuItem);
		}
		menu.add(createMenuItem("Print", KeyEvent.VK_P));
		menu.addSeparator();
		menu.add(createMenuItem("Exit", KeyEvent.VK_X));
		menuBar.add(menu);

		menu = createMenu("Edit", KeyEvent.VK_E);
		menu.add(createMenuItem("Copy", KeyEvent.VK_C));
		menuItem = createMenuItem("Paste", KeyEvent.VK_V);
		while (menuItem != null) {
			menu.add(menuItem);
			menuItem = addMenuItem(menuItem);
		}

		// The Edit menu is added inside this loop. addMenu returns further menus to place after
		// it, and the loop ends with menu null before Help is built.
		while (menu != null) {
			menuBar.add(menu);
			menu = addMenu(menu);
		}

		menu = createMenu("Help", KeyEvent.VK_H);
		menuItem = createMenuItem("Keyboard Mapping...", KeyEvent.VK_K);
		while (menuItem != null) {
			menu.add(menuItem);
			menuItem = addMenuItem(menuItem);
		}
		menu.addSeparator();
		menu.add(createMenuItem("About " + getProductName() + "...", KeyEvent.VK_A));
		menuBar.add(menu);
		setJMenuBar(menuBar);

		//  Create the connection markers
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 7));

		myConnected = createLabelComponent(DISCONNECTED);
		panel.add(myConnected);
		myLocked = createLabelComponent("");
		panel.add(myLocked);
		myInsert = createLabelComponent("");
		panel.add(myInsert);
		mySsl = createLabelComponent("");
		panel.add(mySsl);
		myPaused = createLabelComponent("");
		// The pause, time and cursor labels stay disabled and are not added to the bar here. They
		// take effect only if a subclass returns them from addUserComponent, which enables them.
		// Until then setPaused, beginTime, endTime, resetTime and setCursor do nothing.
		myPaused.setEnabled(false);
		myTime = createLabelComponent("");
		myTime.setEnabled(false);
		myCursor = createLabelComponent("");
		myCursor.setEnabled(false);

		//  Add user info components to add user components
		for (int i = 2; i >= 0; i--) {
			JComponent component = addUserComponent(i);
			component.setEnabled(true);
			panel.add(component, 6 - i);
		}

		//  Create a tool bar
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBorder(BorderFactory.createEtchedBorder());
		toolBar.add(createButton(AbstractSwing.class, "images/connect.gif", "Open Session", "Opens a session"));
		toolBar.add(Box.createHorizontalStrut(2));
		JButton button = createButton(AbstractSwing.class, "images/disconnect.gif", "Close Session", "Closes a session");
		// Same chaining as the menus: addButton returns the next button to place after the one
		// given, or null.
		while (button != null) {
			toolBar.add(button);
			toolBar.add(Box.createHorizontalStrut(2));
			button = addButton(button);
		}
		toolBar.add(createButton(AbstractSwing.class, "images/print.gif", "Print", "Prints the screen"));
		toolBar.add(Box.createHorizontalStrut(2));
		toolBar.add(createButton(AbstractSwing.class, "images/exit.gif", "Exit", "Exits the program"));
		toolBar.add(Box.createHorizontalStrut(2));

		// This runs after the user components are enabled, so the Pause button appears only when a
		// subclass placed the pause component in the status bar.
		if (myPaused.isEnabled()) {
			toolBar.add(createButton(AbstractSwing.class, "images/pause.gif", "Pause", "Pauses the screen"));
			toolBar.add(Box.createHorizontalStrut(2));
		}
		toolBar.add(createButton(AbstractSwing.class, "images/copy.gif", "Copy", "Copies the highlighted text to the clipboard"));
		toolBar.add(Box.createHorizontalStrut(2));
		button = createButton(AbstractSwing.class, "images/paste.gif", "Paste", "Pastes the contents of the clipboard onto the screen");
		while (button != null) {
			toolBar.add(button);
			toolBar.add(Box.createHorizontalStrut(2));
			button = addButton(button);
		}
		toolBar.add(createButton(AbstractSwing.class, "images/help.gif", "Keyboard Mapping", "Keyboard help"));
		toolBar.add(Box.createHorizontalStrut(2));
		toolBar.add(createButton(AbstractSwing.class, "images/about.gif", "About ", "About the program"));

		//  Create the physical terminal panel
		myPanel = createPanel();

		//  Don't close on X
		if (myIsInteractive) {
			// The frame's close button goes through the exit confirmation instead of closing
			// directly.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					exitSession();
				}
			});
		}

		//  Set frame layout manager
		getContentPane().setLayout(new BorderLayout());
		//  Add tool bar, text pane to frame
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(myPanel.createPane(), BorderLayout.CENTER);
		//  Add status bar to frame
		getContentPane().add(panel, BorderLayout.SOUTH);

		//  Resizable only if interactive session
		setResizable(myIsInteractive);
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = getSize();
		// Centers the window on screen. For example, a 1920x1080 screen and an 800x600 window give
		// (560, 240).
		setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);
		resetTime();
		beginTime();
		setVisible(true);
		// The panel is painted once after the frame becomes visible.
		myPanel.paintComponent(null);
	}

	/**
	 * Updates the panel with contents of the screen without resetting the overlay.
	 * @exception TalrorelException if a general exception occurred
	 */
	public void update() throws TalrorelException {
		update(false);
	}

	/**
	 * Updates the panel with contents of the screen.
	 * @param isResetSelection boolean reset selection flag
	 * @exception TalrorelException if a general exception occurred
	 */
	void update(boolean isResetSelection) throws TalrorelException {
		myPanel.update(isResetSelection);
		checkLocked();
		checkInsert();
	}

	/**
	 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(Clipboard, Transferable)
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {}

	/**
	 * Disconnects the session.
	 */
	private void disconnectSession() {

		if (myIsConnected) {

			//  Translate the session name into a host name
			String host = mySession.getName();
			// When the session is named after the OS user, the talrorel.host property is shown
			// instead. A property error leaves the session name.
			if (host.equalsIgnoreCase(System.getProperty("user.name"))) {
				try {
					host = mySession.getProperties().get("talrorel.host");

				} catch (TalrorelException e) {}

			} else if (getProductName().equals(myProductName)) {
				host = "Host";
			}
			beep(1);

			if (JOptionPane.showConfirmDialog(this, "Are you sure you want to disconnect " + host + "?", "Close Session",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				disconnect();
			}
		}
	}

	/**
	 * Reconnects on the current session.
	 */
	void reconnect() {

		try {
			setConnected(true);
			checkLocked();
			// The secure marker is set only when talrorel.ssl is true. disconnect() clears it.
			if (mySession.getProperties().getBoolean("talrorel.ssl", false))
				mySsl.setText(SECURE);
			myPanel.connect();
			// When the property is absent, it counts as true here, so timing restarts only when
			// window is explicitly false.
			if (mySession.getProperties().getBoolean("window", true) == false) {
				resetTime();
				beginTime();
			}

		} catch (TalrorelException e) {
			// Connection errors are passed to the panel.
			myPanel.processException(e);
		}
	}

	/**
	 * Connects a session.
	 */
	private void connectSession() {

		Runnable r = new Runnable() {

			public void run() {
				// Connecting first offers to close a live session. If the user declines, the
				// session stays connected and nothing else happens.
				synchronized (SESSION_MUTEX) {
					disconnectSession();
					if (myIsConnected)
						return;

					//  Start connection timer
					beginTime();
					// A failed connect aborts the session to release what connect() opened.
					if (connect())
						reconnect();
					else
						mySession.abort();
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Exits the program.
	 */
	private void exitSession() {

		// SESSION_MUTEX is shared with the connect thread. The caller waits here while a connect is
		// in progress.
		synchronized (SESSION_MUTEX) {
			beep(1);

			if (JOptionPane.showConfirmDialog(this, "Are you sure you want to exit " + getProductName() + "?", "Exit Program",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				disconnect();
				//  Save the font size
				if (isInteractive()) {
					try {
						// Writes the panel's default font size as one line, for example "12.0", to
						// .talrorel.emulator.cfg in the home directory. Any failure is ignored and
						// exit still follows.
						final String file = System.getProperty("user.home") + File.separator + ".talrorel.emulator.cfg";
						BufferedWriter out = new BufferedWriter(new FileWriter(file));
						out.write(String.valueOf(myPanel.myDefaultFont.getSize2D()));
						out.newLine();
						out.close();

					} catch (Exception e) {}
				}
				// Exits whether or not the font size was saved.
				System.exit(0);
			}
		}
	}

	/**
	 * Processes user defined actions.
	 * @param event ActionEvent
	 * @return boolean flag
	 */
	protected abstract boolean processAction(ActionEvent event);

	/**
	 * Listens for menu and button actions.
	 * @param event ActionEvent
	 */
	public void actionPerformed(ActionEvent event) {

		// MUTEX serializes command handling, so at most one command is processed at a time.
		synchronized (MUTEX) {

			// A subclass sees every command first and can take over a built-in one by returning
			// true.
			if (processAction(event))
				return;

			final String cmd = event.getActionCommand();
			//  File menu
			if (cmd.equals("Exit")) {
				exitSession();

				//  Help menu
			} else if (cmd.startsWith("About ")) {
				JOptionPane.showMessageDialog(this, getProductName() + " Version " + myVersion + "\n" + "Copyright " + "\u00a9"
						+ " 2005-2017 Northwind\u2122 Systems Ltd.\n" + "All Rights Reserved.\n"
						+ "www.vendor.example" + "\nJava\u2122 version: " + System.getProperty("java.version") + "\n\n",
						"About " + getProductName(), JOptionPane.INFORMATION_MESSAGE, myImage);

				//  Open Session
			} else if (cmd.startsWith("Open Session")) {
				// Connecting runs on a separate thread.
				connectSession();

				//  Close Session
			} else if (cmd.equals("Close Session")) {
				Runnable doDisconnect = new Runnable() {
					public void run() {
						disconnectSession();
					}
				};
				// Runs on its own thread so this handler returns and releases MUTEX while the
				// confirm dialog is open.
				Thread t = new Thread(doDisconnect);
				t.start();

				//  Help menu
			} else if (cmd.startsWith("Keyboard Mapping")) {
				keyMapping();

				//  Speed menu
			} else if (cmd.equals("Slow")) {
				mySpeed = SLOW_SPEED;

			} else if (cmd.equals("Medium")) {
				mySpeed = MEDIUM_SPEED;

			} else if (cmd.equals("Fast")) {
				mySpeed = FAST_SPEED;

				//  Print
			} else if (cmd.equals("Print")) {
				print();

				//  Copy
			} else if (cmd.equals("Copy")) {
				myPanel.copy();

				//  Paste
			} else if (cmd.equals("Paste")) {
				myPanel.paste();

				//  Pause
			} else if (cmd.equals("Pause")) {
				setPaused(!myIsPaused);
			}
		}
	}

	/**
	 * Prints the screen.
	 */
	private void print() {

		// Printing requires an interactive, connected window.
		if (myIsInteractive == false || myIsConnected == false)
			return;

		// getPrintJob shows the print dialog on the calling thread and returns null if the user
		// cancels. Only the rendering is moved to a background thread.
		final PrintJob pj = getToolkit().getPrintJob(this, "Print Screen", myJobAttrs, myPageAttrs);

		Runnable r = new Runnable() {
			public void run() {

				if (pj == null)
					return;

				Graphics g = pj.getGraphics();
				if (g != null) {
					myPanel.printScreen(g, pj.getPageDimension());
					// The page graphics are disposed before end(), which finishes the job.
					g.dispose();
				}
				pj.end();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Shows the keyboard mapping.
	 */
	private void keyMapping() {

		// The dialog is modal, so setVisible(true) at the end blocks until OK hides it.
		final JDialog dialog = new JDialog(this, "Keyboard Mapping", true);
		dialog.setResizable(false);

		final JTextArea text = new JTextArea();
		text.setFont(TEXT_FONT);
		final JScrollPane pane = new JScrollPane(text);
		pane.setPreferredSize(new Dimension(200, 100));
		JButton ok = new JButton("OK");
		ok.setFont(CONTROL_FONT);

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dialog.setVisible(false);
			}
		});

		ok.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					dialog.setVisible(false);
				}
			}
		});

		final JPanel panel = new JPanel();
		panel.add(Box.createHorizontalGlue());
		panel.add(ok);
		panel.add(Box.createHorizontalGlue());
		text.setEditable(false);
		text.setBackground(panel.getBackground());

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(Box.createHorizontalStrut(5), BorderLayout.EAST);
		dialog.getContentPane().add(Box.createHorizontalStrut(5), BorderLayout.WEST);
		dialog.getContentPane().add(Box.createVerticalStrut(5), BorderLayout.NORTH);
		dialog.getContentPane().add(pane, BorderLayout.CENTER);
		dialog.getContentPane().add(panel, BorderLayout.SOUTH);

		FontMetrics metrics = getFontMetrics(TEXT_FONT);
		final int spaceWidth = metrics.charWidth(' ');

		final LinkedHashMap keyMap = myPanel.getKeyMap();
		final Iterator i = keyMap.keySet().iterator();
		while (i.hasNext()) {
			final KeyStroke keystroke = (KeyStroke) i.next();
			// A key with no mapped value is shown as "null".
			final String keyAction = String.valueOf(keyMap.get(keystroke));
			text.append(" ");
			text.append(keyAction);
			int width = metrics.stringWidth(keyAction) + spaceWidth;
			// Pads the action name with spaces to at least 105 pixels so the key names line up.
			// For example, with a 3-pixel space and a 60-pixel name, width starts at 63 and 14
			// spaces are added, ending at 105.
			while (width < 105) {
				text.append(" ");
				width += spaceWidth;
			}
			if (width < 84)
				text.append("\t");
			text.append("    ");
			text.append(KeyEvent.getKeyModifiersText(keystroke.getModifiers()));
			// The separating space is added only when modifiers exist, giving "Ctrl F1" but plain
			// "F1".
			if (keystroke.getModifiers() != 0)
				text.append(" ");
			text.append(KeyEvent.getKeyText(keystroke.getKeyCode()));
			text.append("\n");
		}
		text.setCaretPosition(0);
		dialog.pack();

		Point topLeft = getLocationOnScreen();
		Dimension windowSize = getSize();
		Dimension dialogSize = dialog.getSize();
		// Centers the dialog over the frame rather than the screen.
		dialog.setLocation(topLeft.x + (windowSize.width - dialogSize.width) / 2, topLeft.y + (windowSize.height - dialogSize.height) / 2);
		// OK takes focus so that Enter reaches its key listener.
		ok.grabFocus();
		dialog.setVisible(true);
	}

	/**
	 * Closes the user interface.
	 */
	public void close() {

		myPanel.close();
		setConnected(false);
		setLocked(false);
		checkInsert();
		// Here an absent window property counts as false, so the frame is hidden and disposed only
		// when the property is set true.
		if (mySession.getProperties().getBoolean("window", false)) {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * @see Object#finalize()
	 */
	protected void finalize() {

		mySession = null;
		setVisible(false);
		dispose();
	}
}
