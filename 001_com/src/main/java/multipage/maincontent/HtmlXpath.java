package multipage.maincontent;

/**
 * An xpath of a page, as NoMatchXpath pairs them; nothing reads its parts yet.
 */
class HtmlXpath
{
}
