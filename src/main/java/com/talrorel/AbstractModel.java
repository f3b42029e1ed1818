package com.talrorel;

import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

/**
 * The screen of a session and the protocol that keeps it. A subclass reads the host's data into
 * the screen (waitForData), reads the screen (readData) and writes keys and text to the host.
 */

public abstract class AbstractModel {

    /**
     * The time in milliseconds that data must stop for before a wait ends.
     */

    private static final int TRAILING_TIMEOUT = 10;

    /**
     * This stays null until a subclass sets it, and checkOpen treats null as not open.
     */
    protected byte[] myScreen;

    /**
     * The cursor position, row * width + column.
     */

    protected int myCursor;

    protected AbstractConduit myConduit;

    protected Loggable myLogger;

    protected TalrorelProperties myProperties;

    protected boolean myIsLocked;

    protected boolean myIsExtended;

    /**
     * Counts cursor moves.
     */

    protected int myPositionCount;

    /**
     * Counts screen updates.
     */

    protected int myUpdateCount;

    /**
     * Counts alarms not yet read.
     */

    protected int myAlarmCount;

    /**
     * The counts when the screen was last taken as unchanged.
     */

    private int myLastPositionCount;

    private int myLastUpdateCount;

    /**
     * Constructor.
     * @param properties the session properties.
     * @param logger the session logger.
     */

    protected AbstractModel(TalrorelProperties properties, Loggable logger)
        throws TalrorelException {
        myProperties = properties;
        myLogger = logger;
    }

    /**
     * Connect to the host: the conduit comes from talrorel.conduit.class or getConduitClass.
     */

    public void connect() throws TalrorelException {
        myLogger.watch("Connecting model");
        String conduit = myProperties.get("talrorel.conduit.class", getConduitClass()).trim();
        try {
            // The conduit class needs a public no-argument constructor. Any failure while loading
            // or creating it is wrapped in TalrorelException.
            myConduit = (AbstractConduit)Class.forName(conduit).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new TalrorelException(e);
        }
        myConduit.setProperties(myProperties);
        myConduit.setLogger(myLogger);
        // The conduit is opened before init and before isExtended is read, so both see the
        // connection as opened.
        myConduit.open();
        init();
        myIsExtended = myConduit.isExtended();
    }

    /**
     * Reset the model for a new screen.
     */

    protected void init() {
        myCursor = 0;
        myAlarmCount = 0;
        // The counters are marked as seen, so resetting the model does not count as a change.
        resetChanged();
    }

    /**
     * Close the connection without waiting.
     */

    public void abort() throws TalrorelException {
        if (myConduit != null) {
            // The field is cleared before close, so a close that throws still leaves the model
            // closed and a second abort does nothing.
            AbstractConduit conduit = myConduit;
            myConduit = null;
            conduit.close();
        }
    }

    protected abstract String getConduitClass();

    protected abstract void logScreen(String message) throws TalrorelException;

    protected abstract boolean isUnsupportedKey(Key key);

    /**
     * Does the key unlock the keyboard.
     */

    protected abstract boolean resetLocked(Key key) throws TalrorelException;

    protected abstract void sendKeyData(Key key) throws TalrorelException;

    /**
     * Read the host's data into the screen.
     * @param startTimeout the time to wait for the first data.
     * @param endTimeout the time to wait for more data once data has come.
     * @param match stop once this text has come, or null.
     * @return the number of bytes read.
     */

    protected abstract int waitForData(int startTimeout, int endTimeout, String match)
        throws TalrorelException;

    protected abstract char[] readData(int pos, int len) throws TalrorelException;

    protected abstract void writeData(String text) throws TalrorelException;

    /**
     * Get the attribute at the position pos[0].
     */

    public abstract int getAttrFor(int[] pos) throws TalrorelException;

    public abstract void setCursor(int newPos) throws TalrorelException;

    public int getWidth() {
        // Before connect, and after abort, the size is 80 by 24.
        return myConduit == null ? 80 : myConduit.myWidth;
    }

    public int getHeight() {
        return myConduit == null ? 24 : myConduit.myHeight;
    }

    /**
     * The rows of the screen, the same as getHeight.
     */

    public int getRows() {
        return getHeight();
    }

    /**
     * The columns of the screen, the same as getWidth.
     */

    public int getColumns() {
        return getWidth();
    }

    /**
     * A number that changes with every change of the screen.
     */

    public long getGeneration() {
        return myUpdateCount;
    }

    public int getCursor() {
        return myCursor;
    }

    public boolean isLocked() {
        return myIsLocked;
    }

    /**
     * Is there a field attribute at the position. A model without fields has none.
     */

    public boolean isFieldStart(int position) {
        return false;
    }

    /**
     * Check that the model is connected.
     */

    protected void checkOpen() throws TalrorelException {
        if (myConduit == null || myScreen == null) {
            throw new TalrorelException(3, "Session not open");
        }
    }

    /**
     * Check that the host has not closed the connection.
     */

    public void checkLogoff() throws TalrorelException {
        if (myConduit != null && myConduit.isDisconnected()) {
            throw new TalrorelException(15, "Host disconnected");
        }
    }

    /**
     * Take the screen as unchanged from now on.
     */

    protected void resetChanged() {
        myLastPositionCount = myPositionCount;
        myLastUpdateCount = myUpdateCount;
    }

    private boolean isChanged() {
        return myLastPositionCount != myPositionCount || myLastUpdateCount != myUpdateCount;
    }

    /**
     * Read the host's data for up to the timeout. When the host has closed the connection and
     * talrorel.autoReconnect is set, the connection is opened again.
     */

    private void receive(int timeout) throws TalrorelException {
        try {
            waitForData(timeout, TRAILING_TIMEOUT, null);
        } catch (TalrorelException e) {
            // Only error 15 with talrorel.autoReconnect set is retried. Any other error reaches
            // the caller unchanged.
            if (e.getError() != 15
                || !myProperties.getBoolean("talrorel.autoReconnect", false)) {
                throw e;
            }
            myLogger.warn("Host disconnected, reconnecting");
            abort();
            connect();
            // The reconnect counts as a screen update, so isChanged is true and waitForChange
            // returns true for the new screen.
            myUpdateCount++;
        }
    }

    /**
     * Wait until the screen changes.
     * @param timeout the time in milliseconds.
     * @return true if the screen changed.
     */

    public boolean waitForChange(int timeout) throws TalrorelException {
        checkOpen();
        long end = System.currentTimeMillis() + timeout;
        // The do loop receives at least once, so a timeout of 0 still picks up data that has
        // already arrived.
        do {
            if (isChanged()) {
                resetChanged();
                return true;
            }
            // Math.max keeps the remaining time from going negative once the deadline has passed.
            receive((int)Math.max(end - System.currentTimeMillis(), 0));
        } while (isChanged() || System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Wait until the keyboard is unlocked.
     */

    public boolean waitForUnlock(int timeout) throws TalrorelException {
        checkOpen();
        long end = System.currentTimeMillis() + timeout;
        // With the keyboard unlocked, or a timeout of 0, nothing is received.
        while (myIsLocked && System.currentTimeMillis() < end) {
            receive((int)(end - System.currentTimeMillis()));
        }
        return !myIsLocked;
    }

    /**
     * Wait until the text is on the screen at the position.
     */

    public boolean waitForPosition(int position, String text, int timeout)
        throws TalrorelException {
        checkOpen();
        long end = System.currentTimeMillis() + timeout;
        // The screen is read again on every pass, and the text must match exactly, spaces
        // included.
        while (!new String(readData(position, text.length())).equals(text)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            receive((int)(end - System.currentTimeMillis()));
        }
        return true;
    }

    /**
     * Wait until the cursor is at the position.
     */

    public boolean waitForCursor(int position, int timeout) throws TalrorelException {
        checkOpen();
        long end = System.currentTimeMillis() + timeout;
        while (myCursor != position) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            receive((int)(end - System.currentTimeMillis()));
        }
        return true;
    }

    /**
     * Write a key. A locked keyboard takes only the key that unlocks it.
     */

    public void writeKey(Key key) throws TalrorelException {
        checkOpen();
        if (isUnsupportedKey(key)) {
            throw new TalrorelException(9, "Unsupported key " + key);
        }
        // resetLocked is asked before the lock is tested, so the key that unlocks the keyboard
        // gets through while it is locked.
        if (resetLocked(key)) {
            myIsLocked = false;
        } else if (myIsLocked) {
            throw new TalrorelException(10, "Keyboard is locked");
        }
        sendKeyData(key);
        logScreen("After " + key);
    }

    /**
     * Write text.
     */

    public void writeString(String text) throws TalrorelException {
        checkOpen();
        if (myIsLocked) {
            throw new TalrorelException(10, "Keyboard is locked");
        }
        writeData(text);
        logScreen("After text");
    }

    /**
     * Return the alarms counted since the last call.
     */

    public int readAlarmCount() {
        // Reading clears the count, so every alarm is returned once.
        int count = myAlarmCount;
        myAlarmCount = 0;
        return count;
    }
}
