/*
 * Makes the VT conduit connect over SSL. getSocket builds an SSLConnector and asks it for an SSL
 * socket, and open runs the base open and then receives, with a timeout taken from
 * talrorel.ssl.receiveTimeout. reopen wraps the base streams myInput and myOutput in cipher
 * streams, keyed either from the connector's key store or from a freshly generated key pair. read
 * and write use the wrapped streams when they are set and the base methods otherwise. getSocket
 * must run before reopen, because myConnector is only assigned there.
 */
package com.talrorel.telnet;

import com.talrorel.ssl.SSLConnector;
import com.talrorel.ui.AbstractSwing;
import com.talrorel.util.TalrorelException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Provides a client VT terminal-specific conduit with an SSL connection.
 */

public final class SslConduitVt extends ConduitVt
{
  /**
   * Decrypting wrapper over myInput; it stays null until reopen sets it.
   */
  private InputStream myIn = null ;

  /**
   * Encrypting wrapper over myOutput; it stays null until reopen sets it.
   */
  private OutputStream myOut = null ;

  private SSLConnector myConnector ;

  /**
   * Creates an instance of SslConduitVt.
   */

  public SslConduitVt() throws TalrorelException
  {
  }

  // Method overriding com.talrorel.telnet.ConduitVt.open().

  public void open() throws TalrorelException
  {
    super.open() ;

    // The timeout defaults to 10000 when the property is absent.
    receive(myProperties.getCardinal("talrorel.ssl.receiveTimeout", 10000)) ;
  }

  // Method overriding com.talrorel.telnet.ConduitVt.getSocket().

  protected Socket getSocket(InetAddress address, int port) throws Exception
  {
    myConnector = new SSLConnector(AbstractSwing.UI, myLogger, myProperties) ;

    // The key store password comes only from talrorel.ssl.keyPassword.
    myConnector.init("") ;

    return(myConnector.createSSLSocket(address, port)) ;
  }

  // Method overriding com.talrorel.telnet.ConduitVt.reopen().

  protected void reopen() throws TalrorelException
  {
    try
    {
      // A null result selects the key-generation branch below.
      KeyStore keyStore = myConnector.getKeyStore(null) ;

      if (keyStore != null)
      {  // Use the keys from the existing key store.

        // Both ciphers use the key stored under alias "1": its private key decrypts, and its
        // certificate's public key encrypts.
        Cipher cipherIn = Cipher.getInstance(myConnector.getKeyAlgorithm()) ;
        cipherIn.init(Cipher.DECRYPT_MODE, keyStore.getKey("1",
          myConnector.getPassword())) ;

        Cipher cipherOut = Cipher.getInstance(myConnector.getKeyAlgorithm()) ;
        cipherOut.init(Cipher.ENCRYPT_MODE,
          keyStore.getCertificate("1").getPublicKey()) ;

        myIn = new CipherInputStream(myInput, cipherIn) ;
        myOut = new CipherOutputStream(myOutput, cipherOut) ;
      }
      else
      {  // No key store; generate a new key pair.

        myConnector.generateKeys() ;

        Cipher cipherIn = Cipher.getInstance(myConnector.getKeyAlgorithm()) ;
        cipherIn.init(Cipher.DECRYPT_MODE, myConnector.getPrivateKey()) ;

        Cipher cipherOut = Cipher.getInstance(myConnector.getKeyAlgorithm()) ;
        cipherOut.init(Cipher.ENCRYPT_MODE, myConnector.getPublicKey()) ;

        myOut = new CipherOutputStream(myOutput, cipherOut) ;
      }
    }
    catch (Exception e)
    {
      // Any failure from the key store, the cipher setup or key generation is reported as this one
      // exception.
      throw new TalrorelException(1, "Could not enable SSL key", e) ;
    }
  }

  // Method overriding com.talrorel.telnet.ConduitVt.read().

  protected int read() throws Exception
  {
    int r ;

    // Falls back to the base read whenever no decrypting stream has been set.
    if (myIn != null)
    {
      r = myIn.read() ;
    }
    else
    {
      r = super.read() ;
    }

    return(r) ;
  }

  // Method overriding com.talrorel.telnet.ConduitVt.write().

  protected void write(byte[] data) throws Exception
  {
    // Falls back to the base write whenever no encrypting stream has been set.
    if (myOut != null)
    {
      myOut.write(data) ;
    }
    else
    {
      super.write(data) ;
    }
  }
}
