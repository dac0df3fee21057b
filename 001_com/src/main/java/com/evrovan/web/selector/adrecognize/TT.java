/*
 * Serializable holder whose constructor fills its list with two fixed strings.
 */
package com.evrovan.web.selector.adrecognize;

import java.io.Serializable;
import java.util.Vector;

class TT implements Serializable {
	private static final long serialVersionUID = 1L;
	String a = "asdf";
	int b = 1234;
	Vector<String> c = new Vector<String>();
	TT() {
		c.add("eee");
		c.add("tdgf");
	}
}
