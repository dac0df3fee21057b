/*
 * Reads each length through the BER decoder into a small buffer, then rejects the indefinite form,
 * which comes back as a negative number, and any length written in more bytes than DER's shortest
 * form needs.
 */
package org.galvivik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link BerInputStream} that takes lengths only in DER's form: definite and as short as
 * possible.
 */
public class DerInputStream extends BerInputStream {

    public DerInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int decodeLength(OutputStream out) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(5);
        int len = super.decodeLength(raw);
        if (len < 0) {
            throw new DecodingException("Indefinite length is not allowed in DER");
        }
        if (raw.size() != DerUtilities.getEncodedLengthSize(len)) {
            throw new DecodingException("Length not in its shortest form: " + len);
        }
        // The raw bytes reach out only after both checks pass, so a rejected length leaves out
        // untouched.
        if (out != null) {
            raw.writeTo(out);
        }
        return len;
    }
}
