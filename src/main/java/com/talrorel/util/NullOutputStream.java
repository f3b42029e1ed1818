package com.talrorel.util;

import java.io.OutputStream;

/**
 * An output stream that discards what is written to it.
 */

public class NullOutputStream extends OutputStream {

    /**
     * The inherited array writes call this once per byte, so they discard too.
     */
    @Override
    public void write(int b) {
    }
}
