package org.galvivik;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An OBJECT IDENTIFIER, kept as the contents of its BER encoding. Instances come from
 * {@link ObjectIdentifierPool}.
 */
public class ObjectIdentifier {

    private final byte[] ber;

    ObjectIdentifier(byte[] ber) {
        // Kept without a copy; the pool passes in a fresh array.
        this.ber = ber;
    }

    /**
     * @return the contents octets of the encoding
     */
    public byte[] toBER() {
        // Cloned so callers cannot change an instance that the pool shares.
        return ber.clone();
    }

    /**
     * @return the dotted form, such as 1.2.840.113549
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        boolean first = true;
        for (byte b : ber) {
            // Each byte adds 7 bits, and a set high bit means more bytes follow. BigInteger holds
            // arcs of any size.
            v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            if ((b & 0x80) != 0) {
                continue;
            }
            if (first) {
                // the first subidentifier holds the first two arcs as 40 * X + Y
                int x = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                sb.append(x).append('.').append(v.subtract(BigInteger.valueOf(40L * x)));
                first = false;
            } else {
                sb.append('.').append(v);
            }
            v = BigInteger.ZERO;
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && Arrays.equals(ber, ((ObjectIdentifier) o).ber);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ber);
    }
}
