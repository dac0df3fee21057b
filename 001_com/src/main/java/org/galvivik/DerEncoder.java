package org.galvivik;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import org.galvivik.util.Stack;

/**
 * A class representing an DER ASN.1 encoder.
 *
 * <P>The operations for encoding a value are put into a tree structure.
 * Constructed values are kept on a stack and every encoded item is added
 * to the current constructed value. Instances can be reused for new
 * encoding processes after calling {@link #reset()}.
 *
 * <B>Thread Safety</B>
 * <p/>The class is NOT thread safe.
 */
public class DerEncoder implements Asn1Encoder {

    // Comparator used to sort DER SET values...
    private static final Comparator BYTE_ARRAY_TAG_COMP = new TagSorter();

    // Comparator used to sort DER SET OF values...
    private static final Comparator BYTE_ARRAY_LEX_COMP = new ByteArraySorter();

    // The stack containing all constructed values...
    private Stack parents = new Stack();

    // The implicitTag field is used to keep track of the implicit tag
    // currently being encoded (if any)...
    // If it is not zero, it will only be used on the next encoding
    private int implicitTag;

    // A temporary byte buffer...
    private byte[] byteBuf;

    // The top DerValue containers...
    private ArrayList encodedValues = new ArrayList();

    /**
     * Encodes any value.
     * @param encoded the encoded value
     * @throws IOException
     */
    @Override
    public void encodeAny(byte[] encoded) throws IOException {
        // The pre-encoded bytes are added as they are, under the current constructed value or at
        // top level, and the pending implicit tag is not consumed.
        DerValue value = new DerAnyValue(encoded);

        if (!parents.isEmpty()) {
            DerConstructedValue parent = (DerConstructedValue) parents.peek();
            parent.add(value);
        }
        else {
            encodedValues.add(value);
        }
    }

    /**
     * Encodes boolean values.
     * @param b the boolean value
     * @throws IOException
     */
    @Override
    public void encodeBoolean(boolean b) throws IOException {
        // DER encodes TRUE as 0xFF and FALSE as 0x00. Any other non-zero byte would be valid BER
        // but not DER.
        DerPrimitiveValue value = createPrimitiveValue(1, 1);
        value.putContent(b ? 0xFF: 0x00);
        value.finish();
    }

    @Override
    public void encodeInteger(BigInteger i) throws IOException {
        // toByteArray gives the minimal two's-complement form that DER requires. For example, 128
        // becomes 0x00 0x80, keeping it positive.
        byte[] content = i.toByteArray();
        DerPrimitiveValue value = createPrimitiveValue(2, content.length);
        value.putContent(content);
        value.finish();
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
    public void encodeOctetString(byte[] b) throws IOException {
        encodeOctetString(b, 0, b.length);
    }

    @Override
    public void encodeOctetString(byte[] b, int off, int len) throws IOException {
        DerPrimitiveValue value = createPrimitiveValue(4, len);
        value.putContent(b, off, len);
        value.finish();
    }

    @Override
    public void encodeNull() throws IOException {
        DerPrimitiveValue value = createPrimitiveValue(5, 0);
        value.finish();
    }

    @Override
    public void encodeObjectIdentifier(ObjectIdentifier oid) throws IOException {
        byte[] content = oid.toBER();
        DerPrimitiveValue value = createPrimitiveValue(6, content.length);
        value.putContent(content);
        value.finish();
    }

    @Override
    public void encodeBitString(BitString bits) throws IOException {
        int unusedBits = bits.getUnusedBits();
        // Sizes the buffer as one leading octet plus the data bytes, with one more byte for a
        // partial final byte. For example, 12 bits with 4 unused gives 12/8 + 2 = 3 bytes.
        byte[] buf = getByteBuffer(bits.length() / 8 + (unusedBits == 0 ? 1 : 2));

        buf[0] = (byte) unusedBits;
        int len = bits.toByteArray(buf, 1);
        DerPrimitiveValue value = createPrimitiveValue(3, len + 1);

        // Make sure to set all the unuse bit to zero...
        if (unusedBits > 0) {
            // Data starts at index 1, so buf[len] is the final data byte. The mask keeps only its
            // used high bits, e.g. 4 unused bits gives 0xF0.
            int mask = (0xFF << unusedBits) & 0xFF;
            buf[len] = (byte)(buf[len] & mask);
        }

        value.putContent(buf, 0, len + 1);
        value.finish();
    }

    @Override
    public void encodeBitString(byte[] bits) throws IOException {
        int len = bits.length + 1;
        DerPrimitiveValue value = createPrimitiveValue(3, len);
        // A whole byte array has no partial byte, so the unused-bits octet is always 0.
        value.putContent(0);
        value.putContent(bits);
        value.finish();
    }

    @Override
    public void encodeReal(double value) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeEnumerated(BigInteger e) throws IOException {
        // encodeImplicit keeps an already pending tag. If the caller set an implicit tag first,
        // that tag wins and 10 is dropped.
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
        // This works in two passes. The first counts the bytes exactly so the shared buffer can be
        // sized before any byte is written.
        int len = s.length();
        int bytesNeeded = 0;

        // Calculate buffer size...
        for (int i = 0 ; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                bytesNeeded++;
            }
            else if (c < 0x800) {
                bytesNeeded += 2;
            }
            else if (c >= 0xd800 && c <= 0xdbff) {
                bytesNeeded += 4;
                i++;
            }
            else {
                // This branch also counts lone low surrogates as 3 bytes, matching the branch that
                // writes them.
                bytesNeeded += 3;
            }
        }

        // Encodes the string...
        byte[] utf8 = getByteBuffer(bytesNeeded);
        int outOff = 0;

        for (int i = 0 ; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                utf8[outOff++] = (byte) c;
            }
            else if (c < 0x800) {
                utf8[outOff++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                utf8[outOff++] = (byte)(0x80 | (c & 0x3F));
            }
            else if (c >= 0xD800 && c <= 0xDBFF) {
                // The counting pass already reserved 4 bytes for this pair, so a missing or
                // malformed low half must fail rather than write a shorter sequence.
                if (i+1 >= len) {
                    throw new EncodingException("missing low-half surrogate");
                }
                char lowChar = s.charAt(i+1);
                if (lowChar < 0xDC00 || lowChar > 0xDFFF) {
                    throw new EncodingException("malformed low-half surrogate");
                }

                // Rebuilds the code point from 10 bits of each half plus 0x10000. For example,
                // D83D DE00 gives 0x1F600, written as F0 9F 98 80.
                int ucs4 = ((c & 0x03FF) << 10 | (lowChar & 0x03FF)) + 0x0010000;
                utf8[outOff++] = (byte)(0xF0 | ((ucs4 >>> 18) & 0x07));
                utf8[outOff++] = (byte)(0x80 | ((ucs4 >>> 12) & 0x3F));
                utf8[outOff++] = (byte)(0x80 | ((ucs4 >>> 6) & 0x3F));
                utf8[outOff++] = (byte)(0x80 | (ucs4 & 0x3F));
                // Skip the low surrogate, as the count did
                i++;
            }
            else {
                utf8[outOff++] = (byte)(0xE0 | ((c >>> 12) & 0x0F));
                utf8[outOff++] = (byte)(0x80 | ((c >>> 6) & 0x3F));
                utf8[outOff++] = (byte)(0x80 | (c & 0x3F));
            }
        }

        // Writes the encoded string...
        DerPrimitiveValue value = createPrimitiveValue(12, outOff);
        value.putContent(utf8, 0, outOff);
        value.finish();
    }

    @Override
    public void encodeNumericString(String s) throws IOException {
        int len = s.length();
        // These ASCII-subset strings use exactly one byte per char, and each char is checked
        // before its byte is stored.
        byte[] buff = getByteBuffer(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isNumeric(c)) {
                throw new IOException("Invalid numeric character:" + (int)c);
            }
            buff[i] = (byte) c;
        }

        DerPrimitiveValue value = createPrimitiveValue(18, len);
        value.putContent(buff, 0, len);
        value.finish();
    }

    @Override
    public void encodePrintableString(String s) throws IOException {
        int len = s.length();
        byte[] buff = getByteBuffer(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isPrintable(c)) {
                throw new IOException("Invalid printable character:" + (int)c);
            }
            buff[i] = (byte) c;
        }

        DerPrimitiveValue value = createPrimitiveValue(19, len);
        value.putContent(buff, 0, len);
        value.finish();
    }

    @Override
    public void encodeTeletexString(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeVideotexString(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeIA5String(String s) throws IOException {
        int len = s.length();
        byte[] buff = getByteBuffer(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isIA5(c)) {
                throw new IOException( "Invalid IA5 character:" + (int)c);
            }
            buff[i] = (byte) c;
        }

        DerPrimitiveValue value = createPrimitiveValue(22, len);
        value.putContent(buff, 0, len);
        value.finish();
    }

    @Override
    public void encodeVisibleString(String s) throws IOException {
        int len = s.length();
        byte[] buff = getByteBuffer(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!StringUtilities.isVisible(c)) {
                throw new IOException("Invalid visible character:" + (int)c);
            }
            buff[i] = (byte) c;
        }

        DerPrimitiveValue value = createPrimitiveValue(26, len);
        value.putContent(buff, 0, len);
        value.finish();
    }

    @Override
    public void encodeGraphicString(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeBMPString(String s) throws IOException {
        int len = s.length();
        // BMP string is big-endian UCS-2 with two bytes per char. Surrogates are stored as
        // separate 16-bit units without checking.
        int contentLength = len * 2;
        byte[] bytes = getByteBuffer(contentLength);

        int b = 0;

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            bytes[b++] = (byte)(c >> 8);
            bytes[b++] = (byte)(c & 0xFF);
        }

        DerPrimitiveValue value = createPrimitiveValue(30, contentLength);
        value.putContent(bytes, 0, contentLength);
        value.finish();
    }

    @Override
    public void encodeGeneralString(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encodeUniversalString(String s) throws IOException {
        int len = s.length();
        // Four bytes per char is enough, since a surrogate pair needs 4 bytes for 2 chars, so
        // outOff never exceeds len * 4.
        int contentLength = len * 4;
        byte[] bytes = getByteBuffer(contentLength);

        int outOff = 0;

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            int ucs4;

            if( c >= 0xD800 && c <= 0xDFFF){
                // Within this branch, only a high surrogate may start a pair. A lone low surrogate
                // is rejected.
                if (c < 0xD800 || c > 0xDBFF) {
                    throw new IOException("Invalid character");
                }

                ucs4 = (c & 0x3FF) << 10;

                if(++i == len) {
                    throw new IOException("Invalid character");
                }

                c = s.charAt(i);

                if (c < 0xDC00 || c > 0xDFFF) {
                    throw new IOException("Invalid character");
                }

                ucs4 |= c & 0x3FF;
                ucs4 += 0x10000;
            }
            else {
                ucs4 = c;
            }

            bytes[outOff++] = (byte) ((ucs4 >>> 24) & 0xFF);
            bytes[outOff++] = (byte) ((ucs4 >>> 16) & 0xFF);
            bytes[outOff++] = (byte) ((ucs4 >>>  8) & 0xFF);
            bytes[outOff++] = (byte) (c & 0xFF);
        }

        // Writes the encoded string; surrogate pairs take 4 bytes for 2 chars...
        DerPrimitiveValue value = createPrimitiveValue(28, outOff);
        value.putContent(bytes, 0, outOff);
        value.finish();
    }

    @Override
    public void encodeUTCTime(Calendar date) throws IOException {
        // UTC time has a fixed 13 characters, e.g. YYMMDDHHMMSSZ, so the length is known before
        // formatting.
        DerPrimitiveValue value = createPrimitiveValue(23, 13);
        byte[] buf = getByteBuffer(13);
        StringUtilities.formatUTCTime(buf, 0, 13, date);
        value.putContent(buf, 0, 13);
        value.finish();
    }

    @Override
    public void encodeGeneralizedTime(Calendar date) throws IOException {
        // Generalized time can vary in length, so the value is created only after the formatter
        // reports how many of the 19 bytes it used.
        byte[] buf = getByteBuffer(19);
        int len = StringUtilities.formatGeneralizedTime(buf, 0, 19, date);
        DerPrimitiveValue value = createPrimitiveValue(24, len);
        value.putContent(buf, 0, len);
        value.finish();
    }

    @Override
    public int encodeSequence() throws IOException {
        return encodeConstructed(16, null);
    }

    @Override
    public int encodeSequenceOf() throws IOException {
        return encodeConstructed(16, null);
    }

    @Override
    public int encodeSet() throws IOException {
        // Tag 17 is SET. SET elements are ordered by tag, and SET OF elements are ordered by the
        // bytes of their encodings, as DER requires.
        return encodeConstructed(17, BYTE_ARRAY_TAG_COMP);
    }

    @Override
    public int encodeSetOf() throws IOException {
        return encodeConstructed(17, BYTE_ARRAY_LEX_COMP);
    }

    @Override
    public int encodeExplicit(int tag) throws IOException {
        // An explicit tag wraps the next value in its own constructed container, which must be
        // closed with endOf.
        return encodeConstructed(tag, null);
    }

    @Override
    public void encodeImplicit(int tag) throws IOException {
        // Only the first pending implicit tag is kept, and getTag clears it on the next value.
        // Nested implicit requests keep the outermost tag.
        if (this.implicitTag == 0) {
            this.implicitTag = tag;
        }
    }

    @Override
    public void endOf(int id) throws IOException {
        // The id is the stack depth returned when the value was opened. Values must be closed
        // innermost first, and 0 is never a valid id.
        if (id == 0 || parents.size()  != id) {
            throw new EncodingException("Mismatched endOf id:" + id);
        }
        DerConstructedValue parent = (DerConstructedValue) parents.pop();
        // Finishing happens on close, once all children are known, so sorting and length can use
        // every element.
        parent.finish();
    }

    @Override
    public boolean isDefaultEncoded() {
        return false;
    }

    /**
     * Reset the encoder so that it could be used for another encoding
     * operation.
     */
    @Override
    public void reset() {
        // Clears a pending implicit tag too, so it cannot leak into the next encoding.
        this.parents.clear();
        this.implicitTag = 0;
        this.encodedValues.clear();
    }

    /**
     * Writes the encoded data to the output stream.
     * @param out the output stream
     * @throws IOException
     */
    public void writeTo(OutputStream out) throws IOException {
        int size = encodedValues.size();

        for (int i = 0; i < size; i++) {
            DerValue value = (DerValue)encodedValues.get(i);
            value.writeTo(out);
        }

        // Top-level values are written once and then dropped, so a second call writes nothing
        // until more values are encoded.
        this.encodedValues.clear();
    }

    /**
     * Starts encoding of a constructed value.
     *
     * @param tag the tag of the constructed value
     * @param comp the comparator used for sorting the sub-elements
     * @return the unique id of the encoded value
     */
    private int encodeConstructed(int tag, Comparator comp) {
        // getTag is called here, so a pending implicit tag replaces the constructed tag and is
        // consumed.
        DerConstructedValue value = new DerConstructedValue(getTag(tag), comp);

        if(!parents.isEmpty()) {
            DerConstructedValue parent = (DerConstructedValue) parents.peek();
            parent.add(value);
        }
        else {
            encodedValues.add(value);
        }
        parents.push(value);

        // The depth after pushing is 1 for the outermost value, which makes every returned id at
        // least 1.
        return parents.size();
    }

    /**
     * Creates a primitive value container.
     * @param tag the tag
     * @param length the content length
     * @return the container that has been created
     */
    private DerPrimitiveValue createPrimitiveValue(int tag, int length) {
        // Every primitive and constructed value goes through getTag, so a pending implicit tag
        // applies to exactly the next value.
        DerPrimitiveValue value = new DerPrimitiveValue(getTag(tag), length);

        if(!parents.isEmpty()) {
            DerConstructedValue parent = (DerConstructedValue) parents.peek();
            parent.add(value);
        }
        else {
            encodedValues.add(value);
        }

        return value;
    }

    /**
     * Determine the tag to use...
     * @param tag the tag
     * @return the determined tag
     */
    private int getTag(int tag) {
        if (this.implicitTag != 0) {
            tag = this.implicitTag;
            this.implicitTag = 0;
        }
        return tag;
    }

    /**
     * Returns a temporary byte buffer.
     *
     * <p>The buffer is local for performance purpose. It could be replace by a
     * thread local buffer if the the class is later changed to be used by 
     * several threads.
     *  
     * @param len the requested buffer size
     * @return the byte buffer
     */
    private byte[] getByteBuffer(int len) {
        // The single buffer only grows and is shared by all encode calls, so its contents are
        // valid only until the next call.
        if (this.byteBuf == null || this.byteBuf.length < len) {
            this.byteBuf = new byte[len];
        }
        return this.byteBuf;
    }

}
