/*
 * Mutable pair of per-word document counts, incremented in place by DocumentFrequencyStep1's
 * mapper.
 */
package com.evrovan.antispam.languagemodel;

class PornNonPornCount{
	int porn = 0;
	int nonPorn = 0;
	public PornNonPornCount(){
	}
}
