/*
 * Builds a fixed set of key instances during class initialisation and registers each one in a
 * shared array under its ID, so that find can turn an ID back into the same instance. Because the
 * constructor is private and the class final, the constants below are the only keys that exist,
 * and with equals not overridden they compare by identity. Sessions pass a key to writeKey, and
 * the model uses the ID and the wait flag to decide what to send. A key's ID, name and wait flag
 * never change after it is built.
 */
package com.talrorel;

/**
 * The keys that can be written to a session. Each key has a name and an ID that indexes the key
 * tables of the models; the keypad digit IDs are consecutive from KEYPAD_0_ID. A wait key, such
 * as Enter or an AID, sends its data and returns at once: the caller waits for the host's answer.
 */

public final class Key {

    /**
     * The IDs run from 0 to 64 with no gaps, and each slot of KEYS gets a key. For 1 to 24, PFn_ID
     * equals n, so PF7 has ID 7.
     */
    public static final int ENTER_ID = 0;
    public static final int PF1_ID = 1;
    public static final int PF2_ID = 2;
    public static final int PF3_ID = 3;
    public static final int PF4_ID = 4;
    public static final int PF5_ID = 5;
    public static final int PF6_ID = 6;
    public static final int PF7_ID = 7;
    public static final int PF8_ID = 8;
    public static final int PF9_ID = 9;
    public static final int PF10_ID = 10;
    public static final int PF11_ID = 11;
    public static final int PF12_ID = 12;
    public static final int PF13_ID = 13;
    public static final int PF14_ID = 14;
    public static final int PF15_ID = 15;
    public static final int PF16_ID = 16;
    public static final int PF17_ID = 17;
    public static final int PF18_ID = 18;
    public static final int PF19_ID = 19;
    public static final int PF20_ID = 20;
    public static final int PF21_ID = 21;
    public static final int PF22_ID = 22;
    public static final int PF23_ID = 23;
    public static final int PF24_ID = 24;
    /**
     * PA1 to PA3 take 25 to 27, directly after the PF block.
     */
    public static final int PA1_ID = 25;
    public static final int PA2_ID = 26;
    public static final int PA3_ID = 27;
    public static final int CLEAR_ID = 28;
    public static final int ATTN_ID = 29;
    public static final int SYSREQ_ID = 30;
    public static final int CURSOR_SELECT_ID = 31;
    public static final int RESET_ID = 32;
    public static final int TAB_ID = 33;
    public static final int BACK_TAB_ID = 34;
    public static final int BACKSPACE_ID = 35;
    public static final int DELETE_ID = 36;
    public static final int INSERT_ID = 37;
    public static final int HOME_ID = 38;
    public static final int NEWLINE_ID = 39;
    public static final int REVERSE_NEWLINE_ID = 40;
    public static final int UP_ARROW_ID = 41;
    public static final int DOWN_ARROW_ID = 42;
    public static final int LEFT_ARROW_ID = 43;
    public static final int RIGHT_ARROW_ID = 44;
    public static final int ESCAPE_ID = 45;
    public static final int PAGE_UP_ID = 46;
    public static final int PAGE_DOWN_ID = 47;
    public static final int ERASE_EOF_ID = 48;
    public static final int ERASE_INPUT_ID = 49;
    public static final int DUPLICATE_ID = 50;
    /**
     * The ID of keypad digit d is KEYPAD_0_ID + d; for example, 51 + 7 = 58 is KEYPAD_7_ID.
     */
    public static final int KEYPAD_0_ID = 51;
    public static final int KEYPAD_1_ID = 52;
    public static final int KEYPAD_2_ID = 53;
    public static final int KEYPAD_3_ID = 54;
    public static final int KEYPAD_4_ID = 55;
    public static final int KEYPAD_5_ID = 56;
    public static final int KEYPAD_6_ID = 57;
    public static final int KEYPAD_7_ID = 58;
    public static final int KEYPAD_8_ID = 59;
    public static final int KEYPAD_9_ID = 60;
    public static final int KEYPAD_HYPHEN_ID = 61;
    public static final int KEYPAD_COMMA_ID = 62;
    public static final int KEYPAD_PERIOD_ID = 63;
    /**
     * This is the highest ID, so MAX_ID must stay at 65. A key with an ID of 65 or more would make
     * the constructor's array store throw during class initialisation, and the class would then
     * fail to load.
     */
    public static final int KEYPAD_RETURN_ID = 64;

    /**
     * One more than the highest ID.
     */

    public static final int MAX_ID = 65;

    /**
     * The keys by ID.
     */

    private static final Key[] KEYS = new Key[MAX_ID];

    /**
     * These constants must stay below the KEYS declaration. Static initialisers run in source
     * order, and each constructor stores into KEYS, which would still be null if it were declared
     * later. The third argument marks a wait key.
     */
    public static final Key ENTER = new Key("ENTER", ENTER_ID, true);
    public static final Key PF1 = new Key("PF1", PF1_ID, true);
    public static final Key PF2 = new Key("PF2", PF2_ID, true);
    public static final Key PF3 = new Key("PF3", PF3_ID, true);
    public static final Key PF4 = new Key("PF4", PF4_ID, true);
    public static final Key PF5 = new Key("PF5", PF5_ID, true);
    public static final Key PF6 = new Key("PF6", PF6_ID, true);
    public static final Key PF7 = new Key("PF7", PF7_ID, true);
    public static final Key PF8 = new Key("PF8", PF8_ID, true);
    public static final Key PF9 = new Key("PF9", PF9_ID, true);
    public static final Key PF10 = new Key("PF10", PF10_ID, true);
    public static final Key PF11 = new Key("PF11", PF11_ID, true);
    public static final Key PF12 = new Key("PF12", PF12_ID, true);
    public static final Key PF13 = new Key("PF13", PF13_ID, true);
    public static final Key PF14 = new Key("PF14", PF14_ID, true);
    public static final Key PF15 = new Key("PF15", PF15_ID, true);
    public static final Key PF16 = new Key("PF16", PF16_ID, true);
    public static final Key PF17 = new Key("PF17", PF17_ID, true);
    public static final Key PF18 = new Key("PF18", PF18_ID, true);
    public static final Key PF19 = new Key("PF19", PF19_ID, true);
    public static final Key PF20 = new Key("PF20", PF20_ID, true);
    public static final Key PF21 = new Key("PF21", PF21_ID, true);
    public static final Key PF22 = new Key("PF22", PF22_ID, true);
    public static final Key PF23 = new Key("PF23", PF23_ID, true);
    public static final Key PF24 = new Key("PF24", PF24_ID, true);
    public static final Key PA1 = new Key("PA1", PA1_ID, true);
    public static final Key PA2 = new Key("PA2", PA2_ID, true);
    public static final Key PA3 = new Key("PA3", PA3_ID, true);
    public static final Key CLEAR = new Key("CLEAR", CLEAR_ID, true);
    public static final Key ATTN = new Key("ATTN", ATTN_ID, true);
    public static final Key SYSREQ = new Key("SYSREQ", SYSREQ_ID, true);
    public static final Key CURSOR_SELECT = new Key("CURSOR_SELECT", CURSOR_SELECT_ID, true);
    /**
     * RESET through KEYPAD_PERIOD are all built with the wait flag false.
     */
    public static final Key RESET = new Key("RESET", RESET_ID, false);
    public static final Key TAB = new Key("TAB", TAB_ID, false);
    public static final Key BACK_TAB = new Key("BACK_TAB", BACK_TAB_ID, false);
    public static final Key BACKSPACE = new Key("BACKSPACE", BACKSPACE_ID, false);
    public static final Key DELETE = new Key("DELETE", DELETE_ID, false);
    public static final Key INSERT = new Key("INSERT", INSERT_ID, false);
    public static final Key HOME = new Key("HOME", HOME_ID, false);
    public static final Key NEWLINE = new Key("NEWLINE", NEWLINE_ID, false);
    public static final Key REVERSE_NEWLINE = new Key("REVERSE_NEWLINE", REVERSE_NEWLINE_ID, false);
    public static final Key UP_ARROW = new Key("UP_ARROW", UP_ARROW_ID, false);
    public static final Key DOWN_ARROW = new Key("DOWN_ARROW", DOWN_ARROW_ID, false);
    public static final Key LEFT_ARROW = new Key("LEFT_ARROW", LEFT_ARROW_ID, false);
    public static final Key RIGHT_ARROW = new Key("RIGHT_ARROW", RIGHT_ARROW_ID, false);
    public static final Key ESCAPE = new Key("ESCAPE", ESCAPE_ID, false);
    public static final Key PAGE_UP = new Key("PAGE_UP", PAGE_UP_ID, false);
    public static final Key PAGE_DOWN = new Key("PAGE_DOWN", PAGE_DOWN_ID, false);
    public static final Key ERASE_EOF = new Key("ERASE_EOF", ERASE_EOF_ID, false);
    public static final Key ERASE_INPUT = new Key("ERASE_INPUT", ERASE_INPUT_ID, false);
    public static final Key DUPLICATE = new Key("DUPLICATE", DUPLICATE_ID, false);
    public static final Key KEYPAD_0 = new Key("KEYPAD_0", KEYPAD_0_ID, false);
    public static final Key KEYPAD_1 = new Key("KEYPAD_1", KEYPAD_1_ID, false);
    public static final Key KEYPAD_2 = new Key("KEYPAD_2", KEYPAD_2_ID, false);
    public static final Key KEYPAD_3 = new Key("KEYPAD_3", KEYPAD_3_ID, false);
    public static final Key KEYPAD_4 = new Key("KEYPAD_4", KEYPAD_4_ID, false);
    public static final Key KEYPAD_5 = new Key("KEYPAD_5", KEYPAD_5_ID, false);
    public static final Key KEYPAD_6 = new Key("KEYPAD_6", KEYPAD_6_ID, false);
    public static final Key KEYPAD_7 = new Key("KEYPAD_7", KEYPAD_7_ID, false);
    public static final Key KEYPAD_8 = new Key("KEYPAD_8", KEYPAD_8_ID, false);
    public static final Key KEYPAD_9 = new Key("KEYPAD_9", KEYPAD_9_ID, false);
    public static final Key KEYPAD_HYPHEN = new Key("KEYPAD_HYPHEN", KEYPAD_HYPHEN_ID, false);
    public static final Key KEYPAD_COMMA = new Key("KEYPAD_COMMA", KEYPAD_COMMA_ID, false);
    public static final Key KEYPAD_PERIOD = new Key("KEYPAD_PERIOD", KEYPAD_PERIOD_ID, false);
    /**
     * Of the keypad keys, only KEYPAD_RETURN is a wait key, while NEWLINE is not.
     */
    public static final Key KEYPAD_RETURN = new Key("KEYPAD_RETURN", KEYPAD_RETURN_ID, true);

    /**
     * The name.
     */

    private final String myName;

    /**
     * The ID.
     */

    private final int myId;

    /**
     * True for a wait key.
     */

    private final boolean myIsWaitKey;

    /**
     * The key registers itself by ID. A second key with the same ID would replace the first in
     * find, though the first constant would still exist.
     */
    private Key(String name, int id, boolean isWaitKey) {
        myName = name;
        myId = id;
        myIsWaitKey = isWaitKey;
        KEYS[id] = this;
    }

    /**
     * Find the key with the ID.
     * @param id the ID.
     * @return the key, or null if there is none.
     */

    public static Key find(int id) {
        // The bounds check returns null for an ID such as -1 or 65 instead of throwing. For 0 to
        // 64 it returns the matching constant, for example find(28) returns CLEAR.
        return id >= 0 && id < MAX_ID ? KEYS[id] : null;
    }

    /**
     * Get the ID.
     */

    public int getId() {
        // This equals the matching ID constant, so find(key.getId()) returns the same instance.
        return myId;
    }

    /**
     * Is this a wait key.
     */

    public boolean isWaitKey() {
        // Set at construction: 33 keys are wait keys (ENTER, PF1 to PF24, PA1 to PA3, CLEAR, ATTN,
        // SYSREQ, CURSOR_SELECT and KEYPAD_RETURN), and the other 32 are not.
        return myIsWaitKey;
    }

    /**
     * The name.
     */

    @Override
    public String toString() {
        // The name matches the constant's field name, so messages such as "Unsupported key PF3"
        // from AbstractModel.writeKey name the constant itself.
        return myName;
    }
}
