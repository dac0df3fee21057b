package org.galvivik;

import java.util.Arrays;

/**
 * A string of bits, built by appending the data bytes of BIT STRING encodings.
 */
public class BitString {

    private byte[] bits = new byte[8];
    private int length;

    /**
     * Appends len bytes of b from off, less the unusedBits low bits of the last byte.
     */
    public void add(int unusedBits, byte[] b, int off, int len) {
        // Bits taken: 2 bytes with 3 unused bits add 16 - 3 = 13 bits.
        int count = len * 8 - unusedBits;
        int need = (length + count + 7) / 8;
        if (need > bits.length) {
            // Grows to at least double the size, so repeated appends copy the array only a few
            // times.
            bits = Arrays.copyOf(bits, Math.max(need, bits.length * 2));
        }
        // At a byte boundary the new bytes line up and are copied whole; otherwise each bit must
        // be shifted into place.
        if (length % 8 == 0) {
            System.arraycopy(b, off, bits, length / 8, len);
            length += count;
            if (length % 8 != 0) {
                // clear the unused low bits
                bits[length / 8] &= (byte) (0xFF << (8 - length % 8));
            }
            return;
        }
        // Bits are read from the top of each source byte. Each target bit is set or cleared, so
        // whatever the byte held before does not show through.
        for (int i = 0; i < count; i++) {
            boolean set = (b[off + i / 8] & (0x80 >>> (i % 8))) != 0;
            int pos = length + i;
            if (set) {
                bits[pos / 8] |= (byte) (0x80 >>> (pos % 8));
            } else {
                bits[pos / 8] &= (byte) ~(0x80 >>> (pos % 8));
            }
        }
        length += count;
    }

    /**
     * @return the number of bits
     */
    public int length() {
        return length;
    }

    /**
     * @return the number of unused low bits in the last byte, 0 to 7
     */
    public int getUnusedBits() {
        // 13 bits leave 3 unused; 16 bits leave 0.
        return (8 - length % 8) % 8;
    }

    /**
     * Writes the bits from the first one, eight to a byte, to buf at off; the unused low bits of
     * the last byte are zero.
     *
     * @return the number of bytes written
     */
    public int toByteArray(byte[] buf, int off) {
        int n = (length + 7) / 8;
        System.arraycopy(bits, 0, buf, off, n);
        return n;
    }
}
