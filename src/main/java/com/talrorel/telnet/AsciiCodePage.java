/*
 * Provides a plain ASCII code page by passing the name "ASCII" to CodePage and overriding nothing.
 */
package com.talrorel.telnet;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

public final class AsciiCodePage
  extends CodePage {

  /**
   * Default constructor.
   */
  AsciiCodePage() throws TalrorelException {
    super("ASCII");
  }
}
