/*
 * Round-trips a DER encoding through both decoders, feeds a BER decoder indefinite-length and
 * segmented strings, and checks that malformed input and misuse raise exceptions. Constructed
 * values follow one pattern on both sides: encodeSequence, encodeSetOf or encodeExplicit return a
 * handle, inner values are written, and endOf with that handle closes them innermost first.
 * Decoders hand back a handle the same way, and their endOf tells whether that value has been
 * fully read.
 */
package org.galvivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class Asn1CodecTest {

    /**
     * Turns int literals into bytes so that hex values above 0x7F can be written without casts.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void whatDerEncoderWritesBothDecodersReadBack() throws IOException {
        Calendar when = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        when.setTimeInMillis(1234567890120L);
        // The identifier comes from the pool, so the decoders can be checked below to return this
        // same instance.
        ObjectIdentifier oid = ObjectIdentifierPool.get(bytes(0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D), 0, 6);
        BitString bits = new BitString();
        // Two bytes are added with 3 as the first argument; the decoded string must report 13 bits
        // for them.
        bits.add(3, bytes(0xA5, 0xE0), 0, 2);
        // Mixes two-, three- and four-byte UTF-8 characters, the last one a surrogate pair in
        // Java.
        String utf8 = "Grüße \u4e2d\u6587 \ud83d\ude00";

        DerEncoder enc = new DerEncoder();
        int seq = enc.encodeSequence();
        enc.encodeBoolean(true);
        enc.encodeInteger(-129);
        enc.encodeInteger(Long.MIN_VALUE);
        enc.encodeInteger(new BigInteger("123456789012345678901234567890"));
        enc.encodeImplicit(Integer.MIN_VALUE + 3);
        enc.encodeInteger(300);
        enc.encodeEnumerated(7);
        enc.encodeBitString(bits);
        enc.encodeOctetString(new byte[300]);
        enc.encodeNull();
        enc.encodeObjectIdentifier(oid);
        enc.encodeUTF8String(utf8);
        enc.encodeBMPString("\u0416\u0416");
        enc.encodeNumericString("12 34");
        enc.encodePrintableString("Ab-1 (x)");
        enc.encodeIA5String("a@b.c");
        enc.encodeVisibleString("v~z");
        enc.encodeUTCTime(when);
        enc.encodeGeneralizedTime(when);
        int set = enc.encodeSetOf();
        enc.encodeInteger(1000);
        enc.encodeInteger(2);
        enc.endOf(set);
        int explicit = enc.encodeExplicit(Integer.MIN_VALUE + 40);
        enc.encodeNull();
        enc.endOf(explicit);
        // Each endOf closes the most recently opened value still open; invalidInputIsRefused shows
        // that closing an outer one early throws.
        enc.endOf(seq);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.writeTo(out);
        byte[] der = out.toByteArray();

        // SET OF is sorted by encoding: INTEGER 2 (02 01 02) before INTEGER 1000 (02 02 03 E8)
        BerDecoder[] decoders = { new BerDecoder(new ByteArrayInputStream(der)),
                new DerDecoder(new ByteArrayInputStream(der), 16) };
        // Both decoders must read the same DER bytes identically, since DER is a restricted form
        // of BER.
        for (BerDecoder dec : decoders) {
            int s = dec.decodeSequence();
            assertTrue(dec.decodeBoolean());
            assertEquals(-129, dec.decodeIntegerAsInt());
            assertEquals(Long.MIN_VALUE, dec.decodeIntegerAsLong());
            assertEquals(new BigInteger("123456789012345678901234567890"), dec.decodeInteger());
            // isNextTag checks the tag before decodeImplicit reads the value under that tag.
            assertTrue(dec.isNextTag(Integer.MIN_VALUE + 3));
            dec.decodeImplicit(Integer.MIN_VALUE + 3);
            assertEquals(300, dec.decodeIntegerAsInt());
            assertEquals(7, dec.decodeEnumeratedAsInt());
            BitString gotBits = dec.decodeBitString();
            assertEquals(13, gotBits.length());
            byte[] b = new byte[2];
            gotBits.toByteArray(b, 0);
            assertArrayEquals(bytes(0xA5, 0xE0), b);
            assertArrayEquals(new byte[300], dec.decodeOctetString());
            dec.decodeNull();
            // assertSame, not assertEquals: decoding must yield the pooled instance itself.
            assertSame(oid, dec.decodeObjectIdentifier());
            assertEquals("1.2.840.113549", oid.toString());
            assertEquals(utf8, dec.decodeUTF8String());
            assertEquals("\u0416\u0416", dec.decodeBMPString());
            assertEquals("12 34", dec.decodeNumericString());
            assertEquals("Ab-1 (x)", dec.decodePrintableString());
            assertEquals("a@b.c", dec.decodeIA5String());
            assertEquals("v~z", dec.decodeVisibleString());
            // UTCTime drops the milliseconds, so 1234567890120 comes back as 1234567890000, while
            // GeneralizedTime keeps the full value.
            assertEquals(1234567890000L, dec.decodeUTCTime().getTimeInMillis());
            assertEquals(1234567890120L, dec.decodeGeneralizedTime().getTimeInMillis());
            int so = dec.decodeSetOf();
            assertEquals(2, dec.decodeIntegerAsInt());
            assertEquals(1000, dec.decodeIntegerAsInt());
            // endOf returns true once every element of the set has been read.
            assertTrue(dec.endOf(so));
            int ex = dec.decodeExplicit(Integer.MIN_VALUE + 40);
            // This is still false because the NULL inside the explicit wrapper has not been read
            // yet.
            assertFalse(dec.endOf(ex));
            dec.decodeNull();
            assertTrue(dec.endOf(ex));
            assertTrue(dec.endOf(s));
        }
    }

    @Test
    public void berReadsIndefiniteLengthsAndStringsSplitInSegments() throws IOException {
        // SEQUENCE (indefinite) { UTF8String constructed from "\u00e9" cut inside its two bytes,
        // BMPString cut inside one char, TeletexString } then a BOOLEAN after the sequence
        byte[] ber = bytes(0x30, 0x80,
                0x2C, 0x80, 0x0C, 0x02, 'a', 0xC3, 0x0C, 0x01, 0xA9, 0x00, 0x00,
                0x3E, 0x08, 0x1E, 0x01, 0x04, 0x1E, 0x03, 0x16, 0x00, 'A',
                0x14, 0x02, 'x', 0xE9,
                0x00, 0x00,
                0x01, 0x01, 0x01);
        // Each constructed string is joined from its segments before decoding, so a character
        // split across two segments still decodes whole.
        BerDecoder dec = new BerDecoder(new ByteArrayInputStream(ber), 4);
        int s = dec.decodeSequence();
        assertEquals("a\u00e9", dec.decodeUTF8String());
        assertEquals("\u0416A", dec.decodeBMPString());
        assertEquals("x\u00e9", dec.decodeTeletexString());
        assertTrue(dec.endOf(s));
        assertTrue(dec.decodeBoolean());

        // decodeAny copies a whole indefinite-length value and leaves the stream after it
        dec = new BerDecoder(new ByteArrayInputStream(ber));
        byte[] any = dec.decodeAny();
        // The last 3 bytes are the trailing BOOLEAN, so for these 32 bytes decodeAny returns 29,
        // end markers included.
        assertEquals(ber.length - 3, any.length);
        assertTrue(dec.decodeBoolean());
    }

    @Test
    public void invalidInputIsRefused() throws IOException {
        // wrong tag
        try {
            // An OCTET STRING tag where an INTEGER is asked for raises DecodingException.
            new BerDecoder(new ByteArrayInputStream(bytes(0x04, 0x01, 0x00))).decodeInteger();
            fail();
        } catch (DecodingException expected) {
        }
        // a UTF-8 character cut at the end
        try {
            // 0xC3 opens a two-byte UTF-8 sequence that never gets its second byte.
            new BerDecoder(new ByteArrayInputStream(bytes(0x0C, 0x02, 'a', 0xC3))).decodeUTF8String();
            fail();
        } catch (CharacterCodingException expected) {
        }
        // DER: indefinite length, long form for a short length, a BOOLEAN other than 00/FF
        byte[][] notDer = { bytes(0x30, 0x80, 0x00, 0x00), bytes(0x04, 0x81, 0x01, 0x00),
                bytes(0x01, 0x01, 0x01) };
        for (byte[] b : notDer) {
            DerDecoder dec = new DerDecoder(new ByteArrayInputStream(b));
            try {
                // The first byte picks the decode call that matches each sample's tag, so each
                // sample fails on its DER rule and not on a tag mismatch.
                if (b[0] == 0x30) {
                    dec.decodeSequence();
                } else if (b[0] == 0x04) {
                    dec.decodeOctetString();
                } else {
                    dec.decodeBoolean();
                }
                fail();
            } catch (DecodingException expected) {
            }
        }
        // the same BOOLEAN is fine for BER
        assertTrue(new BerDecoder(new ByteArrayInputStream(bytes(0x01, 0x01, 0x01))).decodeBoolean());
        // encoder: closing the wrong constructed value, a string with a bad character
        DerEncoder enc = new DerEncoder();
        int outer = enc.encodeSequence();
        // The inner sequence stays open, so endOf(outer) closes out of order and must throw
        // EncodingException.
        enc.encodeSequence();
        try {
            enc.endOf(outer);
            fail();
        } catch (EncodingException expected) {
        }
        try {
            // '@' is outside the PrintableString character set, so the encoder throws.
            enc.encodePrintableString("a@b");
            fail();
        } catch (IOException expected) {
        }
    }
}
