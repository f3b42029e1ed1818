package com.talrorel.telnet;

import com.talrorel.CodePage;
import com.talrorel.util.TalrorelException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Provides singleton code page for VT100 line-drawing graphics.
 */

public final class GraphicsCodePage extends CodePage
{
  /**
   * Array of graphics characters used as substitutions for lower ASCII
   * characters.
   */

  private static final char[] GRAPHICS =
  {
    '\u25C6',  // Diamond - 0x60.
    '\u2592',  // Hash mark filled - 0x61.
    '\u2409',  // Horizontal tab symbol - 0x62.
    '\u240C',  // Formfeed symbol - 0x63.
    '\u240D',  // CR - 0x64.
    '\u240A',  // LF symbol - 0x65.
    '\u00B0',  // Degree symbol - 0x66.
    '\u00B1',  // Plus-minus symbol - 0x67.
    '\u2424',  // Newline symbol - 0x68.
    '\u240B',  // Vertical tab symbol - 0x69.
    '\u2518',  // Lower right corner - 0x6A.
    '\u2510',  // Upper right corner - 0x6B.
    '\u250C',  // Upper left corner - 0x6C.
    '\u2514',  // Lower left corner - 0x6D.
    '\u253C',  // Cross - 0x6E.
    '\u23BA',  // Horizontal scan line 1 - 0x6F.
    '\u23BB',  // Horizontal scan line 2 - 0x70.
    '\u2500',  // Horizontal scan line 3 - 0x71.
    '\u23BC',  // Horizontal scan line 4 - 0x72.
    '\u23BD',  // Horizontal scan line 5 - 0x73.
    '\u251C',  // Left tee - 0x74.
    '\u2524',  // Right tee - 0x75.
    '\u2534',  // Bottom tee - 0x76.
    '\u252C',  // Top tee - 0x77.
    '\u2502',  // Vertical bar - 0x78.
    '\u2264',  // LT equal - 0x79.
    '\u2265',  // GT equal - 0x7A.
    '\u03C0',  // Pi - 0x7B.
    '\u2260',  // Not equal - 0x7C.
    '\u00A3',  // Pound symbol - 0x7D.
    '\u00B7'   // Centered dot - 0x7E.
  } ;

  /**
   * Map of graphic numbers (index to array element) keyed by the
   * character values.
   */

  private static final HashMap BYTES = new HashMap() ;

  /* Static initializer to create the reverse mapping of characters to bytes
   * for the GRAPHICS substitution table.
   */

  static
  {
    // A byte index is enough because the table has 31 entries, so i never passes 127.
    for (byte i = 0; i < GRAPHICS.length; ++i)
    {
      BYTES.put(Character.valueOf(GRAPHICS[i]), Byte.valueOf(i)) ;
    }
  }

  /**
   * Returns the byte equivalent of the specified character string taking into
   * account characters from the code page (i.e. the range 0x60 to 0x7E may not
   * have the actual ASCII characters, but rather characters from the graphics
   * code page).
   * 
   * @param  c  Character string to convert.
   * 
   * @return  Byte values of the characters in the array.
   */

  public static byte[] getBytes(char[] c) throws TalrorelException
  {
    byte[] b = new byte[c.length] ;

    for (int i = 0; i < c.length; ++i)
    {
      // Graphics characters are checked first, so a character in the table always encodes into
      // 0x60-0x7E even if it also has an ISO-8859-1 value.
      Byte graphic = (Byte) BYTES.get(Character.valueOf(c[i])) ;

      if (graphic == null)
      {
        try
        {
          // Any other character is encoded as ISO-8859-1, and only the first resulting byte is
          // kept.
          b[i] = String.valueOf(c[i]).getBytes("ISO-8859-1")[0] ;
        }
        catch (UnsupportedEncodingException e)
        {
          // The charset name is fixed, so this is reached only if the runtime lacks ISO-8859-1.
          throw new TalrorelException(7, e.toString()) ;
        }
      }
      else
      {
        // This reverses getChar: index 0 is 0x60, so the result always lies in 0x60-0x7E.
        b[i] = (byte)(graphic.byteValue() + 0x60) ;
      }
    }

    return(b) ;
  }

  /**
   * Creates an instance of GraphicsCodePage with ISO-8859-1 as the basis code
   * page for the lower values.
   */

  GraphicsCodePage() throws TalrorelException
  {
    super("ISO-8859-1") ;
  }

  // Method overriding com.talrorel.CodePage.getChar().

  public char getChar(byte b) throws TalrorelException
  {
    // A byte is signed, so 0x80-0xFF come in as negative and also go to the base code page; only
    // 0x60-0x7E are substituted.
    if ((b < 0x60) || (b > 0x7E)) return(super.getChar(b)) ;

    // Subtracting 0x60 gives a table index from 0 to 30, matching the 31 entries.
    return(GRAPHICS[b - 0x60]) ;
  }
}
