package com.talrorel.util;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Replays a recorded host stream from a file. A recorded host does not disconnect: at the end of
 * the file a read times out as a quiet host would.
 */

public class TraceInputStream extends FilterInputStream {

    /**
     * Constructor.
     * @param fileName the file holding the host stream.
     */

    public TraceInputStream(String fileName) throws TalrorelException {
        // The static helper is needed because super must come first. It turns a missing file into
        // a TalrorelException with code 1.
        super(open(fileName));
    }

    private static InputStream open(String fileName) throws TalrorelException {
        try {
            return new FileInputStream(fileName);
        } catch (IOException e) {
            throw new TalrorelException(1, "Cannot read " + fileName, e);
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b < 0) {
            // End of file becomes a timeout instead of -1. The session then keeps waiting as on a
            // quiet connection rather than seeing a disconnect.
            throw new InterruptedIOException("End of trace");
        }
        return b;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int count = super.read(bytes, offset, length);
        // Block reads end the same way.
        if (count < 0) {
            throw new InterruptedIOException("End of trace");
        }
        return count;
    }
}
