/*
 * A Feature subtype whose getFeature override always returns null.
 */
package com.evrovan.antispam.lowquality.nonsumable;

import com.evrovan.antispam.lowquality.Feature;

public class NonConsumableFeature extends Feature {
    @Override
    public String getFeature() {
        return null;
    }
}
