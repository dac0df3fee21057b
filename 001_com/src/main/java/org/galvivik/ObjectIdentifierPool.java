package org.galvivik;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one {@link ObjectIdentifier} instance for each encoding, since the same identifiers
 * come again and again in decoded data.
 */
public class ObjectIdentifierPool {

    /**
     * Keyed by string because byte arrays do not compare by value as map keys.
     */
    private static final Map<String, ObjectIdentifier> POOL = new HashMap<String, ObjectIdentifier>();

    /**
     * @param ber the buffer holding the contents octets of an OBJECT IDENTIFIER
     * @return the identifier; the bytes are copied, so the buffer may be reused
     * @throws DecodingException when the contents are empty or end inside a subidentifier
     */
    public static ObjectIdentifier get(byte[] ber, int off, int len) throws DecodingException {
        // The last byte must have its high bit clear, or the last subidentifier never ends.
        if (len < 1 || (ber[off + len - 1] & 0x80) != 0) {
            throw new DecodingException("Invalid OBJECT IDENTIFIER encoding");
        }
        // one char per byte makes a unique key
        String key = new String(ber, off, len, java.nio.charset.StandardCharsets.ISO_8859_1);
        // Lookup and insert happen under one lock, so two threads never create two instances for
        // one encoding.
        synchronized (POOL) {
            ObjectIdentifier oid = POOL.get(key);
            if (oid == null) {
                byte[] copy = new byte[len];
                System.arraycopy(ber, off, copy, 0, len);
                oid = new ObjectIdentifier(copy);
                POOL.put(key, oid);
            }
            return oid;
        }
    }
}
