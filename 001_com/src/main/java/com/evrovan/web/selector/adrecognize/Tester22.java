/*
 * Prints the sample string with each run of digits replaced by a single "0", which gives "asd-0".
 */
package com.evrovan.web.selector.adrecognize;

import java.io.IOException;

public class Tester22 {
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		String url = "asd-1234";
		Integer hash = url.hashCode();
		url = url.replaceAll("[0-9]+", "0");

		System.out.println(url);
	}
}
