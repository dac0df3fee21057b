package com.evrovan.web.selector.urlpattern.v4;

/**
 * The text each fragment matched, position by position; the parts and their order are those of
 * com.evrovan.web.selector.urlpattern.Origins.
 */
class Origins extends com.evrovan.web.selector.urlpattern.Origins {
	Origins() {
	}

	Origins(String literal) {
		super(literal);
	}

	/**
	 * Copies the list, so merges on the copy leave other unchanged.
	 */
	Origins(Origins other) {
		super(other);
	}
}
