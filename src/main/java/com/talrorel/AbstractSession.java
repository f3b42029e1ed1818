package com.talrorel;

import com.talrorel.ui.UserInterface;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.util.Properties;

/**
 * A session with a host: the API that programs and windows use to read the screen, type and wait.
 * The host is given by the properties talrorel.host and talrorel.port, or by the constructors; a
 * subclass creates the model of its protocol.
 */

public abstract class AbstractSession {

    /**
     * The model of the screen.
     */

    protected AbstractModel myModel;

    protected TalrorelProperties myProperties;

    protected Loggable myLogger;

    /**
     * The window that shows this session, or null.
     */

    protected UserInterface myUi;

    /**
     * True while the window repaints.
     */

    private boolean myIsUpdating;

    /**
     * True while text is inserted rather than typed over.
     */

    protected boolean myIsInsert;

    /**
     * The session name.
     */

    private String myName;

    /**
     * Constructor.
     * @param name the session name, which also names its properties file.
     * @param properties the properties, or null.
     */

    protected AbstractSession(String name, Properties properties) throws TalrorelException {
        // createModel runs inside this constructor, before a subclass's own field initializers
        // have run, so it must not depend on them.
        myName = name;
        // Per the constructor doc, null may be passed for the properties.
        myProperties = new TalrorelProperties(name, properties);
        myLogger = new Logger(name, myProperties);
        myModel = createModel(myProperties, myLogger);
    }

    protected AbstractSession(String name, String host) throws TalrorelException {
        // A port of -1 leaves talrorel.port unset.
        this(name, hostProperties(host, -1, null, null));
    }

    protected AbstractSession(String name, String host, int port) throws TalrorelException {
        this(name, hostProperties(host, port, null, null));
    }

    protected AbstractSession(String name, String host, String deviceName)
        throws TalrorelException {
        this(name, hostProperties(host, -1, deviceName, null));
    }

    protected AbstractSession(String name, String host, boolean secure)
        throws TalrorelException {
        // secure is boxed here. Only constructors without a secure flag pass null.
        this(name, hostProperties(host, -1, null, secure));
    }

    protected AbstractSession(String name, String host, int port, String deviceName)
        throws TalrorelException {
        this(name, hostProperties(host, port, deviceName, null));
    }

    protected AbstractSession(String name, String host, int port, boolean secure)
        throws TalrorelException {
        this(name, hostProperties(host, port, null, secure));
    }

    protected AbstractSession(String name, String host, String deviceName, boolean secure)
        throws TalrorelException {
        this(name, hostProperties(host, -1, deviceName, secure));
    }

    protected AbstractSession(String name, String host, int port, String deviceName,
        boolean secure) throws TalrorelException {
        this(name, hostProperties(host, port, deviceName, secure));
    }

    /**
     * The properties for a host; a negative port, a null device name or secure flag is left out.
     */

    private static Properties hostProperties(String host, int port, String deviceName,
        Boolean secure) {
        Properties properties = new Properties();
        properties.setProperty("talrorel.host", host);
        if (port >= 0) {
            properties.setProperty("talrorel.port", String.valueOf(port));
        }
        if (deviceName != null) {
            // This key has no "talrorel." prefix.
            properties.setProperty("deviceName", deviceName);
        }
        if (secure != null) {
            // The flag is stored as the text "true" or "false".
            properties.setProperty("talrorel.ssl", secure.toString());
        }
        return properties;
    }

    /**
     * Create the model of the protocol.
     */

    abstract AbstractModel createModel(TalrorelProperties properties, Loggable logger)
        throws TalrorelException;

    /**
     * Create the window of the session, or null for none.
     */

    protected UserInterface createUi() throws TalrorelException {
        return null;
    }

    /**
     * Connect the model to the host.
     */

    void openModel() throws TalrorelException {
        myModel.connect();
    }

    /**
     * Insert text at the cursor. Without fields the text is typed.
     */

    void insertString(String string) throws TalrorelException {
        myModel.writeString(string);
    }

    /**
     * Find the next position after position[0] where the label is; Session3270 searches its
     * fields.
     */

    boolean findLabel(String label, int[] position) throws TalrorelException {
        return false;
    }

    /**
     * Is the key handled by the session rather than sent by the model.
     */

    boolean isControllerKey(Key key) {
        return false;
    }

    /**
     * Handle a key that isControllerKey takes.
     */

    void processKey(Key key) throws TalrorelException {
        throw new TalrorelException(9, "Unsupported key: " + key);
    }

    /**
     * Check that the session is open.
     */

    protected void checkOpen() throws TalrorelException {
        myModel.checkOpen();
    }

    /**
     * Check that the host has not closed the session.
     */

    protected void checkLogoff() throws TalrorelException {
        myModel.checkLogoff();
    }

    /**
     * Repaint the window. The window reads the lock through waitForUnlock(0), which comes back
     * here; that inner call does not repaint again.
     */

    private void updateUi() throws TalrorelException {
        if (myUi != null && !myIsUpdating) {
            // The flag stops the re-entry that the window causes through waitForUnlock(0). finally
            // clears it even when update throws.
            myIsUpdating = true;
            try {
                myUi.update();
            } finally {
                myIsUpdating = false;
            }
        }
    }

    public String getName() {
        return myName;
    }

    public TalrorelProperties getProperties() {
        return myProperties;
    }

    public Loggable getLoggable() {
        return myLogger;
    }

    /**
     * Open the session and, when createUi gives one, its window.
     */

    public void open() throws TalrorelException {
        myLogger.info("Opening " + myName);
        openModel();
        // The window is created only once. Opening the session again keeps the existing one.
        if (myUi == null) {
            myUi = createUi();
        }
    }

    /**
     * Close the session without waiting. An error while closing is logged.
     */

    public void abort() {
        myLogger.info("Closing " + myName);
        try {
            // Errors while closing are logged rather than thrown, so abort never fails.
            myModel.abort();
        } catch (TalrorelException e) {
            myLogger.warn("Abort: " + e.getMessage());
        }
    }

    public int getWidth() {
        return myModel.getWidth();
    }

    public int getHeight() {
        return myModel.getHeight();
    }

    /**
     * Read the screen, one string a row.
     */

    public String[] readScreen() throws TalrorelException {
        checkOpen();
        int width = getWidth();
        String[] rows = new String[getHeight()];
        for (int i = 0; i < rows.length; i++) {
            // Row i covers positions i * width to i * width + width - 1. On an 80-column screen,
            // row 2 is positions 160 to 239.
            rows[i] = new String(myModel.readData(i * width, width));
        }
        return rows;
    }

    /**
     * Read the screen as one array of characters.
     */

    public char[] readScreenText() throws TalrorelException {
        checkOpen();
        return myModel.readData(0, getWidth() * getHeight());
    }

    /**
     * Read the attribute of every position.
     */

    public int[] readFeatures() throws TalrorelException {
        checkOpen();
        int[] features = new int[getWidth() * getHeight()];
        int[] position = new int[1];
        // The loop steps position[0] itself, so every getAttrFor call receives the same array.
        for (position[0] = 0; position[0] < features.length; position[0]++) {
            features[position[0]] = myModel.getAttrFor(position);
        }
        return features;
    }

    /**
     * Is there a field attribute at the position.
     */

    public boolean isFeatureAt(int position) {
        return myModel.isFieldStart(position);
    }

    public Location readCursorLocation() throws TalrorelException {
        checkOpen();
        int cursor = myModel.getCursor();
        // On an 80-column screen, cursor 165 is row 165 / 80 = 2 and column 165 % 80 = 5.
        return new Location(myModel, cursor / getWidth(), cursor % getWidth());
    }

    /**
     * Return the alarms since the last call.
     */

    public int readAlarmCount() throws TalrorelException {
        checkOpen();
        return myModel.readAlarmCount();
    }

    public int getAttributeForPosition(int row, int column) throws TalrorelException {
        // There is no checkOpen here. On an 80-column screen, row 2 column 5 becomes position 165.
        return myModel.getAttrFor(new int[] {row * getWidth() + column});
    }

    /**
     * Type text at the cursor, inserting it in insert mode.
     */

    public void writeString(String text) throws TalrorelException {
        checkOpen();
        // A host that has disconnected raises error 15 before any text is typed.
        checkLogoff();
        if (myIsInsert) {
            insertString(text);
        } else {
            myModel.writeString(text);
        }
        updateUi();
    }

    /**
     * Press a key.
     */

    public void writeKey(Key key) throws TalrorelException {
        checkOpen();
        checkLogoff();
        if (isControllerKey(key)) {
            // A key taken by the session goes to processKey and skips the repaint below.
            processKey(key);
        } else {
            myModel.writeKey(key);
            updateUi();
        }
    }

    public void writeCursor(int row, int column) throws TalrorelException {
        checkOpen();
        // The row and column are not range-checked here before they are folded into one position.
        myModel.setCursor(row * getWidth() + column);
    }

    public void writeCursor(Location location) throws TalrorelException {
        writeCursor(location.getRow(), location.getColumn());
    }

    /**
     * Type text at the row and column.
     */

    public void writePosition(int row, int column, String text) throws TalrorelException {
        // The cursor moves before the text is typed. Only writeString checks for a disconnected
        // host.
        writeCursor(row, column);
        writeString(text);
    }

    /**
     * Wait until the screen changes.
     * @param timeout the time in milliseconds.
     * @return true if the screen changed.
     */

    public boolean waitForChange(int timeout) throws TalrorelException {
        boolean out = myModel.waitForChange(timeout);
        // The window is repainted even when the wait timed out.
        updateUi();
        return out;
    }

    public boolean waitForUnlock(int timeout) throws TalrorelException {
        boolean out = myModel.waitForUnlock(timeout);
        updateUi();
        return out;
    }

    /**
     * Wait until the text is on the screen at the row and column.
     */

    public boolean waitForPosition(int row, int column, String text, int timeout)
        throws TalrorelException {
        boolean out = myModel.waitForPosition(row * getWidth() + column, text, timeout);
        updateUi();
        return out;
    }

    public boolean waitForCursor(Location location, int timeout) throws TalrorelException {
        boolean out = myModel.waitForCursor(
            location.getRow() * getWidth() + location.getColumn(), timeout);
        updateUi();
        return out;
    }

    public boolean isKeyboardUnlocked() throws TalrorelException {
        return !myModel.isLocked();
    }

    public boolean isInsertOn() {
        return myIsInsert;
    }

    public Location createLocation(int row, int column) {
        return new Location(myModel, row, column);
    }
}
