/*
 * Classifies URL strings with precompiled Perl5 regular expressions from Apache ORO, for several
 * web search engines: search self pages, result pages, redirect pages and ad links. From these it
 * decides whether a move from one URL to another is a click on a search result. It also normalizes
 * URLs and cuts host and domain out using offsets from UrlInfo. A static initializer compiles
 * every pattern once into static fields, and each matching method uses the one shared matcher, so
 * that initializer must succeed before any check can work. The click methods chain the
 * single-pattern checks: the source must be a result page, then the target is tested against the
 * redirect, product, self and ad patterns.
 */
package com.evrovan.base;

import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * This class provides some useful methods to work with normal url string. Note:
 * all methods are static.
 * 
 */
public class UrlCommonUtils {
	/**
	 * Each pattern starts with ^ and is tested with contains, so it works as a prefix match.
	 * (\\.cn)? and (\\.hk)? make a suffix optional, and [\\\\\\/] accepts either a backslash or a
	 * slash after the host.
	 */
	public static final String BAIDU_SELF_PAGE_PATTERN_STR = "^http://[^\\/]*\\.baidu\\.com(\\.cn)?\\/";
	public static final String BAIDU_WEB_SEARCH_SELF_PAGE_PATTERN_STR = "^http://www1?\\.baidu\\.com(\\.cn)?";
	public static final String BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = "^http://www1?\\.baidu\\.com(\\.cn)?[\\\\\\/](s|baidu)\\?";
	public static final String BAIDU_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR = "^http://www1?\\.baidu\\.com(\\.cn)?[\\\\\\/](ulink|link)\\?";
	public static final String BAIDU_UESFUL_PRODUCT_PAGE_PATTERN_STR = "^http://(wenku|apps\\.hi|baike|tieba|hi|youa|jingyan|ting|zhidao)\\.baidu\\.com\\/";
	public static final String BAIDU_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR = "^http://www\\.baidu\\.com\\/(baidu|cpro)\\.php\\?";

	public static final String GOOGLE_SELF_PAGE_PATTERN_STR = "^http://[^\\/]*\\.google\\.(com|cn)(\\.hk)?\\/";
	public static final String GOOGLE_WEB_SEARCH_SELF_PAGE_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk)?";
	public static final String GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk)?[\\\\\\/](search\\?|#)";
	public static final String GOOGLE_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk)?[\\\\\\/]url\\?";
	public static final String GOOGLE_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk)?\\/aclk\\?";

	public static final String SOGOU_WEB_SEARCH_SELF_PAGE_PATTERN_STR = "^http://www1?\\.sogou\\.com(\\.cn)?";
	public static final String SOGOU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = "^http://www1?\\.sogou\\.com(\\.cn)?[\\\\\\/](s|sogou|web)\\?";

	public static final String SE360_WEB_SEARCH_SELF_PAGE_PATTERN_STR = "^http://so\\.360\\.cn";
	public static final String SE360_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = "^http://so\\.360\\.cn[\\\\\\/]s\\?";

	/**
	 * Requires the whole URL to be a host followed by /index.<word chars> and nothing more; the
	 * SRC/DST pair below rewrites that tail to "/".
	 */
	public static final String HOME_PAGE_PATTERN_STR = "^http://[^\\/]*\\/index\\.(\\w+)$";
	public static final String HOME_PAGE_SUBSTITUTE_SRC_PATTERN_STR = "\\/index\\.(\\w+)$";
	public static final String HOME_PAGE_SUBSTITUTE_DST_PATTERN_STR = "/";

	/**
	 * Every method below uses this single matcher and compiler.
	 */
	static PatternCompiler patternCompiler = new Perl5Compiler();
	static PatternMatcher matcher = new Perl5Matcher();
	static Pattern baiduSelfPagePattern = null;
	static Pattern baiduWebSearchSelfPagePattern = null;
	static Pattern baiduWebSearchResultPagePattern = null;
	static Pattern baiduWebSearchRedirectPagePattern = null;
	static Pattern baiduUsefulProductPagePattern = null;
	static Pattern baiduWebSearchAdvertisementPattern = null;

	static Pattern googleSelfPagePattern = null;
	static Pattern googleWebSeasrchSelfPagePattern = null;
	static Pattern googleWebSearchResultPagePattern = null;
	static Pattern googleWebSearchRedirectPagePattern = null;
	static Pattern googleWebSearchAdvertisementPattern = null;

	static Pattern sogouWebSearchSelfPagePattern = null;
	static Pattern sogouWebSearchResultPagePattern = null;

	static Pattern se360WebSearchSelfPagePattern = null;
	static Pattern se360WebSearchResultPagePattern = null;

	static Pattern homePagePattern = null;
	static Pattern homePageSubstituteSrcPattern = null;
	static Perl5Substitution homePageSubstituteDstPattern = null;
	static {
		// Compilation stops at the first malformed pattern: the stack trace is printed, and that
		// field and all later ones stay null.
		try {
			baiduSelfPagePattern = patternCompiler
					.compile(BAIDU_SELF_PAGE_PATTERN_STR);
			baiduWebSearchSelfPagePattern = patternCompiler
					.compile(BAIDU_WEB_SEARCH_SELF_PAGE_PATTERN_STR);
			baiduWebSearchResultPagePattern = patternCompiler
					.compile(BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
			baiduWebSearchRedirectPagePattern = patternCompiler
					.compile(BAIDU_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR);
			baiduUsefulProductPagePattern = patternCompiler
					.compile(BAIDU_UESFUL_PRODUCT_PAGE_PATTERN_STR);
			baiduWebSearchAdvertisementPattern = patternCompiler
					.compile(BAIDU_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR);

			googleSelfPagePattern = patternCompiler
					.compile(GOOGLE_SELF_PAGE_PATTERN_STR);
			googleWebSeasrchSelfPagePattern = patternCompiler
					.compile(GOOGLE_WEB_SEARCH_SELF_PAGE_PATTERN_STR);
			googleWebSearchResultPagePattern = patternCompiler
					.compile(GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
			googleWebSearchRedirectPagePattern = patternCompiler
					.compile(GOOGLE_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR);
			googleWebSearchAdvertisementPattern = patternCompiler
					.compile(GOOGLE_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR);

			sogouWebSearchSelfPagePattern = patternCompiler
					.compile(SOGOU_WEB_SEARCH_SELF_PAGE_PATTERN_STR);
			sogouWebSearchResultPagePattern = patternCompiler
					.compile(SOGOU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);

			se360WebSearchSelfPagePattern = patternCompiler
					.compile(SE360_WEB_SEARCH_SELF_PAGE_PATTERN_STR);
			se360WebSearchResultPagePattern = patternCompiler
					.compile(SE360_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);

			homePagePattern = patternCompiler
					.compile(HOME_PAGE_PATTERN_STR);
			homePageSubstituteSrcPattern = patternCompiler
					.compile(HOME_PAGE_SUBSTITUTE_SRC_PATTERN_STR);
			homePageSubstituteDstPattern = new Perl5Substitution(
					HOME_PAGE_SUBSTITUTE_DST_PATTERN_STR);
		} catch (MalformedPatternException e) {
			e.printStackTrace();
		}
	}

	public static boolean isBaiduWebSearchSelfPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, baiduWebSearchSelfPagePattern);
	}

	public static boolean isBaiduWebSearchResultPage(String url) {
		if (url == null)
			return false;
		if (matcher.contains(url, baiduWebSearchResultPagePattern))
			return true;
		if (url.startsWith("http://www.baidu.com/")) {
			if (url.indexOf("#") > 0) {
				String paraLine = url.substring(url.indexOf("#") + 1);
				String[] items = paraLine.split("&");
				if (items == null)
					return false;
				for (int i = 0; i < items.length; i++) {
					if (items[i].startsWith("wd=") && items[i].length() > 3)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Redirect and product pages count as valid even though they lie on the engine's own domain.
	 * Any other URL matching baiduSelfPagePattern is rejected, and every URL outside it is
	 * accepted.
	 */
	public static boolean isBaiduWebSearchClickValidResultLink(String url) {
		if (url == null)
			return false;
		if (matcher.contains(url, baiduWebSearchRedirectPagePattern)
				|| matcher.contains(url, baiduUsefulProductPagePattern)) {
			return true;
		} else if (matcher.contains(url, baiduSelfPagePattern))
			return false;
		else
			return true;
	}

	public static boolean isBaiduUsefulProductPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, baiduUsefulProductPagePattern);
	}

	/**
	 * A self-domain URL passes only if it is a product page; a redirect URL that matches the self
	 * pattern is rejected here, unlike in isBaiduWebSearchClickValidResultLink.
	 */
	public static boolean isBaiduWebSearchValidResultLink(String url) {
		if (url == null)
			return false;
		if (matcher.contains(url, baiduSelfPagePattern)) {
			if (matcher.contains(url, baiduUsefulProductPagePattern))
				return true;
			else
				return false;
		} else
			return true;
	}

	public static boolean isBaiduWebSearchRedirectPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, baiduWebSearchRedirectPagePattern);
	}

	public static boolean isBaiduWebSearchAdvertisementLink(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, baiduWebSearchAdvertisementPattern);
	}

	/**
	 * The product-page test must come before the self-page exclusion, because product URLs also
	 * match baiduSelfPagePattern and would otherwise be rejected. Any target that survives all the
	 * exclusions counts as a click.
	 */
	public static boolean isBaiduSearchClick(String fromUrl, String toUrl) {
		if(!isBaiduWebSearchResultPage(fromUrl))
			return false;
		
		if(matcher.contains(toUrl, baiduUsefulProductPagePattern))
			return true;
		
		if (matcher.contains(toUrl, baiduSelfPagePattern)
				|| isBaiduWebSearchRedirectPage(toUrl)
				|| isBaiduWebSearchAdvertisementLink(toUrl)
				|| isBaiduWebSearchSelfPage(toUrl))
			return false;
		
		return true;
	}

	public static boolean isGoogleWebSearchResultPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, googleWebSearchResultPagePattern);
	}

	public static boolean isGoogleWebSearchRedirectPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, googleWebSearchRedirectPagePattern);
	}

	public static boolean isGoogleWebSearchValidResultLink(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, googleSelfPagePattern) ? false : true;
	}

	public static boolean isGoogleWebSearchSelfPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, googleWebSeasrchSelfPagePattern);
	}

	/**
	 * Takes the text after the first '?' and splits it on '&' and then '='. It decodes the value
	 * of each parameter named url that splits into exactly two parts; a later url overwrites an
	 * earlier one, and with none the result is "". Without a '?', indexOf gives -1, so the whole
	 * string is parsed as the query.
	 */
	public static String getGoogleWebSearchRedirectFinalUrl(String url) {
		String paraLine = url.substring(url.indexOf("?") + 1);
		String[] toItems = paraLine.split("&");
		String finalUrl = "";
		for (int k = 0; k < toItems.length; k++) {
			String[] keyValue = toItems[k].split("=");
			if (keyValue.length == 2) {
				if (keyValue[0].equals("url")) {
					try {
						finalUrl = URLDecoder.decode(keyValue[1], "utf8");
					} catch (UnsupportedEncodingException e) {
						// Won't happen
					}
				}
			}
		}
		return finalUrl;
	}

	public static boolean isGoogleWebPageAdvertisementLink(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, googleWebSearchAdvertisementPattern);
	}

	/**
	 * A redirect target counts at once, before the self-domain exclusion that would otherwise
	 * reject it, since redirect URLs sit on the same host.
	 */
	public static boolean isGoogleSearchClick(String fromUrl, String toUrl) {
		if (!isGoogleWebSearchResultPage(fromUrl))
			return false;
		if (isGoogleWebSearchRedirectPage(toUrl))
			return true;
		if (matcher.contains(toUrl, googleSelfPagePattern)
				|| isGoogleWebPageAdvertisementLink(toUrl)
				|| isGoogleWebSearchSelfPage(toUrl))
			return false;
		return true;
	}

	public static boolean isSogouWebSearchResultPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, sogouWebSearchResultPagePattern);
	}

	public static boolean isSogouWebSearchSelfPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, sogouWebSearchSelfPagePattern);
	}

	public static boolean isSe360WebSearchResultPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, se360WebSearchResultPagePattern);
	}

	public static boolean isSe360WebSearchSelfPage(String url) {
		if (url == null)
			return false;
		return matcher.contains(url, se360WebSearchSelfPagePattern);
	}

	public static boolean isSogouSearchAdUrl(String url, String refer) {
		return url.startsWith("http://www.evrovan.com/bill_biz")
				|| url.startsWith("http://www.evrovan.com/bill_search")
				|| url.startsWith("http://www.evrovan.com/bill_cpc");
	}

	public static boolean isSogouUnionAdUrl(String url, String refer) {
		return url.startsWith("http://a1click.cpc.evrovan.com/bill_cpc?");
	}

	/**
	 * Accepts the union of the prefixes used by isSogouSearchAdUrl and isSogouUnionAdUrl.
	 */
	public static boolean isSogouAdPageUrl(String url) {
		return url.startsWith("http://www.evrovan.com/bill_biz")
				|| url.startsWith("http://www.evrovan.com/bill_search")
				|| url.startsWith("http://www.evrovan.com/bill_cpc")
				|| url.startsWith("http://a1click.cpc.evrovan.com/bill_cpc?");
	}

	public static String normalizeUrl(String url) {
		if (!url.startsWith("http"))
			return null;
		String normalizedUrl = url;
		int sharpPos = normalizedUrl.indexOf("#");
		if (sharpPos > 0) {
			normalizedUrl = normalizedUrl.substring(0, sharpPos);
		}
		return normalizedUrl;
	}

	public static String normalizeUrlCutIndex(String url) {
		String normalizedUrl = url;
		if (matcher.contains(normalizedUrl, homePagePattern)
				&& matcher.contains(normalizedUrl, homePageSubstituteSrcPattern)) {
			normalizedUrl = Util.substitute(matcher,
					homePageSubstituteSrcPattern, homePageSubstituteDstPattern,
					normalizedUrl);
		}
		return normalizedUrl;
	}

	public static String normalizeUrlCutProtocol(String url) {
		String normalizedUrl = url;
		if (normalizedUrl.startsWith("http://"))
			normalizedUrl = normalizedUrl.substring(7);
		else if (normalizedUrl.startsWith("https://"))
			normalizedUrl = normalizedUrl.substring(8);
		return normalizedUrl;
	}
	
	/*
	 * Return the host, for example, http://www.sina.com.cn/, host is will be www.sina.com.cn
	 */
	public static String getHost(String toNormalize){
		UrlInfo ui = new UrlInfo(toNormalize);
		String ret = "";
		// Any exception from substring, such as offsets outside the string, is swallowed and
		// leaves the empty string.
		try{
			ret = toNormalize.substring(ui.getHostHead(),ui.getHostTail());
		}catch(Exception e){
		}
		return ret;
	}

	public static String getDomain(String toNormalize) {
		UrlInfo ui = new UrlInfo(toNormalize);
		String ret = "";
		// As in getHost, failure yields "" rather than an exception.
		try {
			ret = toNormalize.substring(ui.getDomainHead(),
					ui.getDomainTail());
		} catch (Exception e) {
		}
		return ret;
	}

	public static boolean maybeValidUrl(String url) {
		if (url == null || (!url.startsWith("http://")) || url.length() > 1000)
			return false;
		String host = getHost(url);
		if (host.indexOf('%') >= 0 || host.indexOf(' ') >= 0
				|| host.indexOf('\t') >= 0 || host.indexOf('\r') >= 0)
			return false;
		if (host.indexOf('.') < 0)
			return false;
		return true;
	}
	
	public static String getTransUrl(String url){
		if(url.indexOf("?")>0){
			String shortUrl =url.substring(0,url.indexOf("?")+1);
			String paraLine = url.substring(url.indexOf("?") + 1);
			String[] items = paraLine.split("&");
			for (int i = 0; i < items.length; i++) {
				String[] keyValue = items[i].split("=");
				if (keyValue.length == 2
						&& (keyValue[0].equals("COLLCC")||keyValue[1].startsWith("baidu")||keyValue[1].startsWith("alad")||keyValue[1].startsWith("frbdaldjunest")
							||keyValue[0].startsWith("WT.srch")||keyValue[1].startsWith("seozx2")||keyValue[1].startsWith("bd_ala")))
					break;
				if(shortUrl.endsWith("?"))
					shortUrl+=items[i];
				else
					shortUrl+= "&"+items[i];
			}
			if(shortUrl.endsWith("?"))
				shortUrl = shortUrl.substring(0,shortUrl.length()-1);
			// Equality means no parameter was cut, which returns null rather than an unchanged
			// copy.
			if (shortUrl.equals(url))
				return null;
			return shortUrl;		
		}else{
			return null;
		}
	}
}
