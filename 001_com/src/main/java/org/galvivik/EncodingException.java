package org.galvivik;

import java.io.IOException;

/**
 * Thrown when a value cannot be encoded, or the encoding calls do not match.
 */
public class EncodingException extends IOException {

    /**
     * Serialized form version; keep it unless the fields change.
     */
    private static final long serialVersionUID = 1L;

    public EncodingException(String message) {
        super(message);
    }
}
