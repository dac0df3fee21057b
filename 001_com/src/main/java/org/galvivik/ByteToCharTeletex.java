package org.galvivik;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the contents of a TeletexString one byte to one character, as the encoders write it
 * (ISO 8859-1).
 */
class ByteToCharTeletex extends CharsetDecoder {

    ByteToCharTeletex() {
        // Exactly one char per byte, so the average and the maximum chars per byte are both 1.
        super(StandardCharsets.ISO_8859_1, 1f, 1f);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        while (in.hasRemaining()) {
            // The byte is not read before OVERFLOW is returned, so it stays in the input for the
            // next call.
            if (!out.hasRemaining()) {
                return CoderResult.OVERFLOW;
            }
            out.put((char) (in.get() & 0xFF));
        }
        return CoderResult.UNDERFLOW;
    }
}
