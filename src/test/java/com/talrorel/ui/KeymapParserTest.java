/*
 * Feeds keymap text through KeymapParser.readKeymap into a map that already holds two entries,
 * ENTER to Key.ENTER and F1 to Key.PF1, then checks which entries the text replaces, which it
 * leaves alone, where new keys land in order, and how location words and quoted symbols are read.
 * Errors go through errorLine, which expects error code 1 and takes the line number out of the
 * message. readKeymapFile is checked on null, empty, missing and real paths, and the bundled
 * extra.keymap resource is read on top of the same map.
 */
package com.talrorel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.Key;
import com.talrorel.util.LinkedHashMap;
import com.talrorel.util.TalrorelException;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the keymap format.
 */
class KeymapParserTest {

    /**
     * The two entries put in first let a test tell an entry the text replaced from one it left
     * untouched. readKeymap fills the given map in place and returns nothing, so the map itself is
     * returned.
     */
    private static LinkedHashMap<KeyStroke, KeyAction> read(String text) throws TalrorelException {
        LinkedHashMap<KeyStroke, KeyAction> map = new LinkedHashMap<KeyStroke, KeyAction>();
        map.put(KeyStroke.getKeyStroke("pressed ENTER"), new KeyAction(Key.ENTER));
        map.put(KeyStroke.getKeyStroke("pressed F1"), new KeyAction(Key.PF1));
        KeymapParser.readKeymap(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), map);
        return map;
    }

    private static int errorLine(String text) {
        TalrorelException e = assertThrows(TalrorelException.class, () -> read(text));
        assertEquals(1, e.getError());
        return Integer.parseInt(e.getText().replaceAll("^Keymap line (\\d+):.*", "$1"));
    }

    @Test
    void entriesReplaceKeysAndMoveToTheEnd() throws Exception {
        // The comment line and the blank line are skipped, spaces around the entry and around "="
        // are dropped, and the lower-case "pf13" is still taken as Key.PF13.
        LinkedHashMap<KeyStroke, KeyAction> map = read(
            "# comment\n\n  pressed ENTER = NEWLINE  \nshift pressed F1=pf13\nctrl pressed E = pa1\n");
        KeyAction enter = map.get(KeyStroke.getKeyStroke("pressed ENTER"));
        assertSame(Key.NEWLINE, enter.getKey());
        assertEquals(KeyAction.BLINK_ACTION, enter.getAction(), "a local key blinks the cursor");
        assertSame(Key.PF13, map.get(KeyStroke.getKeyStroke("shift pressed F1")).getKey());
        assertSame(Key.PA1, map.get(KeyStroke.getKeyStroke("ctrl pressed E")).getKey());
        assertEquals(0, map.get(KeyStroke.getKeyStroke("ctrl pressed E")).getAction(), "an AID waits");
        assertSame(Key.PF1, map.get(KeyStroke.getKeyStroke("pressed F1")).getKey(), "untouched");
        // Two keys were there before and two new ones are read, so the map holds four, and ctrl E,
        // the last entry read, sits at index 3.
        assertEquals(KeyStroke.getKeyStroke("ctrl pressed E"), new ArrayList<KeyStroke>(map.keySet()).get(3));
    }

    @Test
    void locationWordAndQuotedText() throws Exception {
        LinkedHashMap<KeyStroke, KeyAction> map = read(
            "right ctrl pressed CONTROL = ENTER\nnumpad pressed ADD = \"+\"\n"
                + "alt pressed C = \"\\u00a2 \\\"x\\\\\"\n");
        // The location word is not part of the keystroke; it is kept on the action, so the lookup
        // uses the keystroke without it.
        KeyAction right = map.get(KeyStroke.getKeyStroke("ctrl pressed CONTROL"));
        assertEquals(KeyEvent.KEY_LOCATION_RIGHT, right.getLocation());
        assertSame(Key.ENTER, right.getKey());
        KeyAction plus = map.get(KeyStroke.getKeyStroke("pressed ADD"));
        assertEquals(KeyEvent.KEY_LOCATION_NUMPAD, plus.getLocation());
        // A quoted value makes a symbol action, which has no Key.
        assertNull(plus.getKey());
        assertEquals("+", plus.getSymbol());
        KeyAction cent = map.get(KeyStroke.getKeyStroke("alt pressed C"));
        assertEquals("\u00a2 \"x\\", cent.getSymbol());
        assertEquals(cent.getSymbol(), cent.toString());
        // An entry that no location word set has location 0.
        assertEquals(0, map.get(KeyStroke.getKeyStroke("pressed F1")).getLocation());
    }

    @Test
    void errorsNameTheLine() {
        assertEquals(2, errorLine("pressed F2 = PF2\npressed F3 PF3\n"));
        assertEquals(1, errorLine("pressed NOSUCHKEY = PF3"));
        assertEquals(3, errorLine("#\n\npressed F4 = PF99"));
        assertEquals(1, errorLine("pressed F5 = \"unterminated"));
        assertEquals(1, errorLine("pressed F6 = \"\""));
        assertEquals(1, errorLine("pressed F7 = \"\\u00g1\""));
    }

    @Test
    void keymapFilesAndTheExtraKeymap(@TempDir Path dir) throws Exception {
        LinkedHashMap<KeyStroke, KeyAction> map = new LinkedHashMap<KeyStroke, KeyAction>();
        // A null or empty path reads nothing and does not throw, but a path to a file that is not
        // there throws error 1.
        KeymapParser.readKeymapFile(null, map);
        KeymapParser.readKeymapFile("", map);
        assertTrue(map.isEmpty());
        TalrorelException e = assertThrows(TalrorelException.class,
            () -> KeymapParser.readKeymapFile(dir.resolve("missing.keymap").toString(), map));
        assertEquals(1, e.getError());
        Path file = dir.resolve("user.keymap");
        Files.writeString(file, "pressed F12 = CLEAR\n");
        KeymapParser.readKeymapFile(file.toString(), map);
        assertSame(Key.CLEAR, map.get(KeyStroke.getKeyStroke("pressed F12")).getKey());

        // The resource is found next to the UserInterface class. It must map ENTER to NEWLINE and
        // right ctrl to some action.
        KeymapParser.readKeymap(UserInterface.class.getResourceAsStream("extra.keymap"), map);
        assertSame(Key.NEWLINE, map.get(KeyStroke.getKeyStroke("pressed ENTER")).getKey());
        assertEquals(KeyEvent.KEY_LOCATION_RIGHT,
            map.get(KeyStroke.getKeyStroke("ctrl pressed CONTROL")).getLocation());
    }
}
