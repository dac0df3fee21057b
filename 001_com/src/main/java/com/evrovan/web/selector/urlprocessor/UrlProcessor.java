package com.evrovan.web.selector.urlprocessor;

/**
 * Decides what to do with a URL by the rules its processor loaded: check returns the action of
 * the rule that matches the URL on its host (0 rejects, 1 accepts), or -1 when no rule matches.
 */
public abstract class UrlProcessor {
    /**
     * -1 means no rule matched, neither reject nor accept.
     */
    public abstract int check(String host, String url);
}
