package com.talrorel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A telnet host on localhost for tests: Debian's telnetd behind socat on a free port.
 */
public final class VtHost implements AutoCloseable {

    public final int port;

    private final Process process;

    public VtHost() throws IOException, InterruptedException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("socat", "TCP-LISTEN:" + port + ",bind=127.0.0.1,reuseaddr,fork",
            "EXEC:/usr/sbin/telnetd -h -E /bin/sh").redirectErrorStream(true).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("telnet host did not start");
    }

    @Override
    public void close() {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }
}
