package org.galvivik;

import java.io.IOException;

/**
 * A primitive value: its tag and length are written when it is created, its contents are put
 * after them, and {@link #finish()} checks that they fill the length.
 */
class DerPrimitiveValue extends DerValue {

    private int pos;

    DerPrimitiveValue(int tag, int length) {
        int tagSize = DerUtilities.getEncodedTagSize(tag);
        // Sized exactly for the tag, the length octets and the contents, so finish() can check
        // that it is full.
        encoded = new byte[tagSize + DerUtilities.getEncodedLengthSize(length) + length];
        pos = DerUtilities.encodeTag(tag, false, encoded, 0);
        // pos now points to the first contents byte.
        pos += DerUtilities.encodeLength(length, encoded, pos);
    }

    void putContent(int b) throws IOException {
        if (pos >= encoded.length) {
            throw new EncodingException("Content longer than its length");
        }
        encoded[pos++] = (byte) b;
    }

    void putContent(byte[] b) throws IOException {
        putContent(b, 0, b.length);
    }

    void putContent(byte[] b, int off, int len) throws IOException {
        if (pos + len > encoded.length) {
            throw new EncodingException("Content longer than its length");
        }
        System.arraycopy(b, off, encoded, pos, len);
        pos += len;
    }

    void finish() throws IOException {
        // Every byte of the declared length must have been put.
        if (pos != encoded.length) {
            throw new EncodingException("Content shorter than its length");
        }
    }
}
