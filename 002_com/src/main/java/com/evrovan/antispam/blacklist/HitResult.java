/*
 * Receives a BlackList hit: whether it hit, the domain or prefix type, the matched entry and the
 * full description.
 */
package com.evrovan.antispam.blacklist;

public class HitResult {
	public boolean isHit;
	public enum HitType{domain,prefix};
	public HitType type;
	public String url;
	public String result;
}
