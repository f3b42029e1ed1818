package com.talrorel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TN3270 stand-in host (stubs/Tn3270Host.java) in its own process; its output lines can be
 * awaited.
 */
public final class StandInHost implements AutoCloseable {

    public final int port;

    private final Process process;

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    /**
     * Starts the host; the arguments follow the port, e.g. "--once".
     */
    public StandInHost(String... arguments) throws Exception {
        // Port 0 picks a free port. The socket is closed at once so the host process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The same JDK's java launcher runs the single source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "stubs/Tn3270Host.java",
            String.valueOf(port)));
        command.addAll(List.of(arguments));
        // Stderr is merged so error output also reaches the queue and the startup check.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A separate reader drains the pipe so the host never blocks on full output, and next()
        // can wait with a timeout.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the host has ended
            }
        });
        // As a daemon, a reader still blocked does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        String first = next();
        // The host must print a line starting with "listening" within 10 seconds before any test
        // connects; null means it printed nothing.
        if (first == null || !first.startsWith("listening")) {
            throw new IllegalStateException("stand-in host: " + first);
        }
    }

    /**
     * The next line the host prints, or null after 10 seconds.
     */
    public String next() throws InterruptedException {
        return lines.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The next line that starts with the prefix, or null.
     */
    public String next(String prefix) throws InterruptedException {
        // Lines without the prefix are dropped. The result is null once the host stays quiet for
        // 10 seconds at any step.
        for (String line = next(); line != null; line = next()) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
