package com.talrorel.ssl;

import com.talrorel.ui.UserInterface;
import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

/**
 * Makes TLS connections to hosts. The client key comes from the key store named by
 * talrorel.ssl.keyFile, opened with talrorel.ssl.keyPassword. The host's certificate is shown
 * through the user interface handed in, when there is one.
 */

public class SSLConnector {

    /**
     * The algorithm of the keys.
     */

    private static final String KEY_ALGORITHM = "RSA";

    /**
     * Null when there is no user interface; the host certificate is then only logged.
     */
    private UserInterface myUi;

    private Loggable myLogger;

    private TalrorelProperties myProperties;

    /**
     * Null until init runs, and both createSSLSocket methods need it set first.
     */
    private SSLContext myContext;

    /**
     * Stays null when talrorel.ssl.keyFile is empty, so getKeyStore(null) then returns null.
     */
    private KeyStore myKeyStore;

    /**
     * Set by init. getKeyStore opens every key file with it, and init also uses it to unlock the
     * keys, so a store and its keys share one password.
     */
    private char[] myPassword;

    /**
     * Null until generateKeys runs; getPrivateKey and getPublicKey read from it.
     */
    private KeyPair myKeys;

    /**
     * Constructor.
     * @param ui the user interface that shows the host's certificate, or null.
     * @param logger the logger.
     * @param properties the session properties.
     */

    public SSLConnector(UserInterface ui, Loggable logger, TalrorelProperties properties) {
        myUi = ui;
        myLogger = logger;
        myProperties = properties;
    }

    /**
     * Load the client key store, if one is named, and set up TLS.
     * @param defaultPassword the key store password when talrorel.ssl.keyPassword is empty.
     */

    public void init(String defaultPassword) throws TalrorelException {
        String password = myProperties.get("talrorel.ssl.keyPassword", "");
        // An empty talrorel.ssl.keyPassword falls back to defaultPassword.
        myPassword = (password.length() == 0 ? defaultPassword : password).toCharArray();
        String keyFile = myProperties.get("talrorel.ssl.keyFile", "").trim();
        // Null key managers leave key selection to the default provider of SSLContext.
        KeyManager[] keyManagers = null;
        try {
            if (keyFile.length() > 0) {
                // The password is already set above, because getKeyStore opens the file with it.
                myKeyStore = getKeyStore(keyFile);
                KeyManagerFactory factory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks both the store and the private keys inside it.
                factory.init(myKeyStore, myPassword);
                keyManagers = factory.getKeyManagers();
            }
            myContext = SSLContext.getInstance("TLS");
            // Every host certificate goes through HostTrustManager; a null random source lets the
            // platform choose one.
            myContext.init(keyManagers, new TrustManager[] {new HostTrustManager()}, null);
        } catch (TalrorelException e) {
            throw e;
        } catch (Exception e) {
            throw new TalrorelException(1, "Could not set up SSL", e);
        }
    }

    /**
     * Open a TLS connection to the host.
     */

    public Socket createSSLSocket(InetAddress address, int port) throws Exception {
        // The host's numeric address, not its name, is passed as the TLS peer host.
        return createSSLSocket(new Socket(address, port), address.getHostAddress(), port);
    }

    /**
     * Start TLS on a connection that is already open, e.g. one through a proxy.
     */

    public Socket createSSLSocket(Socket plain, String host, int port) throws Exception {
        // Passing true makes closing the TLS socket also close the plain socket under it.
        SSLSocket socket = (SSLSocket)myContext.getSocketFactory().createSocket(plain, host, port, true);
        // The handshake gives up rather than waiting for a host that does not speak TLS.
        socket.setSoTimeout(myProperties.getCardinal("talrorel.ssl.receiveTimeout", 10000));
        // The handshake runs here, so certificate and protocol failures come from this call rather
        // than from the first read or write.
        socket.startHandshake();
        return socket;
    }

    /**
     * Get a key store.
     * @param fileName the key store file, or null for the one named by talrorel.ssl.keyFile.
     * @return the key store, or null when none is named.
     */

    public KeyStore getKeyStore(String fileName) throws TalrorelException {
        // Null returns the store loaded by init without opening any file.
        if (fileName == null) {
            return myKeyStore;
        }
        try (InputStream in = new FileInputStream(fileName)) {
            // The store uses the platform default type, so the file must be in that format.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, myPassword);
            return keyStore;
        } catch (Exception e) {
            throw new TalrorelException(1, "Could not open key file " + fileName, e);
        }
    }

    public String getKeyAlgorithm() {
        return KEY_ALGORITHM;
    }

    public char[] getPassword() {
        return myPassword;
    }

    /**
     * Generate a new key pair.
     */

    public void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        // Keys are 2048-bit RSA.
        generator.initialize(2048);
        myKeys = generator.generateKeyPair();
    }

    public PrivateKey getPrivateKey() {
        return myKeys.getPrivate();
    }

    public PublicKey getPublicKey() {
        return myKeys.getPublic();
    }

    /**
     * Takes the host's certificate and shows it through the user interface.
     */

    private class HostTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // The first chain entry is the host's own certificate; the rest of the chain is not
            // shown.
            X509Certificate certificate = chain[0];
            StringBuilder text = new StringBuilder();
            text.append("Subject: ").append(certificate.getSubjectX500Principal()).append('\n');
            text.append("Issuer: ").append(certificate.getIssuerX500Principal()).append('\n');
            text.append("Valid: ").append(certificate.getNotBefore()).append(" - ")
                .append(certificate.getNotAfter()).append('\n');
            // A failed digest is only logged, so the text is still shown with an empty
            // fingerprint.
            try {
                text.append("SHA-256: ");
                for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                    // Each byte becomes two uppercase hex digits, so a SHA-256 digest gives 64
                    // characters.
                    text.append(String.format("%02X", b));
                }
            } catch (Exception e) {
                myLogger.warn("Certificate digest: " + e);
            }
            myLogger.info("Host certificate " + text);
            // With no user interface the certificate text goes only to the log.
            if (myUi != null) {
                myUi.notify(JOptionPane.INFORMATION_MESSAGE, "Certificate", text.toString());
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
