package com.evrovan.web.selector.offsum;

/**
 * A url's fetch time, filled by the title extractors of the consistency tools.
 */
public class UrlFetchTime {
}
