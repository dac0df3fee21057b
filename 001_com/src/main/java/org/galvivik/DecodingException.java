package org.galvivik;

import java.io.IOException;

/**
 * Thrown when the input is not a valid BER/DER encoding.
 */
public class DecodingException extends IOException {

    /**
     * Serialized form version; keep it unless the fields change.
     */
    private static final long serialVersionUID = 1L;

    public DecodingException() {
        super();
    }

    public DecodingException(String message) {
        super(message);
    }
}
