package org.galvivik;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * An ASN.1 encoder: each call encodes one value; a constructed value is opened by the call that
 * returns its id, holds the values encoded until {@link #endOf(int)} with that id, and is closed
 * by it.
 */
public interface Asn1Encoder {

    /**
     * encoded is a complete encoding, written as the next value.
     */
    void encodeAny(byte[] encoded) throws IOException;

    void encodeBoolean(boolean b) throws IOException;

    void encodeInteger(BigInteger i) throws IOException;

    void encodeInteger(int i) throws IOException;

    void encodeInteger(long l) throws IOException;

    void encodeBitString(BitString bits) throws IOException;

    void encodeBitString(byte[] bits) throws IOException;

    /**
     * Only the len bytes from off are encoded.
     */
    void encodeOctetString(byte[] b, int off, int len) throws IOException;

    void encodeOctetString(byte[] b) throws IOException;

    void encodeNull() throws IOException;

    void encodeObjectIdentifier(ObjectIdentifier oid) throws IOException;

    void encodeReal(double value) throws IOException;

    void encodeEnumerated(BigInteger e) throws IOException;

    /**
     * The int and long forms encode the same value as the BigInteger form.
     */
    void encodeEnumerated(int e) throws IOException;

    void encodeEnumerated(long e) throws IOException;

    void encodeUTF8String(String s) throws IOException;

    /**
     * Each of these returns the id to pass to endOf once the elements are encoded.
     */
    int encodeSequence() throws IOException;

    int encodeSequenceOf() throws IOException;

    int encodeSet() throws IOException;

    int encodeSetOf() throws IOException;

    void encodeNumericString(String s) throws IOException;

    void encodePrintableString(String s) throws IOException;

    void encodeTeletexString(String s) throws IOException;

    void encodeVideotexString(String s) throws IOException;

    void encodeIA5String(String s) throws IOException;

    /**
     * UTCTime carries a two-digit year; GeneralizedTime carries a four-digit one.
     */
    void encodeUTCTime(Calendar date) throws IOException;

    void encodeGeneralizedTime(Calendar date) throws IOException;

    void encodeGraphicString(String s) throws IOException;

    void encodeVisibleString(String s) throws IOException;

    void encodeGeneralString(String s) throws IOException;

    /**
     * UniversalString uses four bytes per character, BMPString two.
     */
    void encodeUniversalString(String s) throws IOException;

    void encodeBMPString(String s) throws IOException;

    /**
     * Sets the tag that the next value carries instead of its own.
     */
    void encodeImplicit(int tag) throws IOException;

    /**
     * Opens a constructed value with this tag around the next value; close it with endOf and the
     * returned id.
     */
    int encodeExplicit(int tag) throws IOException;

    void endOf(int id) throws IOException;

    boolean isDefaultEncoded();

    /**
     * Makes the encoder ready for a new encoding.
     */
    void reset();
}
