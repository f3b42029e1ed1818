package com.talrorel.ui;

import com.talrorel.Key;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.Util;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.KeyStroke;

/**
 * Reads a keymap into the key map of a screen. A keymap has one entry a line:
 *
 * <pre>
 * # comment
 * [left|right|numpad|standard] keystroke = action
 * </pre>
 *
 * The keystroke is written as {@link KeyStroke#getKeyStroke(String)} reads it, e.g.
 * "ctrl pressed F", "shift F1" or "pressed PAUSE"; a leading location word makes the entry hold
 * for that key location only, e.g. "right ctrl pressed CONTROL". The action is the name of a key,
 * e.g. ENTER, PF7 or ERASE_EOF, or a text in double quotes that is typed; in the text a backslash
 * takes the next character as it is, or with u and four hex digits gives that character. Blank
 * lines and lines starting with # are skipped; an entry replaces an earlier one for the same
 * keystroke.
 */

public final class KeymapParser {

    private static final String[] LOCATIONS = {"standard", "left", "right", "numpad"};

    /**
     * LOCATION_CODES[i] is the code for LOCATIONS[i], so both arrays must keep the same order.
     */
    private static final int[] LOCATION_CODES = {KeyEvent.KEY_LOCATION_STANDARD,
        KeyEvent.KEY_LOCATION_LEFT, KeyEvent.KEY_LOCATION_RIGHT, KeyEvent.KEY_LOCATION_NUMPAD};

    private KeymapParser() {
    }

    /**
     * Read the keymap file into the key map. An empty name reads nothing.
     */

    public static void readKeymapFile(String fileName, LinkedHashMap<KeyStroke, KeyAction> keyMap)
        throws TalrorelException {
        // An empty name leaves the key map unchanged, so no file is opened.
        if (Util.isEmpty(fileName)) {
            return;
        }
        try (InputStream in = new FileInputStream(fileName)) {
            readKeymap(in, keyMap);
        } catch (IOException e) {
            throw new TalrorelException(1, "Cannot read keymap " + fileName, e);
        }
    }

    /**
     * Read a keymap into the key map.
     */

    public static void readKeymap(InputStream in, LinkedHashMap<KeyStroke, KeyAction> keyMap)
        throws TalrorelException {
        // A null stream is reported as a keymap not found, not as a failure inside the reader.
        if (in == null) {
            throw new TalrorelException(1, "Keymap not found");
        }
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        int number = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and comment lines are counted too, so error messages give the line of the
                // file.
                number++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The first '=' splits the line. A quoted action may hold '=', e.g. "a=b", but a
                // keystroke may not.
                int equals = line.indexOf('=');
                if (equals < 0) {
                    throw error(number, "no '='");
                }
                String stroke = line.substring(0, equals).trim();
                String action = line.substring(equals + 1).trim();
                int location = 0;
                // Only the first word is checked as a location. If it is not one, the whole stroke
                // goes to KeyStroke and the location stays 0, as for "ctrl pressed F".
                int space = stroke.indexOf(' ');
                if (space > 0) {
                    for (int i = 0; i < LOCATIONS.length; i++) {
                        if (LOCATIONS[i].equals(stroke.substring(0, space))) {
                            location = LOCATION_CODES[i];
                            stroke = stroke.substring(space + 1).trim();
                        }
                    }
                }
                // getKeyStroke returns null for text it cannot read, not an exception.
                KeyStroke keyStroke = KeyStroke.getKeyStroke(stroke);
                if (keyStroke == null) {
                    throw error(number, "invalid keystroke " + stroke);
                }
                KeyAction keyAction = parseAction(number, action);
                keyAction.setLocation(location);
                // Removed first, so the entry moves to the end of the Keyboard Mapping list.
                keyMap.remove(keyStroke);
                keyMap.put(keyStroke, keyAction);
            }
        } catch (IOException e) {
            throw new TalrorelException(1, "Cannot read keymap", e);
        }
    }

    /**
     * Quoted text gives a symbol action. Anything else must be a key name, compared ignoring case.
     */
    private static KeyAction parseAction(int number, String action) throws TalrorelException {
        if (action.startsWith("\"")) {
            // A lone '"' has length 1 and is rejected, since its only quote cannot open and close
            // the text.
            if (action.length() < 2 || !action.endsWith("\"")) {
                throw error(number, "unterminated text " + action);
            }
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < action.length() - 1; i++) {
                char c = action.charAt(i);
                // A backslash just before the closing quote has nothing to escape and is kept as a
                // backslash.
                if (c == '\\' && i + 1 < action.length() - 1) {
                    c = action.charAt(++i);
                    if (c == 'u') {
                        if (i + 4 >= action.length() - 1) {
                            throw error(number, "invalid \\u in " + action);
                        }
                        try {
                            c = (char) Integer.parseInt(action.substring(i + 1, i + 5), 16);
                        } catch (NumberFormatException e) {
                            throw error(number, "invalid \\u in " + action);
                        }
                        // Skips the four digits, so the loop resumes after them.
                        i += 4;
                    }
                }
                text.append(c);
            }
            // Two quotes with nothing between them are rejected.
            if (text.length() == 0) {
                throw error(number, "empty text");
            }
            // The text is both the symbol that is sent and the description that is shown.
            return new KeyAction(text.toString(), text.toString());
        }
        // Ids 0 to MAX_ID - 1 are searched, skipping those without a key. The first name that
        // matches wins.
        for (int id = 0; id < Key.MAX_ID; id++) {
            Key key = Key.find(id);
            if (key != null && key.toString().equalsIgnoreCase(action)) {
                // Local keys make the cursor blink again, as the built-in local keys do.
                return key.isWaitKey() ? new KeyAction(key)
                    : new KeyAction(key, KeyAction.BLINK_ACTION);
            }
        }
        throw error(number, "unknown key " + action);
    }

    private static TalrorelException error(int number, String text) {
        return new TalrorelException(1, "Keymap line " + number + ": " + text);
    }
}
