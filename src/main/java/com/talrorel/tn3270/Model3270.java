package com.talrorel.tn3270;

import com.talrorel.AbstractModel;
import com.talrorel.CodePage;
import com.talrorel.Key;
import com.talrorel.util.ByteBuffer;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.NullOutputStream;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.TraceInputStream;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The model that implements the 3270 data stream. The screen holds the host's EBCDIC bytes; a
 * field attribute takes a position of its own. Typing changes only the local screen; an AID key
 * sends the modified fields to the host and locks the keyboard until a write restores it.
 */

public final class Model3270 extends AbstractModel {

    /**
     * The size after init, after EW and after an Erase/Reset without the alternate flag. The
     * alternate size comes from the terminal model.
     */
    private static final int DEFAULT_ROWS = 24;
    private static final int DEFAULT_COLUMNS = 80;

    /**
     * The time in milliseconds that open waits for the first screen, and that data must stop for
     * before a wait ends.
     */

    private static final int OPEN_TIMEOUT = 5000;
    private static final int TRAILING_TIMEOUT = 50;

    /**
     * The most screens kept for previous and next screen.
     */

    private static final int HISTORY_SIZE = 50;

    /**
     * Commands, in their CCW and SNA codes.
     */

    private static final int CMD_W = 0x01;
    private static final int CMD_RB = 0x02;
    private static final int CMD_EW = 0x05;
    private static final int CMD_RM = 0x06;
    private static final int CMD_EWA = 0x0D;
    private static final int CMD_RMA = 0x0E;
    private static final int CMD_EAU = 0x0F;
    private static final int CMD_WSF = 0x11;
    private static final int SNA_W = 0xF1;
    private static final int SNA_RB = 0xF2;
    private static final int SNA_EW = 0xF5;
    private static final int SNA_RM = 0xF6;
    private static final int SNA_EWA = 0x7E;
    private static final int SNA_RMA = 0x6E;
    private static final int SNA_EAU = 0x6F;
    private static final int SNA_WSF = 0xF3;

    /**
     * Orders.
     */

    private static final int ORDER_PT = 0x05;
    private static final int ORDER_GE = 0x08;
    private static final int ORDER_SBA = 0x11;
    private static final int ORDER_EUA = 0x12;
    private static final int ORDER_IC = 0x13;
    private static final int ORDER_SF = 0x1D;
    private static final int ORDER_SA = 0x28;
    private static final int ORDER_SFE = 0x29;
    private static final int ORDER_MF = 0x2C;
    private static final int ORDER_RA = 0x3C;

    /**
     * The extended attribute type of the 3270 field attribute.
     */

    private static final int TYPE_FIELD = 0xC0;

    /**
     * The extended attribute types of highlighting and colour.
     */

    private static final int TYPE_HIGHLIGHT = 0x41;
    private static final int TYPE_COLOR = 0x42;

    /**
     * Bits of the write control character. RESET_MDT is applied before the orders; ALARM and
     * RESTORE are applied after them.
     */
    private static final int WCC_ALARM = 0x04;
    private static final int WCC_RESTORE = 0x02;
    private static final int WCC_RESET_MDT = 0x01;

    /**
     * Bits of a field attribute as kept in myFields, which holds only its low six bits. Both
     * display bits must be set to hide: 0x0C hides, 0x04 or 0x08 alone does not.
     */
    private static final int ATTR_PROTECTED = 0x20;
    private static final int ATTR_HIDDEN = 0x0C;
    private static final int ATTR_MDT = 0x01;

    /**
     * The AID reported while no key has been sent since the last restore.
     */
    private static final int AID_NONE = 0x60;
    private static final int AID_QUERY = 0x88;

    /**
     * The AID of each key ID, or 0.
     */

    private static final int[] AIDS = new int[Key.MAX_ID];

    /**
     * The code of each 6-bit value in 12-bit addresses and attribute bytes.
     */

    private static final int[] CODES = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F
    };

    private static final byte SO = 0x0E;
    private static final byte SI = 0x0F;

    static {
        // Relies on PF1 to PF24 having consecutive key IDs from Key.PF1_ID.
        int[] pfs = {0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
            0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C};
        for (int i = 0; i < pfs.length; i++) {
            AIDS[Key.PF1_ID + i] = pfs[i];
        }
        AIDS[Key.ENTER_ID] = 0x7D;
        // Keypad return sends the same AID as ENTER.
        AIDS[Key.KEYPAD_RETURN_ID] = 0x7D;
        AIDS[Key.PA1_ID] = 0x6C;
        AIDS[Key.PA2_ID] = 0x6E;
        AIDS[Key.PA3_ID] = 0x6B;
        AIDS[Key.CLEAR_ID] = 0x6D;
        AIDS[Key.SYSREQ_ID] = 0xF0;
        AIDS[Key.CURSOR_SELECT_ID] = 0x7E;
    }

    /**
     * The field attribute at each position, or -1.
     */

    private int[] myFields;

    /**
     * The extended colour and highlighting of each position (see extendedAttribute): of the field
     * at a field attribute, else of the character as set by SA.
     */

    private int[] myExtended;

    private int myWidth = DEFAULT_COLUMNS;

    private int myHeight = DEFAULT_ROWS;

    /**
     * True while the screen has the alternate size of the terminal model.
     */

    private boolean myIsAlternate;

    /**
     * The code page and the character of each byte.
     */

    private CodePage myCodePage;

    private Charset myCharset;

    /**
     * Single-byte characters are decoded once, in the constructor.
     */
    private char[] myChars = new char[256];

    /**
     * True when the code page has double-byte characters between SO and SI.
     */

    private boolean myIsDbcs;

    /**
     * The AID last sent.
     */

    private int myAid = AID_NONE;

    /**
     * Changes with every change of the screen.
     */

    private long myGeneration;

    /**
     * True while open waits for the first screen: a disconnect then is not reconnected.
     */

    private boolean myIsOpening;

    /**
     * The screens replaced by the host, the one shown of them or -1 for the live screen, and
     * the live screen while an old one is shown.
     */

    private ArrayList<Snapshot> myHistory = new ArrayList<Snapshot>();

    private int myHistoryIndex = -1;

    private Snapshot myLive;

    /**
     * A copy of the screen.
     */

    private static final class Snapshot {

        private byte[] myScreen;

        private int[] myFields;

        private int[] myExtended;

        private int myCursor;

        private int myWidth;

        private int myHeight;

        private boolean myIsAlternate;

        private boolean myIsLocked;
    }

    /**
     * Constructor.
     * @param properties the properties.
     * @param logger the logger.
     */

    public Model3270(TalrorelProperties properties, Loggable logger) throws TalrorelException {
        super(properties, logger);
        properties.set("talrorel.product", "3270");
        properties.set("talrorel.version", "2.0.7");
        String codePage = properties.get("talrorel.codepage", "INTERNAL").trim();
        // INTERNAL, the default, means Cp037.
        if (codePage.equalsIgnoreCase("INTERNAL")) {
            codePage = "Cp037";
        }
        myCodePage = new CodePage(codePage);
        // Charset.forName throws for a name Java does not know, so an unknown talrorel.codepage
        // fails here.
        myCharset = Charset.forName(codePage);
        myIsDbcs = properties.getBoolean("talrorel.dbcs", false);
        for (int i = 0; i < myChars.length; i++) {
            String s = new String(new byte[] {(byte)i}, myCharset);
            // A byte that does not decode to exactly one char shows as a blank.
            myChars[i] = s.length() == 1 ? s.charAt(0) : ' ';
        }
    }

    /**
     * Connect to the host and wait for its first screen.
     */

    @Override
    public void connect() throws TalrorelException {
        super.connect();
        // Returns only after the first screen has come or OPEN_TIMEOUT has passed.
        waitForFirstScreen();
    }

    /**
     * Replay a recorded host stream from the file rather than a host.
     */

    public void loadFile(String fileName) throws TalrorelException {
        myLogger.watch("Loading " + fileName);
        Conduit3270 conduit = new Conduit3270();
        conduit.setProperties(myProperties);
        conduit.setLogger(myLogger);
        // Answers to the host, such as a query reply, go to a NullOutputStream and are lost.
        conduit.open(new TraceInputStream(fileName), new NullOutputStream());
        myConduit = conduit;
        init();
        myIsExtended = myConduit.isExtended();
        waitForFirstScreen();
    }

    private void waitForFirstScreen() throws TalrorelException {
        int updates = myUpdateCount;
        long end = System.currentTimeMillis() + OPEN_TIMEOUT;
        myIsOpening = true;
        try {
            // Ends when a record has changed the screen, which moves myUpdateCount, or after
            // OPEN_TIMEOUT.
            while (myUpdateCount == updates && System.currentTimeMillis() < end) {
                // A replay stops at the first wait that reads nothing rather than waiting out the
                // timeout.
                if (waitForData((int)(end - System.currentTimeMillis()), TRAILING_TIMEOUT, null) == 0
                    && ((Conduit3270)myConduit).isTrace()) {
                    break;
                }
            }
        } finally {
            // Cleared even when the wait throws, so later disconnects may reconnect.
            myIsOpening = false;
        }
    }

    /**
     * Reset to an empty screen of the default size.
     */

    @Override
    protected void init() {
        resize(false);
        myIsLocked = false;
        myAid = AID_NONE;
        myHistory.clear();
        myHistoryIndex = -1;
        super.init();
    }

    /**
     * Empty the screen and give it the default or the alternate size.
     */

    private void resize(boolean isAlternate) {
        myIsAlternate = isAlternate;
        // super gives the terminal model's size; getWidth here gives the size now shown.
        myWidth = isAlternate ? super.getWidth() : DEFAULT_COLUMNS;
        myHeight = isAlternate ? super.getHeight() : DEFAULT_ROWS;
        myScreen = new byte[myWidth * myHeight];
        myFields = new int[myScreen.length];
        // -1 everywhere means no field, i.e. an unformatted screen.
        Arrays.fill(myFields, -1);
        myExtended = new int[myScreen.length];
        myCursor = 0;
    }

    @Override
    public int getWidth() {
        return myWidth;
    }

    @Override
    public int getHeight() {
        return myHeight;
    }

    @Override
    public long getGeneration() {
        return myGeneration;
    }

    @Override
    protected String getConduitClass() {
        return "com.talrorel.tn3270.Conduit3270";
    }

    @Override
    protected void checkOpen() throws TalrorelException {
        // myScreen is null before the first init.
        if (myConduit == null || myScreen == null) {
            throw new TalrorelException(4, "Session not open");
        }
    }

    @Override
    public void checkLogoff() throws TalrorelException {
        if (myConduit != null && myConduit.isDisconnected()) {
            throw new TalrorelException(16, "Host disconnected");
        }
    }

    /**
     * Log the screen, the cursor shown as '^'.
     */

    @Override
    protected void logScreen(String message) throws TalrorelException {
        if (!myLogger.isWatchEnabled() && !myLogger.isInfoEnabled()) {
            return;
        }
        char[] text = readChars(0, myScreen.length, false);
        // The cursor replaces the character it is on, but only in the logged text.
        text[myCursor] = '^';
        StringBuffer buffer = new StringBuffer(Logger.NL);
        for (int i = 0; i < text.length; i += myWidth) {
            buffer.append(text, i, myWidth).append(Logger.NL);
        }
        myLogger.watch(message + buffer);
        // Screens logged after a receive are also written at info level between screenReceive
        // tags.
        if (message.startsWith("After")) {
            myLogger.info("<screenReceive>" + buffer + "</screenReceive>");
        }
    }

    /**
     * A key is supported when it sends an AID, or is RESET or ATTN.
     */

    @Override
    protected boolean isUnsupportedKey(Key key) {
        int id = key.getId();
        // A key with no AID is unsupported, except RESET and ATTN, which send none.
        return AIDS[id] == 0 && id != Key.RESET_ID && id != Key.ATTN_ID;
    }

    @Override
    protected boolean resetLocked(Key key) throws TalrorelException {
        return key.getId() == Key.RESET_ID;
    }

    /**
     * Does the model handle the key; the session handles the keys that move the cursor or edit.
     */

    public boolean handlesKey(Key key) {
        switch (key.getId()) {
        case Key.UP_ARROW_ID:
        case Key.DOWN_ARROW_ID:
        case Key.LEFT_ARROW_ID:
        case Key.RIGHT_ARROW_ID:
        case Key.BACKSPACE_ID:
        case Key.HOME_ID:
        case Key.NEWLINE_ID:
        case Key.REVERSE_NEWLINE_ID:
        case Key.DUPLICATE_ID:
        case Key.TAB_ID:
        case Key.BACK_TAB_ID:
        case Key.INSERT_ID:
        case Key.DELETE_ID:
        case Key.ERASE_EOF_ID:
        case Key.ERASE_INPUT_ID:
            return false;
        default:
            return true;
        }
    }

    /**
     * Send an AID with what it reads, and lock the keyboard. ATTN is sent as a telnet command;
     * CLEAR empties the screen first, keeping it in the history.
     */

    @Override
    protected void sendKeyData(Key key) throws TalrorelException {
        int id = key.getId();
        if (id == Key.RESET_ID) {
            // RESET only unlocks (see resetLocked); nothing is sent.
            return;
        }
        if (id == Key.ATTN_ID) {
            // ATTN leaves the keyboard lock and the AID unchanged.
            myConduit.sendBreak();
        } else {
            // An old screen from the history is replaced by the live one first, so the host is
            // sent the live fields.
            showLive();
            if (id == Key.CLEAR_ID) {
                // CLEAR is a short read, so only the AID goes out, after the screen is emptied.
                erase(false);
            }
            // Kept for a Read Modified or Read Buffer the host asks for later.
            myAid = AIDS[id];
            myConduit.send(readModified(myAid));
            // Stays locked until a WCC with RESTORE, or an Erase All Unprotected.
            myIsLocked = true;
        }
        resetChanged();
    }

    /**
     * Read the host's records into the screen.
     * @param startTimeout the time to wait for the first record.
     * @param endTimeout the time to wait for more records once one has come.
     * @param match not used.
     * @return the number of bytes read.
     */

    @Override
    protected int waitForData(int startTimeout, int endTimeout, String match)
        throws TalrorelException {
        try {
            return receiveRecords(startTimeout, endTimeout);
        } catch (TalrorelException e) {
            // Any error other than 15 passes on unchanged.
            if (e.getError() != 15) {
                throw e;
            }
            // While open waits for the first screen, or without talrorel.autoReconnect, 15 becomes
            // error 16.
            if (myIsOpening || !myProperties.getBoolean("talrorel.autoReconnect", false)) {
                throw new TalrorelException(16, "Host disconnected", e);
            }
            myLogger.warn("Host disconnected, reconnecting");
            // connect also waits for the new host's first screen.
            abort();
            connect();
            // Counted as a screen change, so a caller waiting for one returns.
            myUpdateCount++;
            return 0;
        }
    }

    private int receiveRecords(int startTimeout, int endTimeout) throws TalrorelException {
        Conduit3270 conduit = (Conduit3270)myConduit;
        int count = 0;
        long end = System.currentTimeMillis() + startTimeout;
        do {
            // Kept at 1 or more, since Conduit3270.receive rejects a negative timeout.
            ByteBuffer record = conduit.receive((int)Math.max(end - System.currentTimeMillis(), 1));
            int length = record.getLength();
            if (length > 0) {
                count += length;
                int updates = myUpdateCount;
                process(record.getBytes());
                // Each record moves the deadline to endTimeout from now, so the wait ends once the
                // host has been quiet that long.
                end = System.currentTimeMillis() + endTimeout;
                // A replay stops after each record that changed the screen, so each wait shows one
                // screen.
                if (conduit.isTrace() && updates != myUpdateCount) {
                    break;
                }
            } else if (conduit.isTrace()) {
                break;
            }
        } while (System.currentTimeMillis() < end);
        // Counts the bytes of 3270 records only, not the telnet bytes.
        return count;
    }

    /**
     * Take one record of the host.
     */

    void process(byte[] record) throws TalrorelException {
        if (record.length == 0) {
            return;
        }
        // A host record always applies to the live screen.
        showLive();
        long generation = myGeneration;
        // The first byte is the command; write is given the offset of the WCC that follows it.
        int command = record[0] & 0xFF;
        try {
            switch (command) {
            case CMD_W:
            case SNA_W:
                write(record, 1);
                break;
            case CMD_EW:
            case SNA_EW:
                erase(false);
                write(record, 1);
                break;
            case CMD_EWA:
            case SNA_EWA:
                erase(true);
                write(record, 1);
                break;
            case CMD_RB:
            case SNA_RB:
                // Read commands answer at once and leave the screen and the keyboard as they are.
                myConduit.send(readBuffer());
                break;
            case CMD_RM:
            case SNA_RM:
            case CMD_RMA:
            case SNA_RMA:
                myConduit.send(readModified(myAid));
                break;
            case CMD_EAU:
            case SNA_EAU:
                eraseAllUnprotected();
                break;
            case CMD_WSF:
            case SNA_WSF:
                writeStructuredField(record);
                break;
            default:
                myLogger.warn("Unknown 3270 command " + command);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            myLogger.warn("Short 3270 record");
        }
        // Read commands do not count as an update; any write does, even one with no orders.
        if (generation != myGeneration) {
            myUpdateCount++;
            logScreen("Received");
        }
    }

    /**
     * Keep the screen in the history and empty it.
     */

    private void erase(boolean isAlternate) {
        // A screen of nothing but NULs with no fields is not kept.
        boolean isEmpty = true;
        for (int i = 0; i < myScreen.length && isEmpty; i++) {
            isEmpty = myScreen[i] == 0 && myFields[i] == -1;
        }
        if (!isEmpty && myProperties.getBoolean("talrorel.emulator.history", true)) {
            myHistory.add(takeSnapshot());
            // At most HISTORY_SIZE screens are kept; the oldest goes first.
            if (myHistory.size() > HISTORY_SIZE) {
                myHistory.remove(0);
            }
        }
        // Callers show the live screen first, so changing the history here cannot leave
        // myHistoryIndex pointing at a wrong entry.
        resize(isAlternate);
        myGeneration++;
    }

    /**
     * Decode a buffer address of 12 or 14 bits.
     */

    private int decodeAddress(byte b1, byte b2) {
        int address;
        // Top two bits 00 mean a 14-bit binary address; otherwise the low six bits of each byte
        // form 12 bits. Example: 0xC1 0x40 gives (1 << 6) | 0 = 64, and 0x07 0x80 gives 0x780 =
        // 1920.
        if ((b1 & 0xC0) == 0) {
            address = ((b1 & 0x3F) << 8) | (b2 & 0xFF);
        } else {
            address = ((b1 & 0x3F) << 6) | (b2 & 0x3F);
        }
        // An address past the screen wraps, e.g. 1920 on a 24 by 80 screen is 0.
        return address % myScreen.length;
    }

    /**
     * Append a buffer address: 12 bits when the screen allows, else 14 bits.
     */

    private void appendAddress(ByteBuffer buffer, int address) {
        // 12 bits reach only 4095, so larger screens use 14 bits. Example: 27 by 132 is 3564
        // positions and still uses 12 bits.
        if (myScreen.length > 4096) {
            buffer.append((byte)((address >> 8) & 0x3F));
            buffer.append((byte)address);
        } else {
            // The inverse of decodeAddress: 64 becomes CODES[1] followed by CODES[0].
            buffer.append((byte)CODES[(address >> 6) & 0x3F]);
            buffer.append((byte)CODES[address & 0x3F]);
        }
    }

    private void putChar(int address, byte b, int extended) {
        myScreen[address] = b;
        // Writing a character removes any field attribute at that position.
        myFields[address] = -1;
        myExtended[address] = extended;
    }

    private void putAttribute(int address, int attribute, int extended) {
        // An attribute position holds no character. Only the low six bits are kept, so
        // CODES[attribute] is always in range.
        myScreen[address] = 0;
        myFields[address] = attribute & 0x3F;
        myExtended[address] = extended;
    }

    /**
     * The extended attribute with the colour (type 0x42, 0xF1 blue to 0xF7 white) or the
     * highlighting (type 0x41, 0xF1 blink, 0xF2 reverse, 0xF4 underscore) of the type set to the
     * value; 0x00 and 0xF0 are the default, other types are ignored.
     */

    private static int setExtended(int extended, int type, byte value) {
        // Example: colour 0xF2 gives 0x02 in bits 0-3, and highlight 0xF4 gives 0x40 in bits 4-7;
        // the other half is kept.
        int code = (value & 0xF0) == 0xF0 ? value & 0x0F : 0;
        if (type == TYPE_COLOR) {
            return (extended & 0xF0) | code;
        }
        return type == TYPE_HIGHLIGHT ? (extended & 0x0F) | (code << 4) : extended;
    }

    /**
     * Write the WCC and the orders and data that follow it.
     */

    private void write(byte[] data, int start) {
        int size = myScreen.length;
        // A write with no WCC does nothing.
        if (data.length <= start) {
            return;
        }
        int wcc = data[start] & 0xFF;
        // MDTs are reset before the orders, so a field that this same write sets with MDT on keeps
        // it.
        if ((wcc & WCC_RESET_MDT) != 0) {
            for (int i = 0; i < size; i++) {
                if (myFields[i] != -1) {
                    myFields[i] &= ~ATTR_MDT;
                }
            }
        }
        // Orders apply from the cursor until the first SBA.
        int address = myCursor;
        // The extended attribute that SA sets for the characters that follow; SF and SFE reset it.
        int character = 0;
        boolean isData = false;
        int i = start + 1;
        while (i < data.length) {
            int order = data[i] & 0xFF;
            // PT clears positions only when it directly follows a character.
            boolean wasData = isData;
            isData = false;
            if (order == ORDER_SF) {
                // An order cut short by the end of the record throws
                // ArrayIndexOutOfBoundsException, which process catches; the same holds for every
                // order below.
                putAttribute(address, data[i + 1], 0);
                character = 0;
                address = (address + 1) % size;
                i += 2;
            } else if (order == ORDER_SFE || order == ORDER_MF) {
                int count = data[i + 1] & 0xFF;
                // MF starts from the field's own attribute and extended attribute and changes only
                // the types it lists; SFE starts from zero.
                int attribute = order == ORDER_MF && myFields[address] != -1 ? myFields[address] : 0;
                int extended = order == ORDER_MF ? myExtended[address] : 0;
                for (int j = 0; j < count; j++) {
                    // Type and value pairs; type 0xC0 is the 3270 field attribute.
                    if ((data[i + 2 + 2 * j] & 0xFF) == TYPE_FIELD) {
                        attribute = data[i + 3 + 2 * j];
                    } else {
                        extended = setExtended(extended, data[i + 2 + 2 * j] & 0xFF,
                            data[i + 3 + 2 * j]);
                    }
                }
                // MF at a position without an attribute only moves the address.
                if (order == ORDER_SFE || myFields[address] != -1) {
                    putAttribute(address, attribute, extended);
                }
                if (order == ORDER_SFE) {
                    character = 0;
                }
                address = (address + 1) % size;
                i += 2 + 2 * count;
            } else if (order == ORDER_SBA) {
                address = decodeAddress(data[i + 1], data[i + 2]);
                i += 3;
            } else if (order == ORDER_SA) {
                int type = data[i + 1] & 0xFF;
                // SA with type 0 resets all character attributes.
                character = type == 0 ? 0 : setExtended(character, type, data[i + 2]);
                i += 3;
            } else if (order == ORDER_IC) {
                // IC does not move the buffer address.
                myCursor = address;
                i++;
            } else if (order == ORDER_PT) {
                int next = address;
                // Stops at the next unprotected attribute. After a character, the positions passed
                // over are set to NUL.
                while (next < size && !(myFields[next] != -1
                    && (myFields[next] & ATTR_PROTECTED) == 0)) {
                    if (wasData) {
                        myScreen[next] = 0;
                    }
                    next++;
                }
                // With no unprotected field after the address, PT goes to 0 and does not search
                // from the top; otherwise it goes to the field's first position.
                address = next >= size ? 0 : (next + 1) % size;
                i++;
            } else if (order == ORDER_RA || order == ORDER_EUA) {
                int stop = decodeAddress(data[i + 1], data[i + 2]);
                i += 3;
                byte b = 0;
                if (order == ORDER_RA) {
                    // RA may repeat a GE character; the GE byte itself is skipped.
                    if ((data[i] & 0xFF) == ORDER_GE) {
                        i++;
                    }
                    b = data[i++];
                }
                int attribute = order == ORDER_EUA ? getAttrAt(address) : -1;
                // Runs up to, but not including, stop. A stop equal to the address covers the
                // whole screen, e.g. all 1920 positions of 24 by 80.
                do {
                    if (order == ORDER_RA) {
                        putChar(address, b, character);
                    } else if (myFields[address] != -1) {
                        // EUA tracks field changes as it passes attributes, and leaves protected
                        // fields and all attributes alone.
                        attribute = myFields[address];
                    } else if (attribute == -1 || (attribute & ATTR_PROTECTED) == 0) {
                        myScreen[address] = 0;
                    }
                    address = (address + 1) % size;
                } while (address != stop);
            } else if (order == ORDER_GE) {
                // GE makes the next byte data even when it has the value of an order.
                putChar(address, data[i + 1], character);
                address = (address + 1) % size;
                i += 2;
                isData = true;
            } else {
                // Any byte that is not an order is written as a character.
                putChar(address, data[i], character);
                address = (address + 1) % size;
                i++;
                isData = true;
            }
        }
        if ((wcc & WCC_ALARM) != 0) {
            myAlarmCount++;
        }
        // RESTORE unlocks only after the screen is written, and clears the AID.
        if ((wcc & WCC_RESTORE) != 0) {
            myIsLocked = false;
            myAid = AID_NONE;
        }
        myGeneration++;
    }

    /**
     * Empty the unprotected fields, reset their MDT, put the cursor in the first of them and
     * restore the keyboard.
     */

    private void eraseAllUnprotected() {
        // Fields are kept, so home can find the first input field.
        clearInput();
        home();
        myIsLocked = false;
        myAid = AID_NONE;
    }

    /**
     * Take the structured fields: Read Partition Query (answered by the query reply), Erase/Reset
     * and Outbound 3270DS.
     */

    private void writeStructuredField(byte[] record) throws TalrorelException {
        int i = 1;
        // Each structured field starts with its two-byte length, counting itself, then its ID. A
        // length of 0 means it runs to the end of the record.
        while (i + 2 < record.length) {
            int length = ((record[i] & 0xFF) << 8) | (record[i + 1] & 0xFF);
            if (length == 0) {
                length = record.length - i;
            }
            int id = record[i + 2] & 0xFF;
            // ID 0x01 with 0xFF in the next byte is answered with the query reply.
            if (id == 0x01 && (record[i + 3] & 0xFF) == 0xFF) {
                myConduit.send(queryReply());
            } else if (id == 0x03) {
                // Bit 0x80 of that byte asks for the alternate size.
                erase((record[i + 3] & 0x80) != 0);
            } else if (id == 0x40) {
                // Byte i+3 is taken as the partition and i+4 as the command. The data passed to
                // write starts at the command, so its WCC is at index 1.
                int command = record[i + 4] & 0xFF;
                byte[] data = Arrays.copyOfRange(record, i + 4, i + length);
                if (command == CMD_EW || command == SNA_EW) {
                    erase(false);
                } else if (command == CMD_EWA || command == SNA_EWA) {
                    erase(true);
                }
                write(data, 1);
            } else {
                myLogger.trace("Structured field " + id + " ignored");
            }
            i += length;
        }
    }

    /**
     * The query reply: Summary, Usable Area and Implicit Partition.
     */

    private ByteBuffer queryReply() {
        // The terminal model's alternate size, whatever size is shown now.
        int width = super.getWidth();
        int height = super.getHeight();
        ByteBuffer buffer = new ByteBuffer(64);
        buffer.append((byte)AID_QUERY);
        // Each reply starts with its length, counting the two length bytes: 7, 0x17 (23) and 0x11
        // (17). Adding or removing a byte must change that length.
        buffer.append(new byte[] {0, 7, (byte)0x81, (byte)0x80, (byte)0x80, (byte)0x81,
            (byte)0xA6});
        // The last two bytes carry the buffer size, e.g. 0x0D 0xEC for 27 by 132 (3564).
        buffer.append(new byte[] {0, 0x17, (byte)0x81, (byte)0x81, 0x01, 0,
            (byte)(width >> 8), (byte)width, (byte)(height >> 8), (byte)height, 0,
            0, 0x0A, 0x02, (byte)0xE5, 0, 0x02, 0, 0x6F, 0x09, 0x0C,
            (byte)((width * height) >> 8), (byte)(width * height)});
        // The default 80 by 24 size, then the alternate size.
        buffer.append(new byte[] {0, 0x11, (byte)0x81, (byte)0xA6, 0, 0, 0x0B, 0x01, 0,
            0, DEFAULT_COLUMNS, 0, DEFAULT_ROWS,
            (byte)(width >> 8), (byte)width, (byte)(height >> 8), (byte)height});
        return buffer;
    }

    /**
     * Read Modified: the AID, then for other than a short read the cursor address and each
     * modified field (SBA, address, data without NULs); an unformatted screen sends all its data.
     */

    private ByteBuffer readModified(int aid) {
        ByteBuffer buffer = new ByteBuffer(256);
        buffer.append((byte)aid);
        // PA keys, CLEAR and SYSREQ are short reads: the AID alone.
        if (aid == AIDS[Key.PA1_ID] || aid == AIDS[Key.PA2_ID] || aid == AIDS[Key.PA3_ID]
            || aid == AIDS[Key.CLEAR_ID] || aid == AIDS[Key.SYSREQ_ID]) {
            return buffer;
        }
        appendAddress(buffer, myCursor);
        int size = myScreen.length;
        boolean isFormatted = isFormatted();
        for (int i = 0; i < size; i++) {
            // On a formatted screen only fields with MDT set are read.
            if (isFormatted && (myFields[i] == -1 || (myFields[i] & ATTR_MDT) == 0)) {
                continue;
            }
            int j = i;
            if (isFormatted) {
                // Data starts after the attribute; an attribute at the last position continues at
                // 0.
                j = (i + 1) % size;
                buffer.append((byte)ORDER_SBA);
                appendAddress(buffer, j);
            }
            // j may pass size, so a field that wraps the end of the screen reads on from 0. NULs
            // are left out.
            for (; j < size * 2 && myFields[j % size] == -1; j++) {
                if (myScreen[j % size] != 0) {
                    buffer.append(myScreen[j % size]);
                }
            }
            if (!isFormatted) {
                break;
            }
        }
        return buffer;
    }

    /**
     * Read Buffer: the AID, the cursor address and every position, an attribute as SF.
     */

    private ByteBuffer readBuffer() {
        ByteBuffer buffer = new ByteBuffer(myScreen.length + 64);
        // AID_NONE unless a key was sent since the last restore.
        buffer.append((byte)myAid);
        appendAddress(buffer, myCursor);
        for (int i = 0; i < myScreen.length; i++) {
            if (myFields[i] != -1) {
                buffer.append((byte)ORDER_SF);
                // CODES gives the code of the six attribute bits.
                buffer.append((byte)CODES[myFields[i]]);
            } else {
                buffer.append(myScreen[i]);
            }
        }
        return buffer;
    }

    private boolean isFormatted() {
        for (int i = 0; i < myFields.length; i++) {
            if (myFields[i] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The attribute of the field that holds the position, or -1 on an unformatted screen.
     */

    private int getAttrAt(int position) {
        for (int i = 0; i < myFields.length; i++) {
            // Looks back from the position itself and wraps, so a field starting near the end
            // holds the first positions.
            int p = (position - i + myFields.length) % myFields.length;
            if (myFields[p] != -1) {
                return myFields[p];
            }
        }
        return -1;
    }

    /**
     * Is the position an attribute or in a protected field.
     */

    private boolean isProtectedAt(int position) {
        int attribute = getAttrAt(position);
        return myFields[position] != -1 || (attribute != -1 && (attribute & ATTR_PROTECTED) != 0);
    }

    /**
     * Is the position an unprotected attribute of a field with at least one position.
     */

    private boolean isInputField(int position) {
        // An attribute directly followed by another has no input position and is skipped.
        return myFields[position] != -1 && (myFields[position] & ATTR_PROTECTED) == 0
            && myFields[(position + 1) % myFields.length] == -1;
    }

    /**
     * Get the attribute of the field at the position pos[0].
     */

    @Override
    public int getAttrFor(int[] pos) throws TalrorelException {
        checkOpen();
        return getAttrAt(pos[0]);
    }

    /**
     * The field attribute at the position pos[0] (0x20 protected, 0x10 numeric, 0x0C display,
     * 0x01 modified), or -1 when there is none.
     */

    public int fieldAttribute(int[] pos) {
        // Unlike getAttrFor, this is -1 unless the position itself holds an attribute.
        return isFieldStart(pos[0]) ? myFields[pos[0]] : -1;
    }

    /**
     * The extended attribute of the position: the colour in bits 0-3 (1 blue, 2 red, 3 pink,
     * 4 green, 5 turquoise, 6 yellow, 7 white) and the highlighting in bits 4-7 (1 blink,
     * 2 reverse, 4 underscore), each that of the character where SA set it, else that of its
     * field; 0 at a field attribute and for the default.
     */

    public int extendedAttribute(int position) {
        if (myFields[position] != -1) {
            return 0;
        }
        int field = 0;
        // Starts one back, since the position itself is not an attribute.
        for (int i = 1; i < myFields.length; i++) {
            int p = (position - i + myFields.length) % myFields.length;
            if (myFields[p] != -1) {
                field = myExtended[p];
                break;
            }
        }
        int character = myExtended[position];
        // Each half is the character's when SA set it non-zero, else the field's. Example:
        // character 0x02 in a field with 0x41 reads 0x42.
        return ((character & 0xF0) != 0 ? character : field) & 0xF0
            | ((character & 0x0F) != 0 ? character : field) & 0x0F;
    }

    @Override
    public boolean isFieldStart(int position) {
        // A position out of range, or any position before open, is not a field start.
        return myFields != null && position >= 0 && position < myFields.length
            && myFields[position] != -1;
    }

    /**
     * The character at the position; at a field attribute, the attribute without its MDT.
     */

    public char getCharAt(int position) {
        if (myFields[position] != -1) {
            // The result is a value below 64, not a screen character. MDT is cleared so that a
            // modified field reads the same.
            return (char)(myFields[position] & ~ATTR_MDT);
        }
        return readChars(position, 1, true)[0];
    }

    /**
     * Move pos[0] to the next field attribute after it, without wrapping.
     * @return non-zero when there is one.
     */

    public int nextField(int[] pos) {
        // A negative pos[0] starts the search at 0.
        for (int i = Math.max(pos[0] + 1, 0); i < myFields.length; i++) {
            if (myFields[i] != -1) {
                pos[0] = i;
                return 1;
            }
        }
        return 0;
    }

    /**
     * The same as nextField.
     */

    public int findNextField(int[] pos) {
        return nextField(pos);
    }

    /**
     * Move pos[0] to the next input field attribute after it, wrapping.
     * @return non-zero when there is one.
     */

    public int nextInputField(int[] pos) {
        int size = myFields.length;
        for (int i = 1; i <= size; i++) {
            // floorMod keeps p in range for a negative pos[0], as home passes -1.
            int p = Math.floorMod(pos[0] + i, size);
            if (isInputField(p)) {
                pos[0] = p;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Move pos[0] to the nearest input field attribute before it, wrapping.
     * @return non-zero when there is one.
     */

    public int previousInputField(int[] pos) {
        int size = myFields.length;
        for (int i = 1; i <= size; i++) {
            int p = Math.floorMod(pos[0] - i, size);
            if (isInputField(p)) {
                pos[0] = p;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Put the cursor on the first position of the first input field, or at 0.
     */

    public void home() {
        int[] pos = {-1};
        // The cursor goes one past the attribute, wrapping to 0 at the end of the screen.
        myCursor = nextInputField(pos) == 0 ? 0 : (pos[0] + 1) % myFields.length;
    }

    /**
     * Read the characters from the position, wrapping; attributes, NULs and hidden fields read
     * as blanks.
     */

    public char[] readChars(int position, int length) {
        return readChars(position, length, false);
    }

    /**
     * Read the characters from the position, wrapping.
     * @param showHidden true to read the text of hidden fields.
     */

    public char[] readChars(int position, int length, boolean showHidden) {
        return copy(decode(showHidden, ' '), position, length);
    }

    /**
     * Read the characters from the position as readChars does, but NULs read as '\0'.
     */

    public char[] readText(int position, int length) {
        return copy(decode(true, '\0'), position, length);
    }

    /**
     * Copy the characters of the screen from the position, wrapping.
     */

    private static char[] copy(char[] screen, int position, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            // Example: position 1910 and length 20 on 1920 positions read 1910-1919, then 0-9.
            text[i] = screen[(position + i) % screen.length];
        }
        return text;
    }

    /**
     * The characters of the whole screen. Under talrorel.dbcs a double-byte character between SO
     * and SI reads at its first position and a blank at its second.
     */

    private char[] decode(boolean showHidden, char nul) {
        char[] text = new char[myScreen.length];
        boolean isHidden = false;
        boolean isShifted = false;
        // Starts in the state of the field that wraps into position 0.
        int attribute = getAttrAt(0);
        isHidden = attribute != -1 && (attribute & ATTR_HIDDEN) == ATTR_HIDDEN && !showHidden;
        for (int i = 0; i < text.length; i++) {
            byte b = myScreen[i];
            if (myFields[i] != -1) {
                // Each attribute sets hiding for its own field and ends any shift.
                isHidden = (myFields[i] & ATTR_HIDDEN) == ATTR_HIDDEN && !showHidden;
                isShifted = false;
                text[i] = ' ';
            } else if (isHidden) {
                text[i] = ' ';
            } else if (b == 0) {
                text[i] = nul;
            } else if (myIsDbcs && (b == SO || b == SI)) {
                isShifted = b == SO;
                text[i] = ' ';
            } else if (isShifted && i + 1 < text.length && myFields[i + 1] == -1) {
                String s = new String(new byte[] {SO, b, myScreen[i + 1], SI}, myCharset);
                text[i] = s.length() > 0 ? s.charAt(0) : ' ';
                text[++i] = ' ';
            } else {
                text[i] = myChars[b & 0xFF];
            }
        }
        return text;
    }

    /**
     * Read the characters from the position; hidden fields read as blanks unless the property
     * showHiddenFields is true.
     */

    @Override
    protected char[] readData(int pos, int len) throws TalrorelException {
        return readChars(pos, len, myProperties.getBoolean("showHiddenFields", false));
    }

    @Override
    protected void writeData(String text) throws TalrorelException {
        writeText(text);
    }

    /**
     * Type the text at the cursor on the local screen and move the cursor past it; under
     * talrorel.emulator.autoTab, text that fills a field to its end moves it to the first
     * position of the next input field.
     * @throws TalrorelException 10 when a position is protected or the keyboard is locked.
     */

    public void writeText(String text) throws TalrorelException {
        checkOpen();
        if (myIsLocked) {
            throw new TalrorelException(10, "Keyboard is locked");
        }
        byte[] bytes = myCodePage.getBytes(text);
        int size = myScreen.length;
        for (int i = 0; i < bytes.length; i++) {
            // Every position is checked before any is written, so text that would reach a
            // protected position or an attribute changes nothing.
            if (isProtectedAt((myCursor + i) % size)) {
                throw new TalrorelException(10, "Protected field");
            }
        }
        for (int i = 0; i < bytes.length; i++) {
            int position = (myCursor + i) % size;
            myScreen[position] = bytes[i];
            myExtended[position] = 0;
            // Sets the MDT of the field that holds the position; an unformatted screen has none to
            // set.
            for (int j = 0; j < size; j++) {
                int p = (position - j + size) % size;
                if (myFields[p] != -1) {
                    myFields[p] |= ATTR_MDT;
                    break;
                }
            }
        }
        // The cursor wraps at the end of the screen.
        myCursor = (myCursor + bytes.length) % size;
        // nextInputField looks from next[0] + 1, that is, from the cursor itself. A cursor of 0
        // gives -1, which floorMod handles.
        int[] next = {myCursor - 1};
        // Moves only when the text ended exactly on a field attribute.
        if (bytes.length > 0 && myFields[myCursor] != -1 && nextInputField(next) != 0
            && myProperties.getBoolean("talrorel.emulator.autoTab", false)) {
            myCursor = (next[0] + 1) % size;
        }
        myGeneration++;
    }

    /**
     * The positions that the text takes at the position when this differs from its length, as
     * with double-byte characters; else 0.
     */

    public int getPositionsNeeded(int position, String text) throws TalrorelException {
        int needed = myCodePage.getBytes(text).length;
        // Example: "ABC" in a single-byte code page takes 3 bytes and gives 0.
        return needed == text.length() ? 0 : needed;
    }

    /**
     * Empty every input field and reset its MDT.
     */

    public void eraseInput() throws TalrorelException {
        checkOpen();
        if (myIsLocked) {
            throw new TalrorelException(10, "Keyboard is locked");
        }
        clearInput();
    }

    /**
     * Empty every input field, the whole screen when it is unformatted, and reset the MDTs.
     */

    private void clearInput() {
        // Starts in the field that wraps into position 0. An unformatted screen gives -1, which
        // clears every position.
        int attribute = getAttrAt(0);
        for (int i = 0; i < myScreen.length; i++) {
            if (myFields[i] != -1) {
                attribute = myFields[i];
                // Protected fields keep their MDT and their data.
                if ((attribute & ATTR_PROTECTED) == 0) {
                    myFields[i] &= ~ATTR_MDT;
                }
            } else if (attribute == -1 || (attribute & ATTR_PROTECTED) == 0) {
                myScreen[i] = 0;
            }
        }
        myGeneration++;
    }

    /**
     * A code of the screen state: 1 when formatted, 2 when of the alternate size.
     */

    public int getStateCode() {
        // Example: 3 for a formatted screen of the alternate size.
        return (isFormatted() ? 1 : 0) | (myIsAlternate ? 2 : 0);
    }

    @Override
    public synchronized void setCursor(int newPos) throws TalrorelException {
        checkOpen();
        if (myIsLocked) {
            throw new TalrorelException(10, "Keyboard is locked");
        }
        if (newPos < 0 || newPos >= myScreen.length) {
            throw new IllegalArgumentException("Invalid cursor position: " + newPos);
        }
        myCursor = newPos;
    }

    private Snapshot takeSnapshot() {
        Snapshot snapshot = new Snapshot();
        // Copied, so later writes leave the history as it was.
        snapshot.myScreen = myScreen.clone();
        snapshot.myFields = myFields.clone();
        snapshot.myExtended = myExtended.clone();
        snapshot.myCursor = myCursor;
        snapshot.myWidth = myWidth;
        snapshot.myHeight = myHeight;
        snapshot.myIsAlternate = myIsAlternate;
        snapshot.myIsLocked = myIsLocked;
        return snapshot;
    }

    private void showSnapshot(Snapshot snapshot) {
        // Copied again, so changing the shown screen leaves the history entry unchanged.
        myScreen = snapshot.myScreen.clone();
        myFields = snapshot.myFields.clone();
        myExtended = snapshot.myExtended.clone();
        myCursor = snapshot.myCursor;
        myWidth = snapshot.myWidth;
        myHeight = snapshot.myHeight;
        myIsAlternate = snapshot.myIsAlternate;
        // Callers set the lock: locked for an old screen, and the live screen's own state for the
        // live one.
        myGeneration++;
    }

    /**
     * Show the live screen again when an old one is shown.
     */

    private void showLive() {
        if (myHistoryIndex != -1) {
            showSnapshot(myLive);
            myIsLocked = myLive.myIsLocked;
            myHistoryIndex = -1;
        }
    }

    /**
     * Show the screen before the one shown; the keyboard is locked while an old screen is shown.
     * @return false when there is none.
     */

    public boolean retreatScreen() throws TalrorelException {
        if (myHistoryIndex == 0 || myHistory.isEmpty()) {
            return false;
        }
        if (myHistoryIndex == -1) {
            // The live screen is saved on the first step back, and the index is set past the
            // newest entry, so the decrement shows the newest.
            myLive = takeSnapshot();
            myHistoryIndex = myHistory.size();
        }
        showSnapshot(myHistory.get(--myHistoryIndex));
        // Typing on an old screen is refused until the live screen is shown again.
        myIsLocked = true;
        return true;
    }

    /**
     * Show the screen after the one shown, up to the live screen.
     * @return false when the live screen is shown.
     */

    public boolean advanceScreen() throws TalrorelException {
        if (myHistoryIndex == -1) {
            return false;
        }
        if (myHistoryIndex + 1 < myHistory.size()) {
            showSnapshot(myHistory.get(++myHistoryIndex));
        } else {
            // Stepping past the newest entry returns to the live screen.
            showLive();
        }
        return true;
    }
}
