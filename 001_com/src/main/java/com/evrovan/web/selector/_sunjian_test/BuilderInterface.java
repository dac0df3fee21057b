/*
 * Generic build contract; HbasePut.Builder implements it and returns null when its settings are
 * invalid.
 */
package com.evrovan.web.selector._sunjian_test;

public interface BuilderInterface<T> {
	T build();
}
