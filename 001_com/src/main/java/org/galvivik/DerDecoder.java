package org.galvivik;

import java.io.IOException;
import java.io.InputStream;

/**
 * DER decoder: it narrows the BER rules to the single encoding DER allows, rejecting forms BER
 * would accept.
 */
public class DerDecoder extends BerDecoder {

    public DerDecoder(InputStream in, int bufSize) {
        super(in, bufSize);
    }

    public DerDecoder(InputStream in) {
        super(in);
    }

    @Override
    BerInputStream createBerInputStream(InputStream in) {
        return new DerInputStream(in);
    }

    @Override
    public boolean decodeBoolean() throws IOException {
        // Tag 1 is universal BOOLEAN, which is always primitive.
        matchTag(1, false);
        // The length is always 1...
        int len = in.decodeLength();
        // A BOOLEAN has exactly one content octet, so any other length is rejected before the byte
        // is read.
        if (len != 1) {
            throw new DecodingException("Invalid length for BOOLEAN: " + len);
        }
        // Reads the one byte...
        int b = in.readUnsignedByte();
        if (b == 0x00) {
            return false;
        }
        if (b == 0xFF) {
            return true;
        }
        // For DER encoding the value must be either 0x00 or 0xFF.
        throw new DecodingException("Invalid value for BOOLEAN: " + b);
    }

    @Override
    public BitString decodeBitString(BitString set) throws IOException {
        // Tag 3 is universal BIT STRING. Only the primitive form is accepted here, because
        // constructed strings are refused below.
        matchTag(3, false);
        int len = in.decodeLength();
        // The leading unused-bits octet is required, so an empty content is invalid.
        if (len < 1) {
            throw new DecodingException("Invalid BIT STRING length: " + len);
        }
        byte buf[] = decodeContent(len);
        int unusedBits = buf[0] & 0xFF;

        // When a bit string value is primitive encoded, the initial octet shall
        // encode, as an unsigned binary integer with bit 1 as the least significant
        // bit, the number of unused bits in the final subsequent octet of the
        // encoding. The value of this octet shall be in the range zero to seven.
        if (unusedBits > 7) {
            throw new DecodingException( "Invalid number of unused bits: " + unusedBits);
        }

        // The unused bits in the final octet shall all be set to zero.
        if (len == 1) {
            if (unusedBits != 0) {
                throw new DecodingException( "Invalid number of unused bits: " + unusedBits);
            }
            return set;
        }

        // Checks that the unused bits are all zero...
        if (unusedBits > 0) {
            // Shifting left by 8 - unusedBits keeps only the unused low bits. For example, 3
            // unused bits and a last byte of 0xA4 give (0xA4 << 5) & 0xFF = 0x80, which is
            // non-zero and therefore rejected.
            int shift = 8 - unusedBits;
            int b = buf[len-1] & 0xFF;

            if (((b << shift) & 0xFF) != 0) {
                throw new DecodingException("The unused bits must be set to zero");
            }
        }

        // Data bytes start after the unused-bits octet, so the count is len - 1 starting at offset
        // 1.
        set.add(unusedBits, buf, 1, len - 1);
        return set;
    }

    int decodeConstructedString(int tag) throws IOException {
        // DER requires primitive encoding for string types, so any constructed string is rejected.
        throw new DecodingException("Constructed string is not allowed");
    }

}
