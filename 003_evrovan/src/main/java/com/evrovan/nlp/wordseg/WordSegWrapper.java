/*
 * Command-line drivers for the native segmenter and tagger. The file methods read filename in
 * charset csn and write filename plus the suffix in charset ocsn. They bracket their work with
 * init and release of the static WordSegmentorJNI or POSTaggerJNI state, which all of them share.
 * test_coreseg and test_idxseg use the instance wrappers instead. test_idxseg, the only one main
 * runs, rebuilds a full token sequence from TermInfo offsets and turns each uncovered character
 * into its own token.
 */
package com.evrovan.nlp.wordseg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WordSegWrapper {

	public static void all_test()
	{
		// Both static engines are initialized before use and released at the end, the tagger
		// before the segmenter.
		WordSegmentorJNI.initWordSeg(1024);
		POSTaggerJNI.initPOSTagger(512);
		 
		String strinput = new String("为什么成功学总是会出现在机场书店的屏幕上");
		strinput = strinput.replaceAll("　", " "); //有些输入可能包含原始全角停留词　
		List<String> words = new ArrayList<String>();
		List<String> postags = new ArrayList<String>();
		List<String> optFlag = new ArrayList<String>();
		List<Integer> etypes = new ArrayList<Integer>();
		
		WordSegmentorJNI.setupSegmentor(true, true, true, 1);
		
		WordSegmentorJNI.segment_etype(strinput, words, etypes, postags);
		for (int x = 0; x < words.size(); x++) //输出分词和词性结果
		{                                              
			// Indexes postags and etypes by word position, so the native call must fill all three
			// lists to the same length or get throws IndexOutOfBoundsException.
			System.out.print(words.get(x) + "|" + postags.get(x) + "|" + 
			                 etypes.get(x) + " ");
		}
		System.out.println();


		// words still holds the segmented tokens, so tag receives those plus these three; with N
		// segmented words it tags N+3.
		words.add("我");
		words.add("是");
		words.add("程序");
		 
		List<String> sectags = new ArrayList<String>();
		POSTaggerJNI.tag(words, sectags);//词性标注
		for (int x  = 0; x < sectags.size(); x++) //输出词性标注结果
		{
			System.out.print(sectags.get(x) + " ");
		}
		System.out.println();
		
		POSTaggerJNI.releasePOSTagger();//回收词性标注
		WordSegmentorJNI.releaseWordSeg();//回收分词
	}

	
	/**
	 * Expects each line to be "w t w t ... w<TAB>rest": the words alternate with tightness tokens
	 * in the first field. Each line is written back as word_tag t word_tag ... followed by the
	 * second field.
	 */
	public static void tag_tightness(String filename, String csn, String sufix, String ocsn){
		POSTaggerJNI.initPOSTagger(512);
		
		FileInputStream fs = null;
		InputStreamReader fr = null;
		BufferedReader br = null;
		
		FileOutputStream ofs = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		
		try {
		    int ilinecount = 0;
			fs = new FileInputStream(filename);
		    fr = new InputStreamReader(fs, csn); 		    
		    br = new BufferedReader(fr, 2048);
		    
		    ofs = new FileOutputStream(filename + sufix);
		    osw = new OutputStreamWriter(ofs, ocsn);
		    
		    bw = new BufferedWriter(osw, 1024);
		    
			String sline = null;
			while ((sline = br.readLine()) != null)
			{
			    ilinecount++;
			    
			    String linecnt[] = sline.split("\t");
			    // Lines with fewer than two tab fields produce no output line at all.
			    if( linecnt.length < 2 )
			    {
			        continue;
			    }
				String qts[] = linecnt[0].split(" ");
				// An odd token count is needed because words sit at even positions and tightness
				// tokens between them. For example, "a 1 b 0 c" has 5 tokens and gives words a, b,
				// c and tights 1, 0.
				if( qts.length % 2 == 0 )
				{
				    continue;
				}
			    System.err.println(String.format("line = %d", ilinecount));
			    
				List<String> words = new ArrayList<String>();
				List<String> tights = new ArrayList<String>();
				List<String> postags = new ArrayList<String>();
				for (int i = 0; i < qts.length; i++)  
				{
					// A full-width space in a word position is dropped, but the tightness token
					// after it is still kept.
					if( i % 2 == 0 && qts[i].equals("　") )
					{
					    continue;
					}
					if( i % 2 == 0 )
					{
					    words.add(qts[i]);
					}
					else
					{
					    tights.add(qts[i]);
					}
				}
				
				String templine = "";
				// If tagging fails or returns a different count, templine stays empty and the line
				// is written as just a tab plus the second field.
				if (POSTaggerJNI.tag(words, postags) && (words.size() == postags.size())) 
				{
					// Stops before the last word so that each earlier word is followed by its
					// tightness. For example, it yields "a_n 1 b_v 0 " and then "c_n" is appended.
					for (int x = 0; x < words.size()-1; x++) //输出词性标注结果
					{
						templine += words.get(x) + "_" + postags.get(x) + " " + tights.get(x) + " ";
					}
					templine += words.get(words.size()-1) + "_" + postags.get(words.size()-1);
				}
				
				// Only the second tab field is carried over; any further fields on the line are
				// dropped.
				bw.write(templine + "\t" + linecnt[1] + "\n");
			}
			
			fs.close();
			fr.close();
			br.close();
			// bw is closed before osw and ofs so its buffered text is flushed through them.
			bw.close();
			osw.close();
			ofs.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Placed after the catch blocks, so the tagger is also released after a caught encoding or
		// I/O error.
		POSTaggerJNI.releasePOSTagger();	
	}
	
	/**
	 * Treats each line as tab-separated words, tags them, and writes "word_tag " for each word, so
	 * "a<TAB>b" becomes "a_n b_v " with a trailing space.
	 */
	public static void tag_seg(String filename, String csn, String sufix, String ocsn){
		POSTaggerJNI.initPOSTagger(512);
		
		FileInputStream fs = null;
		InputStreamReader fr = null;
		BufferedReader br = null;
		
		FileOutputStream ofs = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		
		try {
			fs = new FileInputStream(filename);
		    fr = new InputStreamReader(fs, csn); 		    
		    br = new BufferedReader(fr, 2048);
		    
		    ofs = new FileOutputStream(filename + sufix);
		    osw = new OutputStreamWriter(ofs, ocsn);
		    
		    bw = new BufferedWriter(osw, 1024);
		    
			String sline = null;
			while ((sline = br.readLine()) != null)
			{
				String qts[] = sline.split("\t");
						
				List<String> words = new ArrayList<String>();
				List<String> tights = new ArrayList<String>();
				List<String> postags = new ArrayList<String>();
				for (int i = 0; i < qts.length; i++)  
				{
					// Full-width space fields are removed before tagging, so they get no tag and
					// do not appear in the output.
					if( qts[i].equals("　") )
					{
					    continue;
					}
					words.add(qts[i]);
				}
				
				String templine = "";
				if (POSTaggerJNI.tag(words, postags) && (words.size() == postags.size()))				
				{
					for (int x = 0; x < words.size(); x++) //输出词性标注结果
					{
						templine += words.get(x) + "_" + postags.get(x) + " ";
					}
				}
				
				// One output line is written per input line; it is empty when tagging fails or the
				// counts differ.
				bw.write(templine + "\n");
			}
			
			fs.close();
			fr.close();
			br.close();
			bw.close();
			osw.close();
			ofs.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		POSTaggerJNI.releasePOSTagger();	
	}

	
	/*处理关系表，分别分词后，将该pair加入pair集合，最后处理完整个文件后， 将集合输出
	 * Deal with the synonym dictionary
	 */
	public static void seg_syndict(String _dict, String csn, String suffix, String ocsn)
	{
		String filename = _dict;
		FileInputStream fs = null;
		InputStreamReader fr = null;
		BufferedReader br = null;
		
		FileOutputStream ofs = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		
		WordSegmentorJNI.initWordSeg(1024);
		// Same setup as all_test except the third flag, isFilt, which is false here.
		WordSegmentorJNI.setupSegmentor(true, true, false, 1);
		
        HashSet<String> hsdict = new HashSet<String>(); //词典集合
        HashSet<String> hssyn = new HashSet<String>();  //分词后的结果集合
		try {
		    
			fs = new FileInputStream(filename);
		    fr = new InputStreamReader(fs, csn); 		    
		    br = new BufferedReader(fr, 2048);
		    
		    ofs = new FileOutputStream(filename + suffix);
		    osw = new OutputStreamWriter(ofs, ocsn);
		    
		    bw = new BufferedWriter(osw, 1024);
		    
			String sline = null;
			//原始读取词典
			while ((sline = br.readLine()) != null)
			{
			    String ots[] = sline.split("\t");
			    // Only lines with exactly two tab fields are kept. Repeated pairs collapse in the
			    // set, and the set's iteration order decides the order in which pairs are
			    // processed.
			    if( ots.length != 2 ) continue;
			    
                hsdict.add(ots[0] + "\t" + ots[1]);
			}
			
		    System.out.println(String.format("syn dict = %d", hsdict.size()));
		    
		    //分词
		    int icount = 0;
		    int idebug = 0;
		    for(String sto : hsdict)
		    {
		        icount++;
		        System.out.println(String.format("syn pair = %d", icount));
		        
		        String osm[] = sto.split("\t");
        	    if( osm.length != 2 )  continue;
        	    
        		List<String> wd1 = new ArrayList<String>();
        		List<String> pos1 = new ArrayList<String>();
        		List<String> wd2 = new ArrayList<String>();
        		List<String> pos2 = new ArrayList<String>();
        		
        	    if( osm[0].equals("灵魂乐") )
        	    {
    	    		idebug++;
    	    	}
        	    
        	    // Full-width spaces become ASCII spaces before each side is segmented separately.
        	    String seg1 = osm[0].replaceAll("　", " "); //有些输入可能包含原始全角停留词　
        	    String seg2 = osm[1].replaceAll("　", " "); //有些输入可能包含原始全角停留词　
        	    
        		WordSegmentorJNI.segment(seg1, wd1, pos1);
        	    WordSegmentorJNI.segment(seg2, wd2, pos2);

        	    // The leading space and the trailing space after each word are removed by trim, so
        	    // words [x, y] give " x y " and then "x y". Full-width space tokens are skipped.
        	    String temp1 = " ";
        	    for(String xw : wd1)
        	    {
            		if( xw.equals("　") ) continue;
            		temp1 += xw+" ";
            	}
        	    
        	    String temp2 = " ";
        	    for(String xw : wd2)
        	    {
            		if( xw.equals("　") ) continue;
            		temp2 += xw+" ";
            	}
        	    
        	    // The set removes duplicates again: two different source pairs that segment to the
        	    // same text produce one output line.
        	    hssyn.add(temp1.trim() + "\t" + temp2.trim());
        		
		    }
		    
		    //输出结果
		    for(String sto : hssyn)
		    {
		        // Written only after every pair is processed, in the result set's iteration order,
		        // one pair per line.
		        bw.write(sto);
		        bw.newLine();
		    }
		    
			bw.close();
			osw.close();
			ofs.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		WordSegmentorJNI.releaseWordSeg();//回收分词
	}
	
	public static void test_coreseg() 
    {
        // Each instance owns its own native handles, so setup applies to each separately; both are
        // released at the end.
        CoreSegmentor cs = new CoreSegmentor(1024);
        CoreSegmentor bs = new CoreSegmentor(1024);
        cs.setup(true, true, true, 1);
        bs.setup(true, true, true, 1);
        
        String strinput = new String( "highlightletplain字体おはよう");
        
        strinput = strinput.replaceAll("　", " "); //有些输入可能包含原始全角停留词　
        List<String> words = new ArrayList<String>();
        List<String> postags = new ArrayList<String>();
        List<String> optFlag = new ArrayList<String>();
        List<Integer> etypes = new ArrayList<Integer>();
        cs.segment_etype(strinput, words, etypes, postags);
        for (int x = 0; x < words.size(); x++) //输出分词和词性结果
        {                                              
            System.out.print(words.get(x) + "|" + postags.get(x) + "|" + 
                             etypes.get(x) + " ");
        }
        System.out.println(); 
        cs.release();
        bs.release();      
    }
    
    
    public static void test_idxseg() 
    {
    	IndexSegmentor idxseg = new IndexSegmentor();
        
        String strinput = new String( "【郑多燕减肥操ｄｖｄ都有那些内容？】郑多燕减肥舞全集");
        
        strinput = strinput.replaceAll("　", " "); //有些输入可能包含原始全角停留词　
        List<TermInfo> terms = new ArrayList<TermInfo>();
        List<String> output_list = new ArrayList<String>();
        // keyfield 1 is passed as it stands; the code below assumes output_list gets at least one
        // element.
        idxseg.segmentOutstr(strinput, terms, output_list, 1);
        for(TermInfo xt : terms) {
            System.out.println("[" + String.format("%X,%d,%d,%d,%d,%d",
                                                   xt.termID, xt.len, xt.occurrence,
                                                   xt.synLevel, xt.isAuxiliaryTerm,
                                                   xt.termType) + "]");
        }
        System.out.println("stroutput: " + output_list.get(0) + "#####");
        
        System.out.println();
        // Merge
        List<String> word = new ArrayList<String>();
        List<String> postag = new ArrayList<String>();
        List<String> opt = new ArrayList<String>();
        List<String> is_double_id = new ArrayList<String>();
        String strout = output_list.get(0);
        System.out.println("strout: " + strout);
        if(strout.isEmpty()) {
            return;
        }
        // The merge uses term offsets as character positions in strout, so it stops unless strout
        // has exactly the input's length.
        if(strinput.length() !=  strout.length()) {
            System.out.println("strinput.length() !=  strout.length()");
            return;
        }

        // pre_end is the end of the last emitted term. Example: with strout of length 6 and terms
        // (occ 0, len 2) and (occ 3, len 2), the tokens are [0,2), char 2 as "w", [3,5), then char
        // 5 as "w".
        int pre_end = 0;
        for(TermInfo xt : terms) {
            System.out.println("[" + String.format("%X,%d,%d,%d,%d,%d",
                                                   xt.termID, xt.len, xt.occurrence,
                                                   xt.synLevel, xt.isAuxiliaryTerm,
                                                   xt.termType) + "]");
            // Zero-length and auxiliary terms emit nothing and leave pre_end unchanged.
            if(xt.len == 0 || xt.isAuxiliaryTerm != 0) {
                continue;
            } else {
                int cur_occ = (int)xt.occurrence;
                int len = xt.len;
                // Each uncovered character between the previous term's end and this term becomes
                // its own token with tag "w" and opt "1". A term that starts before pre_end gets
                // no gap tokens.
                if(cur_occ > pre_end) {
                    System.out.println("Punc occured in previous position");
                    for(int i = pre_end; i < cur_occ; i++) {
                        String punc = strout.substring(i, i+1);
                        // A full-width space is stored as SPACE_FLAG instead of the raw character.
                        if(punc.equals("　")) {
                            word.add("SPACE_FLAG");
                        } else {
                            word.add(punc);
                        }
                        postag.add("w");
                        opt.add("1");
                        is_double_id.add("0");
                    }
                }
                // The text comes from strout, not strinput, so any changes the native side made to
                // characters show up here.
                word.add(strout.substring(cur_occ, cur_occ+len));
                postag.add(xt.str_pos);
                opt.add("0");
                // Marks "1" only when all four bits of 0x0F000000 are set in termID.
                if((xt.termID & 0x0F000000) == 0x0F000000)
                    is_double_id.add("1");
                else
                    is_double_id.add("0");
                pre_end = cur_occ + len;
            }
        }

        // Characters after the last emitted term are emitted the same way, one "w" token each.
        if(strout.length() > pre_end) {
            System.out.println("Punc occured in previous position");
            for(int i = pre_end; i < strout.length(); i++) {
                String punc = strout.substring(i, i+1);
                if(punc.equals("　")) {
                    word.add("SPACE_FLAG");
                } else {
                    word.add(punc);
                }
                postag.add("w");
                opt.add("1");
                is_double_id.add("0");
            }
        }

        // The four lists grow together, one entry per token, so index i lines up across them.
        if(word.size() != 0) {
            for(int i = 0; i < word.size(); i++) {
                System.out.println(word.get(i) + "/" + opt.get(i) + "/" 
                                   + postag.get(i) + "/" + is_double_id.get(i) + "\t");
            }
        }
        System.out.println(); 
        idxseg.release();      
    }
    
    /**
     * Runs only test_idxseg; the other drivers are reached by editing this call.
     */
    public static void main(String[] args) 
    {
          test_idxseg();
    }	
}
