package org.galvivik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A constructed value: it holds the values added to it, and {@link #finish()} encodes them, in
 * the comparator's order where there is one (SET, SET OF), else in the order added.
 */
class DerConstructedValue extends DerValue {

    private final int tag;
    private final Comparator comp;
    private final List<DerValue> children = new ArrayList<DerValue>();

    DerConstructedValue(int tag, Comparator comp) {
        this.tag = tag;
        this.comp = comp;
    }

    /**
     * Children are encoded only in finish(), so each must be finished before this value is.
     */
    void add(DerValue value) {
        children.add(value);
    }

    @SuppressWarnings("unchecked")
    void finish() throws IOException {
        Object[] parts = new Object[children.size()];
        int len = 0;
        for (int i = 0; i < parts.length; i++) {
            byte[] part = children.get(i).getEncoded();
            parts[i] = part;
            len += part.length;
        }
        // Sorting compares whole encodings: by tag for a SET, as octet strings for a SET OF.
        if (comp != null) {
            Arrays.sort(parts, comp);
        }
        // The 8 extra bytes leave room for the tag and length octets.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 8);
        out.write(DerUtilities.encodeTag(tag, true));
        // The length is the sum of the children's encodings, and sorting does not change it.
        out.write(DerUtilities.encodeLength(len));
        for (Object part : parts) {
            out.write((byte[]) part);
        }
        encoded = out.toByteArray();
    }

    @Override
    byte[] getEncoded() throws IOException {
        // encoded stays null until finish() has run.
        if (encoded == null) {
            throw new EncodingException("Constructed value not closed with endOf");
        }
        return encoded;
    }
}
