/*
 * Drives ConduitVt against a loopback ServerSocket that acts as a telnet host. The host writes its
 * bytes one chunk at a time and the conduit receives after each chunk. Everything the conduit
 * sends back is collected until the socket goes quiet. The tests compare the text the conduit
 * passes on and the exact reply bytes of its option negotiation.
 */
package com.talrorel.telnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConduitVtTest {

    /**
     * These are the telnet command and option codes, with IAC, 255, beginning each command.
     */
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250,
        NOP = 241, SE = 240, ECHO = 1, TTYPE = 24, NAWS = 31, LINEMODE = 34;

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)values[i];
        }
        return b;
    }

    /**
     * Sends the host's bytes one read at a time and returns the text received and the replies.
     */
    private static String[] negotiate(byte[]... host) throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Properties p = new Properties();
            p.setProperty("talrorel.host", "localhost");
            p.setProperty("talrorel.port", String.valueOf(server.getLocalPort()));
            // xterm and 30 rows show up in the replies: the terminal type is sent as XTERM, and
            // the window size as 0,30 for the rows.
            p.setProperty("talrorel.terminal", "xterm");
            p.setProperty("talrorel.rows", "30");
            TalrorelProperties properties = new TalrorelProperties("test", p);
            ConduitVt conduit = new ConduitVt();
            conduit.setProperties(properties);
            conduit.setLogger(new Logger("test", properties));
            conduit.open();
            StringBuilder text = new StringBuilder();
            ByteArrayOutputStream replies = new ByteArrayOutputStream();
            try (Socket socket = server.accept()) {
                // Reading the replies stops once the host has heard nothing for 300 ms, which
                // surfaces as the SocketTimeoutException caught below.
                socket.setSoTimeout(300);
                for (byte[] chunk : host) {
                    socket.getOutputStream().write(chunk);
                    socket.getOutputStream().flush();
                    // The pause keeps each chunk as a separate read on the conduit's side.
                    Thread.sleep(50);
                    // ISO-8859-1 maps each byte to exactly one char, so the bytes come through
                    // unchanged.
                    text.append(new String(conduit.receive(500).getBytes(), "ISO-8859-1"));
                }
                InputStream in = socket.getInputStream();
                try {
                    for (int b; (b = in.read()) != -1; ) {
                        replies.write(b);
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // all replies read
                }
            }
            conduit.close();
            return new String[] {text.toString(), new String(replies.toByteArray(), "ISO-8859-1")};
        }
    }

    @Test
    void answersTheHostsOptionsWithTerminalTypeAndWindowSize() throws Exception {
        String[] result = negotiate(bytes(IAC, DO, TTYPE), bytes(IAC, DO, NAWS),
            bytes(IAC, WILL, ECHO), bytes(IAC, DO, LINEMODE),
            bytes(IAC, SB, TTYPE, 1, IAC, SE), "ok".getBytes());
        assertEquals("ok", result[0]);
        // The expected replies are WILL for TTYPE and NAWS, then the window size 0,80,0,30 (each
        // dimension a two-byte big-endian number), then DO ECHO, WONT LINEMODE, and the type
        // "XTERM" after IS (0) in answer to SEND (1).
        assertArrayEquals(bytes(IAC, WILL, TTYPE, IAC, WILL, NAWS, IAC, SB, NAWS, 0, 80, 0, 30, IAC, SE,
            IAC, DO, ECHO, IAC, WONT, LINEMODE, IAC, SB, TTYPE, 0, 'X', 'T', 'E', 'R', 'M', IAC, SE),
            result[1].getBytes("ISO-8859-1"));
    }

    @Test
    void refusalsAreAcknowledgedAndTwoByteCommandsEndingAReadAreSkipped() throws Exception {
        // DONT is answered with WONT and WONT with DONT. The IAC NOP after 'a' ends that read and
        // is dropped, so the text becomes "ab".
        String[] result = negotiate(bytes(IAC, DONT, NAWS), bytes(IAC, WONT, ECHO),
            bytes('a', IAC, NOP), bytes('b'));
        assertEquals("ab", result[0]);
        assertArrayEquals(bytes(IAC, WONT, NAWS, IAC, DONT, ECHO), result[1].getBytes("ISO-8859-1"));
    }
}
