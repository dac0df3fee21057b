/*
 * Turns raw text into space-separated word/opt/pos/flag tokens using IndexSegmentor. doSegment
 * splits the input into space-delimited chunks and segments each one. It then rebuilds the chunk
 * in full order: a segmented term becomes a token with opt 0, its POS tag and a flag from
 * haveSecond, while every character no term covers becomes its own token with opt 1 and an empty
 * POS. A chunk whose segmentation fails or does not line up is skipped, and the tokens from all
 * chunks are joined into one string.
 */
package com.evrovan.cm.pa.LDAPredictionAPI;

import com.evrovan.nlp.wordseg.IndexSegmentor;
import com.evrovan.nlp.wordseg.TermInfo;

import java.util.ArrayList;
import java.util.List;

public class Segmentation {

    
    /**
     * (x & mask) ^ mask is zero only when all mask bits are set. The method therefore returns true
     * only when bits 24 to 27 are all set and bits 28 to 31 hold 0x3, 0x4, 0x6 or 0xa.
     */
    public static boolean haveSecond (long termID)
    {
        if((( (termID & 0x0f000000) ^ (0x0f000000) ) != 0)) return false;
        // the int literal is sign-extended, keeping all bits from bit 28 upwards
        long cur = termID & 0xf0000000;
        if(cur == 0x30000000 || cur == 0x40000000 || cur == 0x60000000 || cur == 0xa0000000)
        {
            return true;
        }
        return false;
    }
    
    public static String doSegment(String str){
        IndexSegmentor idxseg = new IndexSegmentor();
        if (str == null || str.trim().length() == 0) {
            return null;
        }
        String sts = str.trim();
        StringBuilder tempout = new StringBuilder();
        // Full-width spaces become ordinary spaces so that the split below also breaks on them.
        String content = sts.replaceAll("　", " ");
        
        for (String seg : content.split(" ")) {
        	// Caps each chunk at 800 characters before it is segmented.
        	if (seg.length() > 800) {
        		seg = seg.substring(0, 800);
        	}
        	List<TermInfo> words = new ArrayList<TermInfo>();
            List<String> output_list = new ArrayList<String>();
            List<String> word = new ArrayList<String>();
            List<String> postag = new ArrayList<String>();
            List<String> opt = new ArrayList<String>();
            List<String> is_double_id = new ArrayList<String>();

            String strinput = "";
            try {
                strinput = seg;
                
                // Fills words with term records and output_list with strings; the first output
                // string is the text that term offsets index into.
                idxseg.segmentOutstr(strinput, words, output_list, 2);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                continue;
            }

            if (output_list.isEmpty()) {
                continue;
            }
            
            String strout = output_list.get(0);
            if (strout.isEmpty()) {
                continue;
            }
            // Term offsets refer to strout, so a chunk whose output length differs from its input
            // is dropped.
            if (strinput.length() != strout.length()) {
                System.out.println("strinput.length() !=  strout.length()");
                continue;
            }
            
            int pre_end = 0;
            for (TermInfo xt : words) {
                // Zero-length and auxiliary terms are skipped, so only primary terms claim text
                // spans.
                if (xt.len == 0 || xt.isAuxiliaryTerm != 0) continue;
                int cur_occ =(int) xt.occurrence ;
                int len = xt.len;
                // Emits the uncovered gap one character at a time; for strout "ab,cd" with terms
                // at offsets 0 and 3, each of length 2, the tokens are "ab", ",", "cd".
                if (cur_occ > pre_end) {
                    for (int i = pre_end; i < cur_occ; i++) {
                        String punc = strout.substring(i, i + 1);
                        if (punc.equals("　")) {
                        	word.add("SPACE_FLAG");
                        } else {
                        	word.add(punc);
                        }
                        postag.add("");
                        opt.add("1");
                        is_double_id.add("0");
                    }
                }
                word.add(strout.substring(cur_occ, cur_occ + len));
                postag.add(xt.str_pos);
                opt.add("0");
                if (haveSecond(xt.termID)) {
                    is_double_id.add("1");
                } else {
                    is_double_id.add("0");
                }
                // Records where this term ends, so the next term's gap and the trailing tail start
                // from here.
                pre_end = cur_occ + len;
            }
            // Characters after the last term become single-character filler tokens too.
            if (strout.length() > pre_end) {
                for (int i = pre_end; i < strout.length(); i++) {
                    String punc = strout.substring(i, i + 1);
                    if (punc.equals("　")) {
                    	word.add("SPACE_FLAG");
                    } else {
                    	word.add(punc);
                    }
                    postag.add("");
                    opt.add("1");
                    is_double_id.add("0");
                }
            }

            // The four lists are appended in lockstep, so their sizes should agree before they are
            // joined.
            if (word.size() != opt.size()) {
                System.out.println("[length not match !]");
                continue;
            }

            if (word.size() > 0) {
                for (int x = 0; x < word.size(); x++) {
                	String pos = postag.get(x);
                	if (pos.equals("")) {
                		pos = "";
                	}
                	// Tokens with an empty word are not written.
                	if (word.get(x).length() > 0) {
                		tempout.append(word.get(x) + "/" + opt.get(x) + "/" + pos+ "/" + is_double_id.get(x) + " ");
                	}
                	
                }
            } else {
                System.out.println("[no words !]");
                continue;
            }
            
        }
        
        // Drops the single trailing space. The result is an empty string when no chunk produced
        // tokens, and ldaPredict then returns null.
        if (tempout.length() > 0 && tempout.charAt(tempout.length()-1) == ' ') {
            tempout.deleteCharAt(tempout.length()-1);
        }
        
        String title_seg = tempout.toString();
        return title_seg;
    }
        
    
}
