package org.galvivik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value that was encoded beforehand, taken as it is.
 */
class DerAnyValue extends DerValue {

    private final byte[] encoded;

    DerAnyValue(byte[] encoded) {
        this.encoded = encoded;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        out.write(encoded);
    }

    @Override
    byte[] getEncoded() {
        return encoded;
    }
}
