/*
 * Connects a 3270 terminal to a host over telnet, either directly, through a SOCKS proxy or over
 * TLS, or replays a recorded stream given as input and output streams. Outgoing records get telnet
 * framing in send. Incoming bytes are read by the inherited receive in chunks whose ends
 * isReceiveDone marks, then run one byte at a time through parse. parse answers option requests
 * through negotiate and subnegotiations through subnegotiate while it gathers record data. Parse
 * state, option tables and leftover bytes persist across calls, so init, run by both open methods,
 * must come before any traffic.
 */
package com.talrorel.tn3270;

import com.talrorel.AbstractConduit;
import com.talrorel.framework.TerminalType;
import com.talrorel.ssl.SSLConnector;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.util.ByteBuffer;
import com.talrorel.util.TalrorelException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conduit for 3270 terminals over telnet: TN3270 (RFC 1576, RFC 1646) and, for a terminal name
 * ending in "-E", TN3270E (RFC 2355). A receive returns one whole 3270 record, without its telnet
 * escapes and TN3270E header; a send adds them.
 */

public class Conduit3270 extends AbstractConduit {

    /**
     * Used only when talrorel.port is unset: 23 for plain telnet, 992 once talrorel.ssl is on.
     */
    private static final int DEFAULT_PORT = 23;
    private static final int DEFAULT_SSL_PORT = 992;

    /**
     * Telnet command bytes are negative as Java bytes, so any range test masks with 0xFF; the WILL
     * to DONT block is 251 to 254, with IAC just above it at 255.
     */
    private static final byte EOR_COMMAND = (byte)239;
    private static final byte SE_COMMAND = (byte)240;
    private static final byte IP_COMMAND = (byte)244;
    private static final byte SB_COMMAND = (byte)250;
    private static final byte WILL_COMMAND = (byte)251;
    private static final byte WONT_COMMAND = (byte)252;
    private static final byte DO_COMMAND = (byte)253;
    private static final byte DONT_COMMAND = (byte)254;
    private static final byte IAC_COMMAND = (byte)255;

    /**
     * Option numbers, used both as the option byte on the wire and as indexes into myTxOn and
     * myRxOn.
     */
    private static final int BINARY = 0;
    private static final int TERMINAL_TYPE = 24;
    private static final int EOR = 25;
    private static final int TN3270E = 40;

    /**
     * The IS and SEND codes of the terminal-type subnegotiation.
     */
    private static final byte IS = 0;
    private static final byte SEND = 1;

    /**
     * TN3270E subnegotiation codes.
     */

    private static final byte E_CONNECT = 1;
    /**
     * Second byte of a TN3270E subnegotiation (DEVICE-TYPE, FUNCTIONS), or third byte (IS, REJECT,
     * REQUEST, SEND), as subnegotiate tests them.
     */
    private static final byte E_DEVICE_TYPE = 2;
    private static final byte E_FUNCTIONS = 3;
    private static final byte E_IS = 4;
    private static final byte E_REJECT = 6;
    private static final byte E_REQUEST = 7;
    private static final byte E_SEND = 8;

    /**
     * The TN3270E data type of 3270 data and the length of the header.
     */

    private static final int E_3270_DATA = 0;
    /**
     * send prefixes this many zero bytes. A zero first byte is data type 0, 3270 data, which is
     * the only type receive passes on.
     */
    private static final int E_HEADER_LENGTH = 5;

    /**
     * States of parse and isReceiveDone. RX_END is set only by isReceiveDone, to mark where a
     * chunk stops.
     */
    private static final int RX_DATA = 0;
    private static final int RX_IAC = 1;
    private static final int RX_OPTION = 2;
    private static final int RX_SB = 3;
    private static final int RX_SB_IAC = 4;
    private static final int RX_END = 5;

    /**
     * The options this terminal will do and the host may do.
     */

    private boolean[] myTxOn = new boolean[256];
    /**
     * Indexed by the unsigned option byte, so every value from 0 to 255 fits. An entry is set once
     * WILL or DO has been answered, so a repeated request gets no second reply.
     */
    private boolean[] myRxOn = new boolean[256];

    /**
     * Stays null when the conduit is opened on streams; setTimeout, abort and close then skip it.
     */
    private Socket mySocket;

    /**
     * True when replaying a recorded host stream.
     */

    private boolean myIsTrace;

    /**
     * True while TN3270E is wanted; false once the host refused it.
     */

    private boolean myIsTn3270e;

    /**
     * True once TN3270E is agreed: records then carry the TN3270E header.
     */

    private boolean myIsTn3270eAgreed;

    /**
     * The state of the telnet parse, kept across receives, and the command of a negotiation.
     */

    private int myRxState;

    /**
     * Holds WILL, WONT, DO or DONT from RX_IAC until the option byte arrives in RX_OPTION.
     */
    private byte myCommand;

    /**
     * The record and the subnegotiation being received.
     */

    private ByteBuffer myRecord = new ByteBuffer(2048);

    /**
     * Replaced at each IAC SB, so bytes of an earlier subnegotiation never carry over.
     */
    private ByteBuffer mySub = new ByteBuffer(64);

    /**
     * Bytes received after the end of the last record returned, parsed by the next receive.
     */

    private byte[] myPending = new byte[0];

    @Override
    protected String[] getTerminals() {
        // The widths and heights from getSizes line up with this array by index, as long as the
        // map's key order stays the same between calls.
        return TerminalType.getTerminals().keySet().toArray(new String[0]);
    }

    @Override
    protected int[] getWidths() {
        // Both getWidths and getHeights come from the terminal types through getSizes.
        return getSizes(true);
    }

    @Override
    protected int[] getHeights() {
        return getSizes(false);
    }

    /**
     * The columns or the rows of each terminal type.
     */

    private int[] getSizes(boolean isColumns) {
        String[] terminals = getTerminals();
        int[] sizes = new int[terminals.length];
        for (int i = 0; i < terminals.length; i++) {
            TerminalType type = TerminalType.getTerminals().get(terminals[i]);
            sizes[i] = isColumns ? type.getColumns() : type.getRows();
        }
        return sizes;
    }

    @Override
    protected void init() throws TalrorelException {
        super.init();
        // A name such as IBM-3278-2-E turns on TN3270E, which makes isSupported accept DO TN3270E.
        myIsTn3270e = myTerminal.endsWith("-E");
        myIsTn3270eAgreed = false;
        myRxState = RX_DATA;
        // Fresh option tables, so a reopened connection negotiates from scratch rather than
        // staying silent about options it agreed before.
        myTxOn = new boolean[256];
        myRxOn = new boolean[256];
    }

    /**
     * Opens the connection to talrorel.host and talrorel.port, over TLS when talrorel.ssl is set,
     * through the SOCKS proxy talrorel.proxy.host and talrorel.proxy.port when talrorel.useProxy
     * is set.
     */

    @Override
    public void open() throws TalrorelException {
        init();
        boolean isSsl = myProperties.getBoolean("talrorel.ssl", false);
        String host = myProperties.get("talrorel.host").trim();
        // When the property is unset, the default follows talrorel.ssl, so a TLS session with no
        // port goes to 992.
        int port = myProperties.getCardinal("talrorel.port", isSsl ? DEFAULT_SSL_PORT : DEFAULT_PORT);
        myLogger.trace("Opening " + host + ":" + port);
        InetAddress address;
        try {
            // The host name is resolved locally before any proxy is used, so an unknown name fails
            // here with its own message.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new TalrorelException(1, "Unknown host " + host, e);
        }
        try {
            if (myProperties.getBoolean("talrorel.useProxy", false)) {
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
                    myProperties.get("talrorel.proxy.host").trim(),
                    myProperties.getCardinal("talrorel.proxy.port", 1080)));
                mySocket = new Socket(proxy);
                // The SOCKS proxy is given the already resolved address, not the host name.
                mySocket.connect(new InetSocketAddress(address, port));
            } else {
                mySocket = new Socket(address, port);
            }
            if (isSsl) {
                SSLConnector connector = new SSLConnector(AbstractUserInterfaceAdapter.UI, myLogger, myProperties);
                connector.init("");
                // TLS is layered over the socket that is already connected, so proxy and TLS can
                // be combined.
                mySocket = connector.createSSLSocket(mySocket, host, port);
            }
            // The buffered streams are taken from the final socket, which is the TLS one when
            // talrorel.ssl is set.
            mySocket.setKeepAlive(true);
            myInput = new BufferedInputStream(mySocket.getInputStream(), 8192);
            myOutput = new BufferedOutputStream(mySocket.getOutputStream(), 8192);
        } catch (TalrorelException e) {
            // A TalrorelException is passed on unchanged and without abort. Any other failure
            // aborts first and is wrapped as error 1.
            throw e;
        } catch (Exception e) {
            abort();
            throw new TalrorelException(1, "Could not open socket", e);
        }
    }

    /**
     * Opens on the given streams, e.g. a recorded host stream.
     */

    void open(InputStream in, OutputStream out) throws TalrorelException {
        init();
        myInput = new BufferedInputStream(in, 8192);
        myOutput = new BufferedOutputStream(out, 8192);
        // With no socket, no timeout applies: reads end only as the stream's data runs out.
        myIsTrace = true;
    }

    /**
     * Is this a replay of a recorded host stream.
     */

    boolean isTrace() {
        return myIsTrace;
    }

    /**
     * A 3279 shows colours.
     */

    @Override
    public boolean isExtended() {
        // Only the prefix is tested, so an -E suffix makes no difference.
        return myTerminal.startsWith("IBM-3279");
    }

    /**
     * Sends a 3270 record: the TN3270E header when agreed, the data with IAC doubled, IAC EOR.
     */

    @Override
    public void send(ByteBuffer data) throws TalrorelException {
        byte[] bytes = data.getBytes();
        ByteBuffer buffer = new ByteBuffer(bytes.length + E_HEADER_LENGTH + 4);
        if (myIsTn3270eAgreed) {
            // Five zero bytes: data type 3270 data, with zero flags and sequence number.
            buffer.append(new byte[E_HEADER_LENGTH]);
        }
        for (int i = 0; i < bytes.length; i++) {
            // Every data byte 0xFF is doubled, so it cannot be read as a command. For example, 7D
            // FF goes out as 7D FF FF FF EF when TN3270E is not agreed.
            buffer.append(bytes[i]);
            if (bytes[i] == IAC_COMMAND) {
                buffer.append(IAC_COMMAND);
            }
        }
        buffer.append(IAC_COMMAND);
        buffer.append(EOR_COMMAND);
        send(buffer.getBytes());
    }

    /**
     * Receives for up to the timeout, in milliseconds, answering negotiations on the way.
     * @return a whole 3270 record, or no bytes when none has ended yet.
     */

    @Override
    public ByteBuffer receive(int timeout) throws TalrorelException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Invalid timeout " + timeout);
        }
        long end = System.currentTimeMillis() + timeout;
        do {
            byte[] bytes = myPending;
            if (bytes.length == 0) {
                // At least 1 ms, because a socket timeout of 0 would mean waiting forever once the
                // deadline has passed.
                setTimeout((int)Math.max(end - System.currentTimeMillis(), 1));
                bytes = receive(new ByteBuffer(1024)).getBytes();
                // Nothing arrived before the timeout, so the empty result is returned.
                if (bytes.length == 0) {
                    break;
                }
            }
            // Cleared before parsing, so bytes are never parsed twice. A partial record stays in
            // myRecord and myRxState for the next call.
            myPending = new byte[0];
            for (int i = 0; i < bytes.length; i++) {
                if (parse(bytes[i])) {
                    // The bytes after IAC EOR are kept, so one chunk holding two records yields
                    // them over two calls.
                    myPending = Arrays.copyOfRange(bytes, i + 1, bytes.length);
                    byte[] record = myRecord.getBytes();
                    myRecord = new ByteBuffer(2048);
                    if (!myIsTn3270eAgreed) {
                        ByteBuffer result = new ByteBuffer(record.length);
                        result.append(record);
                        return result;
                    }
                    // The first header byte is the data type. For example, 00 00 00 00 00 F1 C3
                    // returns F1 C3.
                    if (record.length >= E_HEADER_LENGTH && record[0] == E_3270_DATA) {
                        ByteBuffer result = new ByteBuffer(record.length - E_HEADER_LENGTH);
                        result.append(Arrays.copyOfRange(record, E_HEADER_LENGTH, record.length));
                        return result;
                    }
                    myLogger.trace("Ignored TN3270E data type "
                        + (record.length > 0 ? record[0] : -1));
                    // Other data types are dropped. The rest of the chunk is already in myPending,
                    // so the loop carries on with it while time remains.
                    break;
                }
            }
        } while (System.currentTimeMillis() < end);
        // An empty buffer means no record ended within the timeout.
        return new ByteBuffer(1);
    }

    /**
     * Take one received byte.
     * @return true when it ends a record.
     */

    private boolean parse(byte b) throws TalrorelException {
        switch (myRxState) {
        case RX_IAC:
            myRxState = RX_DATA;
            // IAC IAC stands for one data byte 0xFF.
            if (b == IAC_COMMAND) {
                myRecord.append(b);
            } else if (b == EOR_COMMAND) {
                return true;
            } else if (b == SB_COMMAND) {
                mySub = new ByteBuffer(64);
                myRxState = RX_SB;
            } else if ((b & 0xFF) >= (WILL_COMMAND & 0xFF)) {
                myCommand = b;
                myRxState = RX_OPTION;
            }
            break;
        case RX_OPTION:
            myRxState = RX_DATA;
            // The option is made unsigned so it can index the 256-entry tables.
            negotiate(myCommand, b & 0xFF);
            break;
        case RX_SB:
            if (b == IAC_COMMAND) {
                myRxState = RX_SB_IAC;
            } else {
                mySub.append(b);
            }
            break;
        case RX_SB_IAC:
            // IAC SE ends the subnegotiation. Any other byte after IAC is kept, so IAC IAC inside
            // it yields one 0xFF.
            if (b == SE_COMMAND) {
                myRxState = RX_DATA;
                subnegotiate(mySub.getBytes());
            } else {
                mySub.append(b);
                myRxState = RX_SB;
            }
            break;
        default:
            if (b == IAC_COMMAND) {
                myRxState = RX_IAC;
            } else {
                myRecord.append(b);
            }
        }
        return false;
    }

    /**
     * Is the option one this terminal does, or lets the host do.
     */

    private boolean isSupported(int option, boolean isTx) {
        // BINARY and EOR are accepted in both directions. Terminal type, and TN3270E for an -E
        // terminal, are accepted only as options this side does, so a host WILL TERMINAL-TYPE is
        // answered DONT.
        if (option == BINARY || option == EOR) {
            return true;
        }
        return isTx && (option == TERMINAL_TYPE || (option == TN3270E && myIsTn3270e));
    }

    /**
     * Answer DO, DONT, WILL or WONT; an option already in the asked state is not answered again.
     */

    private void negotiate(byte command, int option) throws TalrorelException {
        // 0 means no reply; every real answer is 251 to 254.
        byte answer = 0;
        if (command == DO_COMMAND) {
            if (!isSupported(option, true)) {
                answer = WONT_COMMAND;
            } else if (!myTxOn[option]) {
                myTxOn[option] = true;
                answer = WILL_COMMAND;
            }
        } else if (command == DONT_COMMAND) {
            if (myTxOn[option]) {
                myTxOn[option] = false;
                answer = WONT_COMMAND;
            }
            // Leaving TN3270E always drops the header framing, even when no WILL was ever sent.
            if (option == TN3270E) {
                myIsTn3270eAgreed = false;
            }
        } else if (command == WILL_COMMAND) {
            if (!isSupported(option, false)) {
                answer = DONT_COMMAND;
            } else if (!myRxOn[option]) {
                myRxOn[option] = true;
                answer = DO_COMMAND;
            }
        } else if (command == WONT_COMMAND) {
            if (myRxOn[option]) {
                myRxOn[option] = false;
                answer = DONT_COMMAND;
            }
        }
        myLogger.trace("Negotiate " + (command & 0xFF) + " " + option + " answer " + (answer & 0xFF));
        if (answer != 0) {
            // The option goes back as a byte, so 255 still fits.
            send(new byte[] {IAC_COMMAND, answer, (byte)option});
        }
    }

    /**
     * The terminal type without "-E".
     */

    private String getType() {
        // Turns IBM-3278-2-E into IBM-3278-2; a name without the suffix is returned unchanged.
        return myTerminal.endsWith("-E") ? myTerminal.substring(0, myTerminal.length() - 2)
            : myTerminal;
    }

    /**
     * Answer a subnegotiation: the terminal type (with "@device" under talrorel.rfc1646), or the
     * TN3270E device type and functions; no TN3270E function is asked for.
     */

    private void subnegotiate(byte[] sub) throws TalrorelException {
        String deviceName = myProperties.get("deviceName", "").trim();
        ByteBuffer answer = new ByteBuffer(64);
        // TERMINAL-TYPE SEND is answered TERMINAL-TYPE IS with the name in ASCII. For example,
        // IBM-3279-2-E with deviceName LU1 under talrorel.rfc1646 answers IBM-3279-2@LU1.
        if (sub.length >= 2 && sub[0] == TERMINAL_TYPE && sub[1] == SEND) {
            String type = getType();
            if (deviceName.length() > 0 && myProperties.getBoolean("talrorel.rfc1646", false)) {
                type += "@" + deviceName;
            }
            answer.append((byte)TERMINAL_TYPE);
            answer.append(IS);
            answer.append(type.getBytes(StandardCharsets.US_ASCII));
        } else if (sub.length >= 3 && sub[0] == TN3270E) {
            // SEND DEVICE-TYPE is answered DEVICE-TYPE REQUEST with the type, and with CONNECT and
            // the device name when deviceName is set.
            if (sub[1] == E_SEND && sub[2] == E_DEVICE_TYPE) {
                answer.append((byte)TN3270E);
                answer.append(E_DEVICE_TYPE);
                answer.append(E_REQUEST);
                answer.append(getType().getBytes(StandardCharsets.US_ASCII));
                if (deviceName.length() > 0) {
                    answer.append(E_CONNECT);
                    answer.append(deviceName.getBytes(StandardCharsets.US_ASCII));
                }
            } else if (sub[1] == E_DEVICE_TYPE && sub[2] == E_IS) {
                // From here on, records carry the five-byte header in both directions. The bytes
                // after IS are only logged.
                myIsTn3270eAgreed = true;
                myLogger.trace("TN3270E device " + new String(sub, 3, sub.length - 3,
                    StandardCharsets.US_ASCII));
            } else if (sub[1] == E_DEVICE_TYPE && sub[2] == E_REJECT) {
                myLogger.warn("TN3270E device type rejected, reason "
                    + (sub.length > 4 ? sub[4] : -1));
                // TN3270E is abandoned by sending WONT TN3270E directly. The return skips the SB
                // wrapper below.
                myIsTn3270e = false;
                myTxOn[TN3270E] = false;
                send(new byte[] {IAC_COMMAND, WONT_COMMAND, (byte)TN3270E});
                return;
            } else if (sub[1] == E_FUNCTIONS && sub[2] == E_REQUEST) {
                answer.append((byte)TN3270E);
                answer.append(E_FUNCTIONS);
                // A request with an empty list is answered IS, agreeing to no functions. Any other
                // request gets REQUEST with an empty list.
                answer.append(sub.length == 3 ? E_IS : E_REQUEST);
            } else {
                myLogger.trace("TN3270E " + sub[1] + " " + sub[2]);
            }
        }
        // Subnegotiations that were not recognised get no reply.
        if (answer.getLength() > 0) {
            ByteBuffer buffer = new ByteBuffer(answer.getLength() + 4);
            buffer.append(IAC_COMMAND);
            buffer.append(SB_COMMAND);
            buffer.append(answer.getBytes());
            buffer.append(IAC_COMMAND);
            buffer.append(SE_COMMAND);
            send(buffer.getBytes());
        }
    }

    /**
     * Sends the attention key: telnet Interrupt Process.
     */

    @Override
    public void sendBreak() throws TalrorelException {
        // The ATTN key goes out as two bytes of telnet command, with no record framing.
        send(new byte[] {IAC_COMMAND, IP_COMMAND});
    }

    private void setTimeout(int timeout) throws TalrorelException {
        if (mySocket != null) {
            try {
                // On failure the connection is aborted, and error 1 is raised.
                mySocket.setSoTimeout(timeout);
            } catch (SocketException e) {
                abort();
                throw new TalrorelException(1, "Cannot set timeout", e);
            }
        }
    }

    @Override
    protected int[] createReceiveState() {
        // One int holding an RX_ state; the new array starts at 0, which is RX_DATA.
        return new int[1];
    }

    @Override
    protected boolean isInitialReceiveState(int[] state) {
        return false;
    }

    @Override
    protected boolean isValidReceivedData(int[] state, byte b) {
        return true;
    }

    /**
     * A receive ends with a record (IAC EOR), a negotiation or a subnegotiation, so that each is
     * answered at once.
     */

    @Override
    protected boolean isReceiveDone(int[] state, byte b) {
        // Follows parse's framing without keeping any data. For example, FF FB 18 moves through
        // RX_IAC and RX_OPTION and ends at RX_END on the option byte, so each negotiation is
        // parsed and answered before more is read.
        switch (state[0]) {
        case RX_IAC:
            if (b == IAC_COMMAND) {
                state[0] = RX_DATA;
            } else if (b == SB_COMMAND) {
                state[0] = RX_SB;
            } else if ((b & 0xFF) >= (WILL_COMMAND & 0xFF)) {
                state[0] = RX_OPTION;
            } else {
                // Covers IAC EOR and the other two-byte commands, which parse also ends on.
                state[0] = RX_END;
            }
            break;
        case RX_OPTION:
            state[0] = RX_END;
            break;
        case RX_SB:
            state[0] = b == IAC_COMMAND ? RX_SB_IAC : RX_SB;
            break;
        case RX_SB_IAC:
            state[0] = b == SE_COMMAND ? RX_END : RX_SB;
            break;
        default:
            if (b == IAC_COMMAND) {
                state[0] = RX_IAC;
            }
        }
        return state[0] == RX_END;
    }

    @Override
    protected void resetTimeout() throws TalrorelException {
        // A record is read to its end within the receive timeout.
    }

    /**
     * Non-graceful close.
     */

    @Override
    protected void abort() throws TalrorelException {
        if (mySocket != null) {
            try {
                // A linger of 0 makes the coming close reset the connection instead of closing it
                // gracefully. A failure here is only logged, so super.abort still runs.
                mySocket.setSoLinger(true, 0);
            } catch (SocketException e) {
                myLogger.trace("Cannot reset linger");
            }
        }
        super.abort();
    }

    /**
     * Closes the socket.
     */

    @Override
    public void close() throws TalrorelException {
        try {
            super.close();
            if (mySocket != null) {
                mySocket.close();
            }
        } catch (IOException e) {
            throw new TalrorelException(1, "Error closing conduit", e);
        } finally {
            // The socket is dropped even when closing fails, so a later abort or setTimeout does
            // not touch it again.
            mySocket = null;
        }
    }

    @Override
    protected int read() throws Exception {
        // Returns one byte from the buffered input, or -1 at the end of the stream.
        return myInput.read();
    }

    @Override
    protected void write(byte[] data) throws Exception {
        // Writes into the buffered output.
        myOutput.write(data);
    }
}
