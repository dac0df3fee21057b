package org.galvivik;

import java.io.IOException;
import java.math.BigInteger;

/**
 * An ASN.1 decoder: the calls read the values in the order in which they were encoded.
 */
public interface Asn1Decoder {

    /**
     * Starts a SEQUENCE.
     *
     * @return the id to hand to {@link #endOf(int)}
     */
    int decodeSequence() throws IOException;

    /**
     * Sets the tag that the next value carries instead of its own.
     */
    void decodeImplicit(int tag) throws IOException;

    BigInteger decodeInteger() throws IOException;

    /**
     * The value as an int or long; decodeInteger returns it at any size.
     */
    int decodeIntegerAsInt() throws IOException;

    long decodeIntegerAsLong() throws IOException;

    byte[] decodeOctetString() throws IOException;

    /**
     * @return whether the constructed value with this id has no more elements; if so it is closed
     */
    boolean endOf(int id) throws IOException;
}
