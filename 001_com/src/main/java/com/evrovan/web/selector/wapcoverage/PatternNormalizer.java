/*
 * Rewrites pattern placeholders into one normalized form that serves as the lookup key for
 * redirect rules. "$N" becomes "{N_.}". Only when no "$N" exists does "${N}" become "{N_w}", and a
 * pattern with neither is returned unchanged.
 */
package com.evrovan.web.selector.wapcoverage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternNormalizer {
	
	private static List<String> getArgs(String src_p){
		Pattern split = Pattern.compile("\\$[0-9]");
		Matcher matcher = split.matcher(src_p);
		List<String> args = new ArrayList<String>();
		while(matcher.find()){
			args.add(matcher.group(0));
		}
		return args;
	}
	
	private static List<String> getArgs2(String src_p){
		Pattern split = Pattern.compile("\\$\\{[0-9]\\}");
		Matcher matcher = split.matcher(src_p);
		List<String> args = new ArrayList<String>();
		while(matcher.find()){
			args.add(matcher.group(0));
		}
		return args;
	}
	
	public static String normalizePattern(String pattern){
		String new_p = null;
		List<String> args = getArgs(pattern);
		if(args.size()>0){
			new_p = pattern;
			for(int i=0; i<args.size(); ++i){
				// Only single-digit indices match. replace covers every occurrence, so "id=$1-$2"
				// becomes "id={1_.}-{2_.}", and a repeated "$1" is handled by its first pass.
				new_p = new_p.replace(
							args.get(i), 
							"{"+args.get(i).charAt(1)+"_.}"
						);
			}
		}else{
			args = getArgs2(pattern);
			if(args.size()>0){
				new_p = pattern;
				for(int i=0; i<args.size(); ++i){
					new_p = new_p.replace(
								args.get(i), 
								"{"+args.get(i).charAt(2)+"_w}"
							);
				}
			}else{
				new_p = pattern;
			}
		}
		return new_p;
	}
}
