/*
 * Carries one page's list-item count and ratio for the reducer.
 */
package com.evrovan.antispam.page.taganalysis;

public class UL_UNIT {
	public int li_size = 0;
	public Double ratio = 0.0;
}
