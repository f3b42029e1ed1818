package com.talrorel;

import com.talrorel.util.TalrorelException;

import java.nio.charset.Charset;

/**
 * Translates between host bytes and characters through a Java charset.
 */

public class CodePage {

    /**
     * The charset.
     */

    private Charset myCharset;

    /**
     * Constructor.
     * @param encoding the name of the charset, e.g. "ASCII" or "Cp037".
     */

    public CodePage(String encoding) throws TalrorelException {
        try {
            // A null, malformed or unsupported charset name becomes error 1.
            myCharset = Charset.forName(encoding);
        } catch (Exception e) {
            throw new TalrorelException(1, "Unsupported code page " + encoding, e);
        }
    }

    /**
     * Get the character of a host byte.
     */

    public char getChar(byte b) throws TalrorelException {
        // The byte is decoded on its own. A charset that needs several bytes for a character gives
        // the replacement character instead of an error.
        return new String(new byte[] {b}, myCharset).charAt(0);
    }

    /**
     * Get the host bytes of a text.
     */

    public byte[] getBytes(String text) throws TalrorelException {
        // Characters the charset cannot map become its replacement bytes, with no error.
        return text.getBytes(myCharset);
    }
}
