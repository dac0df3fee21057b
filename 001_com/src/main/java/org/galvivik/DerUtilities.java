package org.galvivik;

public class DerUtilities {

    /**
     * Encodes a tag.
     *
     * @param tag the tag to be encoded
     * @param constructed the tag is related to a constructed type
     * @return the encoded data
     */
    public static byte[] encodeTag(int tag, boolean constructed) {
        byte[] buf = new byte[getEncodedTagSize(tag)];
        encodeTag(tag, constructed, buf, 0);
        return buf;
    }

    /**
     * Encodes a tag.
     *
     * @param tag the tag to be encoded
     * @param constructed the tag is related to a constructed type
     * @param buf the byte buffer
     * @param offset the offset in the buffer
     * @return the actual number of bytes that have been encoded
     */
    public static int encodeTag(int tag, boolean constructed, byte[] buf, int offset) {
        // Bit 0x20 marks constructed, and the tag class goes into the top two bits.
        int classMask = constructed ?  0x20 : 0;
        classMask |= Tags.getTagClass(tag) << 6;

        int num = Tags.getTagNumber(tag);
        // Numbers 0 to 30 fit in the first octet. The value 31 (0x1F) is reserved to signal the
        // long form.
        if (num < 31) {
            buf[offset] = (byte)(classMask | num);
            return 1;
        }

        // Long form...
        if (num < 128) {
            buf[offset++] = (byte)(classMask | 0x1F);
            buf[offset]   = (byte)(num & 0x7F);
            return 2;
        }
        if (num < 16384) {
            buf[offset++] = (byte)(classMask | 0x1F);
            buf[offset++] = (byte)((num >>> 7) | 0x80);
            buf[offset]   = (byte)(num & 0x7F);
            return 3;
        }
        if (num < 2097152) {
            buf[offset++] = (byte)(classMask | 0x1F);
            buf[offset++] = (byte)((num >>> 14) | 0x80);
            buf[offset++] = (byte)((num >>> 7) | 0x80);
            buf[offset]   = (byte)(num & 0x7F);
            return 4;
        }
        if (num < 268435456) {
            buf[offset++] = (byte)(classMask | 0x1F);
            buf[offset++] = (byte)((num >>> 21) | 0x80);
            buf[offset++] = (byte)((num >>> 14) | 0x80);
            buf[offset++] = (byte)((num >>> 7) | 0x80);
            buf[offset]   = (byte)(num & 0x7F);
            return 5;
        }

        buf[offset++] = (byte)(classMask | 0x1F);
        buf[offset++] = (byte)((num >>> 28) | 0x80);
        buf[offset++] = (byte)((num >>> 21) | 0x80);
        buf[offset++] = (byte)((num >>> 14) | 0x80);
        buf[offset++] = (byte)((num >>> 7) | 0x80);
        buf[offset]   = (byte)(num & 0x7F);
        return 6;
    }

    /**
     * Encodes a length value.
     *
     * @param len the value
     * @return the encoded length
     */
    public static byte[] encodeLength(int len) {
        byte buf[] = new byte[getEncodedLengthSize(len)];
        encodeLength(len, buf, 0);
        return buf;
    }

    /**
     * Encodes a length value.
     *
     * @param len the value to be encoded
     * @param buf the byte buffer
     * @param offset the offset in the buffer
     * @return the actual number of bytes that have been encoded
     */
    public static int encodeLength(int len, byte[] buf, int offset) {
        if (len < 0) {
            throw new IllegalArgumentException("Negative length is not allowed");
        }
        // Short form covers 0 to 127. Above that, 0x8n says n big-endian length bytes follow, e.g.
        // 300 becomes 0x82 0x01 0x2C.
        if (len <= 0x7F) {
            buf[offset] = (byte)len;
            return 1;
        }
        if (len <= 0xFF) {
            buf[offset++] = (byte) 0x81;
            buf[offset]   = (byte) len;
            return 2;
        }

        if (len <= 0xFFFF) {
            buf[offset++] = (byte) 0x82;
            buf[offset++] = (byte)(len >>> 8);
            buf[offset]   = (byte)(len & 0xFF);
            return 3;
        }
        if (len <= 0xFFFFFF) {
            buf[offset++] = (byte) 0x83;
            buf[offset++] = (byte)(len >>> 16);
            buf[offset++] = (byte)(len >>> 8);
            buf[offset]   = (byte)(len & 0xFF);
            return 4;
        }

        // Only up to three length bytes are written, so lengths above 0xFFFFFF are rejected.
        throw new IllegalArgumentException("SEQUENCE too long");
    }

    /**
     * Returns size of the tag when it is encoded.
     *
     * @param tag the tag to be encoded
     * @return the size of the tag when it is encoded
     */
    public static int getEncodedTagSize(int tag) {
        // These thresholds must stay the same as in encodeTag, since callers size buffers from
        // this result.
        int num = Tags.getTagNumber(tag);

        if (num < 31) {
            return 1;
        }
        if (num < 128) {
            return 2;
        }
        if (num < 16384) {
            return 3;
        }
        if (num < 2097152) {
            return 4;
        }
        if (num < 268435456) {
            return 5;
        }

        return 6;
    }

    /**
     * Return the number of byte required to encode the length of a value.
     *
     * @param len the length of the value
     * @return the size of the encoded length
     */
    public static int getEncodedLengthSize(int len) {
        // This follows the same short and long form thresholds as encodeLength, so callers can
        // size buffers before encoding.
        if (len < 0) {
            throw new IllegalArgumentException("Negative length:" + len);
        }
        // Short form...
        if (len <= 0x7F) {
            return 1;
        }
        // Long form...
        if (len <= 0xFF) {
            return 2;
        }
        if (len <= 0xFFFF) {
            return 3;
        }
        return 4;
    }

}
