/*
 * Turns URL templates with {name} placeholders into regular expressions and rewrites matching URLs
 * into a destination template. getRegex builds a pattern from a source template, getArgs lists its
 * placeholders and getParms captures the values a URL supplies for them. getDstUrl chains these:
 * it matches a URL against a rule's regex and puts each captured value in place of the placeholder
 * at the same position.
 */
package com.sohu.searchhub.data2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MappingUtils {
	/**
	 * Uses find, so a match anywhere in the url counts. An invalid pattern or a null argument
	 * gives false instead of an exception.
	 */
	public static boolean isMatch(String url, String regex) {
		try {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(url);
			if (matcher.find()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Unlike the string overload, an invalid pattern here throws.
	 */
	public static boolean isMatch(String url, Web2WapInfo mr) {
		String regex = mr.getRegex();
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据正则表达式获取源url的参数值列表
	 * 
	 * @param src
	 *            源url
	 * @param regex
	 *            正则表达式
	 * @return
	 */
	public static List<String> getParms(String src, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(src);
		List<String> result = null;
		// Takes only the first match. A capture group that took no part in it is added as null.
		if (matcher.find()) {
			result = new ArrayList<String>();
			for (int i = 1; i <= matcher.groupCount(); i++) {
				result.add(matcher.group(i));
			}
			return result;
		}

		return result;
	}

	/**
	 * 根据模板映射url
	 * 
	 * @param src
	 *            源url
	 * @param mr
	 *            模板
	 * @return
	 */
	public static String getDstUrl(String src, Web2WapInfo mr) {
		/**
		 * 根据pc模板的源url获取源参数列表
		 */
		List<String> args = getArgs(mr.getSrcUrl());

		String reg = mr.getRegex();

		String dst = mr.getDstUrl();
		/**
		 * 判断待进行转换的源url是否与模板的源URL匹配
		 */
		if (!isMatch(src, reg)) {
			return null;
		}

		/**
		 * 从源url获取参数列表
		 */
		List<String> parms = getParms(src, reg);
		// Only as many placeholders are replaced as both lists hold, and String.replace swaps
		// every occurrence. Example: source "a.b/{pid}.html", destination "m.a.b/{pid}" and url
		// "a.b/42.html" give "m.a.b/42".
		int min = args.size() > parms.size() ? parms.size() : args.size();
		for (int i = 0; i < min; i++) {
			dst = dst.replace(args.get(i), parms.get(i));
		}

		return dst;
	}

	/**
	 * 返回源URL参数列表
	 * 
	 * @param src_p
	 * @return
	 */
	public static List<String> getArgs(String src_p) {
		// A placeholder is '{', one character other than '}', one or more word characters, then
		// '}'. So "{pid}" qualifies and "{p}" does not.
		Pattern split = Pattern.compile("\\{[^\\}]\\w+\\}");
		Matcher matcher = split.matcher(src_p);
		List<String> args = new ArrayList<String>();
		while (matcher.find()) {
			args.add(matcher.group(0));
		}
		return args;
	}

	/**
	 * 根据源URL获取源URL对应的正则表达式。会对特殊字符进行转义
	 * 
	 * @param src_p
	 * @return
	 */
	public static String getRegex(String src_p) {
		String split = "\\{[^\\}]\\w+\\}";
		String regexchar = "(\\S+)";
		boolean matchEnd = false;

		if (src_p.endsWith("$")) {
			src_p = src_p.substring(0, src_p.length() - 1);
			matchEnd = true;
		}

		String[] strs = src_p.split(split);
		List<String> args = getArgs(src_p);
		// With no placeholders, the template goes unescaped into a non-capturing group.
		if (args.size() == 0) {
			return new StringBuilder("(?:").append(src_p).append(")")
					.append(matchEnd ? "$" : "").toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			strs[i] = replaceRegChar(strs[i]);

			// The character before '}' picks the capture class: "{pid}" gives (\d+) and "{namew}"
			// gives (\w+). Segments past the last placeholder reuse the previous class.
			if (i < args.size()) {
				regexchar = new StringBuilder("(\\")
						.append(args.get(i).charAt(args.get(i).length() - 2))
						.append("+)").toString();
			}
			// The first segment becomes a lookbehind, so it must precede the value but stays out
			// of the match. Trace: "a.b/{pid}.html" splits into "a.b/" and ".html" and gives
			// (?<=a\.b/)(\d+)(?:\.html).
			if (i == 0) {
				sb.append("(?<=").append(strs[i]).append(")")
						.append(regexchar);
			} else if (i < strs.length - 1) {
				sb.append("(?:").append(strs[i]).append(")").append(regexchar);
			} else {
				sb.append("(?:").append(strs[i]).append(")");
				// This covers a trailing placeholder. "a/{xd}b/{yd}" splits into two segments,
				// because split drops the empty tail, yet it holds two placeholders, so the last
				// segment also gets a group.
				if (i == args.size() - 1) {
					sb.append(regexchar);
				}
			}
		}

		if (matchEnd) {
			sb.append("$");
		}
		return sb.toString();
	}

	/**
	 * Escapes only '.', '?' and '+'; any other metacharacter in a template stays regex syntax.
	 */
	private static String replaceRegChar(String string) {
		return string.replace(".", "\\.").replace("?", "\\?").replace("+",
				"\\+");
	}
}
