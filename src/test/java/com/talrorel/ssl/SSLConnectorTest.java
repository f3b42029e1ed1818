/*
 * Tests TLS connections against local hosts that socat runs with a self-signed key made once for
 * the class in a shared temporary directory. It covers a VT session running a shell command, the
 * connector's client key store and the certificate message shown to the user interface, and a 3270
 * session reaching a TLS socat through a SOCKS proxy. It also checks that bad key passwords and a
 * host without TLS end in error 1.
 */
package com.talrorel.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrorel.Key;
import com.talrorel.Session3270;
import com.talrorel.SessionVt;
import com.talrorel.StandInHost;
import com.talrorel.VtHost;
import com.talrorel.ui.AbstractUserInterfaceAdapter;
import com.talrorel.ui.UserInterface;
import com.talrorel.util.Logger;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLConnectorTest {

    @TempDir
    static Path dir;

    private static String pem;

    private static String keyFile;

    private static void run(String... command) throws Exception {
        // Fails the test if the command exits with anything but 0. The command's output goes to
        // the test's own console.
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void makeKeys() throws Exception {
        // Makes a self-signed certificate for CN=localhost, valid for two days, with an
        // unencrypted key (-nodes).
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "host.pem",
            "-out", "host.crt", "-days", "2", "-subj", "/CN=localhost");
        // Appends the certificate to the key file, so host.pem holds both the key and the
        // certificate for socat's cert option.
        run("sh", "-c", "cat host.crt >> host.pem");
        // Makes two PKCS12 stores, each with a key under alias "1": client.p12 with password
        // secret12 and changeit.p12 with password changeit.
        run("keytool", "-genkeypair", "-alias", "1", "-keyalg", "RSA", "-dname", "CN=client",
            "-keystore", "client.p12", "-storetype", "PKCS12", "-storepass", "secret12");
        run("keytool", "-genkeypair", "-alias", "1", "-keyalg", "RSA", "-dname", "CN=client",
            "-keystore", "changeit.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        pem = dir.resolve("host.pem").toString();
        keyFile = dir.resolve("client.p12").toString();
    }

    /**
     * A null password leaves out both the key file and the key password, so the session runs with
     * no client key store.
     */
    private static Properties properties(int port, String password) {
        Properties p = new Properties();
        p.setProperty("talrorel.host", "localhost");
        p.setProperty("talrorel.port", String.valueOf(port));
        p.setProperty("talrorel.ssl", "true");
        if (password != null) {
            p.setProperty("talrorel.ssl.keyFile", keyFile);
            p.setProperty("talrorel.ssl.keyPassword", password);
        }
        return p;
    }

    @Test
    void aVtSessionRunsACommandOverTls() throws Exception {
        try (VtHost host = new VtHost(pem)) {
            SessionVt session = new SessionVt("tls", properties(host.port, null));
            session.open();
            assertTrue(session.waitForPosition(0, 0, "#", 5000));
            // The shell works out $((6*7)), so the line it prints is tls-42. That tells its output
            // apart from the typed command being echoed.
            session.writeString("echo tls-$((6*7))");
            session.writeKey(Key.ENTER);
            assertTrue(session.waitForPosition(1, 0, "tls-42", 5000));
            session.abort();
        }
    }

    @Test
    void theClientKeyStoreIsUsedAndTheHostCertificateShown() throws Exception {
        List<String> shown = new ArrayList<>();
        UserInterface ui = shownIn(shown);
        try (VtHost host = new VtHost(pem)) {
            TalrorelProperties properties = new TalrorelProperties("tls", properties(host.port, "secret12"));
            SSLConnector connector = new SSLConnector(ui, new Logger("tls", properties), properties);
            connector.init("");
            // The key under alias "1" must open with the password the connector read from the
            // properties.
            assertNotNull(connector.getKeyStore(null).getKey("1", connector.getPassword()));
            // The handshake should notify the user interface exactly once, with a message that
            // names the host certificate's subject.
            connector.createSSLSocket(InetAddress.getLoopbackAddress(), host.port).close();
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).contains("CN=localhost"), shown.get(0));

            // Without a key file the connector has no key store, even with a null user interface.
            properties = new TalrorelProperties("tls", properties(host.port, null));
            connector = new SSLConnector(null, new Logger("tls", properties), properties);
            connector.init("");
            assertNull(connector.getKeyStore(null));
        }
    }

    /**
     * A 3270 session over TLS through the SOCKS proxy, its certificate shown by the registered
     * window.
     */
    @Test
    void a3270SessionGoesOverTlsThroughTheProxy() throws Exception {
        // Each port is free when asked for but is not reserved, because the probing socket is
        // closed at once.
        int tlsPort = freePort();
        int proxyPort = freePort();
        List<String> shown = new ArrayList<>();
        // The registered user interface is static, so it is reset in the finally block to keep it
        // away from other tests.
        AbstractUserInterfaceAdapter.UI = shownIn(shown);
        Process tls = null;
        Process proxy = null;
        try (StandInHost host = new StandInHost("--once")) {
            tls = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + tlsPort + ",bind=127.0.0.1,reuseaddr,cert="
                + pem + ",verify=0", "TCP:127.0.0.1:" + host.port).start();
            proxy = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(proxyPort))
                .redirectErrorStream(true).redirectOutput(dir.resolve("proxy.log").toFile()).start();
            // Neither process is probed, so this fixed pause is all the time they get to start
            // listening.
            Thread.sleep(500);
            Properties properties = properties(tlsPort, null);
            properties.setProperty("talrorel.useProxy", "true");
            properties.setProperty("talrorel.proxy.host", "127.0.0.1");
            properties.setProperty("talrorel.proxy.port", String.valueOf(proxyPort));
            Session3270 session = new Session3270("tls", properties);
            session.open();
            assertTrue(session.waitForField(3, 1, " ", 5000));
            assertTrue(host.next().startsWith("connected"));
            assertEquals(1, shown.size());
            // The proxy's log must show a connection to the TLS port, which proves the session did
            // not go to the host directly.
            assertTrue(Files.readString(dir.resolve("proxy.log")).contains("connected to 127.0.0.1:" + tlsPort));
            session.abort();
        } finally {
            AbstractUserInterfaceAdapter.UI = null;
            tls.destroy();
            proxy.destroy();
        }
    }

    /** A window that keeps each message it is told to show. */
    private static UserInterface shownIn(List<String> shown) {
        // Only notify records anything; update does nothing.
        return new UserInterface() {
            public void update() {
            }

            public void notify(int level, String title, String message) {
                shown.add(message);
            }
        };
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** No key store password is built in: one must be given. */
    @Test
    void aWrongOrMissingKeyPasswordOrAPlainHostGivesError1() throws Exception {
        // Port 1 with the wrong password for client.p12 ends in error 1.
        TalrorelException e = assertThrows(TalrorelException.class,
            () -> new SessionVt("tls", properties(1, "wrong")).open());
        assertEquals(1, e.getError());
        try (VtHost host = new VtHost(pem)) {
            // changeit.p12's real password is changeit, but it is opened with an empty password,
            // and the open must still fail.
            Properties noPassword = properties(host.port, "");
            noPassword.setProperty("talrorel.ssl.keyFile", dir.resolve("changeit.p12").toString());
            e = assertThrows(TalrorelException.class, () -> new SessionVt("tls", noPassword).open());
            assertEquals(1, e.getError());
        }
        // A plain telnet host cannot complete a TLS handshake, which also gives error 1.
        try (VtHost host = new VtHost()) {
            e = assertThrows(TalrorelException.class,
                () -> new SessionVt("tls", properties(host.port, null)).open());
            assertEquals(1, e.getError());
        }
    }
}
