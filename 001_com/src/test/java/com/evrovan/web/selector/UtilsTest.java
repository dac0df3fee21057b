/*
 * Pins how Utils classifies a failure from a group index and a code, both passed as plain ints
 * (enum ordinals or HTTP status numbers). The second test shows that a group or rule code outside
 * its enum's range, including -1 and values().length, gives false instead of throwing.
 */
package com.evrovan.web.selector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.Protocol.FailureGroup;
import com.evrovan.web.selector.Protocol.FailureRuleCode;

import org.junit.Test;

public class UtilsTest {
    /**
     * These are ordinals because the Utils methods take ints, not the enums.
     */
    static final int HTTP = FailureGroup.HTTP.ordinal();
    static final int RULE = FailureGroup.RULE.ordinal();

    @Test
    public void failureKindsFollowGroupAndCode() {
        assertTrue(Utils.isPermanentError(HTTP, 404));
        assertFalse(Utils.isPermanentError(HTTP, 500));
        assertTrue(Utils.isPermanentError(RULE, FailureRuleCode.INVALIDPAGE.ordinal()));
        assertFalse(Utils.isPermanentError(RULE, FailureRuleCode.ROBOTS_TXT.ordinal()));
        assertTrue(Utils.isDisallowedError(RULE, FailureRuleCode.ROBOTS_TXT.ordinal()));
        assertTrue(Utils.isServerDnsError(FailureGroup.DNS.ordinal(), 0));
        // 503 counts as a server error only under the HTTP group; the same number under RULE does
        // not.
        assertTrue(Utils.isServerDnsError(HTTP, 503));
        assertFalse(Utils.isServerDnsError(RULE, 503));
    }

    @Test
    public void codesOutOfRangeAreNoError() {
        assertFalse(Utils.isPermanentError(-1, 404));
        assertFalse(Utils.isPermanentError(FailureGroup.values().length, 404));
        assertFalse(Utils.isPermanentError(RULE, FailureRuleCode.values().length));
        assertFalse(Utils.isDisallowedError(RULE, -1));
    }
}
