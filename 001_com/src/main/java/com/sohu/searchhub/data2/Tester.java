/*
 * Two helpers list the placeholder tokens found in a URL template, and main prints the regex that
 * MappingUtils.getRegex builds for a sample template with {…} placeholders.
 */
package com.sohu.searchhub.data2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tester {
	
	public static List<String> getArgs(String src_p){
		// Matches "$" followed by exactly one digit, so "$12" is listed as "$1".
		String pattern_str = "\\$[0-9]";
		Pattern split =  Pattern.compile(pattern_str);
		Matcher matcher = split.matcher(src_p);
		List<String> args = new ArrayList<String>();
		while (matcher.find()){
			String arg = matcher.group(0);
			args.add(arg);
		}
		return args;
	}
	
	public static List<String> getArgs2(String src_p){
		// Needs at least two characters inside the braces: "{4_w}" is found, but "{a}" is not.
		String pattern_str = "\\{[^\\}]\\w+\\}";
		Pattern split =  Pattern.compile(pattern_str);
		Matcher matcher = split.matcher(src_p);
		List<String> args = new ArrayList<String>();
		while (matcher.find()){
			String arg = matcher.group(0);
			args.add(arg);
		}
		return args;
	}
	
	public static void main(String args[]) throws Exception{
		String a = "http://zs.taofang.com/{4_w}/{3_d}-0-2.html";
		String regex = MappingUtils.getRegex(a);
		System.out.println(regex);
	}
	
	
	
}
