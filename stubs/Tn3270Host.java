/*
 * A stand-in TN3270 host for the tests and the examples, in place of a mainframe host.
 * Run: java stubs/Tn3270Host.java PORT [--once]   (listens on localhost only)
 *
 * It negotiates TN3270E (device type, device name, no functions) or, when the terminal refuses
 * TN3270E, TN3270 (terminal type, EOR, BINARY). It asks the terminal for its screen size with a
 * Read Partition Query, then sends a logon-like screen (Erase Write Alternate) with two input
 * fields, user and password (hidden), its title in yellow (SFE) and PF3=END in reverse
 * video (SA). Each answer screen is built from what the terminal sent: the AID, the cursor
 * address and the modified fields. PF3 ends the session.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class Tn3270Host {

    static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253, EOR = 239;
    static final int TERMINAL_TYPE = 24, OPT_EOR = 25, BINARY = 0, TN3270E = 40;
    static final Charset EBCDIC = Charset.forName("Cp037");
    static final int[] CODES = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};

    static final int[] PF = {0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B,
        0x7C, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C};

    final InputStream in;
    final OutputStream out;
    boolean tn3270e;
    int rows = 24, columns = 80;

    Tn3270Host(Socket socket) throws IOException {
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public static void main(String[] args) throws Exception {
        boolean once = args.length > 1 && args[1].equals("--once");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5,
                InetAddress.getLoopbackAddress())) {
            System.out.println("listening " + server.getLocalPort());
            do {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> {
                    try (socket) {
                        new Tn3270Host(socket).run();
                    } catch (Exception ex) {
                        System.out.println("closed: " + ex);
                    }
                });
                thread.start();
                if (once) {
                    thread.join();
                }
            } while (!once);
        }
    }

    /** One telnet unit: a record (IAC EOR), a subnegotiation, or a command and option. */
    int[] command = new int[2];

    byte[] read() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("terminal closed");
            }
            if (b != IAC) {
                data.write(b);
                continue;
            }
            b = in.read();
            if (b == IAC) {
                data.write(b);
            } else if (b == EOR) {
                command[0] = EOR;
                return data.toByteArray();
            } else if (b == SB) {
                ByteArrayOutputStream sub = new ByteArrayOutputStream();
                for (int c = in.read(); c != IAC || (c = in.read()) != SE; c = in.read()) {
                    sub.write(c);
                }
                command[0] = SB;
                return sub.toByteArray();
            } else if (b >= WILL) {
                command[0] = b;
                command[1] = in.read();
                return null;
            } else {
                command[0] = b;
                return null;
            }
        }
    }

    void send(int... bytes) throws IOException {
        for (int b : bytes) {
            out.write(b);
        }
        out.flush();
    }

    void sendRecord(ByteArrayOutputStream record) throws IOException {
        if (tn3270e) {
            out.write(new byte[5]);
        }
        for (byte b : record.toByteArray()) {
            out.write(b);
            if ((b & 0xFF) == IAC) {
                out.write(IAC);
            }
        }
        send(IAC, EOR);
    }

    void negotiate() throws IOException {
        send(IAC, DO, TN3270E);
        read();
        String type = "?", device = "-";
        if (command[0] == WILL && command[1] == TN3270E) {
            send(IAC, SB, TN3270E, 8, 2, IAC, SE);
            byte[] sub = read();
            // DEVICE-TYPE REQUEST type [CONNECT name]
            String request = new String(sub, 3, sub.length - 3, "US-ASCII");
            int connect = request.indexOf(1);
            type = connect < 0 ? request : request.substring(0, connect);
            device = connect < 0 ? "TCP00001" : request.substring(connect + 1);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(new byte[] {(byte)IAC, (byte)SB, TN3270E, 2, 4});
            answer.write((type + "\u0001" + device).getBytes("US-ASCII"));
            answer.write(new byte[] {(byte)IAC, (byte)SE, (byte)IAC, (byte)SB, TN3270E, 3, 7,
                (byte)IAC, (byte)SE});
            out.write(answer.toByteArray());
            out.flush();
            read();
            tn3270e = true;
        } else {
            send(IAC, DO, TERMINAL_TYPE);
            read();
            send(IAC, SB, TERMINAL_TYPE, 1, IAC, SE);
            byte[] sub = read();
            type = new String(sub, 2, sub.length - 2, "US-ASCII");
            send(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
            for (int i = 0; i < 4; i++) {
                read();
            }
        }
        System.out.println("connected " + (tn3270e ? "TN3270E" : "TN3270") + " type=" + type
            + " device=" + device);
        // Read Partition Query; the Usable Area reply gives the screen size.
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        query.write(new byte[] {(byte)0xF3, 0, 5, 1, (byte)0xFF, 2});
        sendRecord(query);
        byte[] reply = record();
        for (int i = 1; i + 3 < reply.length; ) {
            int length = ((reply[i] & 0xFF) << 8) | (reply[i + 1] & 0xFF);
            if ((reply[i + 3] & 0xFF) == 0x81) {
                columns = ((reply[i + 6] & 0xFF) << 8) | (reply[i + 7] & 0xFF);
                rows = ((reply[i + 8] & 0xFF) << 8) | (reply[i + 9] & 0xFF);
            }
            i += Math.max(length, 1);
        }
        System.out.println("screen " + rows + "x" + columns);
    }

    /** The next 3270 record, answering any telnet command that comes before it. */
    byte[] record() throws IOException {
        while (true) {
            byte[] data = read();
            if (command[0] == EOR) {
                return tn3270e ? java.util.Arrays.copyOfRange(data, 5, data.length) : data;
            }
            if (command[0] == 244) { // Interrupt Process: the attention key
                return new byte[] {0};
            }
        }
    }

    static void address(ByteArrayOutputStream b, int address) {
        b.write(CODES[(address >> 6) & 0x3F]);
        b.write(CODES[address & 0x3F]);
    }

    static int address(byte b1, byte b2) {
        return (b1 & 0xC0) == 0 ? ((b1 & 0x3F) << 8) | (b2 & 0xFF)
            : ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    /** SBA to row and column, SF with the attribute, then the text. */
    void field(ByteArrayOutputStream b, int row, int column, int attribute, String text) {
        b.write(0x11);
        address(b, row * columns + column);
        b.write(0x1D);
        b.write(CODES[attribute]);
        b.writeBytes(text.getBytes(EBCDIC));
    }

    void screen(String message) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x7E); // Erase Write Alternate
        b.write(0xC3); // WCC: reset, keyboard restore, reset MDT
        b.write(0x11); // SBA 0, SFE: the title field in yellow
        address(b, 0);
        b.writeBytes(new byte[] {0x29, 2, (byte)0xC0, (byte)CODES[0x28], 0x42, (byte)0xF6});
        b.writeBytes(("TN3270 STAND-IN HOST " + rows + "x" + columns).getBytes(EBCDIC));
        field(b, 2, 0, 0x20, "USER ID . .");
        field(b, 2, 14, 0x00, "");
        b.write(0x13); // IC: the cursor goes to the user field
        field(b, 2, 23, 0x30, "");
        field(b, 3, 0, 0x20, "PASSWORD  .");
        field(b, 3, 14, 0x0C, "");
        field(b, 3, 23, 0x30, "");
        field(b, 5, 0, 0x20, "");
        b.writeBytes(new byte[] {0x28, 0x41, (byte)0xF2}); // SA: the text in reverse video
        b.writeBytes("PF3=END".getBytes(EBCDIC));
        field(b, rows - 1, 0, 0x28, message);
        sendRecord(b);
    }

    void run() throws IOException {
        negotiate();
        screen("WELCOME");
        while (true) {
            byte[] r = record();
            int aid = r[0] & 0xFF;
            String name = switch (aid) {
                case 0x7D -> "ENTER";
                case 0x6C -> "PA1";
                case 0x6E -> "PA2";
                case 0x6B -> "PA3";
                case 0x6D -> "CLEAR";
                case 0xF0 -> "SYSREQ";
                case 0x7E -> "CURSOR_SELECT";
                case 0x00 -> "ATTN";
                default -> "PF" + (java.util.Arrays.stream(PF).boxed().toList().indexOf(aid) + 1);
            };
            StringBuilder message = new StringBuilder("AID=" + name);
            if (r.length >= 3) {
                int cursor = address(r[1], r[2]);
                message.append(" CURSOR=" + cursor / columns + "," + cursor % columns);
            }
            for (int i = 3; i < r.length; ) {
                int start = i;
                if (r[i] == 0x11) {
                    start = address(r[i + 1], r[i + 2]);
                    i += 3;
                }
                int end = i;
                while (end < r.length && r[end] != 0x11) {
                    end++;
                }
                String value = new String(r, i, end - i, EBCDIC);
                message.append(start == 2 * columns + 15 ? " USER=" + value
                    : start == 3 * columns + 15 ? " PASSWORD=" + value.length()
                    : " DATA=" + value.trim());
                i = end;
            }
            System.out.println("received " + message);
            if (name.equals("PF3")) {
                return;
            }
            screen(message.toString());
        }
    }
}
