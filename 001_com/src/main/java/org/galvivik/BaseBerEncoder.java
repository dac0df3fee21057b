/*
 * Writes ASN.1 BER type-length-value encodings of primitive values through the abstract writeByte
 * and writeBytes, and leaves sequences, sets, explicit tags and endOf to subclasses. Each
 * primitive encoder calls encodeTag, then encodeLength, then writes the contents. encodeImplicit
 * stores a pending tag that the next encodeTag uses and clears, so it must be called just before
 * the value it retags. Two scratch buffers are shared by all encoders, so bytes built in one are
 * only valid until the next buffer request. REAL, VideotexString and GraphicString throw
 * UnsupportedOperationException.
 */
package org.galvivik;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base implementation of ASN.1 BER encoder.
 */
public abstract class BaseBerEncoder implements Asn1Encoder {

    /**
     * Pending IMPLICIT tag number.
     */
    protected int implicitTag;
    /**
     * Scratch bytes handed out by getByteBuffer and shared by the bit string and string encoders;
     * it only ever grows.
     */
    private byte[] byteBuffer;
    /**
     * Scratch chars handed out by getCharBuffer, shared the same way as byteBuffer.
     */
    private char[] charBuffer;

    @Override
    public void encodeAny(byte[] encoded) throws IOException {
        // The bytes go out verbatim with no tag or length, so the caller must pass a complete
        // encoding, and a pending implicit tag stays pending for the next value.
        writeBytes(encoded);
    }

    @Override
    public void encodeBoolean(boolean b) throws IOException {
        encodeTag(1, false);
        encodeLength(1);
        // True is written as 0xFF, the only value DER also accepts; false as 0x00.
        writeByte(b ? 0xFF : 0x00);
    }

    @Override
    public void encodeInteger(BigInteger i) throws IOException {
        encodeTag(2, false);
        // toByteArray gives the minimal big-endian two's-complement form, so 127 is one byte 7F,
        // 128 is two bytes 00 80, and -1 is one byte FF.
        byte[] contents = i.toByteArray();
        encodeLength(contents.length);
        writeBytes(contents);
    }

    @Override
    public void encodeInteger(int i) throws IOException {
        encodeInteger(BigInteger.valueOf(i));
    }

    @Override
    public void encodeInteger(long l) throws IOException {
        encodeInteger(BigInteger.valueOf(l));
    }

    @Override
    public void encodeBitString(BitString bits) throws IOException {
        encodeTag(3, false);
        int unusedBits = bits.getUnusedBits();
        // One octet is added for the leading unused-bits count, and a second when unusedBits is
        // nonzero.
        byte[] buf = getByteBuffer(bits.length() / 8 + (unusedBits == 0 ? 1 : 2));
        buf[0] = (byte) unusedBits;
        // The content length is the unused-bits octet plus the byte count that toByteArray reports
        // writing from offset 1.
        int len = bits.toByteArray(buf, 1) + 1;
        encodeLength(len);
        writeBytes(buf, 0, len);
    }

    @Override
    public void encodeBitString(byte[] bits) throws IOException {
        encodeTag(3, false);
        byte[] buf = getByteBuffer(bits.length + 1);
        // Every bit of every input byte is used, so the unused-bits octet is 0; three input bytes
        // give a content length of 4.
        buf[0] = 0;
        System.arraycopy(bits, 0, buf, 1, bits.length);
        int len = bits.length + 1;
        encodeLength(len);
        writeBytes(buf, 0, len);
    }

    @Override
    public void encodeOctetString(byte[] b, int offs, int len) throws IOException {
        encodeTag(4, false);
        encodeLength(len);
        writeBytes(b, offs, len);
    }

    @Override
    public void encodeOctetString(byte[] b) throws IOException {
        encodeOctetString(b, 0, b.length);
    }

    @Override
    public void encodeNull() throws IOException {
        encodeTag(5, false);
        // NULL has empty contents, so only the tag and a single 00 length byte are written (05 00
        // when untagged).
        encodeLength(0);
    }

    @Override
    public void encodeObjectIdentifier(ObjectIdentifier oid) throws IOException {
        encodeTag(6, false);
        byte[] contents = oid.toBER();
        encodeLength(contents.length);
        writeBytes(contents);
    }

    @Override
    public void encodeReal(double value) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeEnumerated(BigInteger e) throws IOException {
        // encodeInteger's encodeTag consumes the pending tag 10, so INTEGER contents go out as
        // ENUMERATED; if the caller already set an implicit tag, encodeImplicit keeps that one
        // instead.
        encodeImplicit(10);
        encodeInteger(e);
    }

    @Override
    public void encodeEnumerated(int e) throws IOException {
        encodeImplicit(10);
        encodeInteger(e);
    }

    @Override
    public void encodeEnumerated(long e) throws IOException {
        encodeImplicit(10);
        encodeInteger(e);
    }

    @Override
    public void encodeUTF8String(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        s.getChars(0, len, chars, 0);

        // A first pass counts UTF-8 bytes so the buffer is sized exactly: under 0x80 one byte,
        // under 0x800 two, a high surrogate four for the pair, anything else three. The char after
        // a high surrogate is skipped unchecked here; the second pass validates it.
        int bytesNeeded = 0;
        for (int i = 0; i < len; i++) {
            int c = chars[i];
            if (c < 0x80) {
                ++bytesNeeded;
            } else if (c < 0x800) {
                bytesNeeded += 2;
            } else if (c >= 0xD800 && c <= 0xDBFF) {
                bytesNeeded += 4;
                ++i; // Skip low surrogate
            } else {
                bytesNeeded += 3;
            }
        }

        byte[] utf8 = getByteBuffer(bytesNeeded);
        int outOff = 0;
        for (int i = 0; i < len; i++) {
            int c = chars[i];
            if (c < 0x80) {
                utf8[outOff++] = (byte) c;
            } else if (c < 0x800) {
                // Two-byte form, e.g. U+00E9: 0xE9 >> 6 = 3 gives C3, and 0xE9 & 0x3F = 0x29 gives
                // A9.
                utf8[outOff++] = (byte) (0xC0 | (c >> 6) & 0x1F);
                utf8[outOff++] = (byte) (0x80 | c & 0x3F);
            } else if (c >= 0xD800 && c <= 0xDBFF) {
                // A high surrogate at the very end of the string has no partner, so encoding stops
                // with EncodingException.
                if (i + 1 >= len) {
                    throw new EncodingException("missing low-half surrogate");
                }
                char lowChar = chars[i + 1];
                if (lowChar < 0xDC00 || lowChar > 0xDFFF) {
                    throw new EncodingException("malformed low-half surrogate");
                }
                // Ten bits come from each surrogate and 0x10000 is added. For D83D DE00: (0x3D <<
                // 10) | 0x200 = 0xF600, plus 0x10000 gives U+1F600, written below as F0 9F 98 80.
                int ucs4 = (c & 0x3FF) << 10 | (lowChar & 0x03FF);
                ucs4 += 64 * 1024;

                utf8[outOff++] = (byte) (0xF0 | (ucs4 >>> 18) & 0x07);
                utf8[outOff++] = (byte) (0x80 | (ucs4 >>> 12) & 0x3F);
                utf8[outOff++] = (byte) (0x80 | (ucs4 >>> 6) & 0x3F);
                utf8[outOff++] = (byte) (0x80 | (ucs4) & 0x3F);
                ++i; // Skip low surrogate
            } else {
                // Three-byte form, e.g. U+20AC: 0x20AC >>> 12 = 2 gives E2, the middle six bits
                // give 82, and the low six give AC.
                utf8[outOff++] = (byte) (0xE0 | (c >>> 12) & 0xF);
                utf8[outOff++] = (byte) (0x80 | (c >>> 6) & 0x3F);
                utf8[outOff++] = (byte) (0x80 | (c) & 0x3F);
            }
        }

        // Tag and length are written only after the whole string converted, so a bad surrogate
        // throws before any byte of this value is emitted.
        encodeTag(12, false);
        encodeLength(outOff);
        writeBytes(utf8, 0, outOff);
    }

    @Override
    public abstract int encodeSequence() throws IOException;

    @Override
    public int encodeSequenceOf() throws IOException {
        // BER encodes SEQUENCE OF exactly like SEQUENCE, so this just delegates; encodeSetOf does
        // the same with encodeSet.
        return encodeSequence();
    }

    @Override
    public abstract int encodeSet() throws IOException;

    @Override
    public int encodeSetOf() throws IOException {
        return encodeSet();
    }

    @Override
    public void encodeNumericString(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        byte[] buff = getByteBuffer(len);
        s.getChars(0, len, chars, 0);

        // Every char is checked before the tag is written, so an invalid character throws with
        // nothing emitted. Each char becomes one byte, so the content length equals the char
        // count.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isNumeric(c)) {
                throw new IOException("Invalid numeric character:" + (int) c);
            }
            buff[i] = (byte) c;
        }

        encodeTag(18, false);
        encodeLength(len);
        writeBytes(buff, 0, len);
    }

    @Override
    public void encodePrintableString(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        byte[] buff = getByteBuffer(len);
        s.getChars(0, len, chars, 0);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isPrintable(c)) {
                throw new IOException("Invalid printable character:" + (int) c);
            }
            buff[i] = (byte) c;
        }

        encodeTag(19, false);
        encodeLength(len);
        writeBytes(buff, 0, len);
    }

    @Override
    public void encodeTeletexString(String s) throws IOException {
        encodeTag(20, false);
        // ISO8859_1 gives one byte per char; String.getBytes replaces chars outside Latin-1 with
        // the charset's replacement byte rather than throwing.
        byte[] contents = s.getBytes("ISO8859_1");
        encodeLength(contents.length);
        writeBytes(contents);
    }

    @Override
    public void encodeVideotexString(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeIA5String(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        byte[] buff = getByteBuffer(len);
        s.getChars(0, len, chars, 0);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isIA5(c)) {
                throw new IOException("Invalid IA5 character:" + (int) c);
            }
            buff[i] = (byte) c;
        }

        encodeTag(22, false);
        encodeLength(len);
        writeBytes(buff, 0, len);
    }

    @Override
    public void encodeUTCTime(Calendar date) throws IOException {
        encodeTag(23, false);

        // Written as UTC ('Z') when the zone offset is under a minute,
        // otherwise as a +hhmm / -hhmm local offset
        boolean gmt = true;
        // Both offsets are in milliseconds; summing them folds daylight saving into the written
        // offset.
        int zoneOff = date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET);
        if (zoneOff == 0) {
            // 13 bytes is YYMMDDhhmmssZ; 17 replaces the Z with +hhmm or -hhmm. ZONE_OFFSET and
            // DST_OFFSET are summed, so daylight saving is part of the offset.
            encodeLength(13);
        } else {
            // The offset becomes whole minutes. An offset of less than a minute truncates to 0;
            // the Calendar's zone is then set to GMT and is not restored afterwards.
            zoneOff /= 60000;
            if (zoneOff == 0) {
                date.setTimeZone(TimeZone.getTimeZone("GMT"));
                encodeLength(13);
            } else {
                encodeLength(17);
                gmt = false;
            }

        }

        int i = date.get(Calendar.YEAR);
        // Only two year digits are kept: 1999 gives 99 and 2024 gives 24.
        write2Digits(i < 2000 ? i - 1900 : i - 2000);
        write2Digits(date.get(Calendar.MONTH) + 1);
        write2Digits(date.get(Calendar.DAY_OF_MONTH));
        // Fields are read in the Calendar's own zone, which matches the +hhmm or -hhmm suffix
        // written below.
        write2Digits(date.get(Calendar.HOUR_OF_DAY));
        write2Digits(date.get(Calendar.MINUTE));
        write2Digits(date.get(Calendar.SECOND));

        if (gmt) {
            writeByte('Z');
        } else {
            if (zoneOff < 0) {
                writeByte('-');
                zoneOff = -zoneOff;
            } else {
                writeByte('+');
            }
            // Minutes are split into hours and minutes: +5:30 is 330 minutes, written +0530; -8:00
            // is -480, written -0800.
            write2Digits(zoneOff / 60);
            write2Digits(zoneOff % 60);
        }
    }

    @Override
    public void encodeGeneralizedTime(Calendar date) throws IOException {
        encodeTag(24, false);

        // We always write in GMT timezone
        TimeZone tz = date.getTimeZone();
        // The zone is switched to GMT so the fields below read as UTC; the caller's zone is put
        // back at the end.
        date.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Add milli-seconds
        int ms = date.get(Calendar.MILLISECOND);
        // YYYYMMDDhhmmssZ is 15 bytes; a nonzero millisecond value adds a dot and three digits,
        // e.g. 50 ms becomes .050 for 19 bytes.
        int len = 15 + (ms != 0 ? 4 : 0);

        encodeLength(len);
        int i = date.get(Calendar.YEAR);
        write2Digits(i / 100);
        write2Digits(i % 100);
        write2Digits(date.get(Calendar.MONTH) + 1);
        write2Digits(date.get(Calendar.DAY_OF_MONTH));
        write2Digits(date.get(Calendar.HOUR_OF_DAY));
        write2Digits(date.get(Calendar.MINUTE));
        write2Digits(date.get(Calendar.SECOND));

        if (ms != 0) {
            writeByte('.');
            // The three digits keep their leading zeros: 50 ms writes 0, 5, 0.
            writeByte((ms / 100) % 10 + '0');
            writeByte((ms / 10) % 10 + '0');
            writeByte(ms % 10 + '0');
        }

        writeByte('Z');
        date.setTimeZone(tz);
    }

    @Override
    public void encodeGraphicString(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeVisibleString(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        byte[] buff = getByteBuffer(len);
        s.getChars(0, len, chars, 0);

        for (int i = 0; i < len; i++) {
            char c = chars[i];
            if (!StringUtilities.isVisible(c)) {
                throw new IOException("Invalid visible character:" + (int) c);
            }
            buff[i] = (byte) c;
        }

        encodeTag(26, false);
        encodeLength(len);
        writeBytes(buff, 0, len);
    }

    @Override
    public void encodeGeneralString(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        byte[] buff = getByteBuffer(len);
        s.getChars(0, len, chars, 0);

        for (int i = 0; i < len; i++) {
            char c = chars[i];
            // Each char is narrowed to its low 8 bits with no validation, so the content length
            // equals the char count.
            buff[i] = (byte) c;
        }

        encodeTag(27, false);
        encodeLength(len);
        writeBytes(buff, 0, len);
    }

    @Override
    public void encodeUniversalString(String s) throws IOException {
        int len = s.length();
        char[] chars = getCharBuffer(len);
        s.getChars(0, len, chars, 0);
        // Four bytes per char is an upper bound: a surrogate pair uses two chars but produces one
        // four-byte value, so the true length is tracked in outOff.
        int contentLength = len * 4;
        byte[] bytes = getByteBuffer(contentLength);

        int outOff = 0;
        int ucs4;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            // A high surrogate must be followed by a low one; a low surrogate on its own, or a
            // high one at the end, throws IOException.
            if (c >= 0xD800 && c <= 0xDFFF) {
                if (c >= 0xD800 && c <= 0xDBFF) {
                    ucs4 = (c & 0x03FF) << 10;
                    if (++i == len) {
                        throw new IOException("Invalid character");
                    }
                    c = chars[i];
                    if (c >= 0xDC00 && c <= 0xDFFF) {
                        ucs4 |= (c & 0x03FF);
                        ucs4 += 64 * 1024;
                    } else {
                        throw new IOException("Invalid character");
                    }
                } else {
                    throw new IOException("Invalid character");
                }
            } else {
                ucs4 = c;
            }

            bytes[outOff++] = (byte) ((ucs4 >>> 24) & 0xFF);
            bytes[outOff++] = (byte) ((ucs4 >>> 16) & 0xFF);
            bytes[outOff++] = (byte) ((ucs4 >>> 8) & 0xFF);
            bytes[outOff++] = (byte) (c & 0xFF);
        }

        // As with the UTF-8 path, the tag is written only after every character has been checked.
        encodeTag(28, false);
        encodeLength(outOff);
        writeBytes(bytes, 0, outOff);
    }

    @Override
    public void encodeBMPString(String s) throws IOException {
        encodeTag(30, false);
        int len = s.length();
        char[] chars = getCharBuffer(len);
        s.getChars(0, len, chars, 0);
        int contentLength = len * 2;
        byte[] bytes = getByteBuffer(contentLength);
        int b = 0;
        for (int i = 0; i < len; i++) {
            // Each UTF-16 unit becomes two big-endian bytes, 'A' giving 00 41; surrogates pass
            // through as two separate units.
            int c = chars[i];
            bytes[b++] = (byte) (c >> 8);
            bytes[b++] = (byte) (c & 0xFF);
        }
        encodeLength(contentLength);
        writeBytes(bytes, 0, contentLength);
    }

    @Override
    public void encodeImplicit(int tag) throws IOException {
        // Only the first pending tag is kept; later calls before the next encodeTag are ignored,
        // so an outer caller's tag wins over the 10 that encodeEnumerated sets.
        if (implicitTag == 0) {
            implicitTag = tag;
        }
    }

    @Override
    public abstract int encodeExplicit(int tag) throws IOException;

    @Override
    public abstract void endOf(int tag) throws IOException;

    /**
     * The name is ignored; nothing is written.
     */
    public void setName(String name) throws IOException {
        // ignore 
    }


    @Override
    public boolean isDefaultEncoded() {
        return false;
    }

    /**
     * Encodes a tag.
     *
     * @param tag The tag value
     * @param constructed whether constructed
     * @return always 0
     * @throws java.io.IOException on error.
     */
    protected int encodeTag(int tag, boolean constructed) throws IOException {
        // The pending implicit tag replaces the given one and is cleared, so it applies to exactly
        // one encodeTag call.
        if (implicitTag != 0) {
            tag = implicitTag;
            implicitTag = 0;
        }

        int classMask = constructed ? 0x20 : 0;
        // The value from Tags.getTagClass goes into the top two bits, 0x20 marks a constructed
        // encoding, and the tag number fills the low bits.
        classMask |= Tags.getTagClass(tag) << 6;
        int num = Tags.getTagNumber(tag);

        // Numbers below 31 fit in the identifier octet. Larger ones set the low five bits to 31
        // and follow in base-128 octets with the high bit on every octet but the last; 200 becomes
        // 1F 81 48 with class bits zero.
        if (num < 31) {
            writeByte(classMask | num);
        } else if (num < (1 << 7)) {
            writeByte(classMask | 31);
            writeByte(num & 127);
        } else if (num < (1 << 14)) {
            writeByte(classMask | 31);
            writeByte((num >>> 7) | 128);
            writeByte(num & 127);
        } else if (num < (1 << 21)) {
            writeByte(classMask | 31);
            writeByte((num >>> 14) | 128);
            writeByte((num >>> 7) | 128);
            writeByte(num & 127);
        } else if (num < (1 << 28)) {
            writeByte(classMask | 31);
            writeByte((num >>> 21) | 128);
            writeByte((num >>> 14) | 128);
            writeByte((num >>> 7) | 128);
            writeByte(num & 127);
        } else {
            writeByte(classMask | 31);
            writeByte((num >>> 28) | 128);
            writeByte((num >>> 21) | 128);
            writeByte((num >>> 14) | 128);
            writeByte((num >>> 7) | 128);
            writeByte(num & 127);
        }

        return 0;
    }

    /**
     * Encode length.
     *
     * @param len the len
     * @throws java.io.IOException on error
     */
    protected void encodeLength(int len) throws IOException {
        // A negative length writes 0x80, the indefinite form, whose contents must end with an
        // end-of-contents marker. Definite lengths above 127 use 0x81 to 0x83 plus that many
        // big-endian bytes, e.g. 300 becomes 82 01 2C.
        if (len < 0) {
            // Indefinite length form
            writeByte(0x80);
        } else if (len <= 127) {
            // Short form length
            writeByte(len);
        } else if (len <= 255) {
            // Long form length
            writeByte(0x81);
            writeByte(len);
        } else if (len <= 65535) {
            // Long form length
            writeByte(0x82);
            writeByte(len >>> 8);
            writeByte(len & 0xFF);
        } else if (len <= 16777215) {
            // Long form length
            writeByte(0x83);
            writeByte(len >>> 16);
            writeByte(len >>> 8);
            writeByte(len & 0xFF);
        } else {
            // Lengths above 16777215 need more than three length bytes, which are not supported
            // here.
            throw new IllegalArgumentException("SEQUENCE too long");
        }
    }

    /**
     * Write a single byte.
     *
     * @param b the byte to write
     * @throws java.io.IOException on error.
     */
    protected abstract void writeByte(int b) throws IOException;

    /**
     * Write an array of bytes.
     *
     * @param b the byte array
     * @param offs the offset in the byte array
     * @param len the length to written
     * @throws java.io.IOException on error.
     */
    protected abstract void writeBytes(byte[] b, int offs, int len) throws IOException;

    /**
     * Write an array of bytes. Same as:
     * {@code
     * writeBytes(b, 0, b.length);
     * }
     *
     * @param b the byte array
     * @throws java.io.IOException on error.
     */
    protected void writeBytes(byte[] b) throws IOException {
        writeBytes(b, 0, b.length);
    }

    /**
     * Allocate or re-use a character buffer.
     *
     * @param len the minimum length of buffer
     * @return character buffer.
     */
    protected char[] getCharBuffer(int len) {
        // The buffer can be longer than len and may hold bytes from earlier calls, so callers use
        // only its first len entries.
        if (charBuffer == null || charBuffer.length < len) {
            charBuffer = new char[len];
        }
        return charBuffer;
    }

    /**
     * Allocate or re-use a byte buffer.
     *
     * @param len the minimum length of buffer
     * @return byte buffer.
     */
    protected byte[] getByteBuffer(int len) {
        if (byteBuffer == null || byteBuffer.length < len) {
            byteBuffer = new byte[len];
        }
        return byteBuffer;
    }

    /**
     * Internal method to write two digits (00 - 99).
     *
     * @param i a number between 0 - 99
     * @throws IOException if an io-error occured.
     */
    final void write2Digits(int i) throws IOException {
        // Only the tens and units digits are written, so 7 becomes 07 and 45 stays 45.
        writeByte('0' + ((i / 10) % 10));
        writeByte('0' + i % 10);
    }

}
