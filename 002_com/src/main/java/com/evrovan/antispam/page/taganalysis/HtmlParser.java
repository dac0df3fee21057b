/*
 * Computes spam signals from a jsoup Document: sized images, iframes, ul lists, outbound links and
 * external scripts, each checked against domain and URL sets given at construction. process must
 * store the document first; each Get* method then reads the shared doc field and returns a result
 * unit or string. Check_Junk is the shared size estimator: it reads a webkit_style attribute or
 * width/height attributes, resolving percentages through ancestors, and the image, iframe and ul
 * passes all build on it. deep_tranverse instead fills iframe_list using the static iframe_index
 * counter, which every instance shares.
 */
package com.evrovan.antispam.page.taganalysis;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * <pre>
 * 解析HTML，包括 特征图片占比，特征IFRAME占比，特征LINK的比例 等等
 * </pre>
 */

public class HtmlParser {

	/**
	 * Set only by process. GetImg_v2 and both GetOutA return null while it is null; the other
	 * readers dereference it directly, so process must be called first.
	 */
	Document doc = null;

	/**
	 * Domains, as returned by WebUtils.domainOf, whose images and scripts are skipped. With the
	 * no-argument constructor all five sets stay empty, so nothing is whitelisted or flagged.
	 */
	Set<String> domain_whitelist = new HashSet<String>();

	/**
	 * This and the next two sets hold full script URLs, matched exactly after CR, LF and tab are
	 * stripped; in GetOutScript each one drives its own flag.
	 */
	Set<String> junk_in_ImgScript = new HashSet<String>();
	Set<String> junk_in_IframeScript = new HashSet<String>();
	Set<String> junk_in_DomainScript = new HashSet<String>();
	/**
	 * Domains matched against image, link, iframe and script sources; a hit is reported rather
	 * than skipped.
	 */
	Set<String> junkDomain_refer = new HashSet<String>();

	// tool variable
	List<Element> iframe_list = new ArrayList<Element>();
	/**
	 * Static, so one count is shared by every instance and carries over between deep_tranverse
	 * calls.
	 */
	static int iframe_index = 0;

	int ret = -1;

	/**
	 * 无参数初始化
	 */
	public HtmlParser() {

	}

	/**
	 * 初始化函数
	 * 
	 * @param dw
	 *            白名单
	 * @param img_s
	 *            垃圾IMG列表
	 * @param iframe_s
	 *            垃圾IFRAME列表
	 * @param ds
	 *            垃圾SCRIPT列表
	 * @param refer
	 *            垃圾REFER列表
	 * 
	 */
	public HtmlParser(Set<String> dw, Set<String> img_s, Set<String> iframe_s,
			Set<String> ds, Set<String> refer) {
		// The caller's sets are stored by reference, so later changes made by the caller are seen
		// by this parser.
		this.domain_whitelist = dw;
		this.junk_in_ImgScript = img_s;
		this.junk_in_IframeScript = iframe_s;
		this.junk_in_DomainScript = ds;
		this.junkDomain_refer = refer;
	}

	/**
	 * 外部函数，处理输入HTML Document和对应URL，在内部保存后为此对象的其他函数使用
	 * 
	 * @param doc_input
	 *            输入HTML Document
	 * @param uri
	 *            对应URL
	 */
	public void process(Document doc_input, String uri) {
		// Only the document is kept; uri is not stored, so each Get* method takes its own url.
		this.doc = doc_input;
	}

	/**
	 * 获得HTML文档中的language值，取第一个html标签的lang属性
	 * 
	 * @return Language值 ，类型为String
	 */
	public String getLang() {
		// Only the first html element is used. The length test runs before stripping, so "zh-CN"
		// is returned as is, while "english-us" (10 chars) gives "UNKNOWN". A missing lang gives
		// "", not "UNKNOWN".
		Elements elements = doc.getElementsByTag("html");
		for (Element e : elements) {
			String ret = e.attr("lang");
			if (ret.length() > 6)
				return "UNKNOWN";
			return replaceStr(ret);
		}
		return "UNKNOWN";
	}

	/**
	 * 判定输入char是否为汉字或控制符，或一般英文字符
	 * 
	 * @param c
	 *            输入char
	 * @return 类型为boolean
	 */
	public boolean isChinese(char c) {
		boolean result = false;
		// A char never exceeds 0xFFFF, so this branch accepts every char from 0x4e00 up. Control
		// chars up to 0x1F and the range 0x7E to 0x100 are also accepted: '~' is true, 'A' is
		// false.
		if ((c >= 0x4e00) && (c <= 0x29fa5)) {
			result = true;
		} else if (c <= 0x1F) {
			result = true;
		} else if ((c >= 0x7e) && (c <= 0x100)) {
			result = true;
		}

		return result;

	}

	/**
	 * 去除字符串的所有\r \n \t
	 * 
	 * @param input
	 *            输入字符串
	 * @return 输出已处理好的String
	 */
	public String replaceStr(String input) {
		// Only CR, LF and tab are dropped; spaces and all other characters are kept in order.
		String toReturn = new String("");
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			if (ch == '\r')
				continue;
			if (ch == '\n')
				continue;
			if (ch == '\t')
				continue;
			toReturn += ch;
		}
		return toReturn;
	}

	/**
	 * 解析字符串开头的数字，无法解析时返回0
	 */
	public int getLength(String raw, boolean widthORheight) {
		// Collects ASCII digits up to the first non-digit: "120px" gives 120 and "50%" gives 50.
		// "auto", "" or a number beyond int range makes parseInt throw, and 0 is returned.
		StringBuffer sb = new StringBuffer();
		int length = 0;
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			if (ch > '9' || ch < '0')
				break;
			sb.append(ch);
		}
		try {
			length = Integer.parseInt(sb.toString());
		} catch (Exception e) {
			return 0;
		}

		return length;
	}

	/**
	 * 解析"key:value;key:value"形式的样式串，value取开头的数字
	 * 
	 * @param input
	 *            样式串
	 * @return key到数值的映射
	 */
	public HashMap<String, Integer> webkit_widthANDheight_parse(String input) {
		// Input "width:300px;height:250px" gives {width=300, height=250}. Keys are not trimmed, so
		// "a:1; b:2" yields the key " b". A segment without ':' (an empty input included) makes
		// substring(0, -1) throw StringIndexOutOfBoundsException to the caller; Check_Junk relies
		// on that.
		HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
		String[] splits = input.split(";");
		for (String s : splits) {
			int loc = s.indexOf(':');
			String key = s.substring(0, loc);
			String value = s.substring(loc + 1);
			Integer length = getLength(value, false);
			toReturn.put(key, length);
		}
		return toReturn;
	}

	/**
	 * <pre>
	 * 检查一个IMG或IFRAME的长* 宽,
	 * 	如果是百分比宽高，向上查找父元素;
	 * 	返回为"最小"完整尺寸。
	 * </pre>
	 * 
	 * @param i_node
	 *            输入要检查的IMG或者IFRAME
	 * @return 返回检测到的像素；若出错，返回0
	 */
	public int Check_Junk(Element i_node, boolean widthLimit, boolean square) {
		// Result depends on the flags. With widthLimit and width resolved, widths under 400 return
		// 0: an iframe width="728" height="90" with square false returns 90, and one 300 wide
		// returns 0. With square and no limit, width="120" height="60" returns 7200. Missing
		// attributes parse as 0, and callers treat a result below 1 as not sized.
		boolean width_persent_flag = false;
		boolean height_persent_flag = false;
		String src_abs = i_node.attr("abs:src");
		String srcDomain = "UNKNOWN";
		try {
			srcDomain = WebUtils.domainOf(src_abs);
		} catch (StringIndexOutOfBoundsException ei) {
			System.err.println("Get Domain Error:" + src_abs);
		}

		int width_int = -1;
		int height_int = -1;

		String width = "";
		String height = "";

		// A missing webkit_style reads as "" and makes the parse throw, and a style without width
		// or height makes the unboxing of a null throw. Either way the width/height attributes are
		// used instead. On the style path width and height stay "", so the percent flags can only
		// come from the attributes.
		try {
			String webkit_style = i_node.attr("webkit_style");
			HashMap<String, Integer> m = webkit_widthANDheight_parse(webkit_style);
			width_int = m.get("width");
			height_int = m.get("height");
		} catch (Exception e) {
			width = i_node.attr("width");
			height = i_node.attr("height");
			width_int = getLength(width, true);
			height_int = getLength(height, false);
		}

		if (width.indexOf('%') > -1) {
			width_persent_flag = true;
		}
		if (height.indexOf('%') > -1) {
			height_persent_flag = true;
		}
		// Walks up until the Document node (tag name "#root"), scaling each percentage by the next
		// ancestor's width or height. For img 50%, parent 80% and grandparent 1000: 80*50/100 =
		// 40, then 1000*40/100 = 400, and the flag clears at the non-percent value.
		if (width_persent_flag || height_persent_flag) {
			Element p = i_node.parent();
			while (true) {
				if (p.tagName().equals("#root")) {
					break;
				}
				String width_temp = null;
				String height_temp = null;
				try {
					width_temp = p.attr("width");
					height_temp = p.attr("height");
				} catch (Exception e) {
					break;
				}
				if (!width_temp.equals("")) {
					int width_temp_int = getLength(width_temp, true);
					if (width_persent_flag) {
						if (width_temp.indexOf('%') == -1)
							width_persent_flag = false;
						width_int = width_temp_int * width_int / 100;
					}
				}
				if (!height_temp.equals("")) {
					int height_temp_int = getLength(height_temp, false);
					if (height_persent_flag) {
						if (height_temp.indexOf('%') == -1)
							height_persent_flag = false;
						height_int = height_temp_int * height_int / 100;
					}

				}
				// Stops as soon as every dimension that started as a percentage has met an
				// absolute ancestor value.
				if (!(width_persent_flag || height_persent_flag)) {
					break;
				} else {
					p = p.parent();
				}

			}
		}
		// The width is still a percentage after reaching the root. Here the limit is 40 rather
		// than 400. A height that is still unresolved is multiplied by 9, and in square mode the
		// unresolved width adds a factor of 16.
		if (width_persent_flag) {
			if (!widthLimit) {
				if (height_persent_flag) {
					if (square)
						return height_int * width_int * 16 * 9;
					return height_int * 9;
				} else {
					if (square)
						return height_int * width_int * 16;
					return height_int;
				}
			} else {
				if (width_int >= 40) {
					if (height_persent_flag) {
						if (square)
							return height_int * width_int * 16 * 9;
						return height_int * 9;
					} else {
						if (square)
							return height_int * width_int * 16;
						return height_int;
					}
				} else {
					return 0;
				}
			}
		}
		// Both dimensions are resolved, or only the height is still a percentage, in which case it
		// is multiplied by 9.
		if (!widthLimit) {
			if (height_persent_flag) {
				if (square)
					return width_int * height_int * 9;
				return height_int * 9;
			} else {
				if (square)
					return width_int * height_int;
				return height_int;
			}
		}
		if (width_int >= 400) {
			if (height_persent_flag) {
				if (square)
					return width_int * height_int * 9;
				return height_int * 9;
			} else {
				if (square)
					return width_int * height_int;
				return height_int;
			}
		} else {
			return 0;
		}
	}

	/**
	 * 获得此对象中的IMG分析结果 V2
	 * 
	 * @param url
	 *            网站的URI，类型为string，可有可无
	 * @param max
	 *            遍历IMG最大数量
	 * @return 类型为IMG_UNIT
	 */
	public IMG_UNIT GetImg_v2(String url, int max) {
		// Looks at up to max img tags in document order, sizes each by area, and tracks runs of
		// consecutive sized images that share the same nearest div or table ancestor. It keeps the
		// run with the largest total area, capped by a container's own area. It also reports
		// images from junk domains.
		IMG_UNIT img_u = new IMG_UNIT();
		int biggest_square = 0; // initial number
		int current_square = 0;
		int biggest_count = 0;
		int current_count = 0;
		int biggest_depth = -1;
		int current_depth = -1;
		Element current_parent = null;

		int total_domain_square = 0;
		int total_square = 0;
		int total_domain_size = 0;
		int total_size = 0;

		StringBuilder spam_img = new StringBuilder();
		// The page's own domain, used to average the area of same-domain images separately.
		String domain = "UNKNOWN";
		try {
			domain = WebUtils.domainOf(url);
		} catch (Exception ei) {
			System.err.println("Get Domain Error:" + url);
		}

		Document doc_temp = this.doc;
		if (doc_temp == null) {
			return null;
		}
		Node body = doc_temp.body();
		if (body == null) // normal situation
		{
			return null;
		}
		int img_index = 0;
		// Searches the whole document, head included, even though only the body's presence was
		// checked.
		Elements elements = doc.getElementsByTag("img");
		for (Element e : elements) {
			// Every img counts toward max, whitelisted and zero-size ones included, so max caps
			// the tags examined, not the hits.
			img_index++;
			if (img_index > max) {
				break;
			}

			Element parent = e.parent();
			if (parent == null)
				continue;
			// Lowercased and stripped of LF, tab and CR before the domain lookup, so sources split
			// across lines still resolve.
			String srcUrl = e.attr("abs:src").toLowerCase();
			StringBuilder sb_temp = new StringBuilder("");
			for (int i = 0; i < srcUrl.length(); i++) {
				char ch = srcUrl.charAt(i);
				if (ch == '\n')
					continue;
				if (ch == '\t')
					continue;
				if (ch == '\r')
					continue;
				sb_temp.append(ch);
			}
			srcUrl = sb_temp.toString();

			String srcDomain = "UNKNOWN";
			try {
				srcDomain = WebUtils.domainOf(srcUrl);
			} catch (Exception ei) {
				System.err.println("Get Domain Error:" + srcUrl);
			}
			// Checked before the whitelist, so a domain in both sets is still reported, once per
			// image.
			if (junkDomain_refer.contains(srcDomain)) {
				spam_img.append(srcDomain + ',');
			}
			if (domain_whitelist.contains(srcDomain)) // 如果在白名单中，检查下一个。
			{
				continue;
			}
			// widthLimit false and square true: the result is an area with no minimum width.
			int junk_sqr = Check_Junk(e, false, true); // 对单个img进行检测尺寸
			// A zero-area image ends the current run. The run is compared with the best without
			// the container cap, and all run state is reset.
			if (junk_sqr < 1) // 如果被Check_Junk否定为垃圾，则转下一个，并检验此时的连续数是否最大；重置连续变量
			{

				if (current_square > biggest_square) {
					biggest_square = current_square;
					biggest_count = current_count;
					biggest_depth = current_depth;
				}
				current_square = 0;
				current_count = 0;
				current_parent = null;
				continue;
			} // 否则，进行连续数检测
			total_square = total_square + junk_sqr;
			total_size++;
			if (srcDomain.equals(domain)) {
				total_domain_square = total_domain_square + junk_sqr;
				total_domain_size++;
			}
			// Finds the nearest div or table below body. If there is none, the loop ends with
			// same_with_current_father still true, so the image adds to the totals but neither
			// starts nor extends a run.
			Element p = parent;
			int depth_temp = 1;
			int father_limit_sqr = 0;
			boolean same_with_current_father = true;

			while (true) {
				if (p == null)
					break;
				if (p.nodeName().equals("body"))
					break;
				if (p.nodeName().equals("div") || p.nodeName().equals("table")) {
					depth_temp++;
					parent = p;
					if (!parent.equals(current_parent)) {
						same_with_current_father = false;
						break;
					}
					current_square = current_square + junk_sqr;
					current_count++;
					break;
				} else {
					p = p.parent();
				}
			}
			/**
			 * 不在同一个父元素之下了，重置各类变量
			 */
			if (same_with_current_father == false) {
				// A new container closes the old run. If the old run beats the best, it is capped:
				// walking up from its container, the first div or table whose own area is below
				// the run's sum sets the cap. Three 100x100 images (30000) in a 200x100 div
				// (20000) are capped to 20000.
				if (current_square > biggest_square) {
					depth_temp = 1;
					boolean father_need_check = true;
					for (Element pp = current_parent; pp != null
							&& !pp.nodeName().equals("body"); pp = pp.parent()) {
						if (pp.nodeName().equals("div")
								|| pp.nodeName().equals("table")) {
							depth_temp++;
							if (father_need_check) {
								father_limit_sqr = Check_Junk(pp, false, true);
								if (father_limit_sqr < current_square) {
									father_need_check = false;
								}
							}

						}
					}
					// Depth is 1 plus the number of div/table levels from the old container up to
					// body.
					current_depth = depth_temp;
					current_square = father_limit_sqr < current_square ? father_limit_sqr
							: current_square;
					if (current_square > biggest_square) {
						biggest_square = current_square;
						biggest_count = current_count;
						biggest_depth = depth_temp;
					}
				}
				// The current image starts the next run under its own container.
				current_square = junk_sqr;
				current_count = 1;
				current_parent = parent;
				continue;

			}

		}
		// The final run is compared without the container cap and keeps the depth left by the last
		// capping, or -1.
		if (current_square > biggest_square) {
			biggest_square = current_square;
			biggest_count = current_count;
			biggest_depth = current_depth;
		}
		// Null when no image had an area, or no run ever beat 0, for example when no sized image
		// sat under a div or table.
		if (total_size == 0 || biggest_count == 0) {
			return null;
		}
		// Integer averages: 30000 over 4 images gives 7500.
		img_u.total_avg_sqr = total_square / total_size;
		if (total_domain_size == 0) {
			img_u.domain_avg_sqr = 0;
		} else {
			img_u.domain_avg_sqr = total_domain_square / total_domain_size;
		}
		img_u.biggest_continuous_count = biggest_count;
		img_u.biggest_continuous_sqr = biggest_square;
		img_u.biggest_continuous_depth = biggest_depth;
		img_u.size = total_size;
		if (spam_img.length() == 0) {
			img_u.spam = null;
		} else {
			// Drops the trailing comma left by the append loop.
			img_u.spam = spam_img.substring(0, spam_img.length() - 1);
		}
		return img_u;
	}

	/**
	 * 获得本HTML Document中，所有的其他垃圾域名Hit统计。
	 * 
	 * @param url
	 *            网站的URL，类型为string
	 * @return 以逗号连接的垃圾域名序列，无命中时为null
	 */
	public String GetOutA(String url) {
		// Scans body links whose lowercased href starts with "http", which https matches too;
		// relative and other links are skipped. It returns hit domains in link order, duplicates
		// included, each followed by a comma, trailing one included.
		List<String> toReturn = new ArrayList<String>();

		if (this.doc == null) {
			return null;
		}
		Element body = this.doc.body();
		if (body == null) // normal situation
		{
			return null;
		}
		Elements elements = body.select("a[href]");
		for (Element e : elements) {
			String srcUrl = e.attr("href").toLowerCase();
			if (!srcUrl.startsWith("http"))
				continue;

			StringBuilder sb_temp = new StringBuilder("");
			if (srcUrl.length() == 0) {
				continue;
			}
			for (int i = 0; i < srcUrl.length(); i++) {
				char ch = srcUrl.charAt(i);
				if (ch == '\n')
					continue;
				if (ch == '\t')
					continue;
				if (ch == '\r')
					continue;
				sb_temp.append(ch);
			}
			srcUrl = sb_temp.toString();

			String srcDomain;
			try {
				srcDomain = "UNKNOWN";
				try {
					srcDomain = WebUtils.domainOf(srcUrl);
				} catch (StringIndexOutOfBoundsException ei) {
					System.err.println("Get Domain Error:" + srcUrl);
				}
				if (junkDomain_refer.contains(srcDomain)) {
					toReturn.add(srcDomain);
				}
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
				continue;
			}
		}
		if (toReturn.size() == 0) {
			return null;
		}
		StringBuffer return_temp = new StringBuffer("");
		for (String domainHit : toReturn) {
			return_temp.append(domainHit + ',');
		}
		return return_temp.toString();
	}

	/**
	 * 获得本HTML Document中，所有的其他垃圾域名Hit统计。
	 * 
	 * @param url
	 *            网站的URL，类型为string
	 * @param max_counter
	 *            a标签的最大遍历数量
	 * @return 以逗号连接的垃圾域名序列，无命中时为null
	 */
	public String GetOutA(String url, int max_counter) {
		// Same as the one-argument version, but stops after counting more than max_counter links.
		// Only http links that passed the lookup are counted, so max_counter 2 processes three
		// links before breaking.
		List<String> toReturn = new ArrayList<String>();

		if (this.doc == null) {
			return null;
		}
		Element body = this.doc.body();
		if (body == null) // normal situation
		{
			return null;
		}
		Elements elements = body.select("a[href]");

		int count = 0;

		for (Element e : elements) {
			String srcUrl = e.attr("href").toLowerCase();
			if (!srcUrl.startsWith("http"))
				continue;

			StringBuilder sb_temp = new StringBuilder("");
			if (srcUrl.length() == 0) {
				continue;
			}
			for (int i = 0; i < srcUrl.length(); i++) {
				char ch = srcUrl.charAt(i);
				if (ch == '\n')
					continue;
				if (ch == '\t')
					continue;
				if (ch == '\r')
					continue;
				sb_temp.append(ch);
			}
			srcUrl = sb_temp.toString();

			String srcDomain;
			try {
				srcDomain = "UNKNOWN";
				try {
					srcDomain = WebUtils.domainOf(srcUrl);
				} catch (StringIndexOutOfBoundsException ei) {
					System.err.println("Get Domain Error:" + srcUrl);
				}
				if (junkDomain_refer.contains(srcDomain)) {
					toReturn.add(srcDomain);
				}
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
				continue;
			}
			count++;
			if (count > max_counter) {
				System.err.println("Get out A too much!!");
				break;
			}
		}
		if (toReturn.size() == 0) {
			return null;
		}
		StringBuffer return_temp = new StringBuffer("");
		for (String domainHit : toReturn) {
			return_temp.append(domainHit + ',');
		}
		return return_temp.toString();
	}

	/**
	 * 深度遍历标签，收集其中的IFRAME;递归函数
	 * 
	 * @param e
	 *            遍历起点标签
	 * @param max
	 *            最大处理节点数目
	 * @return 始终返回null
	 */
	public Element deep_tranverse(Element e, int max) {
		// Depth-first: adds e when it is an iframe, then recurses into each child, counting one
		// per child visited. Once the shared counter reaches max, each further call returns at
		// once, though parents keep looping over their children. Recursion depth equals tree
		// depth, and the return value is always null.
		if (iframe_index >= max) {
			return null;
		}
		if (e.nodeName().equals("iframe")) {
			iframe_list.add(e);
		}

		Elements tag_elements = e.children();
		for (Element sub : tag_elements) {
			iframe_index++;
			deep_tranverse(sub, max);
		}
		return null;
	}

	/**
	 * IFRAME分析，调用Check_Junk时开启宽度限制。
	 * 
	 * @param url
	 *            网站的URL，类型为String
	 * @return 类型为IFRAME_UNIT
	 */
	public IFRAME_UNIT GetOutIframe(String url) {

		int max_height = -1;
		String max_src = null;
		StringBuilder spam_iframe = new StringBuilder("");
		int max_depth = -1;
		int max_index = -1;
		int size = 0;
		Element current_parent = null;
		int biggest_continuous_count = 0;
		int biggest_continuous_height = 0;
		int biggest_continuous_depth = -1;
		int current_continuous_count = 0;
		int current_continuous_height = 0;
		int current_continuous_depth = -1;
		IFRAME_UNIT iu = new IFRAME_UNIT();
		// The page domain, used to sum the heights of same-domain body iframes.
		String domain = "UNKNOWN";
		try {
			domain = WebUtils.domainOf(url);
		} catch (StringIndexOutOfBoundsException ei) {
			System.err.println("Get Domain Error:" + url);
		}

		// Each head child's inner HTML is reparsed with url as base so abs:src resolves. Sizes are
		// then computed inside that new document, so percentage lookups see its wrappers, not the
		// page. The first junk-domain iframe taller than the current maximum sets fromHead and
		// ends the head scan.
		Elements element_head = doc.head().children();
		for (Element head_sub : element_head) {
			if (iu.fromHead) { // 已在head中找到垃圾IFRAME，停止搜寻
				break;
			}
			try {
				Document doc_headitem = Jsoup.parse(head_sub.html(), url);
				Elements iframes = doc_headitem.getElementsByTag("iframe");
				for (Element e : iframes) {
					int junk_height = Check_Junk(e, true, false);
					iu.total_height += junk_height;
					if (junk_height == 0) {
						continue;
					}
					String srcUrl = e.attr("abs:src");
					String srcDomain = "UNKNOWN";
					try {
						srcDomain = WebUtils.domainOf(srcUrl);
					} catch (StringIndexOutOfBoundsException ei) {
						System.err.println("Get Domain Error:" + srcUrl);
					}
					if (junkDomain_refer.contains(srcDomain)) {
						if (junk_height > max_height) {
							max_height = junk_height;
							max_src = srcUrl;
							iu.fromHead = true;
							break;

						}

					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.err.println("Head error:" + url);

				return iu;
			}

		}
		// fromHead is kept only for a height of 1000 or more. max_height and max_src are kept
		// either way: after a 500-high head hit, a body iframe must exceed 500 to replace max_src.
		if (iu.fromHead && max_height < 1000) {
			iu.fromHead = false;
		}
		Element body = doc.body();
		if (body == null) // normal situation
		{
			return iu;
		}
		int index_temp = -1;
		// index_temp counts every body iframe, zero-height ones included, so index is the 0-based
		// position among all of them. Zero-height iframes are skipped with continue and do not
		// break a run, unlike zero-area images.
		Elements iframes_body = body.getElementsByTag("iframe");
		for (Element e : iframes_body) {
			System.err.println(e.attr("name"));

			index_temp++;

			int junk_height = Check_Junk(e, true, false);
			System.err.println(junk_height);

			if (junk_height == 0) {
				continue;
			}
			size++;

			String srcUrl = e.attr("abs:src");

			StringBuilder sb_temp = new StringBuilder("");
			for (int i = 0; i < srcUrl.length(); i++) {
				char ch = srcUrl.charAt(i);
				if (ch == '\n')
					continue;
				if (ch == '\t')
					continue;
				if (ch == '\r')
					continue;
				sb_temp.append(ch);
			}
			srcUrl = sb_temp.toString();

			String srcDomain = "UNKNOWN";
			try {
				srcDomain = WebUtils.domainOf(srcUrl);
			} catch (StringIndexOutOfBoundsException ei) {
				System.err.println("Get Domain Error:" + srcUrl);
			}
			if (junkDomain_refer.contains(srcDomain)) {
				// Junk domains are appended once per sized iframe, in document order, before the
				// same-domain height is added.
				spam_iframe.append(srcDomain + ',');
			}
			if (srcDomain.equals(domain)) {
				iu.domain_height += junk_height;
			}
			iu.total_height += junk_height;
			boolean parent_flag = false;
			Element p = e.parent();
			int depth_temp = 0;
			/**
			 * 计算父节点深度
			 */
			if (p.nodeName() == "div" || p.nodeName() == "table") {
				depth_temp++;
				parent_flag = true;
			}
			if (!parent_flag) {
				while (true) {
					if (p == null) {
						break;
					}
					if (p.nodeName().equals("body")) {
						break;
					}
					p = p.parent();
					if (p.nodeName() == "div" || p.nodeName() == "table") {
						depth_temp++;
						parent_flag = true;
						break;
					}
				}
			}
			// Adds one depth level for each ancestor above p, up to but not including body;
			// nothing is added when p is body itself.
			Element pp = p.parent();
			while (pp != null && !p.nodeName().equals("body")
					&& !pp.nodeName().equals("body"))
			{
				depth_temp++;
				pp = pp.parent();
			}
			// Runs are compared by object identity on the container element. A new container
			// closes the previous run against the best and starts a new one with this iframe.
			if (p != current_parent) {
				if (current_continuous_height > biggest_continuous_height) {
					biggest_continuous_height = current_continuous_height;
					biggest_continuous_count = current_continuous_count;
					biggest_continuous_depth = current_continuous_depth;
				}
				current_continuous_height = junk_height;
				current_continuous_count = 1;
				current_continuous_depth = depth_temp;
				current_parent = p;

			} else {
				current_continuous_height = current_continuous_height
						+ junk_height;
				current_continuous_count++;
			}
			// Tracks the tallest iframe's height, source, depth and position; on a tie the
			// earliest one is kept.
			if (junk_height > max_height) {
				max_height = junk_height;
				max_src = srcUrl;
				max_depth = depth_temp;
				max_index = index_temp;
			}

		}
		// The run still open when the loop ends is compared as well.
		if (current_continuous_height > biggest_continuous_height) {
			biggest_continuous_height = current_continuous_height;
			biggest_continuous_count = current_continuous_count;
			biggest_continuous_depth = current_continuous_depth;
		}
		iu.size = size;
		iu.max_height = max_height;
		iu.continuous_count = biggest_continuous_count;
		iu.continuous_height = biggest_continuous_height;
		iu.continuous_depth = biggest_continuous_depth;
		iu.src = max_src;
		iu.max_depth = max_depth;
		iu.index = max_index;
		if (spam_iframe.length() == 0) {
			iu.spam = null;
		} else {
			iu.spam = spam_iframe.substring(0, spam_iframe.length() - 1);
		}

		return iu;
	}

	/**
	 * 检测HTML文档中有无ul比很大
	 * 
	 * @return UL_UNIT
	 */
	public UL_UNIT GetUl() {
		// Measures how much of the body's area the ul lists take and counts their li items. The
		// body's own area must be at least 1, or an unfilled unit is returned rather than null.
		UL_UNIT uu = new UL_UNIT();

		Element body = doc.body();
		if (body == null) // normal situation
		{
			return null;
		}
		int body_sqr = Check_Junk(body, true, true);
		if (body_sqr < 1) {
			return uu;
		}
		Double total_ul_square = 0.0;
		int li_size = 0;
		Elements info_area = body.children();
		// getElementsByTag also returns e itself and its nested lists. For each direct child of
		// body, only the first ul that passes every test is counted, because of the break at the
		// end.
		for (Element e : info_area) {
			Elements ubox = e.getElementsByTag("ul");
			for (Element u : ubox) {
				// widthLimit is on, so a ul must be at least 400 wide and have a height to count.
				int junk_sqr = Check_Junk(u, true, true);
				if (junk_sqr < 1)
					continue;
				Element pp = u.parent();
				int depth_temp = 0;
				// The parent must also have an area, and the ul's area is capped at it.
				int father_limit_sqr = Check_Junk(pp, true, true);
				if (father_limit_sqr < 1)
					continue;
				if (junk_sqr > father_limit_sqr) {
					junk_sqr = father_limit_sqr;
				}
				// Counts ancestors from the parent up to, but not including, body. body > div >
				// div > ul gives 2 and is kept; more than 3 levels is skipped.
				while (true) {
					if (pp == null)
						break;
					if (pp.nodeName().equals("body"))
						break;
					depth_temp++;
					pp = pp.parent();

				}
				if (depth_temp > 3) {
					continue;
				}
				total_ul_square += junk_sqr;
				Elements li_elements = u.children();
				for (Element l : li_elements) {
					if (l.nodeName().equals("li")) {
						li_size++;
					}
				}
				break;
			}
		}
		// Double division: lists totalling 200000 in a 1000000 body give 0.2. li_size counts only
		// direct li children of the counted lists.
		uu.ratio = total_ul_square / body_sqr;
		uu.li_size = li_size;
		return uu;
	}

	/**
	 * 判定脚本是否有外部
	 * 
	 * @param url
	 *            网页所在URL
	 * @return 各标记位及外部脚本列表，类型为String
	 */
	public String GetOutScript(String url) {
		// Collects every script's absolute src into a set. A src that does not start with http,
		// including the "" of an inline script, is joined to site with a "/". Unlike
		// GetOutScript_REQUIRED, a StringIndexOutOfBoundsException from the host substring is not
		// caught here.
		Set<String> setTemp = new HashSet<String>();
		UrlInfo ui = new UrlInfo(url);
		String site = url.substring(ui.getHostHead(), ui.getHostTail());

		Elements elements = doc.getElementsByTag("script");
		for (Element e : elements) {

			String srcUrl = e.attr("abs:src").trim();

			if (!srcUrl.startsWith("http")) {

				if (site.endsWith("/"))
					setTemp.add(site + srcUrl);
				else
					setTemp.add(site + "/" + srcUrl);

			} else
				setTemp.add(srcUrl);

		}
		Iterator<String> iterator = setTemp.iterator();
		StringBuffer sb = new StringBuffer("");

		boolean junk_indirect_ImgFlag = false;
		boolean junk_indirect_IframeFlag = false;
		boolean junk_indirect_DomainFlag = false;
		boolean junk_SpamDomainReferFlag = false;

		// HashSet order is unspecified, so OUTLINK entries are not in document order. The page url
		// itself and whitelisted domains are left out.
		while (iterator.hasNext()) {
			String temp = iterator.next().toString();
			StringBuffer sb_temp = new StringBuffer("");
			if (temp.length() == 0) {
				continue;
			}
			for (int i = 0; i < temp.length(); i++) {
				char ch = temp.charAt(i);
				if (ch == '\n')
					continue;
				if (ch == '\t')
					continue;
				if (ch == '\r')
					continue;
				sb_temp.append(ch);
			}
			String finalSrc = sb_temp.toString();

			String srcDomain = "UNKNOWN";
			try {
				srcDomain = WebUtils.domainOf(finalSrc);
			} catch (StringIndexOutOfBoundsException ei) {
				System.err.println("Get Domain Error:" + finalSrc);
			}

			if (url.equals(finalSrc))
				continue;

			if (domain_whitelist.contains(srcDomain))
				continue;

			// The three script sets are matched on the full URL, while junkDomain_refer is matched
			// on its domain.
			if (junk_in_ImgScript.contains(finalSrc))
				junk_indirect_ImgFlag = true;

			if (junk_in_IframeScript.contains(finalSrc))
				junk_indirect_IframeFlag = true;

			if (junk_in_DomainScript.contains(finalSrc)) {
				junk_indirect_DomainFlag = true;
			}
			if (junkDomain_refer.contains(srcDomain)) {
				junk_SpamDomainReferFlag = true;
			}
			sb.append(finalSrc);
			sb.append(',');
		}
		// The output has the form "SpamDomain:0\tInIframe:1\tInImg:0\tInSpam:0\tOUTLINK:a,b", with
		// "null" after OUTLINK when no script is left.
		StringBuilder toReturn_sb = new StringBuilder("");
		if (junk_SpamDomainReferFlag) {
			toReturn_sb.append("SpamDomain:1\t");
		} else {
			toReturn_sb.append("SpamDomain:0\t");
		}
		if (junk_indirect_IframeFlag) {
			toReturn_sb.append("InIframe:1\t");
		} else {
			toReturn_sb.append("InIframe:0\t");
		}
		if (junk_indirect_ImgFlag) {
			toReturn_sb.append("InImg:1\t");
		} else {
			toReturn_sb.append("InImg:0\t");
		}

		if (junk_indirect_DomainFlag) {
			toReturn_sb.append("InSpam:1\t");
		} else {
			toReturn_sb.append("InSpam:0\t");
		}
		toReturn_sb.append("OUTLINK:");
		if (sb.length() == 0) {
			toReturn_sb.append("null");
		} else {
			toReturn_sb.append(sb.substring(0, sb.length() - 1));
		}
		return toReturn_sb.toString();
	}

	/**
	 * Builds the same script URL set as GetOutScript, but returns the non-empty, non-whitelisted
	 * entries as a list. No flags are set and the page url is not excluded. If the host substring
	 * fails, site stays "UNKNOWN" and relative sources are prefixed with it.
	 */
	public List<String> GetOutScript_REQUIRED(String url) {
		List<String> returnSet = new ArrayList<String>();
		Set<String> setTemp = new HashSet<String>();
		UrlInfo ui = new UrlInfo(url);
		String site = "UNKNOWN";
		try {
			site = url.substring(ui.getHostHead(), ui.getHostTail());
		} catch (StringIndexOutOfBoundsException ei) {
			System.err.println("Get Domain Error:" + url);
		}

		Elements elements = doc.getElementsByTag("script");
		for (Element e : elements) {
			String srcUrl = e.attr("abs:src").trim();

			if (!srcUrl.startsWith("http")) {

				if (site.endsWith("/"))
					setTemp.add(site + srcUrl);
				else
					setTemp.add(site + "/" + srcUrl);

			} else
				setTemp.add(srcUrl);

		}
		Iterator<String> iterator = setTemp.iterator();
		while (iterator.hasNext()) {
			String temp = iterator.next().toString();

			StringBuffer sb_temp = new StringBuffer("");
			if (temp.length() == 0) {
				continue;

			}
			for (int i = 0; i < temp.length(); i++) {
				char ch = temp.charAt(i);
				if (ch == '\n')
					continue;
				if (ch == '\t')
					continue;
				if (ch == '\r')
					continue;
				sb_temp.append(ch);
			}
			String finalSrc = sb_temp.toString();
			ui = new UrlInfo(finalSrc);

			String srcDomain = "UNKNOWN";
			try {
				srcDomain = WebUtils.domainOf(finalSrc);
			} catch (StringIndexOutOfBoundsException ei) {
				System.err.println("Get Domain Error:" + finalSrc);
			}

			if (domain_whitelist.contains(srcDomain))
				continue;
			returnSet.add(finalSrc);

		}

		return returnSet;
	}

	/**
	 * Loads the five sets from text files, one entry per line, skipping lines that start with "#".
	 * An IOException is ignored and leaves that set empty. It then parses a local HTML file and
	 * prints the image, iframe and ul results.
	 */
	public static void main(String[] args) throws Exception {
		Set<String> domain_whitelist = new HashSet<String>();
		Set<String> junk_in_ImgScript = new HashSet<String>();
		Set<String> junk_in_IframeScript = new HashSet<String>();
		Set<String> junk_in_DomainScript = new HashSet<String>();
		Set<String> junkDomain_refer = new HashSet<String>();

		File file = new File("D:\\temp\\domain.whitelist");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;

			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("#"))
					continue;
				domain_whitelist.add(tempString);
			}
			reader.close();
		} catch (IOException e) {
		}

		File file1 = new File("D:\\temp\\junkImgScript.url");
		try {
			reader = new BufferedReader(new FileReader(file1));
			String tempString = null;

			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("#"))
					continue;
				junk_in_ImgScript.add(tempString);
			}
			reader.close();
		} catch (IOException e) {
		}

		File file2 = new File("D:\\temp\\junkIframeScript.url");
		try {
			reader = new BufferedReader(new FileReader(file2));
			String tempString = null;

			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("#"))
					continue;
				junk_in_IframeScript.add(tempString);
			}
			reader.close();
		} catch (IOException e) {
		}

		File file3 = new File("D:\\temp\\junkDomainScript.url");
		try {
			reader = new BufferedReader(new FileReader(file3));
			String tempString = null;

			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("#"))
					continue;
				junk_in_DomainScript.add(tempString);
			}
			reader.close();
		} catch (IOException e) {
		}

		File file4 = new File("D:\\temp\\junkDomainScript.domain");
		try {
			reader = new BufferedReader(new FileReader(file4));
			String tempString = null;

			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				if (tempString.startsWith("#"))
					continue;
				junkDomain_refer.add(tempString);
			}
			reader.close();
		} catch (IOException e) {
		}

		HtmlParser hp = new HtmlParser(domain_whitelist, junk_in_ImgScript,
				junk_in_IframeScript, junk_in_DomainScript, junkDomain_refer);

		file = new File("D:\\temp\\temp.html");
		reader = null;
		// readLine drops line ends, so lines are joined with no separator.
		String html = new String("");
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;

			while ((tempString = reader.readLine()) != null) {
				html += tempString;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Turns the remaining tabs, and any CR or LF, into spaces; the length stays the same.
		char[] htmlClean = new char[html.length()];
		for (int i = 0; i < html.length(); i++) {
			char ch = html.charAt(i);
			if (ch == '\n')
				ch = ' ';
			else if (ch == '\t')
				ch = ' ';
			else if (ch == '\r')
				ch = ' ';
			htmlClean[i] = ch;
		}
		String html_done = new String(htmlClean, 0, html.length());

		String url = "http://www.fcp.cn/";

		Document doc = null;
		// Parsing with a base URL lets abs:src in the Get* methods resolve relative sources.
		doc = Jsoup.parse(html_done, url);

		hp.process(doc, url);

		IMG_UNIT img_u = hp.GetImg_v2(url, 100);
		// A null image result is replaced by an unfilled unit so that print and img_antispam
		// always get an object.
		if (img_u == null) {
			img_u = new IMG_UNIT();
		}

		System.out.println("IMG info:");
		System.out.println(img_u.print());

		img_antispam img_a = new img_antispam(url, img_u);
		String img_toReturn = img_a.process();
		System.out.println(img_toReturn);

		IFRAME_UNIT iframe_u = hp.GetOutIframe(url);

		System.out.println("IFRAME info:");
		System.out.println(iframe_u.print());

		iframe_antispam iframe_a = new iframe_antispam(url, iframe_u);
		String iframe_toReturn = iframe_a.process();
		System.out.println(iframe_toReturn);

		System.out.print("iframe unit spam:\t");
		System.out.println(iframe_u.spam);

		System.out.print("UL:");
		// Each GetUl call recomputes the whole ul pass.
		System.out.println(hp.GetUl().ratio);
		System.out.println(hp.GetUl().li_size);
		// Sleeps 10,000,000 ms, about 2.8 hours, keeping the process alive after printing.
		Thread.sleep(10000000);

	}
}
