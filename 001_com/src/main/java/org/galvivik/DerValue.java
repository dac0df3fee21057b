package org.galvivik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value in the tree that {@link DerEncoder} builds.
 */
abstract class DerValue {

    /**
     * Writes the whole encoding: tag, length and contents.
     */
    abstract void writeTo(OutputStream out) throws IOException;

    /**
     * @return the whole encoding
     */
    abstract byte[] getEncoded() throws IOException;
}
