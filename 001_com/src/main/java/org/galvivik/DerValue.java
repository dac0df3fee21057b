package org.galvivik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value in the tree that {@link DerEncoder} builds, with its whole encoding: tag, length and
 * contents.
 */
abstract class DerValue {

    /**
     * Set by each subclass: when it is created, or by finish() for a constructed value.
     */
    byte[] encoded;

    void writeTo(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    byte[] getEncoded() throws IOException {
        return encoded;
    }
}
