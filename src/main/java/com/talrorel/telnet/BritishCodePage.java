package com.talrorel.telnet;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

public final class BritishCodePage
  extends CodePage {

  /**
   * Default constructor.
   */
  BritishCodePage() throws TalrorelException {
    super("ASCII");
  }

  @Override
  public char getChar(byte b)
    throws TalrorelException {

    // The British set shows the pound sign at the '#' position; all other bytes follow ASCII.
    if(b == '#') {
      return '\u00A3';
    }
    return super.getChar(b);
  }

  @Override
  public byte[] getBytes(String text)
    throws TalrorelException {

    // The pound sign goes back to the '#' position it is shown at.
    return super.getBytes(text.replace('\u00A3', '#'));
  }
}
