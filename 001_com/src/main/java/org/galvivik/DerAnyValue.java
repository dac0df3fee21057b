package org.galvivik;

/**
 * A value that was encoded beforehand, taken as it is.
 */
class DerAnyValue extends DerValue {

    DerAnyValue(byte[] encoded) {
        // The array is kept, not copied, so it must not change after this call.
        this.encoded = encoded;
    }
}
