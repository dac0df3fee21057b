package com.evrovan.web.selector.offsum;

/**
 * The titles of one url's page in two offsum snapshots (A and B), with the url's site.
 */
public class SiteTitle {
	public String title_A = "";
	public String title_B = "";
	public String urlSite = "";
}
