package com.talrorel.tn3270;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.Key;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 3270 data stream parser, field navigation, the inbound Read Modified and the TN3270
 * negotiation.
 */
class Model3270Test {

    /** SBA to a 12-bit address: row 1 column 0 is 80 = 0x01 0x10, coded C1 50. */
    private static final byte[] SBA_80 = {0x11, (byte)0xC1, 0x50};

    private static Model3270 model() throws Exception {
        TalrorelProperties properties = new TalrorelProperties("m3270test", new Properties());
        Model3270 model = new Model3270(properties, new Logger("m3270test", properties));
        model.init();
        return model;
    }

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.write((Integer)part);
            } else if (part instanceof String) {
                out.writeBytes(((String)part).getBytes(java.nio.charset.Charset.forName("Cp037")));
            } else {
                out.writeBytes((byte[])part);
            }
        }
        return out.toByteArray();
    }

    @Test
    void ordersAddressesAndAttributes() throws Exception {
        Model3270 model = model();
        model.process(bytes(0xF5, 0x06, 0x1D, 0x60, "NAME", SBA_80, 0x29, 2, 0xC0, 0x4C, 0x41, 0xF1,
            "PW", 0x13, 0x11, 0x00, 0xA0, 0x3C, 0x00, 0xA5, "*", 0x11, 0x07, 0x7F, 0x1D, 0xF0, 0x05,
            "X"));
        assertEquals(0x20, model.fieldAttribute(new int[] {0}));
        assertEquals(0x0C, model.fieldAttribute(new int[] {80}));
        assertEquals(0x30, model.fieldAttribute(new int[] {1919}));
        assertEquals(" NAME", new String(model.readChars(0, 5)));
        assertEquals("     ", new String(model.readChars(80, 5)), "a hidden field reads as blanks");
        assertEquals(" XW", new String(model.readChars(80, 3, true)), "PT to the input field");
        assertEquals("*****", new String(model.readChars(160, 5, true)), "RA up to 165 (14-bit address)");
        assertEquals(' ', model.readChars(165, 1)[0]);
        assertEquals(83, model.getCursor());
        assertFalse(model.isLocked(), "WCC keyboard restore");
        assertEquals(1, model.readAlarmCount(), "WCC sound alarm");
        model.process(bytes(0xF1, 0x00, SBA_80, 0x2C, 1, 0xC0, 0x40, "QQ", 0x11, 0x00, 0x00, 0x12,
            0x00, 0xA2));
        assertEquals(0x00, model.fieldAttribute(new int[] {80}), "MF");
        assertEquals(" NAME", new String(model.readChars(0, 5)), "EUA leaves the protected field");
        assertEquals("  ***", new String(model.readChars(160, 5)), "EUA up to 162");
        model.process(bytes(0x6F));
        assertEquals("     ", new String(model.readChars(160, 5)), "EAU empties the input field");
        assertEquals(81, model.getCursor());
    }

    @Test
    void fieldNavigation() throws Exception {
        Model3270 model = model();
        // protected 0, input 10, protected 20, input 30, zero-length input 40 before protected 41
        model.process(bytes(0xF5, 0x02, 0x1D, 0x60, 0x11, 0x40, 0x4A, 0x1D, 0x40, 0x11, 0x40, 0xD4,
            0x1D, 0x60, 0x11, 0x40, 0x5E, 0x1D, 0x40, 0x11, 0x40, 0xE8, 0x1D, 0x40, 0x1D, 0x60));
        int[] p = {-1};
        int count = 0;
        while (model.nextField(p) != 0) {
            count++;
        }
        assertEquals(6, count);
        p[0] = 15;
        assertEquals(1, model.nextInputField(p));
        assertEquals(30, p[0], "the next input field");
        p[0] = 35;
        assertEquals(1, model.nextInputField(p));
        assertEquals(10, p[0], "wraps and skips the empty field");
        p[0] = 10;
        assertEquals(1, model.previousInputField(p));
        assertEquals(30, p[0], "the input field before, wrapping");
        model.home();
        assertEquals(11, model.getCursor());
        assertTrue(model.isFieldStart(20));
        assertEquals(-1, model.fieldAttribute(new int[] {21}));
        assertFalse(model.handlesKey(Key.TAB));
        assertTrue(model.handlesKey(Key.PF7));
    }

    @Test
    void extendedAttributes() throws Exception {
        Model3270 model = model();
        // 0 SFE protected red underscore, "AB", SA yellow, SA reverse, "C", SA reset, "D",
        // SA blink, "E", 6 SF, "F"
        model.process(bytes(0xF5, 0x02, 0x29, 3, 0xC0, 0x60, 0x42, 0xF2, 0x41, 0xF4, "AB", 0x28,
            0x42, 0xF6, 0x28, 0x41, 0xF2, "C", 0x28, 0, 0, "D", 0x28, 0x41, 0xF1, "E", 0x1D, 0x40,
            "F"));
        assertEquals(0x20, model.fieldAttribute(new int[] {0}));
        assertEquals(0x42, model.extendedAttribute(1), "SFE red, underscore");
        assertEquals(0x26, model.extendedAttribute(3), "SA yellow, reverse");
        assertEquals(0x42, model.extendedAttribute(4), "SA 0 resets to the field's");
        assertEquals(0x12, model.extendedAttribute(5), "SA blink on the field's red");
        assertEquals(0, model.extendedAttribute(7), "a field start ends the SA");
        model.process(bytes(0xF1, 0x00, 0x11, 0x40, 0xC6, 0x2C, 1, 0x42, 0xF1));
        assertEquals(0x01, model.extendedAttribute(7), "MF blue");
        model.process(bytes(0xF5, 0x02, "X"));
        assertTrue(model.retreatScreen());
        assertEquals(0x26, model.extendedAttribute(3), "kept in the history");
    }

    @Test
    void showHiddenFieldsAndAutoTab(@TempDir Path dir) throws Exception {
        // input field 0, protected field 4, hidden input field 10 holding "PW"
        Path file = dir.resolve("host.trace");
        Files.write(file, bytes(0xF5, 0x02, 0x1D, 0x40, 0x11, 0x40, 0xC4, 0x1D, 0x60, 0x11, 0x40,
            0x4A, 0x1D, 0x4C, "PW", 0xFF, 0xEF));
        TalrorelProperties properties = new TalrorelProperties("m3270test", new Properties());
        Model3270 model = new Model3270(properties, new Logger("m3270test", properties));
        model.loadFile(file.toString());
        assertEquals("  ", new String(model.readData(11, 2)));
        properties.set("showHiddenFields", "true");
        assertEquals("PW", new String(model.readData(11, 2)));
        model.setCursor(1);
        model.writeText("ABC");
        assertEquals(4, model.getCursor(), "no auto tab by default");
        properties.set("talrorel.emulator.autoTab", "true");
        model.setCursor(1);
        model.writeText("AB");
        assertEquals(3, model.getCursor());
        model.writeText("C");
        assertEquals(11, model.getCursor(), "auto tab to the next input field");
    }

    private static byte[] read(InputStream in, int length) throws Exception {
        byte[] b = in.readNBytes(length);
        assertEquals(length, b.length);
        return b;
    }

    @Test
    void negotiationAndReadModified() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TalrorelProperties properties = new TalrorelProperties("m3270test", new Properties());
            properties.set("talrorel.host", "localhost");
            properties.set("talrorel.port", String.valueOf(server.getLocalPort()));
            properties.set("talrorel.terminal", "IBM-3278-4");
            properties.set("talrorel.rfc1646", "true");
            properties.set("deviceName", "LU7");
            Model3270 model = new Model3270(properties, new Logger("m3270test", properties));
            Throwable[] failure = new Throwable[1];
            Thread host = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    out.write(new byte[] {-1, -3, 40, -1, -3, 24});
                    assertArrayEquals(new byte[] {-1, -4, 40, -1, -5, 24}, read(in, 6));
                    out.write(new byte[] {-1, -6, 24, 1, -1, -16, -1, -3, 25, -1, -5, 0});
                    assertEquals("\u00ff\u00fa\u0018\u0000IBM-3278-4@LU7\u00ff\u00f0\u00ff\u00fb\u0019"
                        + "\u00ff\u00fd\u0000", new String(read(in, 26), "ISO-8859-1"));
                    out.write(bytes(0x7E, 0x42, 0x1D, 0x60, "ID", 0x1D, 0x40, 0x13, 0x11, 0x40, 0x4A,
                        0x1D, 0x60, 0xFF, 0xEF));
                    out.flush();
                    // ENTER: AID, cursor 6, SBA 4 and the data; NULs are left out.
                    assertArrayEquals(bytes(0x7D, 0x40, 0xC6, 0x11, 0x40, 0xC4, "AB", 0xFF, 0xEF),
                        read(in, 10));
                    out.write(new byte[] {(byte)0xF1, 0x02, -1, -17});
                    out.flush();
                    assertArrayEquals(bytes(0x6C, 0xFF, 0xEF), read(in, 3), "PA1 is a short read");
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            host.start();
            model.connect();
            assertEquals(43, model.getHeight(), "the alternate size of a 3278-4");
            assertEquals(" ID ", new String(model.readChars(0, 4)));
            model.writeText("AB");
            model.writeKey(Key.ENTER);
            assertTrue(model.isLocked());
            assertTrue(model.waitForUnlock(2000));
            model.writeKey(Key.PA1);
            host.join(2000);
            model.abort();
            if (failure[0] != null) {
                throw new AssertionError(failure[0]);
            }
        }
    }
}
