package com.talrorel;

import com.talrorel.util.ByteBuffer;
import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The connection between a model and its host. A subclass opens the streams, names its terminal
 * types and drives {@link #receive(ByteBuffer)} through its receive states.
 */

public abstract class AbstractConduit {

    protected TalrorelProperties myProperties;

    protected Loggable myLogger;

    protected InputStream myInput;

    protected OutputStream myOutput;

    /**
     * The terminal type, one of getTerminals.
     */

    protected String myTerminal;

    protected int myWidth;

    protected int myHeight;

    /**
     * True once the host has closed the connection.
     */

    private boolean myIsDisconnected;

    public void setProperties(TalrorelProperties properties) {
        myProperties = properties;
    }

    public void setLogger(Loggable logger) {
        myLogger = logger;
    }

    /**
     * The terminal types; the first is the default.
     */

    protected abstract String[] getTerminals();

    /**
     * The width of each terminal type.
     */

    protected abstract int[] getWidths();

    /**
     * The height of each terminal type; -1 takes the height from talrorel.rows.
     */

    protected abstract int[] getHeights();

    /**
     * Set the terminal type, width and height from talrorel.terminal.
     */

    protected void init() throws TalrorelException {
        String[] terminals = getTerminals();
        // A missing property picks the first terminal type. The name is trimmed and upper-cased,
        // so it can only match entries that getTerminals spells in upper case.
        String terminal = myProperties.get("talrorel.terminal", terminals[0]).trim().toUpperCase();
        for (int i = 0; i < terminals.length; i++) {
            if (terminals[i].equals(terminal)) {
                myTerminal = terminals[i];
                myWidth = getWidths()[i];
                // A height of -1 takes talrorel.rows, 24 when the property is unset.
                myHeight = getHeights()[i] == -1
                    ? myProperties.getCardinal("talrorel.rows", 24) : getHeights()[i];
                // The flag is cleared here, so a conduit that is set up again does not report an
                // earlier disconnect.
                myIsDisconnected = false;
                return;
            }
        }
        // An unknown terminal type is error 1, and no size is set.
        throw new TalrorelException(1, "Unsupported terminal " + terminal);
    }

    /**
     * Open the connection to the host.
     */

    public abstract void open() throws TalrorelException;

    /**
     * Is the terminal in extended mode.
     */

    public boolean isExtended() {
        return false;
    }

    /**
     * Has the host closed the connection.
     */

    public boolean isDisconnected() {
        return myIsDisconnected;
    }

    public abstract void send(ByteBuffer data) throws TalrorelException;

    /**
     * Send bytes to the host at once.
     */

    protected synchronized void send(byte[] data) throws TalrorelException {
        // This is synchronized so two callers cannot interleave their bytes on the stream. On any
        // failure the streams are closed before the error is thrown.
        try {
            write(data);
            myOutput.flush();
        } catch (Exception e) {
            abort();
            throw new TalrorelException(1, "Could not send", e);
        }
    }

    /**
     * Receive what the host sends within the timeout, in milliseconds.
     */

    public abstract ByteBuffer receive(int timeout) throws TalrorelException;

    public abstract void sendBreak() throws TalrorelException;

    protected abstract int[] createReceiveState();

    protected abstract boolean isInitialReceiveState(int[] state);

    protected abstract boolean isValidReceivedData(int[] state, byte b);

    protected abstract boolean isReceiveDone(int[] state, byte b);

    /**
     * Shorten the read timeout once data has started to arrive.
     */

    protected abstract void resetTimeout() throws TalrorelException;

    protected abstract int read() throws Exception;

    protected abstract void write(byte[] data) throws Exception;

    /**
     * Read bytes into the buffer until the receive states say the receive is done or the read
     * times out. A closed connection gives error 15.
     */

    protected ByteBuffer receive(ByteBuffer buffer) throws TalrorelException {
        // Each call starts from a fresh receive state, so no partial sequence is carried over from
        // an earlier receive.
        int[] state = createReceiveState();
        while (true) {
            int b;
            try {
                b = read();
            } catch (InterruptedIOException e) {
                // A read timeout is not an error. Whatever has been collected is returned, and
                // that may be nothing.
                return buffer;
            } catch (Exception e) {
                abort();
                throw new TalrorelException(15, "Host disconnected", e);
            }
            if (b < 0) {
                myIsDisconnected = true;
                // Data already read is returned first. The next receive then finds the end of
                // stream with an empty buffer and throws error 15.
                if (buffer.getLength() > 0) {
                    return buffer;
                }
                throw new TalrorelException(15, "Host disconnected");
            }
            if (isInitialReceiveState(state)) {
                // resetTimeout runs for every byte read while the state is initial, not only the
                // first one.
                resetTimeout();
            }
            // A byte the state rejects is consumed but not appended. It can still end the receive
            // below.
            if (isValidReceivedData(state, (byte)b)) {
                buffer.append((byte)b);
            }
            if (isReceiveDone(state, (byte)b)) {
                return buffer;
            }
        }
    }

    /**
     * Close the streams without waiting.
     */

    protected void abort() throws TalrorelException {
        try {
            // Either stream may still be null if open never set it.
            if (myInput != null) {
                myInput.close();
            }
            if (myOutput != null) {
                myOutput.close();
            }
        } catch (IOException e) {
            myLogger.trace("Abort: " + e);
        }
    }

    /**
     * Close the connection.
     */

    public void close() throws TalrorelException {
        try {
            // The output is flushed before abort closes it, so buffered bytes still reach the
            // host. A failed flush is only traced.
            if (myOutput != null) {
                myOutput.flush();
            }
        } catch (IOException e) {
            myLogger.trace("Close: " + e);
        }
        abort();
    }
}
