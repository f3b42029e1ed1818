package com.talrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.talrorel.ui.SwingVt;
import com.talrorel.util.TalrorelException;

import java.awt.GraphicsEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionVtTest {

    private static SessionVt session(String host, int port) throws TalrorelException {
        Properties properties = new Properties();
        properties.setProperty("talrorel.host", host);
        properties.setProperty("talrorel.port", String.valueOf(port));
        return new SessionVt("test", properties);
    }

    private static String screen(AbstractSession session) throws TalrorelException {
        return String.join("\n", session.readScreen());
    }

    @Test
    void typesACommandAndReadsItsOutputFromATelnetHost() throws Exception {
        try (VtHost host = new VtHost()) {
            SessionVt session = session("localhost", host.port);
            session.open();
            assertTrue(session.waitForPosition(0, 0, "#", 5000), screen(session));
            session.writeString("echo hello-$((6*7))");
            session.writeKey(Key.ENTER);
            for (int i = 0; i < 50 && !screen(session).contains("\nhello-42"); i++) {
                session.waitForChange(100);
            }
            assertEquals("hello-42", session.readScreen()[1].trim());
            assertTrue(session.waitForCursor(session.createLocation(2, 2), 2000),
                session.readCursorLocation().toString());
            session.writeString("printf '\\033[1mB\\033[0m'");
            session.writeKey(Key.ENTER);
            assertTrue(session.waitForPosition(3, 0, "B", 2000), screen(session));
            assertNotEquals(session.getAttributeForPosition(2, 0),
                session.getAttributeForPosition(3, 0));
            session.abort();
        }
    }

    /**
     * The window repaints on each wait and reads the lock through waitForUnlock(0) again.
     */
    @Test
    void aSessionWithItsWindowWaitsAndPaints() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (VtHost host = new VtHost()) {
            SessionVt session = session("localhost", host.port);
            session.getProperties().set("window", "true");
            session.open();
            assertTrue(session.waitForPosition(0, 0, "#", 5000), screen(session));
            assertTrue(session.waitForUnlock(1000));
            SwingVt window = (SwingVt) session.myUi;
            assertTrue(window.isShowing());
            session.abort();
            window.dispose();
        }
    }

    @Test
    void aPortNobodyListensOnGivesError1() throws Exception {
        TalrorelException e = assertThrows(TalrorelException.class,
            () -> session("localhost", 1).open());
        assertEquals(1, e.getError());
        e = assertThrows(TalrorelException.class, () -> session("no.such.host.invalid", 23).open());
        assertEquals(1, e.getError());
    }

    private static SessionVt replay(Path dir, String stream) throws Exception {
        Path file = Files.createTempFile(dir, "host", ".bin");
        Files.write(file, stream.getBytes(StandardCharsets.ISO_8859_1));
        SessionVt session = session("file:" + file, 0);
        session.open();
        while (session.waitForChange(100)) {
            // replay the whole file
        }
        return session;
    }

    /**
     * Replays a host stream with cursor moves (a reverse index on the top row keeps its column),
     * erases (to the cursor including its cell), the British set, a scroll region and attributes.
     */
    @Test
    void replaysARecordedHostStream(@TempDir Path dir) throws Exception {
        SessionVt session = replay(dir, "garbage\u001b[2J\u001b[1;6H\u001bMQ\u001b[H"
            + "row0\u001b[1;3H\u001b[1J\r\n\u001b[1mbold\u001b[0m\r\n"
            + "\u001b[5;10HAt\u001b[3;1Hxxxxx\u001b[3;3H\u001b[K\u001b[6;1H\u000e#@\u000f"
            + "\u001b[15;1HXXXXYYYY\u001b[15;4H\u001b[1K"
            + "\u001b[10;1Htop\r\n\u001b[11;1Hmid\u001b[13;1Hbelow\u001b[10;12r\u001b[12;1H\n"
            + "\u001b[24;80H");
        String[] rows = session.readScreen();
        assertEquals("   0 Q", rows[0].stripTrailing());
        assertEquals("\u00a3@", rows[5].trim());
        assertEquals("bold", rows[1].trim());
        assertEquals("xx", rows[2].trim());
        assertEquals("         At", rows[4].stripTrailing());
        assertEquals("mid", rows[9].trim());
        assertEquals("", rows[10].trim());
        assertEquals("below", rows[12].trim());
        assertEquals("    YYYY", rows[14].stripTrailing());
        assertNotEquals(session.getAttributeForPosition(0, 0), session.getAttributeForPosition(1, 0));
        assertEquals(session.createLocation(23, 79), session.readCursorLocation());
        assertTrue(new HashSet<>(List.of(session.readCursorLocation())).contains(session.createLocation(23, 79)));

        // At 132 columns the whole screen scrolls; back at 80 the cursor is home.
        session = replay(dir, "\u001b[?3h\u001b[23;1Hone\r\n\u001b[24;1Hlast\r\nnew");
        rows = session.readScreen();
        assertEquals(132, rows[0].length());
        assertEquals("one last new", rows[21].trim() + " " + rows[22].trim() + " " + rows[23].trim());
        session = replay(dir, "\u001b[?3h\u001b[24;100H\u001b[?3lX");
        assertEquals("X", session.readScreen()[0].trim());
    }
}
