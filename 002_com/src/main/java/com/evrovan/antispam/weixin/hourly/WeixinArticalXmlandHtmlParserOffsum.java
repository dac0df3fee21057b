/*
 * Builds a Hadoop MapReduce job that turns pushed article-list XML records into one tab-separated
 * feature row per article. ParserMapper reads each XML record and parses each article's HTML with
 * Jsoup under a time limit. For each article it computes hidden white text, rule-file string
 * counts, QQ, phone, FZZ and id-shaped tokens, repeated substrings and a classifier probability
 * for the title. Each row is keyed by a count-path URL with its last character dropped. ReadMapper
 * keys the first column of three-column text lines, and ParserReadReducer groups rows by key and
 * appends agreement flags and the group size.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.thunlp.text.classifiers.BasicTextClassifier;
import org.thunlp.text.classifiers.ClassifyResult;
import org.thunlp.text.classifiers.LinearBigramChineseTextClassifier;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Hadoop Tool entry point; the Configuration handed over by ToolRunner is kept in the conf field
 * and read back by run through getConf.
 */
public class WeixinArticalXmlandHtmlParserOffsum extends Configured implements
		Tool {
	private Configuration conf = null;

	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return conf;
	}

	protected void setup(
			org.apache.hadoop.mapreduce.Reducer.Context context) {
    }
	/**
	 * 解析XML原始信息和HTML信息
	 * 
	 */

	public static class ParserMapper extends
			Mapper<LongWritable, Text, Text, Text> {
		/**
		 * Count of articles turned into rows by this mapper instance; every 10000th one is echoed
		 * to stdout as a progress sample.
		 */
		private long process_num = 0;
		/**
		 * Trimmed lines of rule.txt and bet_rule.txt, filled in setup and only read by map; a
		 * blank line adds the empty string, which Times counts as zero.
		 */
		HashSet<String> special_chars = new HashSet<String>();
		HashSet<String> bet_chars = new HashSet<String>();
		/**
		 * Static, so one instance is shared by every ParserMapper in the same JVM and reloaded by
		 * each setup call.
		 */
		public static BasicTextClassifier classifier = new BasicTextClassifier();

		@SuppressWarnings("deprecation")
		@Override
		protected void setup(
				org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			super.setup(context);

			// Relative path, so the file must be in the task's working directory; otherwise setup
			// throws and the task fails before any map call.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"rule.txt"), "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String inString = "";
			while ((inString = reader.readLine()) != null) {
				special_chars.add(inString.trim());
			}
			System.out.println("special_chars.size()" + special_chars.size());

			isr = new InputStreamReader(
					new FileInputStream("bet_rule.txt"), "utf-8");
			reader = new BufferedReader(isr);
			while ((inString = reader.readLine()) != null) {
				bet_chars.add(inString.trim());
			}
			reader.close();
			isr.close();

			// The category list must be loaded first, because its size sets the number of
			// categories given to LinearBigramChineseTextClassifier; the model is then read from
			// the working directory.
			classifier.loadCategoryListFromFile("category");
			classifier
					.setTextClassifier(new LinearBigramChineseTextClassifier(
							classifier.getCategorySize()));
			classifier.getTextClassifier().loadModel("./");
		}

		/**
		 * get url of webpage from xml info
		 */
		private String GetSogouInnerUrlFromWeixinUrl(String weixin_url,
				String open_id) {
			// Only URLs with this exact prefix get an inner URL; anything else yields the empty
			// string, which map counts as NoInnerUrl and skips.
			if (!weixin_url.startsWith("http://mp.weixin.qq.com/")) {
				return "";
			}
			List<NameValuePair> params = null;
			// On a malformed URI params stays null, so the empty string is returned before the
			// loop below could dereference it.
			try {
				params = URLEncodedUtils.parse(new URI(weixin_url), "UTF-8");
			} catch (URISyntaxException e) {
				e.printStackTrace();
				if (params == null)
					return "";
			}
			String mid = "";
			String idx = "";
			// Either spelling of each parameter is accepted, and when a name repeats, the last
			// value in the query wins.
			for (NameValuePair param : params) {
				if (param.getName().equals("mid")
						|| param.getName().equals("appmsgid")) {
					mid = param.getValue();
				}
				if (param.getName().equals("idx")
						|| param.getName().equals("itemidx")) {
					idx = param.getValue();
				}
			}
			if ((mid == null || mid.isEmpty() == true)) {
				System.out.println("mid is null" + weixin_url);
				return "";
			}
			if ((idx == null || idx.isEmpty() == true)) {
				System.out.println("idx is null" + weixin_url);
				return "";
			}
			// Example: open_id o1 with query mid=100&idx=2 gives the path count/o1/100/2 on the
			// same host; map later drops the last character to form the grouping key.
			String inner_url = "http://mp.weixin.qq.com/count/" + "%s/%s/%s";
			inner_url = String.format(inner_url, open_id, mid, idx);
			return inner_url;
		}

		/**
		 * check whether the webpage contains invisible_color
		 */
		private static boolean spamContent(Document doc) {
			// Walks every span in document order and counts spans with at least 10 characters of
			// own text that are white. A span is white if its lowercased style holds one of the
			// three exact white spellings and no "background". It also counts if it has no colour
			// of its own and sits inside an earlier white span. White spans are remembered in
			// parent so their descendants inherit the state, and one counted span is enough for
			// true.
			int spamContent_counter = 0;
			Element body = doc.body();
			Elements spans = body.getElementsByTag("span");
			HashSet<Element> parent = new HashSet<Element>();
			for (int i = 0; i < spans.size(); i++) {
				String styleString = spans.get(i).attr("style").toLowerCase();
				boolean ParentExists = false;
				// The first span cannot have an earlier span as ancestor, so the inheritance check
				// starts at the second.
				if (i >= 1) {
					Element nodeparent = spans.get(i - 1);
					// Only spans already recorded as white count as ancestors; the first one found
					// supplies the inherited style.
					for (Element par : parent) {
						if ((spans.get(i)).parents().contains(par)) {
							ParentExists = true;
							nodeparent = par;
							break;
						}
					}
					if (ParentExists == true) {
						styleString = spans.get(i).attr("style").toLowerCase();
						String parent_styleString = nodeparent.attr("style")
								.toLowerCase();
						if ((styleString.contains("rgb(255, 255, 255)")
								|| styleString.contains("rgb(255,255,255)") || (styleString
									.contains("color: #ffffff"))) == true
								&& ((styleString
										.contains("background") == false))) {
							// A white span with fewer than 10 characters does not reach the
							// continue, so it falls to the generic check below and is still
							// recorded in parent.
							if (spans.get(i).ownText().length() >= 10) {
								spamContent_counter++;
								// Skips the generic check, so this span is counted once and is not
								// itself added to parent.
								continue;
							}
						} else if ((parent_styleString.contains("rgb(255, 255, 255)")
								|| parent_styleString.contains("rgb(255,255,255)") || parent_styleString
									.contains("color: #ffffff")) == true
								&& (parent_styleString
										.contains("background") == false)
								&& (styleString.contains("color") == false)) {
							if (spans.get(i).ownText().length() >= 10) {
								spamContent_counter++;
							}
						}
					}
				}
				// Generic test, first span included: style "COLOR: #FFFFFF" lowercases to a match,
				// and with 12 characters of own text the span counts; it joins parent whatever its
				// length.
				if ((styleString.contains("rgb(255, 255, 255)")
						|| styleString.contains("rgb(255,255,255)") || styleString
							.contains("color: #ffffff")) == true
						&& ((styleString.contains("background") == false))) {
					if (spans.get(i).ownText().length() >= 10) {
						spamContent_counter++;
					}
					parent.add(spans.get(i));
				}
			}
			if (spamContent_counter >= 1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * check whether all the webpage contents are invisible_color
		 */
		private static boolean allContentTransparent(Document doc) {
			// Uses the same span walk as spamContent, but collects the own text of every white
			// span of any length into sb. It returns true when that text is exactly as long as the
			// whole document text and the document is non-empty; only lengths are compared.
			// Example: a body holding only a white span with text hello gives 5 and 5, so true.
			StringBuilder sb = new StringBuilder();
			String content = doc.text();
			Element body = doc.body();
			Elements spans = body.getElementsByTag("span");
			HashSet<Element> parent = new HashSet<Element>();
			for (int i = 0; i < spans.size(); i++) {
				String styleString = spans.get(i).attr("style").toLowerCase();
				boolean ParentExists = false;
				if (i >= 1) {
					Element nodeparent = spans.get(i - 1);
					for (Element par : parent) {
						if ((spans.get(i)).parents().contains(par)) {
							ParentExists = true;
							nodeparent = par;
							break;
						}
					}
					if (ParentExists == true) {
						styleString = spans.get(i).attr("style").toLowerCase();
						String parent_styleString = nodeparent.attr("style")
								.toLowerCase();
						if ((styleString.contains("rgb(255, 255, 255)")
								|| styleString.contains("rgb(255,255,255)") || (styleString
									.contains("color: #ffffff"))) == true
								&& ((styleString
										.contains("background") == false))) {
							if (spans.get(i).ownText().length() > 0) {
								sb.append(spans.get(i).ownText());
								continue;
							}
						} else if ((parent_styleString.contains("rgb(255, 255, 255)")
								|| parent_styleString.contains("rgb(255,255,255)") || parent_styleString
									.contains("color: #ffffff")) == true
								&& (parent_styleString
										.contains("background") == false)
								&& (styleString.contains("color") == false)) {
							if (spans.get(i).ownText().length() > 0) {
								sb.append(spans.get(i).ownText());
							}
						}
					}
				}
				if ((styleString.contains("rgb(255, 255, 255)")
						|| styleString.contains("rgb(255,255,255)") || styleString
							.contains("color: #ffffff")) == true
						&& ((styleString.contains("background") == false))) {
					if (spans.get(i).ownText().length() > 0) {
						sb.append(spans.get(i).ownText());
					}
					parent.add(spans.get(i));
				}
			}
			if (content.length() == sb.toString().length()
					&& content.length() > 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * get the text of the webpage
		 */
		private static String Content(Document doc) {
			// Jsoup's text() joins all text nodes with whitespace normalised, so the result
			// carries no markup.
			String content = doc.text();
			return content;
		}

		/**
		 * count sub_str in str
		 */
		private static int Times(String str, String str1, int start) {
			// Counts non-overlapping occurrences of str1 from index start, because each hit moves
			// start past the match; Times("aaaa", "aa", 0) is 2, not 3.
			int count = 0;
			// An empty str1 would match at every index without advancing start, so it is answered
			// with 0 up front.
			if (str1.isEmpty()) {
				return 0;
			}
			while (true) {
				if (str.indexOf(str1, start) >= 0 && start < str.length()) {
					count += 1;
					start = str.indexOf(str1, start) + str1.length();
				} else {
					break;
				}
			}
			return count;
		}

		/**
		 * find whether string contains duplication str_3times
		 */
		private static boolean MaxDupilicationCount(String title) {

			// Tests whether one of the title's ten leading prefixes, lengths 2 through 11, occurs
			// at least three times without overlap.
			String[] subStrings = new String[10]; // the steps is 10
			// Titles under 12 characters are never flagged; this also keeps substring(0, 11) in
			// range.
			if (title.length() < 12) {
				return false;
			}
			// get substrings from title
			for (int i = 0; i < 10; i++) {
				subStrings[i] = title.substring(0, i + 2);
			}
			// check whether any of the prefixes occurs at least 3 times
			for (int j = 0; j < 10; j++) {
				// Example: a 12-character title made of ab six times has prefix ab occurring 6
				// times, so the first check returns true.
				if (FindSubStringCount(title, subStrings[j]) >= 3) {
					return true;
				}
			}
			return false;
		}

		/**
		 * find sub_str in str
		 */
		private static int FindSubStringCount(String all_str, String sub_str) {
			// Slides a window of sub_str's length across all_str, jumping past each match, so
			// counts do not overlap; ("aaaa", "aa") gives 2. sub_str must be non-empty, because a
			// zero-length match would never move the cursor.
			int cursor = 0;
			int subStrLen = sub_str.length();
			int totalStrLen = all_str.length();
			int count = 0;
			while ((cursor + subStrLen) <= totalStrLen) {
				String tempStr = all_str.substring(cursor, cursor + subStrLen);
				if (tempStr.equals(sub_str)) {
					count++;
					cursor = cursor + subStrLen;
				} else {
					cursor++; // move on
				}
			}
			return count;
		}

		/**
		 * 
		 * get all Chinese letters from string
		 */
		public static String clearNotChinese(String buff) {
			// Removes every character outside U+4E00 to U+9FA5, so digits, Latin letters and
			// punctuation disappear; "ab中文12" becomes "中文".
			return buff.replaceAll("[^\u4E00-\u9FA5]", "");
		}

		/**
		 * 
		 * get all Char and Digit
		 */
		public static String clearNotCharAndNotDigit(String buff) {
			// Replaces, rather than removes, each character other than ASCII letters, digits,
			// hyphen and underscore with a space, so callers can split on single spaces and skip
			// the empty tokens.
			return buff.replaceAll("[^a-zA-Z0-9-_]", " ");
		}

		/**
		 * 
		 * get Digit from String
		 */
		public static String clearNotDigitforQQ(String buff) {
			// Passes the text through BCConvert.qj2bj, then deletes hyphens and the box dash so
			// 1234-5678-9 becomes one token, and turns every other non-digit into a separator
			// space.
			BCConvert bc = new BCConvert();
			String temp = bc.qj2bj(buff);

			temp = temp.replaceAll("[-━]", "");
			return temp.replaceAll("[^0-9]", " ");

		}

		public static String clearNotDigitforTelephone(String buff) {
			BCConvert bc = new BCConvert();
			String temp = bc.qj2bj(buff);
			// Unlike the QQ cleaner, spaces and several dash-like characters are deleted rather
			// than turned into separators, so digits split by spaces join into one token.
			temp = temp.replaceAll("[-_一—━~ 〔]", "");
			// o, O and 〇 become 0, and so does '|', which is also in the class; "o10 1234 5678"
			// ends as "01012345678".
			temp = temp.replaceAll("[o|〇|O]", "0");
			return temp.replaceAll("[^0-9]", " ");
		}

		/**
		 * 
		 * find whether string is QQ number
		 */
		public static boolean checkQQ(String qq) {
			// Whole-token match of 8 to 10 digits with a non-zero first digit; 12345678 passes,
			// 01234567 does not.
			String QQRegexp = "^[1-9][0-9]{7,9}";
			return Pattern.matches(QQRegexp, qq);
		}

		/**
		 * 
		 * find whether string is FZZ number
		 */
		public static boolean checkFZZ(String fzz) {
			// Whole-token match of exactly ten digits beginning with 400.
			String fzzRegexp = "400[0-9]{7}";
			return Pattern.matches(fzzRegexp, fzz);
		}

		/**
		 * 
		 * find whether string is Telephone number
		 */
		public static boolean checktelePhone(String telephone) {
			// Whole-token match of 10 to 12 digits: a 0, a non-zero digit, one or two digits, then
			// seven or eight; "01012345678" fits.
			String telephoneRegexp = "[0][1-9][0-9]{1,2}[0-9]{7,8}";
			return Pattern.matches(telephoneRegexp, telephone);
		}

		/**
		 * 
		 * find title_QQ
		 */
		public static boolean TitleContainsQQ(String title) {
			// Returns true at the first token checkQQ accepts; a title without digits yields only
			// empty tokens and false.
			boolean flag = false;
			String temp = clearNotDigitforQQ(title);
			String items[] = temp.split(" ");
			System.err.println("temp:" + temp);
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					flag = checkQQ(s);
					if (flag == true) {
						return flag;
					}
				}
			}
			return false;
		}

		/**
		 * 
		 * find content_QQ
		 */
		public static int ContentContainsQQ(String content) {
			// Same tokenising as TitleContainsQQ, but every accepted token is counted, so a number
			// written twice counts 2.
			int count = 0;
			String temp = clearNotDigitforQQ(content);
			String items[] = temp.split(" ");
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					boolean flag = checkQQ(s);
					if (flag == true) {
						count = count + 1;
					}
				}
			}
			return count;
		}

		/**
		 * 
		 * find title_Telephone
		 */
		private static boolean TitleContainsPhoneNumber(String title) {
			// Stops at the first token of the telephone-cleaned title that checktelePhone accepts.
			boolean flag = false;
			String temp = clearNotDigitforTelephone(title);

			String items[] = temp.split(" ");
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					flag = checktelePhone(s);
					if (flag == true) {
						return flag;
					}
				}
			}
			return false;
		}

		/**
		 * 
		 * find title_MobilePhone
		 */

		private static boolean TitleContainsMobilePhoneNumber(String title) {
			// Strips separators directly without the qj2bj pass, so only ASCII digits can take
			// part in the \d match below.
			String titleString = title.replaceAll("[-_一—━~ ]", "");
			String titleString2 = titleString.replaceAll("[o|〇|O]", "0");

			// Searched with find rather than matched per token, so 11 digits anywhere count, even
			// inside a longer run. The groups cover 13x, 145, 147, 15x other than 154, 176 to 178
			// and 18x, and the commas in the classes are literal characters. Only presence is
			// returned.
			String MobilePhonepattern = "((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}";
			Pattern r = Pattern.compile(MobilePhonepattern);
			Matcher m = r.matcher(titleString2);
			int count = 0;
			while (m.find()) {
				count = count + 1;
			}
			return count > 0;
		}

		/**
		 * 
		 * find title_FZZPhone
		 */
		private static boolean TitleContainsFZZPhoneNumber(String title) {
			// Same token scan as TitleContainsPhoneNumber, tested with checkFZZ.
			boolean flag = false;
			String temp = clearNotDigitforTelephone(title);

			String items[] = temp.split(" ");
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					flag = checkFZZ(s);
					if (flag == true) {
						return flag;
					}
				}
			}
			return false;
		}

		/**
		 * 
		 * judge whether Weixin id's format is correct
		 */
		public static boolean checkWeixin(String weixin) {
			// Whole-token match: letters, optional underscores and letters, at least one digit,
			// then optional letters; wx_id99 and abc123 pass, 123abc and plain words fail.
			String WeixinRegexp = "^[a-zA-Z]{1,}[_]{0,}[a-zA-Z]{0,}[0-9]{1,}[a-zA-Z]{0,}";
			return Pattern.matches(WeixinRegexp, weixin);
		}

		/**
		 * 
		 * find title_Weixin
		 */
		public static List<String> NewWeixinCount(String titleorcontent) {
			// Returns the matching tokens themselves in text order, duplicates included; map uses
			// only the list size.
			List<String> result = new ArrayList<String>();
			boolean flag = false;
			String temp = clearNotCharAndNotDigit(titleorcontent);
			System.err.println(temp);
			String items[] = temp.split(" ");
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					flag = checkWeixin(s);
					if (flag == true) {
						result.add(s);
					}
				}
			}
			return result;
		}

		/**
		 * 
		 * find maxsubstring_count
		 */
		public static int subStringCount(String big, String small) {
			// Same non-overlapping count as Times from index 0, with either empty argument giving
			// 0.
			if (big.equals("") || small.equals("")) {
				return 0;
			}
			int start = 0;
			int result_count = 0;
			while (true) {
				if (big.indexOf(small, start) >= 0 && start < big.length()) {
					result_count = result_count + 1;
					start = big.indexOf(small, start) + small.length();
				} else {
					break;
				}
			}
			return result_count;
		}

		/**
		 * 
		 * find content_Telephone
		 */
		private static int ContentContainsPhoneNumber(String content) {
			// Counts, rather than detects, telephone-shaped tokens.
			int count = 0;
			String temp = clearNotDigitforTelephone(content);

			System.err.println(temp);
			String items[] = temp.split(" ");
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					boolean flag = checktelePhone(s);
					if (flag == true) {
						count = count + 1;
					}
				}
			}
			return count;
		}

		/**
		 * 
		 * find content_MobilePhone
		 */
		private static boolean ContentContainsMobilePhoneNumber(String content) {
			// Same cleaning and pattern as the title version; presence only, which map turns into
			// 0 or 1.
			String titleString = content.replaceAll("[-_一—━~ ]", "");
			String titleString2 = titleString.replaceAll("[o|〇|O]", "0");

			String MobilePhonepattern = "((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}";
			Pattern r = Pattern.compile(MobilePhonepattern);
			Matcher m = r.matcher(titleString2);
			int count = 0;
			while (m.find()) {
				count = count + 1;
			}
			return count > 0;
		}

		/**
		 * 
		 * find content_FZZPhone
		 */
		private static int ContentContainsFZZPhoneNumber(String content) {
			int count = 0;
			String temp = clearNotDigitforTelephone(content);

			String items[] = temp.split(" ");
			for (String s : items) {
				if (s.equals("")) {
					continue;
				} else {
					boolean flag = checkFZZ(s);
					if (flag == true) {
						count = count + 1;
					}
				}
			}
			return count;
		}

		/**
		 * 
		 * get the video url if the first iframe is a video
		 */
		private static String videoUrl(Document doc) {
			String url = "";
			try {
				Elements iframe = doc.body().getElementsByTag("iframe");
				int i = 0;
				if (i < iframe.size() && iframe.get(i).className().equals("video_iframe")) {
					url = iframe.get(i).attr("data-src");
				}
			} catch (Exception e) {

			}
			return url;
		}

		/**
		 * 
		 * find ImageUrl
		 */
		@SuppressWarnings("unused")
		private static HashSet<String> imageUrl(Document doc) {
			HashSet<String> imageUrlSet = new HashSet<String>();
			String url = "";
			try {
				Elements image = doc.body().getElementsByTag("img");
				for (int i = 0; i < image.size(); i++) {
					if (image.get(i).attr("data-type").equals("jpeg")) {
						url = image.get(i).attr("src");
						imageUrlSet.add(url);
					}
				}
			} catch (Exception e) {

			}
			return imageUrlSet;
		}

		/**
		 * 
		 * find contentUrl
		 */
		private static int ContentContainsUrl(String content) {

			// Sums the matches of three fixed patterns, a shortened-link form needing at least six
			// letters or digits after its R and two fixed site prefixes. Hits add up across
			// patterns, and each is printed to stderr.
			String urlpattern1 = "http://t.cn/R[0-9A-Za-z]{6,}";
			String urlpattern2 = "http://live.53bfw.com";
			String urlpattern3 = "http://www.cq019.com:82/";
			Pattern r1 = Pattern.compile(urlpattern1);
			Matcher m1 = r1.matcher(content);
			Pattern r2 = Pattern.compile(urlpattern2);
			Matcher m2 = r2.matcher(content);
			Pattern r3 = Pattern.compile(urlpattern3);
			Matcher m3 = r3.matcher(content);
			int count = 0;
			while (m1.find()) {
				count = count + 1;
				System.err.println("find value:" + m1.group(0));
			}
			while (m2.find()) {
				count = count + 1;
				System.err.println("find value:" + m2.group(0));
			}
			while (m3.find()) {
				count = count + 1;
				System.err.println("find value:" + m3.group(0));
			}
			return count;
		}

		/**
		 * 解析代码
		 */
		@Override
		public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// Handles one XML record holding an account's pushed article list and writes one row
			// per list element under baseAppMsgInfo. The reducer reads column 8 (page text) and
			// column 43 (image URL) by index, so inserting a field before them shifts what it
			// reads.
			List<String> spam_names = new ArrayList<String>();
			String one_record = value.toString();
			String key_str = one_record;
			boolean transparent = false;
			boolean all_content_transparent = false;
			HashSet<String> img_url_set = new HashSet<String>();
			HashSet<String> content_set = new HashSet<String>();
			String html_content = "";
			String url = "";
			try {
				String origin_key_str = key_str;
				// XML 1.0 forbids control characters other than tab, line feed and carriage
				// return, so each is turned into '#' before parsing; these marks later add to the
				// title's '#' count.
				key_str = key_str.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]",
						"#");
				SAXReader saxReader = new SAXReader();
				// never resolve external entities or DTDs
				saxReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				org.dom4j.Document doc = saxReader.read(new StringReader(key_str.toString()));
				org.dom4j.Element root = doc.getRootElement();
				String open_id = root.elementText("openid");
				context.getCounter("Parser", "xml_num").increment(1);
				String content = "";
				String content_url = "";
				String title = "";
				String nick_name = "";
				String user_name = "";
				String signature = "";
				String img_url = "";
				String content_source_url = "";
				try {
					org.dom4j.Element appInfo;
					// With several baseAppInfo elements the last one's values remain. Any failure
					// here, such as a missing appinfo, is caught and replaced by literal
					// placeholders, so the articles are still processed.
					for (Iterator i = root.element("appinfo").elementIterator(
							"baseAppInfo"); i.hasNext();) {
						appInfo = (org.dom4j.Element) i.next();
						// Trimmed with inner whitespace made single spaces, so a tab or line
						// break in a signature does not split the tab-joined row.
						nick_name = appInfo.elementTextTrim("nickname");
						user_name = appInfo.elementTextTrim("username");
						signature = appInfo.elementTextTrim("signature");

					}

				} catch (Exception e) {
					e.printStackTrace();
					nick_name = "nick_name";
					user_name = "user_name";
					signature = "signature";
				}

				org.dom4j.Element article;
				// An exception inside one article leaves the loop through the outer catch, so
				// later articles of the record are lost while rows already written stay.
				for (Iterator i = root.element("baseAppMsgInfo").elementIterator(
						"list"); i.hasNext(); spam_names.clear()) {
					context.getCounter("Parser", "parser_num").increment(1);
					article = (org.dom4j.Element) i.next();
					content = article.elementText("content");
					content_set.add(content.trim());
					content_url = article.elementText("content_url");
					img_url = article.elementText("pic_cdn_url");
					img_url_set.add(img_url);
					url = content_url;
					title = article.elementText("title");
					content_source_url = article.elementText("content_source_url");

					// Counts '#' before any other change to the title, so control characters from
					// the original record count here too; the result goes out as column 17.
					int origin_title_length = title.length();
					int count = 0;
					for (int j = 0; j < origin_title_length; j++) {
						if (title.charAt(j) == '#') {
							count++;
						}
					}
					// Tabs separate the output columns, so they are replaced in title and HTML
					// before either is used or written.
					title = title.replace('\t', ' ');
					content = content.replace('\t', ' ');

					String inner_url = GetSogouInnerUrlFromWeixinUrl(content_url, open_id);
					if (inner_url == null || inner_url.isEmpty() == true) {
						// Skips only this list item; later items of the same record are still read.
						context.getCounter("Parser", "NoInnerUrl").increment(1);continue;
					}
					final String html = content;
					// A fresh single-thread executor per article lets the Jsoup parse be abandoned
					// after 450 seconds; shutdownNow on both paths stops its thread so executors
					// do not pile up.
					ExecutorService executor = Executors.newSingleThreadExecutor();
					Document htmlDocument = null;
					FutureTask<Document> future = new FutureTask<Document>(
							new Callable<Document>() {
								@Override
								public Document call() throws Exception {
									return Jsoup.parse(html);
								}
							});
					executor.execute(future);
					try {
						htmlDocument = future.get(450, TimeUnit.SECONDS);	
					} catch (Exception e1) {
						// Any failed wait, whether timeout, interruption or parse exception,
						// writes the article URL with TimeOut and returns, skipping the record's
						// remaining articles; that one-column value fails the reducer's 44-column
						// check.
						future.cancel(true);
						executor.shutdownNow();
						context.write(new Text(url), new Text("TimeOut"));
						return;
					}
					executor.shutdownNow();
					if (htmlDocument != null) {
						transparent = spamContent(htmlDocument);
						html_content = Content(htmlDocument);
						html_content = html_content.replace('\t', ' ');
						all_content_transparent = allContentTransparent(htmlDocument);
					}
					// stuff_tag is 1 when a short title prefix repeats three or more times;
					// tran_tag is 1 when a long white span was found.
					int stuff_tag = MaxDupilicationCount(title) == true ? 1 : 0;
					int tran_tag = transparent == true ? 1 : 0;

					// assign tags
					int gif_tag = html.contains("gif") == true ? 1 : 0;
					int video_tag = html.contains("video_iframe") == true ? 1 : 0;

					// bet_title_text and bet_content feature
					int times = 0;
					int bet_char_title_times =0;
					int bet_char_content_times =0;
					// Each rule string adds its non-overlapping count, so times is a total over
					// all rules; rules a and b in title abab give 4.
					for (String s : special_chars) {
						times += Times(title, s, 0);
					}
					for (String s : bet_chars) {
						bet_char_title_times += Times(title, s, 0);
					}
					for (String s : bet_chars) {
						bet_char_content_times += Times(html_content, s, 0);
					}

					int sp_char_tag = times;
					// 1 when the page text begins with the untrimmed title; an empty title always
					// gives 1.
					int contain_tag = html_content.startsWith(title) == true ? 1 : 0;
					int all_transparent = all_content_transparent == true ? 1 : 0;

					// get spam title probability

					int topN = 2;
					// Asks for the two best categories; the probability is taken from the first
					// result when its label is 0, otherwise from the second, and printed to three
					// decimals, so 0.87654 becomes 0.877.
					ClassifyResult[] newTextResult = classifier.classifyText(title, topN);
					double prob = 0;
					if (newTextResult[0].label == 0)
						prob = newTextResult[0].prob;
					else
						prob = newTextResult[1].prob;
					DecimalFormat df = new DecimalFormat("0.000");
					String prob_num = df.format(prob);
                    
					// Title features are 0 or 1 except title_WeiXin_tag, a token count; the
					// content features below are counts except the mobile one.
					int title_QQ_tag = TitleContainsQQ(title)==true?1:0;
					int title_WeiXin_tag = NewWeixinCount(title).size();
					int title_Phone_tag = TitleContainsPhoneNumber(title)==true?1:0;
					int title_FZZPhone_tag = TitleContainsFZZPhoneNumber(title)==true?1:0;
					int title_MobliePhone_tag = TitleContainsMobilePhoneNumber(title)==true?1:0;
					
				
					
				    int content_QQ_tag = ContentContainsQQ(html_content);
					int content_WeiXin_tag = NewWeixinCount(html_content).size();
					int content_Phone_tag = ContentContainsPhoneNumber(html_content);
					int content_FZZPhone_tag = ContentContainsFZZPhoneNumber(html_content);
					int content_MobliePhone_tag = ContentContainsMobilePhoneNumber(html_content)==true?1:0;
					
				    MaxPrefix mp = new MaxPrefix();
					// The title's CJK-only form is passed to MaxPrefix.findMaxPrefix2, and the
					// returned string, its length and its non-overlapping count in that form
					// become three columns.
					String ChineseTitle=clearNotChinese(title);
					String title_substring = mp.findMaxPrefix2(ChineseTitle);
					int title_substring_length = title_substring.length();
					int title_substring_count = subStringCount(ChineseTitle,title_substring);
					
					
					
					// Built from the raw article HTML, not the page text, so CJK characters
					// anywhere in the source count.
					String ChineseContent=clearNotChinese(content);
					// Letters, digits, hyphens and underscores of the page text with all spaces
					// removed, cut to the first 100 characters before the prefix search.
					String charContent=clearNotCharAndNotDigit(html_content).replaceAll(" ", "");
					if(charContent.length()>=100){
						charContent=charContent.substring(0,100);
						
					}
					String content_substring = mp.findMaxPrefix2(charContent);
					int content_substring_length = content_substring.length();
					int content_substring_count = subStringCount(charContent,content_substring);
					int ChineseTitle_length=ChineseTitle.length();
					int charContent_length=charContent.length();
					int content_url_count=ContentContainsUrl(html_content);
					int ChineseContent_length=ChineseContent.length();
					
					
					process_num++;
					if (process_num % 10000 == 0) {
						System.out.println("process num: " + process_num);
						System.out.println("this turn data: " + inner_url + "\t"
								+ open_id + "\t" + title + "\t"
								+ one_record.replace("\n", ""));
					}
					context.getCounter("Parser", "Total").increment(1);
					// Columns from 0: 0 article URL, 1 inner URL, 2 open id, 3 title, 8 page text,
					// 12 HTML source, 14 probability, 17 '#' count, 18 to 27 number and id
					// features, 30 to 32 account fields, 33 to 42 substring and length features,
					// 43 image URL; 44 in all.
					String feature_lst = content_url + "\t" + inner_url + "\t" + open_id + "\t"
							+ title.trim().replace('\n', ' ').replace('\r', ' ') + "\t" + title.length() + "\t" + content.length() + "\t"
							+ stuff_tag + "\t" + tran_tag + "\t" + html_content.trim() + "\t" 
							+ html_content.length() + "\t"+ sp_char_tag + "\t" + contain_tag + "\t"
							+ html.replace('\n', ' ').replace('\r', ' ') + "\t" + all_transparent + "\t" + prob_num + "\t" 
							+ gif_tag + "\t" + video_tag + "\t" 
							+ count + "\t"+
							
							//add feature
							title_QQ_tag+"\t"+title_WeiXin_tag+"\t"+title_Phone_tag+"\t"+title_FZZPhone_tag+"\t"+title_MobliePhone_tag+"\t"
							+content_QQ_tag + "\t" +content_WeiXin_tag+"\t"+content_Phone_tag+"\t"+content_FZZPhone_tag+"\t"+content_MobliePhone_tag+"\t"
							+bet_char_title_times + "\t" + bet_char_content_times+"\t"
							+ nick_name + "\t" + user_name+"\t"+signature+"\t"
							+ title_substring + "\t" + title_substring_length + "\t" + title_substring_count+"\t"
							+ ChineseTitle_length+"\t"+ content_substring + "\t" + content_substring_length+ "\t" + content_substring_count+ "\t" 
							+charContent_length+"\t"+content_url_count+"\t"+ChineseContent_length+"\t"
							+ img_url;
				
					
					
					
					// Dropping the last character groups articles of one message when idx is one
					// digit: count/o1/100/1 and count/o1/100/2 both become count/o1/100/, while
					// idx 12 gives count/o1/100/1.
					context.write(new Text(inner_url.substring(0, inner_url.length() - 1)),
							new Text(feature_lst));
				}

			} catch (Exception e) {
				// Covers XML that fails to parse and missing elements such as baseAppMsgInfo; the
				// printed url is the last article URL reached, or empty.
				context.getCounter("Parser", "ParseError").increment(1);
				System.err.println("url：" + url);
				e.printStackTrace();
			}
		}
	}
			
	/**
	 * 解析文章阅读数
	 * 
	 */
	public static class ReadMapper extends
			Mapper<LongWritable, Text, Text, Text> {
		protected void setup(
				org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			System.out.println("reduce task id: "
					+ context.getTaskAttemptID().getTaskID().getId());
		}

		/**
		 * Accepts only lines with exactly three tab-separated columns and emits the first as key
		 * and the second as value; the third is ignored and other lines count as NotFormatLine.
		 */
		public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			String one_record = value.toString();
			try {
				String split_strs[] = one_record.split("\t");
				if (split_strs.length != 3) {
					context.getCounter("Parser", "NotFormatLine").increment(1);
					return;
				}
				String url = split_strs[0];
				String forwarding_num = split_strs[1];
				context.getCounter("Parser", "ReadNumRecord").increment(1);
				context.write(new Text(url), new Text(forwarding_num));
			} catch (Exception e) {
				context.getCounter("Parser", "parse_error").increment(1);
				e.printStackTrace();
			}
		}
	}

	public static class ParserReadReducer extends
			Reducer<Text, Text, Text, Text> {
		private Set<String> need_openid;

		/**
		 * Reads one id per line, untrimmed and blank lines included; on a read error it prints the
		 * trace and returns the lines read so far, and finally closes the reader on every path.
		 */
		private Set<String> loadNeedRecords(String openid_file) {
			Set<String> need_openids = new HashSet<String>();
			File file = new File(openid_file);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));

				String one_openid = null;
				int line = 1;
				while ((one_openid = reader.readLine()) != null) {
					need_openids.add(one_openid);
					line++;
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
					}
				}
			}
			return need_openids;
		}

		protected void setup(
				org.apache.hadoop.mapreduce.Reducer.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			need_openid = new HashSet<String>();
			// A missing openids.txt is caught as an IOException, giving an empty set rather than a
			// failed task.
			need_openid = loadNeedRecords("openids.txt");
			System.out.println("reduce task id: "
					+ context.getTaskAttemptID().getTaskID().getId());
		}

		protected void cleanup(org.apache.hadoop.mapreduce.Reducer.Context context)
				throws IOException, InterruptedException {
		}

		/**
		 * 合并同一内部url的记录，并标注图片和内容是否唯一
		 * 
		 */
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Keeps only values with at least 44 tab columns, the parser's row shape, so a
			// one-column value such as a read count or TimeOut is dropped. Limit -1 keeps trailing
			// empty columns, so an empty image URL still fills column 43.
			ArrayList<String> result = new ArrayList<String>();
			HashSet<String> img_url_set = new HashSet<String>();
			HashSet<String> content_set = new HashSet<String>();
			for (Text val : values) {
				String items[] = val.toString().split("\t", -1);
				if (items.length >= 44) {
					String content = items[8];
					content_set.add(content);
					String img_url = items[43];
					img_url_set.add(img_url);
					result.add(val.toString());
				} 
			}
			// Each flag is 1 when the kept rows carry at most one distinct image URL or page text,
			// else 0; three articles with two different images give uniq_img_url 0.
			int uniq_img_url = img_url_set.size() > 1 ? 0 : 1;
			int uniq_content = content_set.size() > 1 ? 0 : 1;
			for (int i = 0; i < result.size(); i++) {

				// Each kept row becomes the output key with the two flags and the kept-row count
				// as value, so a group of three writes three lines with the same suffix.
				context.write(
						new Text(result.get(i)),
						new Text(uniq_img_url + "\t" + uniq_content + "\t"
								+ result.size()));

			}

		}
	}

	/**
	 * Builds and submits one job and blocks until it ends, returning 0 on success and -1
	 * otherwise.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		// Set before the Job is created, since the Job works on a copy of conf and later changes
		// would not reach it.
		conf.set("xmlinput.start", "<ToPushAppMsgInfo>");
		conf.set("xmlinput.end", "</ToPushAppMsgInfo>");
		conf.setBoolean("all.files", true);
		// The job name comes from mapred.job.name and is null when that key is unset.
		Job job = new Job(conf, conf.get("mapred.job.name", null));
		job.setJarByClass(WeixinArticalXmlandHtmlParserOffsum.class);

		job.setReducerClass(ParserReadReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		// Comma-separated XML input paths, each read with XmlInputFormat and ParserMapper; when
		// unset only a warning is printed and the job runs without them.
		String input_dir = conf.get("weixin.artical.input", null);
		System.out.println("path: " + input_dir);
		if (input_dir != null) {
			for (String p : input_dir.split(",")) {
				System.out.println("p:" + p);
				MultipleInputs.addInputPath(job, new Path(p),
						XmlInputFormat.class, ParserMapper.class);
			}
		} else {
			System.out.println("Warning! weixin.artical.input is null.");
		}

		// Read-count input paths, also comma-separated, each read as plain text lines by
		// ReadMapper.
		input_dir = conf.get("weixin.artical_read_num.input", null);
		System.out.println("path: " + input_dir);
		if (input_dir != null) {
			for (String p : input_dir.split(",")) {
				System.out.println("p:" + p);
				MultipleInputs.addInputPath(job, new Path(p), TextInputFormat.class,
						ReadMapper.class);
			}
		} else {
			System.out.println("Warning! merged.adsl.input is null.");
		}

		if (!job.waitForCompletion(true)) {
			return -1;
		}

		return job.isSuccessful() ? 0 : -1;
	}

	/**
	 * ToolRunner parses generic options such as -D key=value into the Configuration, passes it to
	 * setConf and calls run with the remaining arguments; run's result becomes the exit status.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(),
				new WeixinArticalXmlandHtmlParserOffsum(), args);
		System.exit(res);
	}

}
