package com.evrovan.web.selector.adrecognize;

/**
 * An element of a page that may be an ad, with the features the ad model reads.
 */
class Element {
	/**
	 * The lower-case tag name, which endElement compares to find the element being closed.
	 */
	String name = "";
	PageFeature feature = new PageFeature();
}
