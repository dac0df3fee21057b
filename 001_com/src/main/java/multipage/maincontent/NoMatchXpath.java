/*
 * Pairs an HtmlXpath and its text with a matched counterpart and two similarity scores, all
 * starting empty or zero.
 */
package multipage.maincontent;

class NoMatchXpath{
	HtmlXpath hx;
	String text;
	double similarity;
	double xpath_similarity;
	HtmlXpath match_hx;
	String match_text;
	public NoMatchXpath()
	{
		hx = new HtmlXpath();
		text = "";
		match_hx = new HtmlXpath();
		match_text = "";
		similarity = 0;
		xpath_similarity = 0;
	}
}
