package org.galvivik;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the tags, lengths and contents of BER encodings from a stream, counting the bytes
 * consumed. Tags are returned in the form of {@link Tags}; the length of an indefinite-length
 * encoding is -1. The peek methods look ahead without consuming.
 */
public class BerInputStream {

    private InputStream in;
    private long readBytes;
    // bytes read from the stream for a peek, not consumed yet
    private final byte[] ahead = new byte[8];
    /**
     * ahead[aheadStart, aheadEnd) holds bytes already read for a peek; they are consumed before
     * the stream is read again.
     */
    private int aheadStart;
    private int aheadEnd;
    // the number of bytes of the tag read by peekTag
    private int tagLength;

    public BerInputStream(InputStream in) {
        this.in = in;
    }

    public void setInputStream(InputStream in) {
        this.in = in;
        this.readBytes = 0;
        // Bytes peeked from the old stream are dropped with the count.
        this.aheadStart = 0;
        this.aheadEnd = 0;
    }

    /**
     * @return the number of bytes consumed so far
     */
    public long getReadBytes() {
        return readBytes;
    }

    public int readUnsignedByte() throws IOException {
        int b;
        if (aheadStart < aheadEnd) {
            b = ahead[aheadStart++] & 0xFF;
        } else {
            b = in.read();
            if (b < 0) {
                throw new EOFException("Unexpected end of BER data");
            }
        }
        // Counts bytes from the look-ahead too, so peeking alone never changes getReadBytes.
        readBytes++;
        return b;
    }

    public void readFully(byte[] buf, int off, int len) throws IOException {
        // Peeked bytes go first so the order of the data is kept.
        while (len > 0 && aheadStart < aheadEnd) {
            buf[off++] = ahead[aheadStart++];
            len--;
            readBytes++;
        }
        while (len > 0) {
            // read may return fewer bytes than asked for, so the loop runs until all len are in.
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException("Unexpected end of BER data");
            }
            off += n;
            len -= n;
            readBytes += n;
        }
    }

    public void skip(long len) throws IOException {
        if (len < 0) {
            throw new DecodingException("Invalid length: " + len);
        }
        // At most 4096 bytes are held whatever the length; a length of 0 reads nothing.
        byte[] buf = new byte[(int) Math.min(len, 4096)];
        while (len > 0) {
            int n = (int) Math.min(len, buf.length);
            readFully(buf, 0, n);
            len -= n;
        }
    }

    /**
     * Makes the next n bytes (n at most 8) available in the look-ahead buffer.
     */
    private void fill(int n) throws IOException {
        // Moves the unread bytes to the front so n bytes fit in the 8-byte buffer.
        if (aheadStart > 0) {
            System.arraycopy(ahead, aheadStart, ahead, 0, aheadEnd - aheadStart);
            aheadEnd -= aheadStart;
            aheadStart = 0;
        }
        while (aheadEnd < n) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("Unexpected end of BER data");
            }
            ahead[aheadEnd++] = (byte) b;
        }
    }

    private int peekByte(int i) throws IOException {
        fill(i + 1);
        return ahead[aheadStart + i] & 0xFF;
    }

    public boolean isNextConstructed() throws IOException {
        // Bit 0x20 of the first tag byte marks a constructed encoding.
        return (peekByte(0) & 0x20) != 0;
    }

    /**
     * @return whether the next two bytes are the end-of-contents marker 00 00
     */
    public boolean isNextEndOfContent() throws IOException {
        return peekByte(0) == 0 && peekByte(1) == 0;
    }

    public int peekTag() throws IOException {
        int first = peekByte(0);
        int num = first & 0x1F;
        tagLength = 1;
        // Number 0x1F marks the long form: base-128 bytes follow, each with the high bit set
        // except the last.
        if (num == 0x1F) {
            num = 0;
            int b;
            do {
                // At most five number bytes, so a peek never reaches past index 5 of the buffer.
                if (tagLength > 5) {
                    throw new DecodingException("Tag number too big");
                }
                b = peekByte(tagLength++);
                num = (num << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        // The class bits move to bits 30 and 31 and the constructed bit is dropped: 0x83, context
        // [3], gives 0x80000003.
        return ((first >>> 6) << 30) | num;
    }

    public int decodeTag() throws IOException {
        int tag = peekTag();
        // tagLength was set by the peek above, so exactly the tag's bytes are consumed.
        for (int i = 0; i < tagLength; i++) {
            readUnsignedByte();
        }
        return tag;
    }

    /**
     * Consumes the next tag, copying its bytes to out.
     *
     * @return whether the encoding is constructed
     */
    public boolean decodeTag(OutputStream out) throws IOException {
        int first = readUnsignedByte();
        out.write(first);
        if ((first & 0x1F) == 0x1F) {
            int b;
            int i = 1;
            do {
                // The same limit of five number bytes as in peekTag.
                if (i++ > 5) {
                    throw new DecodingException("Tag number too big");
                }
                b = readUnsignedByte();
                out.write(b);
            } while ((b & 0x80) != 0);
        }
        return (first & 0x20) != 0;
    }

    public int decodeLength() throws IOException {
        return decodeLength(null);
    }

    /**
     * Consumes the next length, copying its bytes to out when out is not null.
     *
     * @return the length, or -1 for the indefinite form
     */
    public int decodeLength(OutputStream out) throws IOException {
        int first = readUnsignedByte();
        if (out != null) {
            out.write(first);
        }
        // Short form: a first byte of 0 to 127 is the length itself.
        if (first < 0x80) {
            return first;
        }
        if (first == 0x80) {
            return -1;
        }
        // Long form: the low seven bits count the length bytes, so 82 01 F4 gives 500.
        int n = first & 0x7F;
        if (n > 4) {
            throw new DecodingException("Length too big: " + n + " length bytes");
        }
        // A long, so four length bytes up to FF FF FF FF stay positive until the check below.
        long len = 0;
        for (int i = 0; i < n; i++) {
            int b = readUnsignedByte();
            if (out != null) {
                out.write(b);
            }
            len = (len << 8) | b;
        }
        if (len > Integer.MAX_VALUE) {
            throw new DecodingException("Length too big: " + len);
        }
        return (int) len;
    }
}
