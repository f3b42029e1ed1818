/*
 * Runs socat on a free loopback port, either in plain TCP or as a TLS listener, and for each
 * connection it forks telnetd serving /bin/sh. The constructor returns only after a probe
 * connection succeeds. close ends socat and every process it spawned.
 */
package com.talrorel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A telnet host on localhost for tests: Debian's telnetd behind socat on a free port, over TLS
 * when a certificate file is given.
 */
public final class VtHost implements AutoCloseable {

    public final int port;

    private final Process process;

    public VtHost() throws IOException, InterruptedException {
        this(null);
    }

    public VtHost(String pem) throws IOException, InterruptedException {
        // Port 0 asks the system for a free port. The socket is closed again so that socat can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String listen = pem == null ? "TCP-LISTEN:" + port
            : "OPENSSL-LISTEN:" + port + ",cert=" + pem + ",verify=0";
        process = new ProcessBuilder("socat", listen + ",bind=127.0.0.1,reuseaddr,fork",
            "EXEC:/usr/sbin/telnetd -h -E /bin/sh").redirectErrorStream(true).start();
        // Makes up to 100 probes, 50 ms apart, so about five seconds pass before the constructor
        // gives up.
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
        // The descendants are ended first. These are the telnetd and shell processes that socat
        // forks for each connection, and they would not end when socat does.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }
}
