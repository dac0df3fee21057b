/*
 * Pairs an HtmlXpath and its text with a matched HtmlXpath, its text and two similarity scores.
 */
package multipage.maincontent.copy;

class NoMatchXpath {
	HtmlXpath hx = new HtmlXpath();
	String text = "";
	double similarity = 0;
	double xpath_similarity = 0;
	HtmlXpath match_hx = new HtmlXpath();
	String match_text = "";
}
