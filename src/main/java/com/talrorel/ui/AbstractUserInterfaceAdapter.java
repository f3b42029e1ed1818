package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.Location;
import com.talrorel.Symbols;
import com.talrorel.util.I18n;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public abstract class AbstractUserInterfaceAdapter implements UserInterface, Symbols {

	public static UserInterface UI = null;

	public static final int SLOW_SPEED = 2000;
	public static final int MEDIUM_SPEED = 1000;
	public static final int FAST_SPEED = 250;

	private long timeStart;
	private boolean interactive;
	private boolean development;
	private boolean connected = false;

	protected WindowView myWindow;
	private AbstractSession session;
	private String sessionName;

	private TalrorelProperties props;
	private Timer updateTimer;
	private int speed;

	// Display pop-up message with icon and title.

	public static void notify(final WindowView viewWindow, final int type, final String title, final String message) {

		// Add period to end of message as needed:

		final String text = message.endsWith(".") || message.endsWith("\n") ? message : (message + ".");

		viewWindow.beepThread(1);

		switch (type) {
		// Error dialogs use the blocking call; other types use the threaded variant so the caller
		// continues.
		case JOptionPane.ERROR_MESSAGE:
			viewWindow.showMsgDialog(type, title, text);
			break;
		default:
			viewWindow.showMsgDialogThread(type, title, text);
		}
	}

	// Print exception and possible nested exception:

	public static void printExceptions(final TalrorelException je) {
		je.printStackTrace();
		if (je.hasException()) {
			je.getException().printStackTrace();
		}
	}

	// Handle a TalrorelException according to its error code:

	public void processException(final TalrorelException je) {

		switch (je.getError()) {

		// Error 1 warns and disconnects; error 3 also logs and shows an error dialog.
		case 1:
			notify(JOptionPane.WARNING_MESSAGE, I18n.getText("gui.dialog.warning.title"), je.getText());
			disconnect();
			printExceptions(je);
			break;

		case 3:
			session.getLoggable().error(je.getMessage());
			notify(JOptionPane.ERROR_MESSAGE, I18n.getText("gui.dialog.error.title"), je.getText());
			disconnect();
			printExceptions(je);
			break;

		// Errors 10 and 11 only beep and log; the connection is kept.
		case 10:
		case 11:
			if (myWindow != null) {
				myWindow.beepThread(1);
			}
			session.getLoggable().error(je.getMessage());
			System.err.println("ERROR: " + je.getMessage());
			printExceptions(je);
			break;

		case 16:
			// A local copy keeps one session for the whole case even if the field is replaced
			// meanwhile.
			final AbstractSession s = session;
			s.getLoggable().warn("Disconnected");
			String sessionName = s.getName();
			// When the session is named after the OS user, with spaces as underscores, or the
			// interface is not custom, the host name is shown instead. If reading the host fails,
			// the session name is kept.
			if (sessionName.equalsIgnoreCase(System.getProperty("user.name").replace(" ", "_")) || !isCustom()) {
				try {
					sessionName = s.getProperties().get("talrorel.host");
				} catch (final TalrorelException ignored) {
				}
			}
			notify(JOptionPane.ERROR_MESSAGE, I18n.getText("gui.dialog.disconnected.title"),
					I18n.getText("gui.dialog.disconnected.text", sessionName));
			disconnect();
			break;

		default:
			notify(JOptionPane.WARNING_MESSAGE, I18n.getText("gui.dialog.warning.title"), je.getText());
			System.err.println("ERROR: " + je.getMessage());
			printExceptions(je);
		}
	}

	// Common constructor: attach this adapter to the window.

	private AbstractUserInterfaceAdapter(final WindowView view) {
		myWindow = view;
		if (view != null) {
			view.setAdapter(this);
		}
	}

	// Constructor with a session name.

	protected AbstractUserInterfaceAdapter(final WindowView view, final String userName, final String profileName, final boolean development)
			throws TalrorelException {
		this(view);
		// Example: "John Smith" becomes "john_smith", which names the properties loaded by
		// getProps.
		sessionName = userName.toLowerCase().replace(' ', '_');
		this.development = development;
		interactive = true;
		open(profileName);
	}

	// Constructor with an existing session.

	protected AbstractUserInterfaceAdapter(final WindowView view, final AbstractSession session) throws TalrorelException {
		this(view);
		this.session = session;
		sessionName = session.getName();
		// With no window, the adapter runs in development, non-interactive mode, and open() is
		// skipped, so no UI or timer is created.
		this.development = view == null;
		this.interactive = view != null;
		if (view != null) {
			open(null);
		}
	}

	// Indicates whether this is a VT emulator.

	public boolean isVt() {
		return false;
	}

	// Get properties:

	public TalrorelProperties getProps() {
		final TalrorelProperties out;
		if (session != null) {
			// Once a session exists its properties win and the cached copy is dropped, so a later
			// session-less call builds a fresh one.
			out = session.getProperties();
			props = null;
		} else {
			if (props == null) {
				try {
					// A static flag is set just before construction; it affects every
					// TalrorelProperties built afterwards, not only this one.
					TalrorelProperties.USE_ENV = interactive && !development && !isCustom();
					props = new TalrorelProperties(sessionName);
				} catch (final TalrorelException e) {
					// Wrapped as unchecked so callers of getProps need not declare
					// TalrorelException.
					throw new RuntimeException(e);
				}
			}
			out = props;
		}
		return out;
	}

	// Get a local setting as boolean. Then migrate to properties as needed.

	public boolean getSetting(final String key, final boolean defaultValue) {
		// A value in local settings overrides the properties and is copied into them, so later
		// getProps reads agree with it. With no local value, the property or the default is used.
		final String value = EmulatorSettings.getInstance(this).getOrDefault(key, null);

		boolean out;
		if (value == null) {
			out = getProps().getBoolean(key, defaultValue);
		} else {
			out = Boolean.parseBoolean(value);
			getProps().set(key, String.valueOf(out));
		}
		return out;
	}

	// Set a boolean setting into both properties and local settings:

	private void applyCheckBoxSetting(final String property, final ActionEvent ae) {
		final JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
		final String text = String.valueOf(item.isSelected());
		getProps().set(property, text);
		EmulatorSettings.getInstance(this).put(property, text);
		try {
			EmulatorSettings.getInstance(this).save(this);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Method invocation to open the WindowView after constructor is executed:

	protected void open(final String profileName) throws TalrorelException {

		// UI is cleared for interactive adapters until the showcert setting is known below;
		// non-interactive adapters register themselves at once.
		UI = interactive ? null : this;
		I18n.setLanguage(getProps().get("talrorel.emulator.language", "en"));
		// A custom interface gets its session here; otherwise the session is made later by
		// newSession on connect.
		if (isCustom()) {
			session = createSession(sessionName, null);
		}
		if (!isVt()) {
			getProps().set("talrorel.emulator.history", String.valueOf(interactive));
		}
		speed = FAST_SPEED;
		if (myWindow != null) {
			myWindow.createUi(profileName);
		}
		if (interactive && getSetting("talrorel.emulator.showcert", true)) {
			UI = this;
		} else {
			UI = null;
		}
		if (interactive && getSetting("talrorel.emulator.autoStart", false)) {
			if (myWindow != null) {
				myWindow.focus();
			}
			connectSessionThread();
		}
	}

	// Get screen update timer speed:

	public int getSpeed() {
		return speed;
	}

	// Set screen update timer speed:

	public void setSpeed(final int speed) {
		// Snaps any value to one of three steps: 5000 gives 2000, 1500 gives 1000, and 999, 0 or
		// negatives give 250.
		this.speed = speed >= SLOW_SPEED ? SLOW_SPEED : (speed >= MEDIUM_SPEED ? MEDIUM_SPEED : FAST_SPEED);
	}

	// Get interactive indicator:

	public boolean isInteractive() {
		return interactive;
	}

	// Get development mode indicator:

	public boolean isDevelopment() {
		return development;
	}

	// Get product name:

	public abstract String getProductName();

	// Get product identifier:

	public abstract String getProduct();

	// Get version string:

	public abstract String getVersion();

	// Get indicator of evaluation use:

	public abstract boolean isEval();

	// Get indicator of custom user interface:

	public abstract boolean isCustom();

	// Render window title text:

	public String getTitle() {
		if (myWindow == null) {
			return "";
		}
		String connection = "";
		if (!isCustom()) {
			if (isConnected()) {
				final String hostName = getProps().get("talrorel.host", null);
				if (hostName != null) {
					connection += hostName + " - ";
				}
			} else {
				connection += I18n.getText("gui.option.disconnected") + " - ";
			}
		}
		final String out = connection + getProductName() + " (";
		// A profile name takes precedence over the session name in the parentheses.
		if (myWindow.getProfile() != null && myWindow.getProfile().getName() != null) {
			return out + myWindow.getProfile().getName() + ")";
		}
		return out + sessionName + ")";
	}

	// Get user or session name:

	public String getSessionName() {
		return sessionName;
	}

	// Get the session object used for processing:

	public AbstractSession getSession() {
		return session;
	}

	// Create a session:

	protected abstract AbstractSession createSession(final String sessionName, final Properties profileProperties) throws TalrorelException;

	// Create a new session to undergo connection:

	public void newSession() throws TalrorelException {

		// Store some properties to be replaced:

		final TalrorelProperties props = getProps();
		// These keys hold user choices that would be lost when createSession supplies fresh
		// properties. They are read now and written back after the new session exists; a null
		// means the key was unset and is left at the new session's value.
		final String blink = props.get("talrorel.emulator.blinkCursor", null);
		final String paste = props.get("talrorel.emulator.pasteBlock", null);
		final String certs = props.get("talrorel.emulator.showcert", null);
		final String autotab = props.get("talrorel.emulator.autoTab", null);
		final String connectDialog = props.get("talrorel.emulator.connectDialog", null);
		final String autoStart = props.get("talrorel.emulator.autoStart", null);
		final String autoConfirm = props.get("talrorel.emulator.autoConfirm", null);
		final String silent = props.get("talrorel.emulator.silent", null);
		final String keymap = props.get("talrorel.emulator.keymap", null);

		// Abort previous session, if any:

		if (session != null) {
			// The old session is aborted before its replacement is created, so two sessions are
			// never open on one adapter.
			session.abort();
		}

		Properties profileProperties = null;
		if (myWindow != null && myWindow.getProfile() != null) {
			profileProperties = myWindow.getProfile().getProperties();
		}
		session = createSession(sessionName, profileProperties);

		// Get brand new properties and apply where needed:

		final TalrorelProperties newProps = getProps();
		if (interactive && !isCustom()) {
			newProps.set("showHiddenFields", String.valueOf(development));
		}
		if (blink != null) {
			newProps.set("talrorel.emulator.blinkCursor", blink);
		}
		if (paste != null) {
			newProps.set("talrorel.emulator.pasteBlock", paste);
		}
		if (certs != null) {
			newProps.set("talrorel.emulator.showcert", certs);
		}
		if (autotab != null) {
			newProps.set("talrorel.emulator.autoTab", autotab);
		}
		if (autoConfirm != null) {
			newProps.set("talrorel.emulator.autoConfirm", autoConfirm);
		}
		if (silent != null) {
			newProps.set("talrorel.emulator.silent", silent);
		}
		if (connectDialog != null) {
			newProps.set("talrorel.emulator.connectDialog", connectDialog);
		}
		if (autoStart != null) {
			newProps.set("talrorel.emulator.autoStart", autoStart);
		}
		if (keymap != null) {
			newProps.set("talrorel.emulator.keymap", keymap);
			// The keymap is reloaded only when a keymap value was carried over.
			if (myWindow != null) {
				myWindow.getScreen().reloadKeymap();
			}
		}

		if (!isVt()) {
			getProps().set("talrorel.emulator.history", String.valueOf(interactive));
		}

	}

	// Establish connection using a new session, and begin screen updates:

	private void connectNow() {
		try {
			newSession();
			// Timing is reset twice: first to measure the connect, then again after the window
			// begins, so the first screen update is timed from that point.
			resetTime();
			beginTime();
			if (myWindow != null) {
				myWindow.getConnectedOption().setText(I18n.getText("gui.option.connecting"));
			}
			session.open();
			setConnected(true);
			// The lock indicator is set before the update timer starts so the first tick does not
			// see a stale value.
			updateLocked();
			// SSL indicator:
			if (getProps().getBoolean("talrorel.ssl", false) && myWindow != null) {
				myWindow.getSslOption().setSelected(true);
			}
			if (myWindow != null) {
				myWindow.begin();
			}
			resetTime();
			beginTime();
			startUpdateTimer();
		} catch (final TalrorelException je) {
			processException(je);
		}
	}

	// Connect action in Swing UI mode:

	public void connectSessionThread() {
		final Runnable runner = new Runnable() {
			public void run() {
				// This locks the Runnable, not the adapter, so two connect threads are not
				// excluded from each other. If the user declines to disconnect, the thread stops.
				synchronized (this) {
					// If session connected, confirm disconnect/reconnect:
					confirmDisconnect();
					if (isConnected()) {
						return;
					}
					beginTime();
					// This dereferences myWindow without a null check, so a window is required
					// here.
					if (myWindow.connect()) {
						connectNow();
					} else if (session != null) {
						session.abort();
					}
				}
			}
		};
		new Thread(runner).start();
	}

	// Confirm and disconnect reset in Swing UI mode:

	private void confirmDisconnect() {
		if (isConnected()) {
			String sessionName = session.getName();
			if (sessionName.equalsIgnoreCase(System.getProperty("user.name").replace(" ", "_")) || !isCustom()) {
				try {
					sessionName = getProps().get("talrorel.host");
				} catch (final TalrorelException je) {
				}
			}

			// Beep unless confirmation is automatic:

			if (!getSetting("talrorel.emulator.autoConfirm", false)) {
				myWindow.beepThread(1);
			}
			if (myWindow.showConfirmDialog(I18n.getText("gui.dialog.disconnect_session.title"),
					I18n.getText("gui.dialog.disconnect_session.text", sessionName))) {
				disconnect();
			}
		}
	}

	// Confirm disconnect in Swing UI mode:

	private void confirmDisconnectThread() {
		final Runnable runner = new Runnable() {
			public void run() {
				confirmDisconnect();
			}
		};
		new Thread(runner).start();
	}

	// Disconnect reset in Swing UI mode:

	private void disconnect() {
		// Connected is cleared first so a timer tick already running skips its update. stopUpdates
		// then discards the timer before the session is aborted.
		setConnected(false);
		if (myWindow != null) {
			myWindow.getPausedOption().setSelected(false);
		}
		setLocked(false);
		if (myWindow != null) {
			myWindow.getSslOption().setSelected(false);
		}
		stopUpdates();
		if (session != null) {
			session.abort();
		}
		updateInsert();
		resetTime();
		beginTime();
		if (myWindow != null) {
			myWindow.getCursorIndicator().setText("");
			myWindow.end();
		}
	}

	// Set action listener and begin screen updates in Swing UI mode:

	private void startUpdateTimer() {
		if (!interactive) {
			return;
		}
		final AbstractAction action = new AbstractAction() {
			public void actionPerformed(final ActionEvent unused) {
				try {
					// Update only on a screen change or a keyboard lock change:
					if (isConnected() && !myWindow.getPausedOption().isSelected()) {
						// Runs on a cadence of speed ms (250, 1000 or 2000) and waits up to 100 ms
						// per tick. A repaint happens when the screen changed, or when the locked
						// indicator equals isKeyboardUnlocked(), meaning the indicator is stale
						// and must be refreshed.
						if (session.waitForChange(100) || isLocked() == session.isKeyboardUnlocked()) {
							endTime();
							update();
						}
					}
				} catch (final TalrorelException je) {
					// Error 4 ends the timer itself rather than reporting. Error 3 is swallowed
					// here so a failing tick cannot pop a dialog every period.
					if (je.getError() == 4) {
						// Stop timer when no longer connected:
						stopUpdates();
					} else if (je.getError() != 3) {
						processException(je);
					}
				}
			}
		};
		synchronized (this) {
			// A new timer is created on each connect; disconnect and stopUpdates set the field to
			// null so a stale one is not restarted by resumeUpdateTimer.
			updateTimer = new Timer(speed, action);
			updateTimer.start();
		}
	}

	// Update all parts of Swing UI, optionally resetting the selection highlight:

	public void update(final boolean isResetSelection) throws TalrorelException {
		synchronized (this) {
			if (myWindow != null) {
				myWindow.update(isResetSelection);
			}
		}
		updateLocked();
		updateInsert();
	}

	// Update all parts of Swing UI:

	public void update() throws TalrorelException {
		update(false);
	}

	// Show elapsed time of an operation:

	public void endTime() {
		if (myWindow == null) {
			return;
		}
		if (myWindow.getTimerIndicator().isEnabled()) {
			final StringBuilder sb = new StringBuilder(16);
			sb.append(" ").append(new Date().getTime() - timeStart).append(" ms");
			myWindow.getTimerIndicator().setText(sb.toString());
		}
	}

	// Track operation timing in Swing UI mode:

	public void beginTime() {
		if (myWindow == null) {
			return;
		}
		if (myWindow.getTimerIndicator().isEnabled()) {
			timeStart = new Date().getTime();
		}
	}

	// Reset timing indicator in Swing UI mode:

	public void resetTime() {
		if (myWindow == null) {
			return;
		}
		myWindow.resetSelection();
		if (myWindow.getTimerIndicator().isEnabled()) {
			myWindow.getTimerIndicator().setText("");
		}
	}

	// Set keyboard lock condition:

	public void setLocked(final boolean locked) {
		if (myWindow == null) {
			return;
		}
		myWindow.getLockedOption().setSelected(locked);
	}

	// Send pop-up message to user with icon and title in Swing UI mode:

	public void notify(final int type, final String title, final String message) {
		notify(myWindow, type, title, message);
	}

	// Set connected condition in Swing UI mode:

	public void setConnected(final boolean connected) {
		this.connected = connected;
		if (myWindow == null) {
			return;
		}
		myWindow.getConnectedOption().setSelected(connected);
		myWindow.setTitle();
	}

	// Connected indicator:

	public boolean isConnected() {
		return connected;
	}

	// Get keyboard lock condition in Swing UI mode:

	public boolean isLocked() {
		// Requires a window; this throws when myWindow is null.
		return myWindow.getLockedOption().isSelected();
	}

	// Update locked indicator:

	private void updateLocked() {
		try {
			if (session == null) {
				setLocked(false);
			} else {
				setLocked(!session.isKeyboardUnlocked());
			}
		} catch (final TalrorelException je) {
			setLocked(false);
		}
	}

	// Update insert indicator:

	private void updateInsert() {
		if (myWindow == null) {
			return;
		}
		if (session == null) {
			myWindow.getInsertOption().setSelected(false);
		} else {
			myWindow.getInsertOption().setSelected(session.isInsertOn());
		}
	}

	// Set hidden-or-macro option and refresh screen in development mode:

	public void setShowHiddenOrMacro(final boolean showHidden) {
		myWindow.getHiddenOrMacroOption().setSelected(showHidden);
		// The screen is refreshed only in interactive development mode. Update failures are
		// ignored because the option change has already been applied.
		if (development && interactive) {
			myWindow.getScreen().refresh();
			try {
				if (isConnected()) {
					update();
				}
			} catch (final TalrorelException e) {
			}
		}
	}

	// Set hidden-or-macro option with text and refresh screen in development mode:

	public void setShowHiddenOrMacro(final boolean showHidden, final String macro) {
		myWindow.getHiddenOrMacroOption().setSelected(showHidden, macro);
		if (development && interactive) {
			myWindow.getScreen().refresh();
			try {
				if (isConnected()) {
					update();
				}
			} catch (final TalrorelException e) {
			}
		}
	}

	// Pause updates timer:

	private void pauseUpdateTimer() {
		synchronized (this) {
			if (updateTimer != null) {
				updateTimer.stop();
			}
		}
	}

	// Resume updates timer:

	private void resumeUpdateTimer() {
		synchronized (this) {
			if (updateTimer != null) {
				updateTimer.start();
			}
		}
	}

	// Stop the screen update timer:

	public void stopUpdates() {
		synchronized (this) {
			if (updateTimer != null) {
				updateTimer.stop();
				updateTimer = null;
			}
		}
	}

	/**
	 * One wait of the session, for up to the given milliseconds.
	 */
	private interface SessionWait {
		boolean waitFor(int millis) throws TalrorelException;
	}

	// Wait on the session, take screen updates into account Swing UI:

	private boolean waitUpdating(final SessionWait wait, final int timeout) throws TalrorelException {
		if (session == null) {
			return false;
		}
		// A zero timeout checks the current state once, so a wait already met returns without
		// touching the timer.
		boolean out = wait.waitFor(0);
		if (!out) {
			final int millis = 100;
			// The update timer is stopped while this loop repaints directly, so the two do not
			// repaint concurrently. It is restarted afterwards, also when update() or the wait
			// throws.
			pauseUpdateTimer();
			// Polls in 100 ms slices, repainting between slices, so the window stays current while
			// a caller blocks. Example: timeout 350 gives slices at t=0, 100, 200, 300, up to
			// about 400 ms of waiting. A timeout of zero or less skips the loop and returns the
			// first check.
			try {
				for (int t = 0; t < timeout; t += millis) {
					update();
					out = wait.waitFor(millis);
					if (out) {
						break;
					}
				}
			} finally {
				resumeUpdateTimer();
			}
		}
		return out;
	}

	// Wait until keyboard unlock, take screen updates into account Swing UI:

	public boolean waitForUnlock(final int timeout) throws TalrorelException {
		return waitUpdating(millis -> session.waitForUnlock(millis), timeout);
	}

	// Wait until screen change, take screen updates into account Swing UI:

	public boolean waitForChange(final int timeout) throws TalrorelException {
		return waitUpdating(millis -> session.waitForChange(millis), timeout);
	}

	// Wait until position, take screen updates into account Swing UI:

	public boolean waitForPosition(final int row, final int column, final String text, final int timeout) throws TalrorelException {
		return waitUpdating(millis -> session.waitForPosition(row, column, text, millis), timeout);
	}

	// Wait for cursor location, take screen updates into account Swing UI:

	public boolean waitForCursor(final Location location, final int timeout) throws TalrorelException {
		return waitUpdating(millis -> session.waitForCursor(location, millis), timeout);
	}

	// Process menu actions:

	public void processAction(final ActionEvent ae) {
		final String command = ae.getActionCommand();

		if (command.equals("Exit")) {
			exit();

		} else if (command.startsWith("About ")) {
			myWindow.showMsgDialog(I18n.getText("gui.dialog.about.title", getProductName()),
					getProductName() + " Version " + getVersion() + "\n" + "Copyright " + "\u00a9" + " Sample Vendor\u2122 Corp.\n"
							+ "All Rights Reserved.\n" + "www.vendor.example" + "\nJava\u2122 version: "
							+ System.getProperty("java.version") + "\n\n" + (isEval() ? "**25 page evaluation version**\n\n" : ""));

		} else if (command.equals("New")) {
			try {
				confirmDisconnect();
				// Only when disconnected:
				if (!isConnected()) {
					myWindow.getProfile().create();
					if (getSetting("talrorel.emulator.autoStart", false)) {
						connectSessionThread();
					}
				}
			} catch (final TalrorelException e) {
				processException(e);
			}
		} else if (command.startsWith("Save As")) {
			try {
				myWindow.getProfile().saveAs();
			} catch (final TalrorelException e) {
				processException(e);
			}
		} else if (command.startsWith("Save")) {
			try {
				myWindow.getProfile().save();
			} catch (final TalrorelException e) {
				processException(e);
			}
		} else if (command.startsWith("Open")) {
			try {
				confirmDisconnect();
				if (!isConnected() && myWindow.getProfile().open()) {
					if (getSetting("talrorel.emulator.autoStart", false)) {
						connectSessionThread();
					}
				}
			} catch (final TalrorelException e) {
				processException(e);
			}
		} else if (command.startsWith("Restore")) {
			try {
				confirmDisconnect();
				if (!isConnected()) {
					myWindow.newProfile();
					newSession();
					if (getSetting("talrorel.emulator.autoStart", false)) {
						connectSessionThread();
					}
				}
			} catch (final TalrorelException e) {
				processException(e);
			}
		} else if (command.startsWith("Connect Session")) {
			connectSessionThread();

		} else if (command.equals("Disconnect Session")) {
			confirmDisconnectThread();

		} else if (command.startsWith("Keyboard Mapping")) {
			myWindow.keyMapping();

		} else if (command.equals("Slow")) {
			speed = SLOW_SPEED;

		} else if (command.equals("Medium")) {
			speed = MEDIUM_SPEED;

		} else if (command.equals("Fast")) {
			speed = FAST_SPEED;

		} else if (command.equals("Print")) {
			myWindow.printThread();

		} else if (command.equals("Blink Cursor")) {
			applyCheckBoxSetting("talrorel.emulator.blinkCursor", ae);
			myWindow.getScreen().setBlinkCursor(((JCheckBoxMenuItem) ae.getSource()).isSelected());

		} else if (command.equals("Paste Block")) {
			applyCheckBoxSetting("talrorel.emulator.pasteBlock", ae);

		} else if (command.equals("Show Cert")) {
			applyCheckBoxSetting("talrorel.emulator.showcert", ae);
			// Register this adapter as UI when certificates are to be shown:
			if (getSetting("talrorel.emulator.showcert", true)) {
				UI = this;
			} else {
				UI = null;
			}

		} else if (command.equals("Autotab")) {
			applyCheckBoxSetting("talrorel.emulator.autoTab", ae);

		} else if (command.equals("Connect Dialog")) {
			applyCheckBoxSetting("talrorel.emulator.connectDialog", ae);

		} else if (command.equals("Auto Connect")) {
			applyCheckBoxSetting("talrorel.emulator.autoStart", ae);

		} else if (command.equals("Auto Confirm")) {
			applyCheckBoxSetting("talrorel.emulator.autoConfirm", ae);

		} else if (command.equals("Silent")) {
			applyCheckBoxSetting("talrorel.emulator.silent", ae);

		} else if (command.equals("Alt Keyboard")) {
			final JCheckBoxMenuItem item = (JCheckBoxMenuItem) ae.getSource();
			String value = "";
			if (item.isSelected()) {
				// An empty value selects the default keymap; the marker string selects the
				// alternative one.
				value = ":extra:";
			}
			try {
				getProps().set("talrorel.emulator.keymap", value);
				EmulatorSettings.getInstance(this).put("talrorel.emulator.keymap", value);
				EmulatorSettings.getInstance(this).save(this);
				myWindow.getScreen().reloadKeymap();
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}

		} else if (command.equals("Cut")) {
			myWindow.getScreen().cut();

		} else if (command.equals("Copy")) {
			myWindow.getScreen().copy();

		} else if (command.equals("Paste")) {
			myWindow.getScreen().paste();

		} else if (command.equals("Pause")) {
			myWindow.getPausedOption().setSelected(!myWindow.isPaused());

		} else if (command.equals("Extended")) {
			myWindow.getExtendedOffOption().setSelected(!myWindow.isExtendedOff());
			myWindow.getScreen().refresh();
			try {
				if (isConnected()) {
					update();
				}
			} catch (final TalrorelException e) {
			}

		} else if (command.equals("Hidden")) {
			setShowHiddenOrMacro(!myWindow.isShowHidden());

		} else if (command.equals("Previous")) {
			try {
				if (isConnected()) {
					previousScreen();
					update();
					myWindow.getPreviousScreenOption().setSelected(isLocked());
				}
			} catch (final TalrorelException e) {
			}
		} else if (command.equals("Next")) {
			try {
				if (isConnected()) {
					nextScreen();
					update();
					myWindow.getPreviousScreenOption().setSelected(isLocked());
				}
			} catch (final TalrorelException e) {
			}
		}
		// Numeric command is passed on to the screen:
		else if (command.matches("^\\d+$")) {
			myWindow.getScreen().setFontSize(Integer.parseInt(command));
		}
	}

	// Abstract method to process previous screen:

	protected abstract void previousScreen() throws TalrorelException;

	// Abstract method to process next screen:

	protected abstract void nextScreen() throws TalrorelException;

	// Get descriptive information for a position:

	public abstract String getPositionInfo(final int row, final int column);

	// Get the field at a position:

	public abstract int getPositionField(final int position, final int[] offset, final int[] length) throws TalrorelException;

	// Read field text:

	public abstract String readField(final int field, final int offset, final int length) throws TalrorelException;

	// Close and release resources:

	public void close() {
		if (myWindow != null) {
			myWindow.end();
		}
		stopUpdates();
		if (session != null) {
			session.abort();
		}
		setConnected(false);
		setLocked(false);
		updateInsert();
		if (myWindow != null) {
			myWindow.destroy();
		}
	}

	// Prompt user before exiting:

	public void exit() {
		synchronized (this) {
			// If session connected, confirm disconnect; stay if still connected:
			confirmDisconnect();
			if (isConnected()) {
				return;
			}
			if (myWindow != null && myWindow.getProfile() != null) {
				try {
					myWindow.getProfile().close();
				} catch (final TalrorelException e) {
					AbstractUserInterfaceAdapter.printExceptions(e);
				}
			}
			if (myWindow != null) {
				myWindow.destroy();
				myWindow = null;
			}
			System.exit(0);
		}
	}

	@Override
	protected void finalize() {
		// The session is cleared before the timer stops, so a final tick fails rather than using
		// it.
		session = null;
		stopUpdates();
	}

}
