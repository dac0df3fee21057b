/*
 * Static helpers for finding contact-number patterns and hidden text in an article's title,
 * content text and parsed HTML. Text helpers first normalise input, turning separators into
 * nothing and non-digits or non-alphanumerics into spaces, then split on spaces and test each
 * token fully with a check regex. The Title variants stop at the first hit, and most Content
 * variants return a count. The HTML checks walk span elements in document order, remembering
 * white-text spans so that descendants without their own colour count as hidden too. No state is
 * shared between calls; each call compiles its own patterns, and main runs the URL counter on a
 * sample string.
 */
package com.evrovan.antispam.weixin.hourly;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HelpOne {

	 	/**=================================
	     *  制造乱码现象判别，返回布尔值
	     * @param doc
	     */
	    private static boolean spamContent(Document doc) {
	        // A span is counted when its own text has at least 10 characters and it is
	        // white-styled without a background, either directly or through a remembered white
	        // ancestor.
	        int spamContent_counter = 0;
	        Element body = doc.body();

	        Elements spans = body.getElementsByTag("span");
	        // Holds white-text spans seen so far; later spans look for one of these among their
	        // ancestors.
	        HashSet<Element> parent = new HashSet<Element>();
	        boolean ParentExists;
	        Element nodeparent;
	        for (int i = 0; i < spans.size(); i++) {
	            String styleString = spans.get(i).attr("style");
	            ParentExists = false;
	            if (i >= 1) {
	                // Only a placeholder: nodeparent is read only when a remembered ancestor was
	                // found and assigned.
	                nodeparent = spans.get(i - 1);
	                for (Element par : parent) {
	                    if (spans.get(i).parents().contains(par)) {
	                        ParentExists = true;
	                        nodeparent = par;
	                        break;
	                    }
	                }
	                if (ParentExists) {
	                    styleString = spans.get(i).attr("style");
	                    String parent_styleString = nodeparent.attr("style");
	                    if ((styleString.contains("rgb(255, 255, 255)")
	                            || styleString.contains("rgb(255,255,255)")
	                            || styleString.contains("COLOR: #ffffff"))
	                            && !styleString.contains("background")) {
	                        if (spans.get(i).ownText().length() >= 10) {
	                            spamContent_counter++;
	                            // Skipping the final check here keeps a directly white nested span
	                            // from being counted a second time below.
	                            continue;
	                        }
	                    } else if ((parent_styleString.contains("rgb(255, 255, 255)")
	                            || parent_styleString.contains("rgb(255,255,255)")
	                            || parent_styleString.contains("COLOR: #ffffff"))
	                            && !parent_styleString.contains("background")) {
	                        // A child with any colour of its own is taken to override the
	                        // inherited white, so only colourless children are counted.
	                        if (!styleString.contains("color")) {
	                            if (spans.get(i).ownText().length() >= 10) {
	                                spamContent_counter++;
	                            }
	                        }
	                    }
	                }
	            }
	            if (styleString.contains("rgb(255, 255, 255)")
	                    || styleString.contains("rgb(255,255,255)")
	                    || styleString.contains("COLOR: #ffffff")) {
	                if (styleString.contains("background")) {
	                    // A white span with a background is neither counted nor remembered as a
	                    // parent.
	                    continue;
	                }
	                if (spans.get(i).ownText().length() >= 10) {
	                    spamContent_counter++;
	                }
	                // Remembered even when its own text is short, so its descendants can still be
	                // counted through inheritance.
	                parent.add(spans.get(i));
	            }
	        }
	        if (spamContent_counter >= 1) {
	            return true;
	        } else {
	            return false;
	        }
	    }

	    /*
	     * 全文透明 标记
	     * 
	     * 可能的错误 ，style标签没有问题，内容没有问题，但是标签闭合有问题，可能导致部分全文透明标志不准
	     * */
	    private static boolean allContentTransparent(Document doc) {
	        StringBuilder sb = new StringBuilder();
	        // doc.text() is the whole visible text that the hidden span text is measured against.
	        String content = doc.text();
	        
	        Element body = doc.body();

	        Elements spans = body.getElementsByTag("span");
	        HashSet<Element> parent = new HashSet<Element>();
	        String parent_styleString;
	        boolean ParentExists;
	        Element nodeparent;
	        for (int i = 0; i < spans.size(); i++) {
	            String styleString = spans.get(i).attr("style");
	            ParentExists = false;
	            if (i >= 1) {
	                nodeparent = spans.get(i - 1);
	                for (Element par : parent) {
	                    if (spans.get(i).parents().contains(par)) {
	                        ParentExists = true;
	                        nodeparent = par;
	                        break;
	                    }
	                }
	                if (ParentExists) {
	                    styleString = spans.get(i).attr("style");
	                    parent_styleString = nodeparent.attr("style");

	                    if ((styleString.contains("rgb(255, 255, 255)")
	                            || styleString.contains("rgb(255,255,255)")
	                            || styleString.contains("COLOR: #ffffff"))
	                            && !styleString.contains("background")) {
	                        if (spans.get(i).ownText().length() > 0) {
	                            // Uses the same span walk as spamContent, but gathers the own text
	                            // of every hidden span instead of counting long ones.
	                            sb.append(spans.get(i).ownText());
	                            continue;
	                        }
	                    } else if ((parent_styleString.contains("rgb(255, 255, 255)")
	                            || parent_styleString.contains("rgb(255,255,255)")
	                            || parent_styleString.contains("COLOR: #ffffff"))
	                            && !parent_styleString.contains("background")) {
	                        if (!styleString.contains("color")) {
	                            if (spans.get(i).ownText().length() > 0) {
	                                sb.append(spans.get(i).ownText());
	                            }
	                        }
	                    }
	                }
	            }
	            if (styleString.contains("rgb(255, 255, 255)")
	                    || styleString.contains("rgb(255,255,255)")
	                    || styleString.contains("COLOR: #ffffff")) {
	                if (styleString.contains("background")) {
	                    continue;
	                }

	                if (spans.get(i).ownText().length() > 0) {
	                    sb.append(spans.get(i).ownText());
	                }
	                parent.add(spans.get(i));
	            }
	        }
	        
	        // True only when hidden text is as long as the whole text and not empty; e.g. a body
	        // whose only text "abc" sits in one white span gives 3 and 3.
	        if (content.length() == sb.toString().length()&&content.length()>0) {
	            return true;
	        } else {
	            return false;
	        }

	    }
	    /*=====================================
	     * 获取content文本，返回String
	     * ====================================
	     * 
	     * */
	    private static String Content(Document doc){
	    	// Returns jsoup's combined text of the whole document.
	    	String content=doc.text();
	    	return content;
	    }
	    
	    
	    /*=======================================
	     * 找到str中，start开始匹配含有str1的个数
	     */
	    private static int Times(String str,String str1,int start){
			int count = 0;
			// Counts non-overlapping occurrences of str1 from index start onward; for "aXaXa", "a"
			// and start 1 the matches at 2 and 4 give 2.
			while (str.indexOf(str1, start) >= 0
					&& start < str.length()) {
				count++;
				start = str.indexOf(str1, start)
						+ str1.length();

			}
			return count;
		}
	    
	    /**
		 * 判断标题前缀是否重复出现三次以上
		 */
		private static boolean MaxDupilicationCount(String title) {
			// Ten prefixes of length 2 through 11 are tried, which is why titles shorter than 12
			// characters are rejected first.
			String subStrings[] = new String[10];
			/*
			 * 长度小于12的情况努默认返回一个false
			 */
			if(title.length() < 12){
				return false;
			}
			
			for(int i = 0; i < 10; i++)
				subStrings[i] = title.substring(0, i + 2);
			
			// True if any prefix occurs at least three times; e.g. "abababcdefgh" has prefix "ab"
			// at 0, 2 and 4.
			for(int j=0; j<10; j++)
				if(FindSubStringCount(title, subStrings[j]) >= 3)
					return true;
			
			return false;
		    
}
	
		private static int FindSubStringCount(String all_str, String sub_str){
			int cursor = 0;
			int subStrLen = sub_str.length();
			int totalStrLen = all_str.length();
			String tempStr;
			int count = 0;
			
			// Slides a window one step at a time but jumps past each match, so counts do not
			// overlap: "aaaa" with "aa" gives 2.
			while(cursor + subStrLen <= totalStrLen){
				tempStr = all_str.substring(cursor, cursor + subStrLen);
				if(tempStr.equals(sub_str)){
					count++;
					cursor += subStrLen;
				}
				else
					++cursor;
			}
			
			return count;
		}
		
		// 清除不是中文的字
	public static String clearNotChinese(String buff) {
		// Keeps only characters from U+4E00 to U+9FA5 and drops everything else.
		return buff.replaceAll("[^\u4e00-\u9fa5]", "");

	}
	//用于判断qq所特有的
	public static String clearNotDigitforQQ(String buff) {
		BCConvert b=new BCConvert();
		String temp=b.qj2bj(buff);
		// Dashes are removed before the non-digit pass, so "123-456" joins into one token "123456"
		// rather than two.
		temp=temp.replaceAll("[-━]", "");
		return temp.replaceAll("[^0-9]", " ");
	}
	//用于判断电话所特有的
	public static String clearNotDigitforTelephone(String buff) {
		BCConvert b=new BCConvert();
		String temp=b.qj2bj(buff);
		// Spaces and dash-like characters are deleted outright, so "010 1234 5678" becomes
		// "01012345678" before the letter-to-zero mapping and digit split.
		temp=temp.replaceAll("[-_一—━~ ]", "");
		temp=temp.replaceAll("[o|〇|O]", "0");
		return temp.replaceAll("[^0-9]", " ");
	}
	// 属于Title_weixin
	public static String clearNotCharAndNotDigit(String buff) {
		return buff.replaceAll("[^a-zA-Z0-9-_]", " ");
	}

	// qq号码判别
	public static boolean checkQQ(String qq) {
		// The whole token must be a nonzero digit followed by 7 to 9 digits, 8 to 10 digits in
		// all; this is wider than the 9-to-10 rule in GetRepeatTitleWithQQ.
		String QQRegexp = "^[1-9][0-9]{7,9}";
		return Pattern.matches(QQRegexp, qq);
	}

	// 400号码判别
	public static boolean checkFZZ(String fzz) {
		// Exactly 400 followed by seven digits, ten digits in all.
		String fzzRegexp = "400[0-9]{7}";
		return Pattern.matches(fzzRegexp, fzz);
	}

	// 固定电话的判别
	public static boolean checktelePhone(String telephone) {
		// A leading 0, a nonzero digit, then 1 to 2 and 7 to 8 more digits, 10 to 12 digits in
		// all; "01012345678" matches as 0, 1, "01", "2345678".
		String telephoneRegexp = "[0][1-9][0-9]{1,2}[0-9]{7,8}";
		return Pattern.matches(telephoneRegexp, telephone);
	}

	public static boolean TitleContainsQQ(String title) {
		boolean flag = false;
		String temp = clearNotDigitforQQ(title);
		String[] items = temp.split(" ");
		// Prints the normalised text to standard error on every call.
		System.err.println("temp:"+temp);
		for (String s : items) {
			if (!s.equals("")) {
				flag = checkQQ(s);
				if (flag) {
					return flag;
				}
			}

		}
		return false;

	}

	// 个数
	public static int ContentContainsQQ(String content) {
		// Counts each token that passes checkQQ, so the same number written twice counts twice.
		int count = 0;
		String temp = clearNotDigitforQQ(content);
		String[] items = temp.split(" ");
		boolean flag;
		for (String s : items) {
			if (!s.equals("")) {
				flag = checkQQ(s);
				if (flag) {
					count += 1;
				}

			}
		}
		return count;

	}

	// title是否包含400号码
	private static boolean TitleContainsFZZPhoneNumber(String title) {
		boolean flag = false;
		String temp = clearNotDigitforTelephone(title);
		String[] items = temp.split(" ");
		for (String s : items) {
			if (!s.equals("")) {
				flag = checkFZZ(s);
				if (flag) {
					return flag;
				}
			}
		}
		return false;
	}

	// content包含400号码，情况，个数
	private static int ContentContainsFZZPhoneNumber(String content) {
		int count = 0;
		String temp = clearNotDigitforTelephone(content);
		String[] items = temp.split(" ");

		for (String s : items) {
			if (!s.equals("")) {
				boolean flag = checkFZZ(s);
				if (flag) {
					count += 1;
				}
			}
		}
		return count;
	}

	// useless_flag1 只要满足正则匹配就会是true
	// title是否包含微信
	private static boolean TitleContainsWeiXinNumber(String title) {
		// Hyphens survive this cleanup but are outside the pattern below, so "ab-12345" still
		// yields the five-character run "12345" and returns true.
		title = clearNotCharAndNotDigit(title);
		String WeiXinpattern = "[a-zA-Z0-9_]{5,}";
		Pattern r = Pattern.compile(WeiXinpattern);
		Matcher m = r.matcher(title);
		int count = 0;
		while (m.find()) {
			
			count+=1;
		}
		return count>0;

	}

	// content包含weixin,只要出现一次就会是true
	private static boolean ContentContainsWeiXinNumber(String content) {
		// Separators are deleted and o, O and 〇 become 0 before the search, so "ab 12o45" becomes
		// "ab12045", one run of seven.
		String titleString = content.replaceAll("[-_一—━~ ]", "");
		String titleString2 = titleString.replaceAll("[o|〇|O]", "0");
		String WeiXinpattern = "[a-zA-Z0-9_]{5,}";
		Pattern r = Pattern.compile(WeiXinpattern);
		Matcher m = r.matcher(titleString2);
		int count = 0;
		while (m.find()) {
			count += 1;
		}
		return count>0;		
	}

	// 字母开头、含数字的微信号判别
	public static boolean checkWeixin(String weixin) {
		// Letters first, then optional underscores and letters, at least one digit, then optional
		// letters; "ab_c12x" matches, "_ab12" and "abc" do not.
		String WeixinRegexp = "^[a-zA-Z]{1,}[_]{0,}[a-zA-Z]{0,}[0-9]{1,}[a-zA-Z]{0,}";
		return Pattern.matches(WeixinRegexp, weixin);
	}

	/**
	 * Unlike titleWeixinCount in GetRepeatTitleWithQQ, this returns a List, so repeated tokens are
	 * all kept; it also logs the cleaned text to standard error.
	 */
	public static List<String> NewWeixinCount(String titleorcontent) {
		List<String> result = new ArrayList<String>();
		boolean flag = false;
		String temp = clearNotCharAndNotDigit(titleorcontent);
		System.err.println(temp);
		String[] items = temp.split(" ");
		for (String s : items) {
			if (!s.equals("")) {
				flag = checkWeixin(s);
				if (flag) {
					result.add(s);
				}
			}
		}
		return result;

	}
	
	/*
	 * 传入一个大串，小串 返回小串在大串中出现的次数, 如果出现重复会累加，所以小传入重复词，整体个数会变多
	 */
	public static int subStringCount(String big, String small) {
		if (big.equals("") || small.equals("")) {
			return 0;
		}
		int result_count = 0;
		int start = 0;
		// Same non-overlapping count as Times from index 0, with empty inputs returning 0 first so
		// an empty small cannot stall the loop.
		while (big.indexOf(small, start) >= 0
				&& start < big.length()) {
			result_count++;
			start = big.indexOf(small, start) + small.length();
		}
		return result_count;

	}
	
	
	// 固定电话
	private static boolean TitleContainsPhoneNumber(String title) {
		boolean flag = false;
		// Returns true at the first space-separated token that fully matches checktelePhone.
		String temp = clearNotDigitforTelephone(title);
		String[] items = temp.split(" ");
		for (String s : items) {
			if (!s.equals("")) {
				flag = checktelePhone(s);
				if (flag) {
					return flag;
				}


			}
		}
		return false;
	}

	// 手机号码
	private static boolean TitleContainsMobilePhoneNumber(String title) {
		String titleString = title.replaceAll("[-_一—━~ ]", "");
		String titleString2 = titleString.replaceAll("[o|〇|O]", "0");
		// Eleven digits: a 13x, 145 or 147, 15 plus any digit but 4, 176 to 178 or 18x prefix,
		// then eight digits; find() is not anchored, so it can match inside a longer digit run.
		String MobilePhonepattern = "((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}";
		Pattern r = Pattern.compile(MobilePhonepattern);
		Matcher m = r.matcher(titleString2);
		int count = 0;
		while (m.find()) {
			
			count += 1;

		}
		return count>0;
	}

	// 固定电话CN
	private static int ContentContainsPhoneNumber(String content) {
		int count = 0;
		// Counts matching tokens and logs the normalised text to standard error.
		String temp = clearNotDigitforTelephone(content);
		System.err.println(temp);
		String[] items = temp.split(" ");
		for (String s : items) {
			if (!s.equals("")) {
				boolean flag = checktelePhone(s);
				if (flag) {
					count += 1;

				}
			}
		}
		return count;
	}

	// 手机CN
	private static boolean ContentContainsMobilePhoneNumber(String content) {
		// Same cleanup and mobile pattern as the title check, still returning only whether any
		// match exists.
		String titleString = content.replaceAll("[-_一—━~ ]", "");
		String titleString2 = titleString.replaceAll("[o|〇|O]", "0");
		String MobilePhonepattern = "((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}";
		Pattern r = Pattern.compile(MobilePhonepattern);
		Matcher m = r.matcher(titleString2);
		int count = 0;
		while (m.find()) {
			
			count += 1;
		}
		return count>0;
	}
	/*
	 *这是一个加上嵌入url 匹配的一个函数
	 * */	
	private static int ContentContainsUrl(String content) {
		// Three fixed patterns are searched separately and their match counts added; the first
		// needs at least six letters or digits after its fixed prefix.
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
			count+=1;
			// Each match is also printed to standard error.
			System.err.println("find value:"+m1.group(0));
		}
		while(m2.find()){
			count+=1;
			System.err.println("find value:"+m2.group(0));
		}
		while(m3.find()){
			count+=1;
			System.err.println("find value:"+m3.group(0));
			}
		return count;
	}
	
	// 判断small是否在big中紧挨着重复出现
	public static boolean ContinousRepaet(String big,String small){
		int old_pos=-2;
		// With no occurrence at all, the result is false straight away.
		int pos=big.indexOf(small);
		if(pos==-1){
			return false;
		}else{
		while(pos!=-1){
			old_pos=pos;
			System.err.println("old:"+old_pos);
			pos=big.indexOf(small,pos+small.length());
			System.err.println("now:"+pos);
			// True when the next occurrence starts right where the last ended: for "abab" and
			// "ab", positions 0 and 2 differ by 2. For "abxab" they differ by 3, and the search
			// continues to -1, which ends the loop.
			if(pos-old_pos==small.length()){
				return true;
			}			
		}
		return false;	}
		
	}
	public static String filterString(String str) throws PatternSyntaxException {  
	    // 清除掉所有特殊字符  
	    String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\\\]";  
	    Pattern p = Pattern.compile(regEx);  
	    Matcher m = p.matcher(str);  
	    // trim only removes whitespace at the ends, so leading or trailing underscores stay.
	    return m.replaceAll("_").trim();  
	 }  
public static void main(String[] args) {
	// The sample holds four links matched by the three patterns, so the printed count is 4.
	String s="欧▇美 http://t.cn/R5g3q5n日■韩 http://t.cn/R5rLKN1大▁陆 http://t.cn/R5rLl1r http://live.53bfw.com 官网：http://www.cq019.com:82/";
	System.out.println(ContentContainsUrl(s));
}

}
