package com.talrorel.telnet;

import com.talrorel.AbstractConduit;
import com.talrorel.AbstractModel;
import com.talrorel.CodePage;
import com.talrorel.Key;
import com.talrorel.util.ByteBuffer;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import com.talrorel.util.Loggable;
import com.talrorel.util.Logger;
import com.talrorel.util.NullOutputStream;
import com.talrorel.util.TraceInputStream;
import com.talrorel.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * The model that implements the VT protocol.
 */

public final class ModelVt extends AbstractModel {

    /**
     * Represents the ASCII code page.
     */
    
    public static final int CODEPAGE_ASCII = 0;

    /**
     * Represents the British code page.
     */

    public static final int CODEPAGE_BRITISH = 1;

    /**
     * Represents the graphics code page.
     */
    
    public static final int CODEPAGE_GRAPHICS = 2;

    /**
     * Default 80 column.
     */
    
    private static final int DEFAULT_MAX_COLUMN = 80;

    /**
     * null.
     */

    private static final char NUL = 0;

    /**
     * enquire.
     */

    private static final char ENQ = 5;

    /**
     * bell.
     */

    private static final char BEL = 7;

    /**
     * backspace.
     */

    private static final char BS = 8;

    /**
     * horizontal tab.
     */

    private static final char HT = 9;

    /**
     * line feed or new line valued at hexadecimal '0a' or decimal
     * '10'.
     */

    private static final char LF = 10;

    /**
     * vertical tab.
     */

    private static final char VT = 11;

    /**
     * form feed.
     */

    private static final char FF = 12;

    /**
     * carriage return valued at hexadecimal '0d' or decimal '13'.
     */

    private static final char CR = 13;

    /**
     * shift out.
     */

    private static final char SO = 14;

    /**
     * shift in.
     */

    private static final char SI = 15;

    /**
     * cancel.
     */

    private static final char CAN = 24;

    /**
     * substitution also used as end of file.
     */

    private static final char SUB = 26;

    /**
     * escape.
     */

    private static final char ESC = 27;

    /**
     * index.
     */

    private static final char IND = 132;

    /**
     * new line.
     */

    private static final char NEL = 133;

    /**
     * horizontal tab set.
     */

    private static final char HTS = 136;

    /**
     * horizontal tab justify.
     */

    private static final char HTJ = 137;

    /**
     * reverse index.
     */

    private static final char RI = 141;

    /**
     * control sequence introducer.
     */

    private static final char CSI = 155;

    /**
     * normal state, not in escape sequenece. 
     */

    private static final int STATE_DEFAULT = 0;

    /**
     * ESC.
     */

    private static final int STATE_ESC = 1;

    /**
     * control sequence introducer.
     */

    private static final int STATE_CSI = 2;

    /**
     * querying escape.
     */

    private static final int STATE_QUERY = 3;

    /**
     * ESC (.
     */

    private static final int STATE_G0 = 4;

    /**
     * ESC ).
     */

    private static final int STATE_G1 = 5;

    /**
     * ESC [ ".
     */

    private static final int STATE_KEY1 = 6;

    /**
     * ESC [ " ].
     */

    private static final int STATE_KEY2 = 7;

    /**
     * ESC #.
     */

    private static final int STATE_DOUBLE = 8;

    /**
     * ESC P.
     */

    private static final int STATE_IGNORE = 9;

    /**
     * Maximum state for arrays.
     */

    private static final int MAX_STATE = 10;

    /**
     * The next state for each state and received byte.
     */

    private static final int[][] STATES = new int[MAX_STATE][256];

    /**
     * The strategy for each state and received byte.
     */

    private static final StrategyVt[][] STRATEGIES =
        new StrategyVt[STATES.length][STATES[0].length];

    /**
     * True if the states and strategies have been initialized.
     */
    
    private static boolean myIsStatesInited;
    
    /**
     * True if the keys have been initialized.
     */

    private boolean myIsKeysInited;

    /**
     * The sequence.
     */

    private StringBuffer mySequence = new StringBuffer(16);
    
    /**
     * The list of numbers that follow an escape sequence, eg ESC[3;5H.
     */
    
    private ArrayList myNumberList = new ArrayList();
    
    /**
     * The number count.
     */
    
    private int myNumberCount;

    /**
     * Object that manages the attributes.
     */

    private AttrPlaneVt myAttrPlane;

    /**
     * The answerback.
     */

    private String myAnswerback;

    /**
     * True if LF sends both LF and CR.
     */

    private boolean myIsLineFeed;

    /**
     * True if the keypad is standard as opposed to application.
     */
    
    private boolean myIsStandard;

    /**
     * True if typed character will wrap around onto next line.
     */
    
    private boolean myIsAutowrap;
    
    /**
     * True if the current position is relative. Currently only
     * scroll regions.
     */
    
    private boolean myIsRelative;

    /**
     * The keys; index into these using Key ID.
     */

    private String[] myKeys = new String[Key.MAX_ID];

    /**
     * The codepages; index into the array with CODEPAGE values.
     */

    private CodePage[] myCodepages = {
        new AsciiCodePage(), new BritishCodePage(), new GraphicsCodePage()
    };

    /**
     * The Gs of g0 and g1.
     */

    private int[] myGs = new int[2];

    /**
     * The tab stops.
     */

    private boolean[] myTabs;

    /**
     * The status of the LEDs.
     */

    private boolean[] myLeds;

    /**
     * The current code page.
     */
    
    private int myCodepage;

    /**
     * The current state.
     */
    
    private int myState;

    /**
     * The current G mapping for each position. This is needed just in
     * case text crosses codepages.
     */

    private int[] myMappings;

    /**
     * The top margin of the scroll region inclusive
     */

    private int myTopMargin;

    /**
     * The bottom margin of the scroll region exclusive
     */

    private int myBottomMargin;

    /**
     * Used for save and restore.
     */

    private int mySavedCursor;

    /**
     * Used for save and restore.
     */

    private int mySavedCodepage;

    /**
     * The receive text timeout.
     */

    private int myMainTextReceiveTimeout;

    /**
     * The receive text timeout.
     */

    private int myTrailingTextReceiveTimeout;

    /**
     * The screen width.
     */
    
    private int myWidth = DEFAULT_MAX_COLUMN;
    
    /**
     * Get the state.
     */
    
    int getState() {
    	return myState;
    }
    
    /**
     * Set the screen width.
     */
    
    public void setWidth(int width) {
    	// A width change reallocates the screen, mappings, tabs and attribute plane, discarding
    	// their contents, and the new tab array has no stops. myWidth is set first because the
    	// sizes come from getWidth. The margins and the cursor are offsets of the old width, so
    	// the region becomes the whole screen and the cursor goes home.
    	if (width != myWidth) {
    		myWidth = width;
    		myScreen = new byte[getWidth() * getHeight()];
    	    myMappings = new int[getWidth() * getHeight()];
    	    myTabs = new boolean[getWidth()];
    	    myAttrPlane = new AttrPlaneVt(this);
    	    myTopMargin = 0;
    	    myBottomMargin = myScreen.length;
    	    myCursor = 0;
    	}
    }
    
    /**
     * Return the width of the screen.
     */
    
    public int getWidth() {
    	// Whenever myWidth is 80, including after setWidth(80), the base class width is used.
    	return myWidth == DEFAULT_MAX_COLUMN ? super.getWidth() : myWidth;
    }
    
    /**
     * Return the height of the screen which may be affected by the
     * scroll region.
     */

    public int getHeight() {
    	// In relative mode the height is the number of rows above the bottom margin, not the rows
    	// of the region: margins 80 and 800 at width 80 give 10.
    	return myIsRelative ? myBottomMargin / getWidth() :
    		super.getHeight();
    }

    /**
     * Return the height of the screen.
     */

    public int getRealHeight() {
        return super.getHeight();
    }

    /**
     * Constructor. This is where the key strings are set up.
     * @param properties the properties.
     * @param logger the logger.
     */

    public ModelVt(TalrorelProperties properties, Loggable logger)
        throws TalrorelException {

        super(properties, logger);

        properties.set("talrorel.product", "VT");
        properties.set("talrorel.version", "2.0.7");

        // These keys do not depend on the conduit; the PF keys are set in init.
        myKeys[Key.RESET_ID] = "";
        myKeys[Key.TAB_ID] = "\t";
        myKeys[Key.DELETE_ID] = "\u007f";
        myKeys[Key.BACKSPACE_ID] = "" + BS;

        myKeys[Key.ESCAPE_ID] = "\u001b";
        myKeys[Key.PAGE_UP_ID] = "\u001b[5~";
        myKeys[Key.PAGE_DOWN_ID] = "\u001b[6~";

        myMainTextReceiveTimeout = properties.getTimeout(
                "mainTextReceiveTimeout",
                1000);
        myTrailingTextReceiveTimeout = properties.getTimeout(
                "trailingTextReceiveTimeout",
                10);

        initStates();
    }

    /**
     * Open the file rather than a host.
     */
    
    public void open(String fileName) throws TalrorelException {
        myLogger.watch("Opening model");
        // The conduit class comes from talrorel.conduit.class or getConduitClass, and it must be a
        // ConduitVt for the cast below.
        String conduit = myProperties.get("talrorel.conduit.class",
        	getConduitClass()).trim();
        try {
            myConduit = (AbstractConduit)Class.forName(conduit).newInstance();
        } catch (Exception e) {
            throw new TalrorelException(e);
        }
        myConduit.setProperties(myProperties);
        myConduit.setLogger(myLogger);
        ((ConduitVt)myConduit).open(new TraceInputStream(
                fileName), new NullOutputStream(), this);
        // The file is replayed as host input and anything sent is discarded. init runs after the
        // conduit is open because it asks the conduit whether it is extended.
        init();
        myIsExtended = myConduit.isExtended();
    }

    /**
     * Reset the number list.
     */
    
    void resetNumberList() {
        Iterator i = myNumberList.iterator();
        while (i.hasNext()) {
            StringBuffer s = (StringBuffer)i.next();
            s.setLength(0);
        }
        myNumberCount = 0;
    }

    /**
     * Init the session. Reset the screen with blanks and reset the
     * model.
     */

    protected void init() {

    	// Upper-cased so that "xterm" also matches.
    	String tty = myProperties.get("talrorel.terminal", "").toUpperCase();

        // Set the default keys.

        if (!myIsKeysInited) {
            // PF keys are chosen only by the first init of this model. A later change of conduit
            // or of talrorel.terminal does not affect them.
            if (myConduit.isExtended()) {
                myKeys[Key.PF1_ID] = "\u001b[M";
                myKeys[Key.PF2_ID] = "\u001b[N";
                myKeys[Key.PF3_ID] = "\u001b[O";
                myKeys[Key.PF4_ID] = "\u001b[P";
                myKeys[Key.PF5_ID] = "\u001b[Q";
                myKeys[Key.PF6_ID] = "\u001b[R";
                myKeys[Key.PF7_ID] = "\u001b[S";
                myKeys[Key.PF8_ID] = "\u001b[T";
                myKeys[Key.PF9_ID] = "\u001b[U";
                myKeys[Key.PF10_ID] = "\u001b[V";
                myKeys[Key.PF11_ID] = "\u001b[W";
                myKeys[Key.PF12_ID] = "\u001b[X";
            } else if (tty.equals("XTERM")) {
                myKeys[Key.PF1_ID] = "\u001b[11~";
                myKeys[Key.PF2_ID] = "\u001b[12~";
                myKeys[Key.PF3_ID] = "\u001b[13~";
                myKeys[Key.PF4_ID] = "\u001b[14~";
                myKeys[Key.PF5_ID] = "\u001b[15~";
                myKeys[Key.PF6_ID] = "\u001b[17~";
                myKeys[Key.PF7_ID] = "\u001b[18~";
                myKeys[Key.PF8_ID] = "\u001b[19~";
                myKeys[Key.PF9_ID] = "\u001b[20~";
                myKeys[Key.PF10_ID] = "\u001b[21~";
                myKeys[Key.PF11_ID] = "\u001b[23~";
                myKeys[Key.PF12_ID] = "\u001b[24~";
            } else {
                myKeys[Key.PF1_ID] = "\u001bOP";
                myKeys[Key.PF2_ID] = "\u001bOQ";
                myKeys[Key.PF3_ID] = "\u001bOR";
                myKeys[Key.PF4_ID] = "\u001bOS";
                myKeys[Key.PF5_ID] = "\u001b[15~";
                myKeys[Key.PF6_ID] = "\u001b[17~";
                myKeys[Key.PF7_ID] = "\u001b[18~";
                myKeys[Key.PF8_ID] = "\u001b[19~";
                myKeys[Key.PF9_ID] = "\u001b[20~";
                myKeys[Key.PF10_ID] = "\u001b[21~";
                myKeys[Key.PF11_ID] = "\u001b[23~";
                myKeys[Key.PF12_ID] = "\u001b[24~";
            }
            myIsKeysInited = true;
        }

        // The active page and G0 start as ASCII, G1 as British.
        myGs[0] = myCodepage = CODEPAGE_ASCII;
        myGs[1] = CODEPAGE_BRITISH;

        myAnswerback = myProperties.get("answerback", "");
        logSequence("Answerback", myAnswerback);

        // Width and relative mode are reset before the arrays are sized, so the buffers cover the
        // full base-class screen.
        myWidth = DEFAULT_MAX_COLUMN;
        myIsRelative = false;
        myScreen = new byte[getWidth() * getHeight()];
        myMappings = new int[getWidth() * getHeight()];
        myTabs = new boolean[getWidth()];
        mySequence.setLength(0);
        resetNumberList();
        myState = STATE_DEFAULT;

        myTopMargin = 0;
        // The bottom margin is exclusive and starts at the end of the buffer, so the default
        // region is the whole screen.
        myBottomMargin = myScreen.length;
        mySavedCursor = 0;
        mySavedCodepage = myCodepage;

        int len = getWidth();
        for (int i = 0; i < len; i++) {
            // Default tab stops every 8 columns: 0, 8, ... 72 at width 80.
            if (i % 8 == 0) {
                myTabs[i] = true;
            }
        }

        myLeds = new boolean[4];

        myIsAutowrap = myProperties.getBoolean("autowrap", true);
        // setStandardKeypad runs after setNewlineMode, so KEYPAD_RETURN ends up equal to the Enter
        // sequence chosen here.
        setNewlineMode(myProperties.getBoolean("newlineMode", true));
        setStandardKeypad(true);
        setStandardArrows(true);
        
        myAttrPlane = new AttrPlaneVt(this);
        myIsLocked = false;

        super.init();
    }

    /**
     * Set the the newline mode.
     */

    final void setNewlineMode(boolean isNewLine) {
        myLogger.watch("Newline mode=" + isNewLine);
        // true makes Enter send CR alone; false sends CR LF and turns line feed on.
        if (isNewLine) {
            myKeys[Key.ENTER_ID] = CR + "";
            myIsLineFeed = false;
        } else {
            myKeys[Key.ENTER_ID] = CR + "" + LF;
            myIsLineFeed = true;
        }
        // KEYPAD_RETURN follows Enter only with the standard keypad; in application mode it keeps
        // its own sequence.
        if (myIsStandard) {
            myKeys[Key.KEYPAD_RETURN_ID] = myKeys[Key.ENTER_ID];
        }
    }

    /**
     * Set the keypad to standard or application.
     */

    final void setStandardKeypad(boolean isStandard) {
        myLogger.watch("Standard keypad=" + isStandard);
        myIsStandard = isStandard;
        if (isStandard) {
            myKeys[Key.KEYPAD_0_ID] = "";
            myKeys[Key.KEYPAD_1_ID] = "";
            myKeys[Key.KEYPAD_2_ID] = "";
            myKeys[Key.KEYPAD_3_ID] = "";
            myKeys[Key.KEYPAD_4_ID] = "";
            myKeys[Key.KEYPAD_5_ID] = "";
            myKeys[Key.KEYPAD_6_ID] = "";
            myKeys[Key.KEYPAD_7_ID] = "";
            myKeys[Key.KEYPAD_8_ID] = "";
            myKeys[Key.KEYPAD_9_ID] = "";
            myKeys[Key.KEYPAD_HYPHEN_ID] = "";
            myKeys[Key.KEYPAD_COMMA_ID] = "";
            myKeys[Key.KEYPAD_PERIOD_ID] = "";
            myKeys[Key.KEYPAD_RETURN_ID] = myKeys[Key.ENTER_ID];
        } else {
            myKeys[Key.KEYPAD_0_ID] = "\u001bOp";
            myKeys[Key.KEYPAD_1_ID] = "\u001bOq";
            myKeys[Key.KEYPAD_2_ID] = "\u001bOr";
            myKeys[Key.KEYPAD_3_ID] = "\u001bOs";
            myKeys[Key.KEYPAD_4_ID] = "\u001bOt";
            myKeys[Key.KEYPAD_5_ID] = "\u001bOu";
            myKeys[Key.KEYPAD_6_ID] = "\u001bOv";
            myKeys[Key.KEYPAD_7_ID] = "\u001bOw";
            myKeys[Key.KEYPAD_8_ID] = "\u001bOx";
            myKeys[Key.KEYPAD_9_ID] = "\u001bOy";
            myKeys[Key.KEYPAD_HYPHEN_ID] = "\u001bOm";
            myKeys[Key.KEYPAD_COMMA_ID] = "\u001bOl";
            myKeys[Key.KEYPAD_PERIOD_ID] = "\u001bOn";
            myKeys[Key.KEYPAD_RETURN_ID] = "\u001bOM";
        }
    }

    /**
     * Set the cursor keys to standard or application.
     */

    final void setStandardArrows(boolean isStandard) {
        myLogger.watch("Standard arrows=" + isStandard);
        if (isStandard) {
            myKeys[Key.UP_ARROW_ID] = "\u001b[A";
            myKeys[Key.DOWN_ARROW_ID] = "\u001b[B";
            myKeys[Key.RIGHT_ARROW_ID] = "\u001b[C";
            myKeys[Key.LEFT_ARROW_ID] = "\u001b[D";
        } else {
            myKeys[Key.UP_ARROW_ID] = "\u001bOA";
            myKeys[Key.DOWN_ARROW_ID] = "\u001bOB";
            myKeys[Key.RIGHT_ARROW_ID] = "\u001bOC";
            myKeys[Key.LEFT_ARROW_ID] = "\u001bOD";
        }
    }

    /**
     * Log the current screen.
     */

    protected void logScreen(String message) throws TalrorelException {

        if (!myLogger.isWatchEnabled() && !myLogger.isInfoEnabled()) {
            return;
        }

        StringBuffer buffer = new StringBuffer(myScreen.length);
        int width = getWidth();

        synchronized (buffer) {

            boolean isHidden;
            buffer.append(Logger.NL);
            isHidden = false;

            // Build an internal string buffer.

            for (int x = 0; x < myScreen.length; x += width) {

                for (int y = x; y < x + width; y++) {

                    isHidden = myAttrPlane.isHiddenAt(y);

                    // The cursor cell is drawn as '^' whatever it holds.
                    if (y == myCursor) {

                        buffer.append('^');

                    } else if (isHidden) {

                        buffer.append(' ');

                    } else if (myScreen[y] == 0) {

                        buffer.append(' ');

                    } else {

                        buffer.append(myCodepages[
                              myMappings[y]].getChar(myScreen[y]));

                    }
                }

                buffer.append(Logger.NL);
            }
        }

        myLogger.watch(buffer.toString());

        // Only messages starting with "After" are also logged at info level.
        if (message.startsWith("After")) {
            myLogger.info("<screenReceive>" +
                buffer.toString() + "</screenReceive>");
        }
    }

    /**
     * Get the conduit class.
     */

    protected String getConduitClass() {
        String clazz = "com.talrorel.telnet.ConduitVt";
        if (myProperties.getBoolean("talrorel.ssl", false)) {
            clazz = "com.talrorel.telnet.SslConduitVt";
        }
        return clazz;
    }

    /**
     * Is the key unsupported? A key is supported if it has key data.
     * @param key the key.
     * @return true if the key has no key data, otherwise false.
     */

    protected boolean isUnsupportedKey(Key key) {
        // An empty string counts as supported; only a null entry or an ID past the table is
        // unsupported.
        if (key.getId() < myKeys.length && myKeys[key.getId()] != null) {
            return false;
        }
        return true;
    }

    /**
     * Was a reset requested.
     * @param key the key.
     * @return true if the reset key was typed, otherwise false.
     */

    protected boolean resetLocked(Key key) throws TalrorelException {
        if (key.getId() == Key.RESET_ID) {
            return true;
        }
        return false;
    }

    /**
     * Wait for text to appear on the screen.
     */

    private synchronized void waitForText() throws TalrorelException {
        waitForData(myMainTextReceiveTimeout,
                myTrailingTextReceiveTimeout, null);
        resetChanged();
    }

    /**
     * Send a key.
     */

    protected void sendKeyData(Key key) throws TalrorelException {

        int id = key.getId();
        String keyData = myKeys[id];

        if (keyData == null) {
            return;
        }

        boolean isWaitKey;

        // An empty string marks a key sent as plain text. PF5 sends a break only, keypad
        // punctuation sends its character, and other keys send a digit counted from KEYPAD_0_ID,
        // e.g. KEYPAD_7 gives "7", which relies on consecutive keypad IDs.
        if (keyData.equals("")) {
            if (id == Key.PF5_ID) {
                myConduit.sendBreak();
            } else if (id == Key.KEYPAD_COMMA_ID) {
                keyData = ",";
            } else if (id == Key.KEYPAD_HYPHEN_ID) {
                keyData = "-";
            } else if (id == Key.KEYPAD_PERIOD_ID) {
                keyData = ".";
            } else {
                keyData = new String(
                    new char[] {(char)('0' + (id - Key.KEYPAD_0_ID))});
            }
            isWaitKey = true;
        } else if ((id == Key.BACKSPACE_ID || id == Key.DELETE_ID)
            && myCursor > 0 && !myAttrPlane.isModifiedAt(myCursor - 1)) {
            isWaitKey = true;
        } else {
            isWaitKey = key.isWaitKey();
        }

        // An empty keyData, as in the break case, writes nothing.
        if (!keyData.equals("")) {
            writeText(keyData);
        }

        // When isWaitKey is true the call returns at once; otherwise the host's response is read
        // first.
        if (!isWaitKey) {
            waitForText();
        }
    }

    /**
     * Log a sequence of chars, showing ESC by name and other
     * non-printable chars in hex.
     */

    private void logSequence(String message, String sequence) {

        if (!myLogger.isWatchEnabled()) {
            return;
        }

        StringBuffer s = new StringBuffer(message);
        int c;
        char[] chars = sequence.toCharArray();

        synchronized (s) {
            s.append(": ");
            for (int i = 0; i < chars.length; i++) {
                // NUL is skipped, ESC is named and other non-printables are shown in hex.
                c = chars[i] & 0xFF;
                if (c == ESC) {
                    s.append("ESC");
                } else if (c == NUL) {
                    continue;
                } else if (c < 32 || c > 126) {
                    s.append(Util.toHex((byte)chars[i]));
                } else {
                    s.append(chars[i]);
                }
            }
            s.append(",pos=" + myCursor);
            myLogger.watch(s.toString());
        }
    }

    /**
     * Wait for data. This is the heart of the emulator. This overrides
     * the method in AbstractModel.
     * @param startTimeout the initial timeout.
     * @param endTimeout the subsequent timeout.
     * @param match wait for this string before timing out.
     * @return the total number of bytes read.
     */

    protected int waitForData(int startTimeout, int endTimeout, String match)
        throws TalrorelException {

        // count is the number of raw bytes received, including those of control and escape
        // sequences.
        int count = 0; // total count
        StringBuffer sequence = new StringBuffer(16); // contains a sequence
        boolean isEnd = false;
        long then = 0;

        // The loop ends when match appears in the text received by this call, when the trailing
        // timeout runs out, or when a receive returns no data. An empty or null match never ends
        // it early.
        while (endTimeout >= 0 && (Util.isEmpty(match) ||
            sequence.toString().indexOf(match) == -1)) {

            // The first receive waits up to startTimeout. Once data has arrived, later receives
            // wait only endTimeout, e.g. 1000 for the host to start answering, then 10 of silence
            // to decide it has finished.
            ByteBuffer data = myConduit.receive(isEnd ? endTimeout : startTimeout);
            int len = data.getLength();
            count += len;

            for (int i = 0; i < len; i++) {

                // Masking gives 0..255, the column range of STATES and STRATEGIES.
                int c = data.get() & 0xFF;
                // The character is decoded with the code page active when the byte arrived, but
                // the tables are indexed by the raw byte.
                char datum = myCodepages[myCodepage].getChar((byte)c);
                mySequence.append(datum);
                sequence.append(datum);
                StrategyVt strategy = STRATEGIES[myState][c];

                // A true result ends the accumulated sequence: it is logged, then mySequence and
                // the numbers are cleared so the next sequence starts empty.
                if (strategy.process(this, datum)) {
                    if (c == NUL) {
                        // skip
                    } else if (c < 32 || c > 126) {
                        if (strategy.toString() == null) {
                            myLogger.watch("Received " + Util.toHex((byte)c));
                        } else if (myLogger.isWatchEnabled()) {
                            StringBuffer s = new StringBuffer("Received ");
                            synchronized (s) {
                                s.append(strategy);
                                s.append(",");
                                s.append(Util.toHex((byte)c));
                                s.append(",pos=" + myCursor);
                                myLogger.watch(s.toString());
                            }
                        }
                    } else if (myState != STATE_DEFAULT) {
                        logSequence("Received", mySequence.toString());
                    }
                    mySequence.setLength(0);
                    resetNumberList();
                }

                // The transition is applied after the strategy runs, so the strategy still sees,
                // through getState, the state in which the byte arrived.
                myState = STATES[myState][c];
            }

            if (endTimeout < 0 || len <= 0) {
                break;
            } else if (isEnd) {
                // endTimeout shrinks by the time elapsed since the first batch arrived, and the
                // loop stops once it goes negative.
                endTimeout -= (new Date().getTime() - then);
            } else {
                then = new Date().getTime();
                isEnd = true;
            }
        }

        return count;
    }

    /**
     * Read the text of the specified length starting from the given
     * position. The operation can wrap.
     * @param pos the starting position.
     * @param len the length to read.
     * @return the text read.
     */

    protected char[] readData(int pos, int len) throws TalrorelException {

        char[] text = new char[len];

        if (len == 0) {
            return text;
        }

        for (int x = 0; x < len; x++) {
            // Hidden and empty cells read as blanks.
            if (myAttrPlane.isHiddenAt(pos)) {
                text[x] = ' ';
            } else if (myScreen[pos] == 0) {
                text[x] = ' ';
            } else {
                text[x] = myCodepages[myMappings[pos]].getChar(myScreen[pos]);
            }
            pos++;
            // Reading wraps from the last cell back to cell 0.
            pos %= myScreen.length;
        }

        return text;
    }

    /**
     * Synchronously write the data without waiting for the session to
     * finish displaying. It is up to the caller to wait.
     * @see #waitForData
     */

    private synchronized void writeText(String text)
        throws TalrorelException {
        byte[] bytes = myCodepages[myCodepage].getBytes(text);
        ByteBuffer data = new ByteBuffer(bytes.length);
        data.append(bytes);
        myConduit.send(data);
    }

    /**
     * Write data to the session. Calls <code>waitForData</code>. Keys
     * are not allowed in the input text.
     * @param text the text, not allowed to contain keys.
     */

    protected void writeData(String text) throws TalrorelException {

        for (int i = 0; i < myKeys.length; i++) {
            if (i == Key.TAB_ID) {
                continue;
            }
            // Empty sequences are skipped because indexOf("") is 0 and would reject every text.
            // Tab is the only key allowed inside the text.
            if (!Util.isEmpty(myKeys[i])) {
                if (text.indexOf(myKeys[i]) != -1) {
                    throw new TalrorelException(8,
                        Key.find(i) + " key found in text");
                }
            }
        }

        writeText(text);
        // The attribute plane's modified flag is on only while the echo of this text is read.
        myAttrPlane.setModified(true);
        waitForText();
        myAttrPlane.setModified(false);
    }

    /**
     * Get the text attribute value in the screen as an int at the
     * specified zero-base row and column position in an array.
     * @param pos the row and column position.
     * @return the attribute value.
     */
    
    public int getAttrFor(int[] pos) throws TalrorelException {
        checkOpen();
        // Only pos[0] is used, as a linear buffer position.
        return myAttrPlane.getAttrAt(pos[0]);
    }

    /**
     * Return the status of LED at the index, zero-based.
     * @param index the LED index.
     * @return the LED status.
     */
    
    public boolean isLedOn(int index) {
    	return myLeds[index];
    }
    
    /**
     * Set the value of the LED using the index and status. The default
     * is false for all LEDs. The querying method is {@link #isLedOn}.
     * @param index the index of the LED.
     * @param isOn the status.
     * @throws TalrorelException if the LED index is not valid.
     */

    void setLed(int index, boolean isOn)
        throws TalrorelException {

        if (index < 0 || index >= myLeds.length) {
            throw new TalrorelException(2,
                "Invalid LED index " + index);
        }

        myLeds[index] = isOn;
    }

    /**
     * Scroll up. Called upon a newline when at the last line. Clears
     * out last line of the scroll region and scrolls the attributes.
     */

    private void scrollUp() {

        int width = getWidth();
        // Margins are buffer offsets, top inclusive and bottom exclusive. Width 80, margins 160
        // and 400: 160 cells move from 240 to 160, and 320..400 is cleared. arraycopy handles the
        // overlap.
        System.arraycopy(myScreen, myTopMargin + width, myScreen,
            myTopMargin, myBottomMargin - myTopMargin - width);
        Arrays.fill(myScreen, myBottomMargin - width, myBottomMargin,
            (byte)0);
        System.arraycopy(myMappings, myTopMargin + width, myMappings,
            myTopMargin, myBottomMargin - myTopMargin - width);
        // New rows take the current G0 page, whereas clearScreen resets cells to ASCII.
        Arrays.fill(myMappings, myBottomMargin - width, myBottomMargin,
            myGs[0]);
        myAttrPlane.scrollUp(myTopMargin, myBottomMargin);
    }

    /**
     * Scroll down. Called upon a reverse index.
     */

    private void scrollDown() {

        int width = getWidth();
        // The region moves down one row and its top row is cleared.
        System.arraycopy(myScreen, myTopMargin, myScreen,
            myTopMargin + width, myBottomMargin - myTopMargin - width);
        Arrays.fill(myScreen, myTopMargin, myTopMargin + width,
            (byte)0);
        System.arraycopy(myMappings, myTopMargin, myMappings,
            myTopMargin + width, myBottomMargin - myTopMargin - width);
        Arrays.fill(myMappings, myTopMargin, myTopMargin + width,
            myGs[0]);
        myAttrPlane.scrollDown(myTopMargin, myBottomMargin);
    }

    /**
     * Move cursor to row and column. Bounds checking performed.
     */

    void moveCursor(int row, int column) throws TalrorelException {

        // This uses the real height, so positions are absolute even in relative mode. Rows or
        // columns out of range are clamped with a log entry, e.g. row 30 on 24 rows becomes row
        // 23.
        int width = getWidth();
        int height = getRealHeight();

        // Normalize position.

        if (row < 0) {
            myLogger.watch("Invalid row " + row);
            row = 0;
        }
        if (row >= height) {
            myLogger.watch("Invalid row " + row);
            row = height - 1;
        }
        if (column < 0) {
            myLogger.watch("Invalid column " + column);
            column = 0;
        }
        if (column >= width) {
            myLogger.watch("Invalid column " + column);
            column = width - 1;
        }

        myPositionCount++;
        myCursor = row * width + column;

        if (myCursor < 0) {
            myCursor = 0;
        } else if (myCursor >= width * height){
            myCursor = width * height - 1;
        }
    }

    /**
     * Move cursor by an offset of row and column.
     */

    void offsetCursor(int row, int column, boolean isScroll)
        throws TalrorelException {

        // Unlike moveCursor, this uses getHeight, which in relative mode ends at the bottom
        // margin. An offset of more than one screen in either direction throws instead of being
        // clamped.
        int width = getWidth();
        int height = getHeight();
        
        // Validate parameters.
        
        if (row < -height || row > height) {
        	throw new TalrorelException(2,
        		"Invalid row " + row);
        }
        if (column < -width || column > width) {
        	throw new TalrorelException(2,
                	"Invalid column " + column);        	
        }

        // Check for movement off the screen. Scroll up or down. Largely
        // ignore column wrapping. What if a row is 79 and a column is
        // +2?
        
        myPositionCount++;
        // Column overflow is not handled separately: moving right from the last column lands on
        // column 0 of the next row.
        myCursor += row * width + column;
        
        if (myCursor < 0) { // off top
            // The cursor stays on the top row in the column it reached.
            myCursor = Math.floorMod(myCursor, width);
            if (isScroll) {
            	scrollDown();
            }
        } else if (myCursor < myTopMargin) { // off top margin
            // Above the top margin the cursor is put on the top margin row, keeping its column.
            myCursor = myTopMargin + (myCursor % width);
            if (isScroll) {
            	scrollDown();
            }
        } else if (!myIsAutowrap && row == 0 && column == 1
                   && (myCursor % width) == 0) { // off right
            // With autowrap off, a one-cell move right that lands on column 0 is undone, so text
            // keeps overwriting the last column. This is tested before the bottom, so the last
            // cell does not scroll either: at 80x24, 1919 + 1 = 1920 steps back to 1919.
            myCursor--;
        } else if (myCursor >= width * height) { // off bottom
            // Past the bottom the cursor goes to the last row in the same column, e.g. 1925 on
            // 80x24 becomes 1845.
            myCursor = (height - 1) * width + (myCursor % width);
            if (isScroll) {
            	scrollUp();
            }
        } else if (myCursor / width == myBottomMargin / width) { // off bottom margin
            // The row at myBottomMargin is the first row below the region, and the cursor is put
            // back on the region's last row. Width 80, bottom margin 800: 799 + 1 = 800 is row 10,
            // so the cursor becomes 720 and the region scrolls up.
            myCursor = myBottomMargin - width + myCursor % width;
            if (isScroll) {
            	scrollUp();
            }
        }
    }

    /**
     * Draw the accumulated escape sequence.
     */

    void displaySequence() throws TalrorelException {

        try {
            // Map chars to bytes if necessary.

            byte[] bytes;

            // The graphics page maps characters back to its own bytes; otherwise the page's own
            // encoding gives one byte per character, the British pound sign its '#'.
            if (myCodepage == CODEPAGE_GRAPHICS) {
                bytes = GraphicsCodePage.getBytes(
                    mySequence.toString().toCharArray());
            } else {
                bytes = myCodepages[myCodepage].getBytes(mySequence.toString());
            }

            int pos;
            int b;

            for (int i = 0; i < bytes.length; i++) {

                b = bytes[i] & 0xFF;
                pos = myCursor;

                // In relative mode the cursor counts from the top margin.
                if (myIsRelative) {
                    pos += myTopMargin;
                }

                // Control and 8-bit bytes are stored as 0, which readData and logScreen show as a
                // blank.
                myScreen[pos] = b < 32 || b >= 127 ? (byte)0 : bytes[i];
                // Each cell keeps the page it was written with, so it still decodes correctly
                // after the page changes.
                myMappings[pos] = myCodepage;
                myAttrPlane.setAttrAt(pos);
                // Advancing with scrolling makes a write past the region's last cell scroll the
                // region.
                offsetCursor(0, 1, true);
            }

            myUpdateCount += bytes.length;

        } catch (Exception e) {
            // Any failure, including a cell index out of range, is reported as an error decoding
            // the sequence.
            throw new TalrorelException(7,
                "Error decoding " + mySequence.toString(), e);
        }
    }

    /**
     * Append a character to the current number being built. Creates
     * string buffer as necessary.
     */

    void appendNumber(char number) {
        // Buffers are created on first use and reused, since resetNumberList only empties them. In
        // ESC[3;5H, '3' goes to slot 0 and, after ';', '5' goes to slot 1.
        if (myNumberList.size() <= myNumberCount) {
            myNumberList.add(new StringBuffer());
        }
        ((StringBuffer)myNumberList.get(myNumberCount)).append(number);
    }

    /**
     * Increment the number count, ie b in numbers like ESC[a;b;cx.
     */

    void incrementNumberCount() {
        myNumberCount++;
    }

    /**
     * Get the number count.
     */

    int getNumberCount() {
        return myNumberCount;
    }

    /**
     * Get the ith number. Return the default if no number was sent.
     * @param i the number count, zero based.
     * @param def the default.
     * @return the number found in the escape sequence if there is one
     * or the default.
     */
    
    int getNumber(int i, int def) throws TalrorelException {
        // Missing or empty parameters return the default, e.g. parameter 0 of ESC[;5H.
        if (myNumberList.size() <= i) {
            return def;
        }
        String s = ((StringBuffer)myNumberList.get(i)).toString();
        if (s.equals("")) {
            return def;
        }
        int number;
        try {
            // Negative values and values too large for an int raise a TalrorelException.
            number = Integer.parseInt(s);
            if (number < 0) {
                throw new NumberFormatException(s);
            }
        } catch (NumberFormatException e) {
            throw new TalrorelException(e);
        }
        // Values below the default are raised to it: with def 1, a received 0 returns 1.
        if (number < def) {
            number = def;
        }
        return number;
    }

    /**
     * Set the current attribute.
     */

    void setAttr(int value) {
        myAttrPlane.setAttr(value);
    }

    /**
     * Reset the current attribute.
     */
    
    void resetAttr(int value) {
        myAttrPlane.resetAttr();
    }
    
    /**
     * Clear the screen. Eg, clear from the middle of a row to the
     * end, which would be from startbuff to endbuff, note
     * zero-based. The caller should reset the cursor location.
     * 
     * @param start the start of the clear.
     * @param end the end of the clear.
     */

    void clearScreen(int start, int end)
        throws TalrorelException {
        if (start < 0 || start > end) {
            throw new TalrorelException(2,
                "Invalid clear screen start " + start);
        }
        if (end < 0 || end < start) {
            throw new TalrorelException(2,
                "Invalid clear screen end " + end);
        }
        // end is exclusive, so start equal to end clears nothing.
        Arrays.fill(myScreen, start, end, (byte)0);
        Arrays.fill(myMappings, start, end, CODEPAGE_ASCII);
        myAttrPlane.clearAttrs(start, end);
    }

    /**
     * Set the codepage when receiving a Shift-In or Shift-Out.
     */
    
    void setCodepage(int index) throws TalrorelException {
        if (index < 0 || index > myGs.length) {
            throw new TalrorelException(2,
                "Invalid codepage index " + index);
        }
        myCodepage = myGs[index];
    }

    /**
     * Send the answerback sequence to the session.
     */
    
    void sendAnswerback() throws TalrorelException {
        myLogger.watch("Sending answerback");
        writeText(myAnswerback);
    }

    /**
     * Log the message at watch level.
     */

    void log(String message) {
        myLogger.watch(message);
    }

    /**
     * Increment the alarm count and the update count.
     */

    void incrementAlarmCount() {
        myAlarmCount++;
        myUpdateCount++;
    }

    /**
     * Set the codepage for a G0 or a G1.
     * @param index the index, 0 for G0 or 1 for G1.
     * @param codepage the codepage to set.
     */

    void setG(int index, int codepage)
        throws TalrorelException {
        if (index < 0 || index > myGs.length) {
            throw new TalrorelException(2,
                "Invalid codepage index " + index);
        }
        if (codepage < 0 || codepage > myGs.length) {
            throw new TalrorelException(2,
                "Invalid codepage " + codepage);
        }
        // If the active page is the one held by this G, it changes too, so the new designation
        // takes effect at once. The match is by page value: if G0 and G1 hold the same page,
        // changing either one switches the active page.
        if (myCodepage ==  myGs[index]) {
            myCodepage = codepage;
        }
        myGs[index] = codepage;
    }

    /**
     * Save the cursor position and codepage, and the attributes if
     * requested.
     */
    
    void save(boolean isAttr) {
        // There is one slot only, so a second save overwrites the first.
        mySavedCursor = myCursor;
        mySavedCodepage = myCodepage;
        if (isAttr) {
            myAttrPlane.save();
        }
    }

    /**
     * Restore the cursor position and codepage, and the attributes if
     * requested.
     */
    
    void restore(boolean isAttr) {
        myCursor = mySavedCursor;
        myCodepage = mySavedCodepage;
        if (isAttr) {
            myAttrPlane.restore();
        }
    }

    /**
     * Return true if line feed is on. On = carridge return sends both
     * CR and LF, off in carriage return sends CR.
     */

    boolean isLineFeed() {
        return myIsLineFeed;
    }

    /**
     * Set line feed.
     * @param isLineFeed true to turn on linefeed.
     */

    void setLineFeed(boolean isLineFeed) {
        myIsLineFeed = isLineFeed;
    }    
    
    /**
     * Sets the autowrap mode.
     * @param isAutowrap true or false.
     */
    
    void setAutowrap(boolean isAutowrap) {
        myIsAutowrap = isAutowrap;
    }

    /**
     * Set the relative position flag.
     * @param isRelative true or false.
     */
    
    final void setRelative(boolean isRelative) {
    	myIsRelative = isRelative;
    }
    
    /**
     * Send the device code.
     */

    void sendDeviceCode() throws TalrorelException {
        String da = myIsExtended ? "6" : "1;2";
        // The talrorel.da property, when set, replaces the default parameters.
        da = myProperties.get("talrorel.da", da);
        writeText("\u001b[?" + da + "c");
    }

    /**
     * Send the device status.
     */
    
    void sendDeviceStatus() throws TalrorelException {
        writeText("\u001b[0n");
    }

    /**
     * Send the cursor position.
     */
    
    void sendCursorPosition() throws TalrorelException {
        int width = getWidth();
        // The report is 1-based and absolute: cursor 165 at width 80 gives ESC[3;6R.
        int row = (myCursor / width) + 1;
        int column = (myCursor % width) + 1;
        writeText("\u001b[" + row + ";" + column + "R");
    }

    /**
     * Set the scroll region.
     */
    
    final void setScrollRegion(int begin, int end)
        throws TalrorelException {
        // begin and end are 1-based inclusive rows. begin becomes 0-based and end ends up as an
        // exclusive row, so 2 and 10 at width 80 give margins 80 and 800. A single-row region such
        // as 5;5 is rejected by the end check.
        int height = super.getHeight();
        begin--;
        if (begin < 0 || begin > height || begin >= end) {
            throw new TalrorelException(2,
                "Invalid begin region " + begin);
        }
        end--;
        if (end < 0 || end <= begin || end > height) {
            throw new TalrorelException(2,
                "Invalid end region " + end);
        }
        end++;
        int width = getWidth();
        myTopMargin = begin * width;
        myBottomMargin = end * width;
        // This homes the cursor. moveCursor ignores relative mode, so home is the top-left of the
        // screen.
        moveCursor(0, 0);
    }
    
    /**
     * Set a tab location.
     */

    final void setTab(boolean isTab) {
        // The stop is set at the cursor's column, whatever its row.
        myTabs[myCursor % getWidth()] = isTab;
    }

    /**
     * Reset tabstops.
     */

    void resetTabs() {
        // This clears every stop, including the defaults set in init.
        myTabs = new boolean[getWidth()];
    }

    /**
     * What to do for a tab.
     */

    void tab() {
        int width = getWidth();
        // If no stop lies to the right, the cursor stays where it is; it never moves to the next
        // row.
        for (int i = (myCursor % width) + 1; i < width; i++) {
            if (myTabs[i]) {
                myCursor = (myCursor / width) * width + i;
                break;
            }
        }
    }

    /**
     * Initialize the state array and strategy array for each byte.
     * State and strategy are determined by the current state and the
     * character received.
     */

    private synchronized void initStates() throws TalrorelException {

        // The tables are static and shared by all models, so they are built only once.
        if (myIsStatesInited) {
            return;
        }

        int i, j, state;
        char c;

        // Create the states.

        for (i = 0; i < STATES.length; i++) {
            // Every cell starts with the strategy found for the empty name. Later assignments
            // overwrite cells, so the blocks below must go from a general range to its specific
            // exceptions.
            for (j = 0; j < STATES[0].length; j++) {
                STRATEGIES[i][j] = StrategyVt.find("");
            }
        }

        for (i = 0; i < STATES.length; i++) {

            // Look at control characters.

            for (j = 0; j < 32; j++) {
                // C0 controls and DEL keep the current state. A control byte inside an escape
                // sequence is acted on without ending the sequence.
                STRATEGIES[i][j] = StrategyVt.find(null);
                STATES[i][j] = i;
            }

            STRATEGIES[i][127] = StrategyVt.find(null);
            STATES[i][127] = i;

            for (j = 128; j <= 255; j++) {
                STRATEGIES[i][j] = StrategyVt.find("");
                STATES[i][j] = i;
            }

            STRATEGIES[i][ENQ] = StrategyVt.find("ENQ");
            STRATEGIES[i][BEL] = StrategyVt.find("BEL");
            STRATEGIES[i][BS] = StrategyVt.find("BS");
            STRATEGIES[i][HT] = StrategyVt.find("HT");
            STRATEGIES[i][LF] = StrategyVt.find("LF");
            STRATEGIES[i][VT] = StrategyVt.find("LF");
            STRATEGIES[i][FF] = StrategyVt.find("LF");
            STRATEGIES[i][CR] = StrategyVt.find("CR");
            STRATEGIES[i][SO] = StrategyVt.find("SI|SO");
            STRATEGIES[i][SI] = StrategyVt.find("SI|SO");

            STRATEGIES[i][CAN] = StrategyVt.find(null);
            // CAN and SUB abort any sequence and return to the default state.
            STATES[i][CAN] = STATE_DEFAULT;
            STRATEGIES[i][SUB] = StrategyVt.find(null);
            STATES[i][SUB] = STATE_DEFAULT;

            STRATEGIES[i][ESC] = StrategyVt.find("SKIP");
            // ESC and the 8-bit CSI restart a sequence from whatever state they arrive in.
            STATES[i][ESC] = STATE_ESC;
            STRATEGIES[i][IND] = StrategyVt.find("ESCD|E|M");
            STRATEGIES[i][NEL] = StrategyVt.find("ESCD|E|M");
            STRATEGIES[i][HTS] = StrategyVt.find("ESCH");
            STRATEGIES[i][HTJ] = StrategyVt.find("HT");            
            STRATEGIES[i][RI] = StrategyVt.find("ESCD|E|M");
            STRATEGIES[i][CSI] = StrategyVt.find("SKIP");
            STATES[i][CSI] = STATE_CSI;
        }

        STRATEGIES[STATE_ESC]['['] = StrategyVt.find("SKIP");
        STATES[STATE_ESC]['['] = STATE_CSI;
  
        STRATEGIES[STATE_ESC]['('] = StrategyVt.find("SKIP");
        STATES[STATE_ESC]['('] = STATE_G0;

        STRATEGIES[STATE_ESC][')'] = StrategyVt.find("SKIP");
        STATES[STATE_ESC][')'] = STATE_G1;

        STRATEGIES[STATE_ESC]['#'] = StrategyVt.find("SKIP");
        STATES[STATE_ESC]['#'] = STATE_DOUBLE;

        STRATEGIES[STATE_ESC]['D'] = StrategyVt.find("ESCD|E|M");
        STATES[STATE_ESC]['D'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['E'] = StrategyVt.find("ESCD|E|M");
        STATES[STATE_ESC]['E'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['M'] = StrategyVt.find("ESCD|E|M");
        STATES[STATE_ESC]['M'] = STATE_DEFAULT;

        STRATEGIES[STATE_ESC]['='] = StrategyVt.find("ESC=|>");
        STATES[STATE_ESC]['='] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['>'] = StrategyVt.find("ESC=|>");
        STATES[STATE_ESC]['>'] = STATE_DEFAULT;

        STRATEGIES[STATE_ESC]['N'] = StrategyVt.find(null);
        STATES[STATE_ESC]['N'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['O'] = StrategyVt.find(null);
        STATES[STATE_ESC]['O'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['7'] = StrategyVt.find("ESC7|8|[s|u");
        STATES[STATE_ESC]['7'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['8'] = StrategyVt.find("ESC7|8|[s|u");
        STATES[STATE_ESC]['8'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['c'] = StrategyVt.find("ESCc|[y");
        STATES[STATE_ESC]['c'] = STATE_DEFAULT;
        STRATEGIES[STATE_ESC]['Z'] = StrategyVt.find("ESCZ|[c|n");
        STATES[STATE_ESC]['Z'] = STATE_DEFAULT;        

        STRATEGIES[STATE_ESC]['H'] = StrategyVt.find("ESCH");
        STATES[STATE_ESC]['H'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_ESC]['P'] = StrategyVt.find("SKIP"); // Device Control String
        STATES[STATE_ESC]['P'] = STATE_IGNORE;

        for (c = ' '; c <= '~'; c++) {
            // Any printable final byte not listed below ends the CSI sequence. Digits, ';' and the
            // named finals override this range afterwards, so this loop must come first.
            STRATEGIES[STATE_CSI][c] = StrategyVt.find(null);
            STATES[STATE_CSI][c] = STATE_DEFAULT;
        }

        // digits 0-9,;
        
        for (c = '0'; c <= '9'; c++) {
            // Digits stay in the CSI state and build the current number; ';' moves on to the next
            // number.
            STRATEGIES[STATE_CSI][c] = StrategyVt.find("NUMBER");
            STATES[STATE_CSI][c] = STATE_CSI;
        }

        STRATEGIES[STATE_CSI][';'] = StrategyVt.find("INCREMENT");
        STATES[STATE_CSI][';'] = STATE_CSI;

        STRATEGIES[STATE_CSI]['H'] = StrategyVt.find("ESC[H|f");
        STATES[STATE_CSI]['H'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['f'] = StrategyVt.find("ESC[H|f");
        STATES[STATE_CSI]['f'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['A'] =
            StrategyVt.find("ESC[A|B|C|D");
        STATES[STATE_CSI]['A'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['B'] =
            StrategyVt.find("ESC[A|B|C|D");
        STATES[STATE_CSI]['B'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['C'] =
            StrategyVt.find("ESC[A|B|C|D");
        STATES[STATE_CSI]['C'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['D'] =
            StrategyVt.find("ESC[A|B|C|D");
        STATES[STATE_CSI]['D'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['m'] = StrategyVt.find("ESC[m");
        STATES[STATE_CSI]['m'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['q'] = StrategyVt.find("ESC[q");
        STATES[STATE_CSI]['q'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['J'] = StrategyVt.find("ESC[J");
        STATES[STATE_CSI]['J'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['K'] = StrategyVt.find("ESC[K");
        STATES[STATE_CSI]['K'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['l'] = StrategyVt.find("ESC[?l|h");
        STATES[STATE_CSI]['l'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['h'] = StrategyVt.find("ESC[?l|h");
        STATES[STATE_CSI]['h'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['s'] = StrategyVt.find("ESC7|8|[s|u");
        STATES[STATE_CSI]['s'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['u'] = StrategyVt.find("ESC7|8|[s|u");
        STATES[STATE_CSI]['u'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['c'] = StrategyVt.find("ESCZ|[c|n");
        STATES[STATE_CSI]['c'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['n'] = StrategyVt.find("ESCZ|[c|n");
        STATES[STATE_CSI]['n'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['i'] = StrategyVt.find(null);
        STATES[STATE_CSI]['i'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['I'] = StrategyVt.find(null);
        STATES[STATE_CSI]['I'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['p'] = StrategyVt.find(null);
        STATES[STATE_CSI]['p'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['y'] = StrategyVt.find("ESCc|[y");
        STATES[STATE_CSI]['y'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['r'] = StrategyVt.find("ESC[r");
        STATES[STATE_CSI]['r'] = STATE_DEFAULT;
        
        STRATEGIES[STATE_CSI]['g'] = StrategyVt.find("ESC[g");
        STATES[STATE_CSI]['g'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['='] = StrategyVt.find(null);
        STATES[STATE_CSI]['='] = STATE_CSI;
        
        STRATEGIES[STATE_CSI]['#'] = StrategyVt.find(null);
        STATES[STATE_CSI]['#'] = STATE_CSI;
        
        STRATEGIES[STATE_CSI]['G'] = StrategyVt.find("ESC[#G|d");
        STATES[STATE_CSI]['G'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['d'] = StrategyVt.find("ESC[#G|d");
        STATES[STATE_CSI]['d'] = STATE_DEFAULT;

        STRATEGIES[STATE_CSI]['?'] = StrategyVt.find("SKIP");
        STATES[STATE_CSI]['?'] = STATE_QUERY;

        STRATEGIES[STATE_CSI]['"'] = StrategyVt.find("SKIP");
        STATES[STATE_CSI]['"'] = STATE_KEY1;

        STRATEGIES[STATE_CSI]['L'] = StrategyVt.find(null);
        STATES[STATE_CSI]['L'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['M'] = StrategyVt.find(null);
        STATES[STATE_CSI]['M'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['P'] = StrategyVt.find(null);
        STATES[STATE_CSI]['P'] = STATE_DEFAULT;
        STRATEGIES[STATE_CSI]['@'] = StrategyVt.find(null);
        STATES[STATE_CSI]['@'] = STATE_DEFAULT;

        for (c = '0'; c <= '9'; c++) {
            STRATEGIES[STATE_QUERY][c] = StrategyVt.find("NUMBER");
            STATES[STATE_QUERY][c] = STATE_QUERY;
        }

        STRATEGIES[STATE_QUERY]['l'] = StrategyVt.find("ESC[?l|h");
        STATES[STATE_QUERY]['l'] = STATE_DEFAULT;

        STRATEGIES[STATE_QUERY]['h'] = StrategyVt.find("ESC[?l|h");
        STATES[STATE_QUERY]['h'] = STATE_DEFAULT;

        STRATEGIES[STATE_G0]['A'] = StrategyVt.find("ESC(A|B|0");
        STATES[STATE_G0]['A'] = STATE_DEFAULT;

        STRATEGIES[STATE_G0]['B'] = StrategyVt.find("ESC(A|B|0");
        STATES[STATE_G0]['B'] = STATE_DEFAULT;

        STRATEGIES[STATE_G0]['0'] = StrategyVt.find("ESC(A|B|0");
        STATES[STATE_G0]['0'] = STATE_DEFAULT;

        STRATEGIES[STATE_G1]['A'] = StrategyVt.find("ESC)A|B|0");
        STATES[STATE_G1]['A'] = STATE_DEFAULT;

        STRATEGIES[STATE_G1]['B'] = StrategyVt.find("ESC)A|B|0");
        STATES[STATE_G1]['B'] = STATE_DEFAULT;

        STRATEGIES[STATE_G1]['0'] = StrategyVt.find("ESC)A|B|0");
        STATES[STATE_G1]['0'] = STATE_DEFAULT;

        for (c = ' '; c <= '~'; c++) {
            STRATEGIES[STATE_KEY1][c] = StrategyVt.find(null);
            STATES[STATE_KEY1][c] = STATE_KEY1;
        }

        STRATEGIES[STATE_KEY1]['"'] = StrategyVt.find("SKIP");
        STATES[STATE_KEY1]['"'] = STATE_KEY2;

        STRATEGIES[STATE_KEY2]['p'] = StrategyVt.find(null);
        STATES[STATE_KEY2]['p'] = STATE_DEFAULT;
        
        for (c = '0'; c <= '9'; c++) {
            STRATEGIES[STATE_DOUBLE][c] = StrategyVt.find(null);
            STATES[STATE_DOUBLE][c] = STATE_DEFAULT;
        }

        // Escape ESC P Ps ; Pt ESC \

        for (i = 0; i < 256; i++) {
            // A Device Control String swallows every byte, ESC, CAN and SUB included, because this
            // loop replaces the entries set for every state above. Only the backslash assigned
            // next returns to the default state, so ESC \ ends it.
            STRATEGIES[STATE_IGNORE][i] = StrategyVt.find("SKIP");
            STATES[STATE_IGNORE][i] = STATE_IGNORE;
        }

        STRATEGIES[STATE_IGNORE]['\\'] = StrategyVt.find(null);
        STATES[STATE_IGNORE]['\\'] = STATE_DEFAULT;

        // The following two assignments are for testing.

        state = myProperties.getCardinal("talrorel.modelState", STATES.length);
        // Testing hook. With the default state, equal to STATES.length, the table is unchanged;
        // otherwise the one cell named by these properties gets the HERE strategy.
        c = myProperties.get("talrorel.modelChar", " ").charAt(0);
        if (state < STATES.length) {
            STRATEGIES[state][c] = StrategyVt.find("HERE");
        }

        // See if we missed any combinations.

        for (i = 0; i < STRATEGIES.length; i++) {
            // A null cell would fail in waitForData on the first byte that hits it, so the whole
            // table is checked once here.
            for (j = 0; j < STRATEGIES[0].length; j++) {
                if (STRATEGIES[i][j] == null) {
                    throw new TalrorelException(2,
                        "Init error");
                }
            }
        }

        // The flag is set only after the check passes, so a failed init is attempted again by the
        // next constructor.
        myIsStatesInited = true;
    }

    /**
     * Set the cursor position. For VT, this is different. Arrow keys
     * are sent to move the cursor to the new position.
     * @param newPos the new cursor position.
     */

    public synchronized void setCursor(int newPos)
        throws TalrorelException {

        checkOpen();

        if (myIsLocked) {
            throw new TalrorelException(10,
                "Keyboard is locked");
        }

        if (newPos < 0 || newPos >= myScreen.length) {
            throw new IllegalArgumentException(
                "Invalid cursor position: " + newPos);
        }

        // The cursor is moved by sending arrow keys in the current arrow mode, rows first, then
        // columns. From 85 to 243 at width 80 (row 1 column 5 to row 3 column 3) that is two downs
        // and two lefts.
        if (newPos != myCursor) {

            int newRow = newPos / getWidth();
            int newCol = newPos % getWidth();

            int oldRow = myCursor / getWidth();
            int oldCol = myCursor % getWidth();

            String text = "";

            if (newRow < oldRow) {
                int diff = oldRow - newRow;
                for (int i = 0; i < diff; i++) {
                    text += myKeys[Key.UP_ARROW_ID];
                }
            } else if (newRow > oldRow) {
                int diff = newRow - oldRow;
                for (int i = 0; i < diff; i++) {
                    text += myKeys[Key.DOWN_ARROW_ID];
                }
            }

            if (newCol < oldCol) {
                int diff = oldCol - newCol;
                for (int i = 0; i < diff; i++) {
                    text += myKeys[Key.LEFT_ARROW_ID];
                }
            } else if (newCol > oldCol) {
                int diff = newCol - oldCol;
                for (int i = 0; i < diff; i++) {
                    text += myKeys[Key.RIGHT_ARROW_ID];
                }
            }

            writeText(text);
            myAttrPlane.setModified(true);
            waitForText();
            myAttrPlane.setModified(false);

            // The cursor is set to newPos after the echo is read, whatever the host did with the
            // arrows.
            myCursor = newPos;
        }
    }
}
