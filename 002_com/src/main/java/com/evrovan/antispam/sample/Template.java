/*
 * Compresses a token list by finding blocks of tokens that repeat back to back and prints each run
 * once as "[block]*", with all other tokens copied as they are. templateGeneralize must run before
 * output; it appends to the instance's result list, so a second call on the same instance adds to
 * the first result. main shows this on single-character tokens.
 */
package com.evrovan.antispam.sample;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Template {
	/**
	 * repeat 0 marks a literal token; a positive value is the number of consecutive copies the run
	 * covered.
	 */
	public class TemplateUnit{
		String content;
		int repeat;
		public TemplateUnit(String c, int r){
			content = c; 
			repeat = r;
		}
	}
	List<TemplateUnit> result = new ArrayList<TemplateUnit>();
	public Template(){}
	/**
	 * Returns the first index in [start, end) whose token equals value, or -1 when none matches or
	 * the range is empty.
	 */
	public int find(List<String>l, int start, int end, String value){
		if(start >= end) return -1;
		for (int i= start; i< end; i++ ){
			if (l.get(i).equals(value))
				return i;
		}
		return -1;
	}
	/**
	 * At each position i it looks for an earlier index, not before newStart, such that tokens
	 * index..i-1 equal the tokens that follow from i, meaning the block ending just before i
	 * repeats at once. On a hit it emits the pending literals, extends the run over further
	 * copies, and resumes past the run. It always returns an empty string; results are read
	 * through output.
	 */
	public String templateGeneralize(List<String> lt){
		int length = lt.size();
		int newStart = 0;
		for (int i = 1; i < length; i++){
			String temp = lt.get(i);
			int index = newStart;
			boolean repeatFind = false;
			while (!repeatFind){				
				index = find(lt, index, i, temp);
				if(index < 0) break;
				int p = index, q = i;
				boolean flag = true;
				while (flag && (p < i)){
					if(!lt.get(p).equals(lt.get(q)))
						flag = false;
					++p; ++q;
					if (p >= length) 
						flag = false;
					if (q >= length && p < i)
						flag = false;
				} 
				if (!flag){
					index++;
				}
				else {
					String unitStr = "";
					for (int k = newStart; k < index; k++){
						TemplateUnit tu = new TemplateUnit(lt.get(k), 0);
						result.add(tu);
					}
					for (int k = 0; k < i - index; k++){
						unitStr += lt.get(index + k);
					}
					// The end of the second copy, i + (i - index).
					newStart = i*2 - index;
					boolean nextSuccess = true;
					while (nextSuccess){
						for (int unitLength = 0; unitLength < i - index; unitLength++){
							if(newStart + unitLength < length){
								if (!lt.get(newStart + unitLength).equals(lt.get(index + unitLength))){
									nextSuccess = false;
									break;
								}
							}
							else
								break;
						}
						if (nextSuccess && newStart < length){
							newStart += (i - index);
						}
						else
							break;
					}
					repeatFind = true;					
					// Copies covered: for "abcababca" the hit is index 3, i 5, newStart 7, so (7 -
					// 3) / 2 = 2 copies of "ab".
					TemplateUnit tu = new TemplateUnit(unitStr , (newStart - index)/(i - index));
					// The loop's increment then moves on to the token after newStart.
					i = newStart;
					result.add(tu);
				}
			}
		}
		// Tokens after the last run become literals.
		for (int k = newStart; k < length; k++){
			TemplateUnit tu = new TemplateUnit(lt.get(k), 0);
			result.add(tu);			
		}
		return "";
	}
	/**
	 * Repeated units print as "[content]*" without their count; literals print as they are.
	 */
	public String output(){
		StringBuilder sb = new StringBuilder();
		Iterator<TemplateUnit> it = result.iterator();
		while(it.hasNext()){
			TemplateUnit tuTemp = it.next();
			if(tuTemp.repeat>0){
				sb.append('[');
				sb.append(tuTemp.content);
				sb.append(']');
				sb.append('*');
			}
			else {
				sb.append(tuTemp.content);
			}
		}
		return sb.toString();
	}
	public static void main( String[] args ) throws Exception
    {
        // Traced through templateGeneralize this prints "abc[ab]*ca".
        String inputTest = "abcababca";
        List<String> input = new ArrayList<String>();
        for (int i= 0; i < inputTest.length(); i++){
        	input.add(inputTest.substring(i, i+1));
        }
        System.out.println(input);
        Template t = new Template();
        t.templateGeneralize(input);
        System.out.println(t.output());
    }
}
