package com.talrorel.telnet;

import com.talrorel.AbstractConduit;
import com.talrorel.util.ByteBuffer;
import com.talrorel.util.TalrorelException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Conduit for VT terminal.
 */

public class ConduitVt
  extends AbstractConduit {

  private static final int DEFAULT_PORT = 23;
  private static final int DEFAULT_SSL_PORT = 992;
  private static final int READ_BUFFER_LEN = 80;

  private static final String[] TERMINALS =
    {"VT100", "DEC-VT100", "ANSI", "XTERM", "VT220", "DEC-VT220"};

  private static final int[] WIDTHS =
    {80, 80, 80, 80, 80, 80};

  /**
   * A height of -1 appears only for the XTERM and VT220 types.
   */
  private static final int[] HEIGHTS =
    {24, 24, 24, -1, -1, -1};

  private static final byte EOR_COMMAND = (byte)239;
  private static final byte SE_COMMAND = (byte)240;
  private static final byte NOP_COMMAND = (byte)241;
  private static final byte BREAK_COMMAND = (byte)243;
  private static final byte IP_COMMAND = (byte)244;
  private static final byte AO_COMMAND = (byte)245;
  private static final byte SB_COMMAND = (byte)250;
  private static final byte WILL_COMMAND = (byte)251;
  private static final byte WONT_COMMAND = (byte)252;
  private static final byte DO_COMMAND = (byte)253;
  private static final byte DONT_COMMAND = (byte)254;
  private static final byte IAC_COMMAND = (byte)255;

  private static final byte ECHO = (byte)1;
  private static final byte SUPPRESS_GO_AHEAD = (byte)3;
  private static final byte TERMINAL_TYPE = (byte)24;
  private static final byte WINDOW_SIZE = (byte)31;
  private static final byte START_TLS = (byte)46;

  private static final byte IS_TTY = (byte)0;
  private static final byte SEND_TTY = (byte)1;
  private static final byte FOLLOWS = (byte)1;

  private static final int RX_INITIAL_READ = 0;
  private static final int RX_READ = 1;
  private static final int RX_IAC = 2;
  private static final int RX_READ_OPTION = 3;
  private static final int RX_READ_SUB = 4;
  private static final int RX_END = 5;

  private boolean[] myTxProcessed;
  private boolean[] myRxProcessed;
  private boolean[] myTxRequired;
  private boolean[] myRxRequired;
  private Socket mySocket;
  private boolean myIsSsl;
  private boolean myIsTrace = false;
  private int myTraceCount = 0;
  private ModelVt myModel;

  @Override
  protected String[] getTerminals() {
    return TERMINALS;
  }

  @Override
  protected int[] getWidths() {
    return WIDTHS;
  }

  @Override
  protected int[] getHeights() {
    return HEIGHTS;
  }

  /**
   * Get the socket.
   * @param address The IP address.
   * @param port The port.
   */
  protected Socket getSocket(InetAddress address, int port)
    throws Exception {

    return new Socket(address, port);
  }

  /**
   * Reopens connection after STARTTLS.
   */
  protected void reopen()
    throws TalrorelException {
   //NO-OP
  }

  /**
   * Opens the conduit.
   */
  @Override
  public void open()
    throws TalrorelException {

    myIsSsl = myProperties.getBoolean("talrorel.ssl", false);

    init();

    myTxProcessed = new boolean[256];
    myRxProcessed = new boolean[256];
    myTxRequired = new boolean[256];
    myRxRequired = new boolean[256];

    myTxRequired[SUPPRESS_GO_AHEAD] = true;
    myTxRequired[TERMINAL_TYPE] = true;
    myTxRequired[WINDOW_SIZE] = true;
    // START_TLS is offered only when SSL is configured.
    myTxRequired[START_TLS] = myIsSsl;

    myRxRequired[SUPPRESS_GO_AHEAD] = true;
    myRxRequired[ECHO] = true;

    // The default port depends on SSL, but an explicit talrorel.port still overrides it.
    int port = myIsSsl ? DEFAULT_SSL_PORT : DEFAULT_PORT;

    String host = myProperties.get("talrorel.host").trim();
    port = myProperties.getCardinal("talrorel.port", port);

    myLogger.trace("Opening " + host + ":" + String.valueOf(port));

    InetAddress address = null;

    try {
      address = InetAddress.getByName(host);
    }
    catch(UnknownHostException e) {
      throw new TalrorelException(1,
        "Unknown host " + host, e);
    }

    try {

      mySocket = getSocket(address, port);
      mySocket.setKeepAlive(true);

      // Both streams are set only after the socket exists, so a failure aborts before any read or
      // write.
      myInput =
        new BufferedInputStream(mySocket.getInputStream(), 8192);

      myOutput =
        new BufferedOutputStream(mySocket.getOutputStream(), 8192);
    }
    catch(Exception e) {
      abort();
      throw new TalrorelException(1,
        "Could not open socket", e);
    }
  }

  /**
   * Opens on the given streams with tracing on.
   */
  void open(InputStream in, OutputStream out, ModelVt model)
    throws TalrorelException {

    // myIsSsl is not read from properties here, so START_TLS keeps whatever value it had before.
    init();

    myTxProcessed = new boolean[256];
    myRxProcessed = new boolean[256];
    myTxRequired = new boolean[256];
    myRxRequired = new boolean[256];

    myTxRequired[SUPPRESS_GO_AHEAD] = true;
    myTxRequired[TERMINAL_TYPE] = true;
    myTxRequired[WINDOW_SIZE] = true;
    myTxRequired[START_TLS] = myIsSsl;

    myRxRequired[SUPPRESS_GO_AHEAD] = true;
    myRxRequired[ECHO] = true;

    myInput = new BufferedInputStream(in, 8192);
    myOutput = new BufferedOutputStream(out, 8192);

    // Trace mode also ends each receive at a carriage return.
    myIsTrace = true;
    myModel = model;
  }

  /**
   * Tests for extended mode.
   * @return True if extended mode, false otherwise.
   */
  @Override
  public boolean isExtended() {
    return myTerminal.equals("ANSI");
  }

  /**
   * Sends bytes.
   * @param data The bytes to send.
   * @throws TalrorelException If an error occurs.
   */
  @Override
  public void send(ByteBuffer data)
    throws TalrorelException {

    send(data.getBytes());
  }

  /**
   * Sets the socket timeout.
   * @param timeout Timeout in milliseconds.
   */
  private final void setTimeout(int timeout)
    throws TalrorelException {

    if(mySocket != null) {

      try {
        mySocket.setSoTimeout(timeout);
      }
      catch(SocketException e) {
        abort();
        throw new TalrorelException(1,
          "Cannot set timeout", e);
      }
    }
  }

  @Override
  protected int[] createReceiveState() {
    return new int[1];
  }

  @Override
  protected void resetTimeout()
    throws TalrorelException {

    // A 1 ms timeout is used rather than 0, since 0 means block forever on a socket.
    setTimeout(1);
  }

  @Override
  protected boolean isInitialReceiveState(int[] state) {
    if(state[0] == RX_INITIAL_READ) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isValidReceivedData(int[] state, byte b) {
    // The second IAC of an escaped IAC IAC pair is not kept as data.
    if(state[0] == RX_IAC && b == IAC_COMMAND) {
      return false;
    }
    return true;
  }

  @Override
  protected boolean isReceiveDone(int[] state, byte b) {

    // Data states stay put until IAC or until the input has nothing buffered, so one receive takes
    // as much as is ready.
    if(state[0] == RX_INITIAL_READ || state[0] == RX_READ ||
      state[0] == RX_READ_SUB) {

      if(b == IAC_COMMAND) {
        state[0] = RX_IAC;
      }
      else if(state[0] == RX_INITIAL_READ) {
        state[0] = RX_READ;
      }

      if(state[0] == RX_READ) {

        int available = 0;

        try {
          available = myInput.available();
        }
        catch(IOException e) {
          //Treated as nothing available
        }

        if(available <= 0) {
          state[0] = RX_END;
        }

        ++myTraceCount;

        if(myIsTrace && b == '\r') {
          state[0] = RX_END;
          myTraceCount = 0;
        }
      }
    }
    else if(state[0] == RX_IAC) {

      // Any command byte not matched below ends the receive after IAC plus that byte.
      state[0] = RX_END;

      if(b == IAC_COMMAND) {
        state[0] = RX_READ;
      }
      else if(b == NOP_COMMAND) {
        state[0] = RX_END;
      }
      else if(b == SB_COMMAND) {
        state[0] = RX_READ_SUB;
      }
      else if((b & 0xFF) > 250) { //DO, DONT, WILL, WONT
        state[0] = RX_READ_OPTION;
      }
      else if((b & 0xFF) < 239) {
        state[0] = RX_READ;
      }
    }
    else if(state[0] == RX_READ_OPTION) {
      // The option byte is the last byte of a negotiation, so the receive stops there.
      state[0] = RX_END;
    }

    if(state[0] == RX_END) {
      return true;
    }

    return false;
  }

  /**
   * Finds response command in an array.
   * @param src The data array to find command in.
   * @param target The response.
   * @param i Index two past the IAC byte.
   * @return New pointer if found, otherwise the original index.
   */
  private int match(byte[] src, byte[] target, int i) {

    boolean isFound = true;

    for(int j = 0; j < target.length; ++j) {

      // i sits two past the IAC, so src[i - 2] lines up with target[0].
      if(src[i + j - 2] != target[j]) {
        isFound = false;
        break;
      }
    }

    if(isFound) {
      // On a match i moves to the last byte of the target, and the loop's ++i then steps past it.
      i += target.length - 2;
    }

    return i;
  }

  /**
   * Receives data. Throws IllegalArgumentException for invalid
   * timeout.
   * @param timeout Timeout in milliseconds.
   * @return The received data.
   * @throws TalrorelException If an error occurs.
   */
  @Override
  public ByteBuffer receive(int timeout)
    throws TalrorelException {

    ByteBuffer readBuffer = new ByteBuffer(READ_BUFFER_LEN);

    if(timeout < 0) {
      throw new IllegalArgumentException(
        "Invalid timeout " + String.valueOf(timeout));
    }

    if(timeout == 0) {
      timeout = 1; //Zero timeout causes a block
    }
    setTimeout(timeout);

    readBuffer = receive(readBuffer);

    if(readBuffer.getLength() == 0) {
      return readBuffer;
    }

    byte[] readBytes = readBuffer.getBytes();
    readBuffer = new ByteBuffer(readBytes.length);

    for(int i = 0; i < readBytes.length; ++i) {

      if(readBytes[i] != IAC_COMMAND) {
        readBuffer.append(readBytes[i]);
      }
      else { //IAC_COMMAND

        ++i;
        ByteBuffer sendBuffer = new ByteBuffer(16);
        sendBuffer.append(IAC_COMMAND);

        // Reads the command and option after IAC. A two-byte command such as IAC NOP ends the
        // read, so it has no option byte and nothing to answer.
        byte command = readBytes[i++];
        if(i >= readBytes.length) {
          break;
        }
        byte option = readBytes[i];
        int index = readBytes[i] & 0xFF;

        if(command == DO_COMMAND) { //FD

          if(myTxRequired[index]) {
            sendBuffer.append(WILL_COMMAND); //FB
          }
          else {
            sendBuffer.append(WONT_COMMAND); //FC
          }
          sendBuffer.append(option);

          myTxProcessed[index] = true; //Mark as active

          // The window size follows WILL, sent after its option as 16-bit big-endian width and
          // height, e.g. 80x24 gives 31 0 80 0 24.
          if(index == WINDOW_SIZE) { //Window width and height
            sendBuffer.append(IAC_COMMAND);
            sendBuffer.append(SB_COMMAND);
            sendBuffer.append(WINDOW_SIZE);
            sendBuffer.append((byte)(myWidth >> 8));
            sendBuffer.append((byte)(myWidth));
            sendBuffer.append((byte)(myHeight >> 8));
            sendBuffer.append((byte)(myHeight));
            sendBuffer.append(IAC_COMMAND);
            sendBuffer.append(SE_COMMAND);
          }
        }
        else if(command == WILL_COMMAND) { //FB

          if(myRxRequired[index]) {
            sendBuffer.append(DO_COMMAND); //FD
          }
          else {
            sendBuffer.append(DONT_COMMAND); //FE
          }
          sendBuffer.append(option);
          myRxProcessed[index] = true; //Mark as active
        }
        else if(command == DONT_COMMAND) { //FE

          // A refusal is acknowledged, even for a required option: offering it again would loop.
          sendBuffer.append(WONT_COMMAND); //FC
          sendBuffer.append(option);
          myTxProcessed[index] = true; //Mark as active
        }
        else if(command == WONT_COMMAND) { //FC

          sendBuffer.append(DONT_COMMAND); //FE
          sendBuffer.append(option);
          myRxProcessed[index] = true; //Mark as active
        }
        else { //Subnegotiation and other commands

          int begin;

          byte[] ttyType = {IAC_COMMAND, SB_COMMAND, TERMINAL_TYPE,
            SEND_TTY, IAC_COMMAND, SE_COMMAND};

          begin = i;
          i = match(readBytes, ttyType, i);

          // Terminal type is sent only when the host asks with SEND and that option is required.
          if(i > begin && myTxRequired[TERMINAL_TYPE]) {

            sendBuffer.append(SB_COMMAND); //FA
            sendBuffer.append(TERMINAL_TYPE);
            sendBuffer.append(IS_TTY);

            try {
              // The terminal name goes on the wire as ASCII bytes.
              sendBuffer.append(myTerminal.getBytes("ASCII"));
            }
            catch(UnsupportedEncodingException e) {
              abort();
              throw new TalrorelException(7,
                "ASCII not supported", e);
            }

            sendBuffer.append(IAC_COMMAND); //FF
            sendBuffer.append(SE_COMMAND); //F0
          }
          else {
            byte[] follows = {IAC_COMMAND, SB_COMMAND, START_TLS,
              FOLLOWS, IAC_COMMAND, SE_COMMAND};

            begin = i;
            i = match(readBytes, follows, i);

            if(i > begin) {
              // A START_TLS FOLLOWS tells the conduit to rebuild its streams; the base reopen does
              // nothing.
              reopen();
            }
            else {
              myLogger.trace("Other options");
            }
          }

          //IAC_COMMAND with other options not handled
        }

        // A buffer holding only the leading IAC means no reply was built, so nothing is sent.
        if(sendBuffer.getLength() > 1) {
          send(sendBuffer.getBytes());
        }
      } //End IAC_COMMAND
    } //End for

    return readBuffer;
  }

  /*
   * Sends a break.
   * @throws TalrorelException If an error occurs.
   */
  @Override
  public void sendBreak()
    throws TalrorelException {

    send(new byte[] {IAC_COMMAND, BREAK_COMMAND});
  }

  /*
   * Sends an interrupt process command.
   * @throws TalrorelException If an error occurs.
   */
  public void sendInterrupt()
    throws TalrorelException {

    send(new byte[] {IAC_COMMAND, IP_COMMAND});
  }

  /*
   * Sends an abort output command.
   * @throws TalrorelException If an error occurs.
   */
  public void sendAbortOutput()
    throws TalrorelException {

    send(new byte[] {IAC_COMMAND, AO_COMMAND});
  }

  /**
   * Non-graceful close.
   */
  @Override
  protected void abort()
    throws TalrorelException {

    // With SSL, abort does nothing, including the base abort.
    if(!myIsSsl) {

      if(mySocket != null) {
        try {
          // Linger zero makes the close reset the connection at once rather than wait to drain.
          mySocket.setSoLinger(true, 0);
        }
        catch(SocketException e) {
          myLogger.trace("Cannot reset linger");
        }
        super.abort();
      }
    }
  }

  /**
   * Closes the socket.
   */
  @Override
  public void close()
    throws TalrorelException {

    try {

      super.close();

      if(mySocket != null) {
        mySocket.close();
      }
    }
    catch(IOException e) {
      throw new TalrorelException(1,
        "Error closing conduit", e);
    }
    finally {
      // Cleared even if closing fails, so later timeout calls skip the old socket.
      mySocket = null;
    }
  }

  @Override
  protected int read()
    throws Exception {

    return myInput.read();
  }

  @Override
  protected void write(byte[] data)
    throws Exception {

    myOutput.write(data);
  }
}
