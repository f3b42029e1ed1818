package com.talrorel.util;

import java.util.Arrays;

/**
 * A growing buffer of bytes that is appended to and then read in order.
 */

public class ByteBuffer {

    /**
     * The bytes.
     */

    private byte[] myBytes;

    /**
     * The number of bytes held.
     */

    private int myLength;

    /**
     * The position of the next byte that get returns.
     */

    private int myPosition;

    /**
     * Constructor.
     * @param capacity the initial capacity.
     */

    public ByteBuffer(int capacity) {
        // A capacity of 0 or less becomes 1, so doubling always grows the array: 1, 2, 4, 8.
        myBytes = new byte[Math.max(capacity, 1)];
    }

    /**
     * Append a byte.
     */

    public void append(byte b) {
        if (myLength == myBytes.length) {
            // Doubles when full. For example, 8 held bytes grow to a 16-byte array.
            myBytes = Arrays.copyOf(myBytes, myLength * 2);
        }
        myBytes[myLength++] = b;
    }

    /**
     * Append bytes.
     */

    public void append(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            append(bytes[i]);
        }
    }

    /**
     * Return the next byte.
     */

    public byte get() {
        if (myPosition >= myLength) {
            // Reading is separate from appending. Bytes already read stay held and still appear in
            // getBytes.
            throw new IndexOutOfBoundsException("No more bytes");
        }
        return myBytes[myPosition++];
    }

    /**
     * Return the number of bytes held.
     */

    public int getLength() {
        return myLength;
    }

    /**
     * Return a copy of the bytes held.
     */

    public byte[] getBytes() {
        // Only the held bytes are copied, not the unused capacity.
        return Arrays.copyOf(myBytes, myLength);
    }
}
