/*
 * Two tests run Session3270 end to end. One talks to a TN3270 host process that StandInHost starts
 * on a free port, and the other replays a byte record that the session reads through a "file:"
 * host property. Each test opens a session, reads the screen, fields and features, writes fields
 * and keys, and checks both the results and the error codes of any TalrorelException. The steps
 * within each test depend on order: the cursor reported after ENTER comes from an earlier failed
 * write, and previousScreen and nextScreen move through the PF24 and CLEAR screens that came
 * before.
 */
package com.talrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.ui.FeatureHelper;
import com.talrorel.util.TalrorelException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A 3270 session against the stand-in host (stubs/Tn3270Host.java), and a recorded host.
 */
class Session3270Test {

    /**
     * The host's replies are checked on the bottom row, whose index is the session height minus
     * one, with blanks trimmed.
     */
    private static String lastRow(Session3270 session) throws Exception {
        return session.readScreen()[session.getHeight() - 1].trim();
    }

    @Test
    void sessionAgainstStandInHost() throws Exception {
        // The "--once" argument is passed after the port, and try-with-resources destroys the host
        // process even when an assertion fails.
        try (StandInHost host = new StandInHost("--once")) {
            Properties properties = new Properties();
            properties.setProperty("talrorel.host", "localhost");
            properties.setProperty("talrorel.port", String.valueOf(host.port));
            properties.setProperty("talrorel.terminal", "IBM-3278-5-E");
            Session3270 session = new Session3270("s3270test", properties);
            session.open("LU42");
            assertEquals("connected TN3270E type=IBM-3278-5 device=LU42", host.next());
            // A 3278 model 5 terminal has 27 rows of 132 columns.
            assertEquals(132, session.getWidth());
            assertEquals(27, session.getHeight());
            Field[] fields = session.readFields();
            assertEquals(9, fields.length);
            // A second readFields call must give equal fields, so this also tests equals and
            // hashCode on Field.
            assertTrue(new HashSet<>(List.of(fields)).containsAll(List.of(session.readFields())));
            assertFalse(fields[2].isProtected());
            assertFalse(fields[5].isVisible());
            int[] features = session.readFeatures();
            assertEquals(FeatureHelper.COLOR_YELLOW + 1, FeatureHelper.getForeground(features[1]));
            // The features array is indexed by row times width plus column, so this is row 5,
            // column 1.
            assertTrue(FeatureHelper.isReverse(features[5 * 132 + 1]), "PF3=END by SA");
            session.writeField(3, 1, "ALICE");
            session.writeField(6, 1, "PW");
            TalrorelException e = assertThrows(TalrorelException.class, () -> session.writeField(2, 1, "X"));
            assertEquals(10, e.getError());
            // The screen has only 9 fields, so field 10 does not exist.
            e = assertThrows(TalrorelException.class, () -> session.writeField(10, 1, "X"));
            assertEquals(12, e.getError());
            int[] offset = new int[1];
            int[] length = new int[1];
            // Position 281 (row 2, column 17) lies in field 3 at offset 3, and that field is 9
            // long.
            assertEquals(3, session.getPositionField(2 * 132 + 17, offset, length));
            assertEquals(3, offset[0]);
            assertEquals(9, length[0]);
            // The checksum is taken before ENTER and compared after the reply, which shows the
            // reply kept the field layout.
            long crc = session.getCrc32();
            // The failed write into field 2 left the cursor at its offset 1, row 2 column 1.
            session.writeKey(Key.ENTER);
            assertTrue(session.waitForField(9, 1, "AID=ENTER", 5000));
            assertEquals("AID=ENTER CURSOR=2,1 USER=ALICE PASSWORD=2", lastRow(session));
            assertEquals(crc, session.getCrc32(), "the same layout");
            session.writeKey(Key.PF24);
            assertTrue(session.waitForField(9, 1, "AID=PF24 ", 5000));
            session.writeKey(Key.CLEAR);
            assertTrue(session.waitForField(9, 1, "AID=CLEAR", 5000));
            // Stepping back shows the PF24 screen, and stepping forward returns to the CLEAR
            // screen.
            assertTrue(session.previousScreen());
            assertEquals("AID=PF24 CURSOR=2,15", lastRow(session));
            assertFalse(session.isKeyboardUnlocked(), "an old screen is read only");
            assertTrue(session.nextScreen());
            assertEquals("AID=CLEAR", lastRow(session));
            session.writeKey(Key.PF3);
            e = assertThrows(TalrorelException.class, () -> session.waitForChange(5000));
            assertEquals(16, e.getError());
            session.abort();
        }
    }

    @Test
    void recordedHostAndEraseEof(@TempDir Path dir) throws Exception {
        // Erase Write: "ABC" at 0, a protected field at 10, an input field whose attribute is the
        // last position and holds the cursor.
        byte[] record = {(byte)0xF5, 0x02, (byte)0xC1, (byte)0xC2, (byte)0xC3, 0x11, 0x00, 0x0A,
            0x1D, 0x60, 0x11, 0x07, 0x7F, 0x13, 0x1D, 0x40, (byte)0xFF, (byte)0xEF};
        // Because the host property holds a "file:" path, the session reads the recorded bytes
        // instead of a connection.
        Path file = dir.resolve("host.trace");
        Files.write(file, record);
        Properties properties = new Properties();
        properties.setProperty("talrorel.host", "file:" + file);
        Session3270 session = new Session3270("s3270test", properties);
        session.open();
        assertEquals("ABC", session.readField(2, 1, 3));
        session.writeKey(Key.ERASE_EOF);
        assertEquals("   ", session.readField(2, 1, 3));
        // Row times 80 plus column gives 1919 (row 23, column 79), the last position of an 80 by
        // 24 screen.
        assertEquals(1919, session.readCursorLocation().getRow() * 80 + session.readCursorLocation().getColumn());
        session.writeKey(Key.TAB);
        session.writeString("XY");
        // The third character stays blank from ERASE_EOF.
        assertEquals("XY ", session.readField(2, 1, 3));
        // Inserting into the protected field fails as typing there does.
        session.writeKey(Key.INSERT);
        session.writeCursor(0, 12);
        TalrorelException e = assertThrows(TalrorelException.class, () -> session.writeString("Z"));
        // This is the same code that writeField into field 2 gave.
        assertEquals(10, e.getError());
        session.abort();
    }
}
