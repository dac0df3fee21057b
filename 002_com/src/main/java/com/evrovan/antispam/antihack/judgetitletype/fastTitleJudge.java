/*
 * Labels page titles with a numeric category and rolls the labels up per URL prefix in one Hadoop
 * job. The mapper's setup loads word, phrase, character and domain lists from local files into
 * static collections, and the static getTitleType reads them, so setup must finish before any
 * title is classed. map keys each title's label by a prefix derived from its URL. The reducer
 * counts labels under each prefix and writes the dominant label, a per-label breakdown and one
 * sample. run wires the two together with GBK output and LZO block compression.
 */
package com.evrovan.antispam.antihack.judgetitletype;

import com.evrovan.antispam.antihack.tools.GETLIKELYTITLE_OP;
import com.evrovan.antispam.antihack.tools.UnicodeUtil;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class fastTitleJudge extends Configured implements Tool {
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();
		/**
		 * Keys come from column 0 as given, while the site maps key on UtilTools.getSite of column
		 * 0, so two lines for one key leave the later value.
		 */
		private static HashMap<String,Double> domainrank = new HashMap<String,Double>();
		private static HashMap<String,Double> siterank = new HashMap<String,Double>();
		private static HashMap<String,Long> normal_urlnum_top = new HashMap<String,Long>();
		public static Map<String, Double> lhc_word_prb = new HashMap<String, Double>();
		 public static ArrayList<String> lhc_word_stop = new ArrayList<String>();
		 public static ArrayList<String> illegal_word_prb = new ArrayList<String>();
		 
		 /**
		  * Every GAME entry is stored with 0.0; getTitleType only asks whether a key is present.
		  */
		 public static Map<String, Double> game_word_prb = new HashMap<String, Double>();
		 public static ArrayList<String> game_word_stop = new ArrayList<String>();
		
		 public static Map<String, Double> sex_word_prb = new HashMap<String, Double>();
		 public static Map<Character, Double> sex_char_prb = new HashMap<Character, Double>();
		 public static ArrayList<String> new_bet_word = new ArrayList<String>();
		 public static ArrayList<String> new_sex_word = new ArrayList<String>();
		 public static ArrayList<String> wenda = new ArrayList<String>();
		 public static ArrayList<String> new_youxisifu_word = new ArrayList<String>();
		 
		 
		 /**
		  * URLs whose domain is listed here are forced to type 0 in map, whatever their title
		  * matched.
		  */
		 public static ArrayList<String> protect_domain = new ArrayList<String>(); 
		 
		 
		 @Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			 // Files are opened by bare name from the task's working directory, where the -files
			 // option shown in run's usage text places them.
			 InputStreamReader isr = new InputStreamReader(new FileInputStream("normal_urlnum.top"));
			 BufferedReader br = new BufferedReader(isr);
			 
			 //load normal_urlnum_top
			 String line = null;
			 while((line=br.readLine()) != null) {
				 // Lines without exactly two tab-separated fields are skipped; a non-numeric count
				 // throws out of setup and fails the task.
				 String[] items = line.split("\t");
				 if(items.length == 2) {
					 String site = UtilTools.getSite(items[0]);
					 long indexedUrlNum = Long.parseLong(items[1]);
					 normal_urlnum_top.put(site, indexedUrlNum);
				 }
			 }
			 
			 //load domain rank
			 isr = new InputStreamReader(new FileInputStream("domainrank"));
			 br = new BufferedReader(isr);
			 line = null;
			 while((line=br.readLine()) != null) {
				 String[] items = line.split("\t");
				 if(items.length == 2) {
					 String domain = items[0];
					 double rank = Double.parseDouble(items[1]);
					 domainrank.put(domain, rank);
				 }
			 }
			 
			 //load site rank
			 isr = new InputStreamReader(new FileInputStream("siterank"));
			 br = new BufferedReader(isr);
			 line = null;
			 while((line=br.readLine()) != null) {
				 String[] items = line.split("\t");
				 if(items.length == 2) {
					 String site = UtilTools.getSite(items[0]);
					 double rank = Double.parseDouble(items[1]);
					 siterank.put(site, rank);
				 }
			 }
			 
			 //load bad word
			  isr = new InputStreamReader(new FileInputStream("word_pb.txt"),"gbk");
			  br = new BufferedReader(isr);
			  line = null;
			  while((line=br.readLine()) != null) {
				  String[] items = line.split("\t");
				  if(items.length >= 2) {
					  if(items[0].startsWith("LHC:")) {
						  lhc_word_prb.put(items[1], Double.parseDouble(items[2]));
					  } else if (items[0].startsWith("LHCSTOPWORD:")) {
						  lhc_word_stop.add(items[1]);
					  } else if (items[0].startsWith("ILLEGAL:")) {
						  illegal_word_prb.add(items[1]);
					  } else if(items[0].startsWith("GAME:")) {
						  game_word_prb.put(items[1], 0.0d);
					  } else if(items[0].startsWith("GAMESTOPWORD:")) {
						  game_word_stop.add(items[1]);
					  } else if(items[0].startsWith("SEX:")) {
						  double score = Double.parseDouble(items[2]);
						  // Probabilities below 0.000001 (log10 of -6) are stored as -7 so they
						  // rank under every kept score; e.g. 0.0000005 is stored as -7 rather
						  // than about -6.3.
						  if(score >= 0.000001d) {
							  sex_word_prb.put(items[1], Math.log10(score));
						  } else {
							  sex_word_prb.put(items[1], -7.0d);
						  }
					  }
				  }
			  }
			  
			  // load sex char
			  isr = new InputStreamReader(new FileInputStream("porn.char"),
						"gbk");
			  br = new BufferedReader(isr);
			  while ((line = br.readLine()) != null) {
				String[] items = line.split("\t");
				if (items.length == 2) {
					// Only the first character of column 0 is used as the key, so a longer entry
					// is keyed by its leading character.
					sex_char_prb.put(items[0].charAt(0),
							Double.parseDouble(items[1]));
				}
			 }
			  System.out.println("Load word_pb.txt OK!");
			  
			  isr = new InputStreamReader(new FileInputStream("new_bet_word.txt"),
						"gbk");
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					// Reading stops at the first empty line, so entries after a blank line are not
					// loaded; the same rule holds for the phrase files below.
					if (line.length() == 0)
						break;
					new_bet_word.add(line.trim());
				}
				System.out.println("loading new_bet_word.txt OK!");
				
				
				isr = new InputStreamReader(new FileInputStream("new_sex_word.txt"),
						"gbk");
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					if (line.length() == 0)
						break;
					if (line != "") {
						new_sex_word.add(line.trim());
					}
				}
				System.out.println("loading new_sex_word.txt OK!");
 
				isr = new InputStreamReader(new FileInputStream("wenda.txt"),
						"gbk");
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					if (line.length() == 0)
						break;
					if (line != "") {
						wenda.add(line.trim());
					}
				}
				System.out.println("loading wenda.txt OK!");

				
				isr = new InputStreamReader(new FileInputStream("new_youxisifu_word.txt"),
						"gbk");
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					if (line.length() == 0)
						break;
					if (line != "") {
						new_youxisifu_word.add(line.trim());
					}
				}
				System.out.println("loading new_youxisifu_word.txt OK!");
				
				isr = new InputStreamReader(new FileInputStream("protect.domain"));
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					if (line.length() == 0)
						break;
					if (line != "") {
						protect_domain.add(line.trim());
					}
				}
				System.out.println("loading protect.domain OK!");
				br.close();
				isr.close();
		 }
		
		
		/**
		 * Returns the category from the first test that fires, in a fixed order. The phrase lists
		 * come first: new_bet_word gives 1, new_youxisifu_word 2, new_sex_word 3 and wenda 5. Then
		 * n-grams are checked against word_pb.txt words: LHC gives 1, GAME 2 and ILLEGAL 4. When
		 * wordseg is longer than one character, the sex word and character scores follow and give
		 * 3. Otherwise it returns 0. Matching is by substring, so a title that hits several lists
		 * gets the earliest one.
		 */
		public static int getTitleType(String item, String wordseg) {
			//betting
			int[] ngram_len = {2,3,4,5};
			for (String word : new_bet_word) {
				if (item.contains(word)) {
					return 1;
				}
			}
			//game
			for (String word : new_youxisifu_word) {
				if (item.contains(word)) {
					return 2;
				}
			}
			//sex
			for (String word: new_sex_word) {
				if (item.contains(word)) {
					return 3;
				}
			}
			//wenda
			for (String word : wenda) {
				if (item.contains(word)) {
					return 5;
				}
			}
			// N-grams are scanned shortest first and left to right, and the first window found in
			// any word set ends the method; e.g. in a five-character title all four 2-grams are
			// tried before any 3-gram.
			for (int i = 0; i < ngram_len.length; i++) {
				for (int j = 0; j <= item.length() - ngram_len[i]; j++) {
					String word = item.substring(j, j + ngram_len[i]);
					if (lhc_word_prb.containsKey(word)) {
						// A stop word anywhere in the title, not only near the hit, turns the
						// match into 0 and returns at once, so no later window can still classify
						// the title.
						for (String s : lhc_word_stop) {
							if (item.contains(s)) {
								return 0;
							}
						}
						return 1;
					} else if (game_word_prb.containsKey(word)) {
						for (String s : game_word_stop) {
							if(item.contains(s)) {
								return 0;		
							}
						}
						return 2;
					} else if (illegal_word_prb.contains(word)) {
						return 4;
					}
				}
			}
			
			if (wordseg != null && wordseg.length() > 1) {
				// The thresholds are in log10 space: about -0.301 for probability 0.5 and -1 for
				// 0.1. A score exactly at -0.301 counts in both numsexL1 and numsexL2.
				double sex_thr1 = Math.log10(0.5);
				double sex_thr2 = Math.log10(0.1);
				int numsexL1 = 0;
				int numsexL2 = 0;
				int containnum = 0;

				// The split is on single spaces, so doubled spaces yield empty tokens that still
				// count in numwords.
				String[] wordsegs = wordseg.split(" ");
				int numwords = wordsegs.length;
				for (int j = 0; j < wordsegs.length; j++) {
					String seg = wordsegs[j];

					if (sex_word_prb.containsKey(seg)) {
						double sex_score = sex_word_prb.get(seg);
						if (sex_score >= sex_thr1)
							numsexL1++;
						if (sex_score >= sex_thr2 && sex_score <= sex_thr1)
							numsexL2++;
					}
				}
				// E.g. with 10 words, one above 0.5 and three between 0.1 and 0.5: 1 >= 1.0 and 4
				// >= 4.0, so the title is type 3.
				if (numsexL1 >= 0.1 * numwords
						&& (numsexL1 + numsexL2) >= 0.4 * numwords)
					return 3;
				if (numsexL1 >= 1 && (numsexL1 + numsexL2) >= 2
						&& (numsexL1 + numsexL2) >= 0.4 * containnum)
					return 3;

				int chnum = 0;
				int num7 = 0;
				double maxscore = 0;
				double totalscore = 0;
				// Only Chinese characters take part. Known characters add their porn.char score
				// and unknown ones add -1, and scores above 0.7 are counted and tracked for the
				// maximum.
				for (int j = 0; j < item.length(); j++) {
					char onechar = item.charAt(j);
					if (UnicodeUtil.is_chinese_char(onechar)) {
						++chnum;
						if (sex_char_prb.containsKey(onechar)) {
							Double sex_score = sex_char_prb.get(onechar);
							totalscore += sex_score;
							if (sex_score > 0.7) {
								++num7;
								if (sex_score > maxscore) {
									maxscore = sex_score;
								}
							}
						} else {
							totalscore += -1;
						}
					}
				}
				// With chnum 0 this is 0.0/0, which is NaN, but the chnum > 4 test below fails
				// first.
				double avrscore = totalscore / chnum;
				// E.g. six Chinese characters scored 1.2, 0.8, 0.5, 0.5, 0.4 and 0.4 give a total
				// of 3.8, an average of about 0.63, two scores above 0.7 and a maximum of 1.2, so
				// the title is type 3.
				if (chnum > 4 && num7 >= 2 && maxscore >= 1 && avrscore >= 0.3)
					return 3;
			}
			return 0;
		}
		 
		 
		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			 try {
				// Text's backing array can be longer than its content, hence decoding only
				// getLength bytes, as GB18030.
				String line = new String(value.getBytes(), 0,value.getLength(), "gb18030");
				String[] items = line.split("\t");
				// A line needs a URL and a title of at least two characters.
				if(items.length < 2 || items[1].length() <= 1)
					return ;
				String url = items[0];
				String title = items[1].toLowerCase();
				ArrayList<String> prefixs = new ArrayList<String>();
				// getUrlStaticPrefix appends candidate prefixes to prefixs. The last one becomes
				// the reduce key, so all URLs sharing it meet in one reduce call, and URLs
				// yielding none are dropped.
				GETLIKELYTITLE_OP.getUrlStaticPrefix(prefixs, url);
				if(prefixs.size() >= 1) { 
					String prefix = prefixs.get(prefixs.size()-1);
					String wordseg = null;
					int type = getTitleType(title, wordseg);
					
					if(type != 0) {
						if(protect_domain.contains(UtilTools.getDomain(url))) {
							type = 0;
						}
					}
					
					keyText.set(prefix);
					// The value is type, URL and lowercased title separated by tabs; the reducer
					// splits it back by position.
					valueText.set(String.format("%d\t%s\t%s", type, url, title));
					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A bad line is counted under "My Counters"/"Failed lines" instead of failing the
				// task.
				Counter counter = context.getCounter("My Counters",
						"Failed lines");
				counter.increment(1);
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		private static Text valueText = new Text();
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			try {
				// Counts how many titles under this prefix received each type.
				HashMap<Integer, Integer> typesCount = new HashMap<Integer, Integer>();
				String sampleUrl = "";
				String sampleTitle = "";
				boolean isSampleSet = false;
				for(Text value : values) {
					String line = value.toString();
					String[] items = line.split("\t");
					int type = Integer.parseInt(items[0]);
					if(typesCount.containsKey(type)) {
						int count = typesCount.get(type);
						typesCount.put(type, count+1);
					} else {
						typesCount.put(type, 1);
					}
					
					// The sample ends as the last value with a positive type, or as the first
					// value when no type is positive; a sample from a positive type gets "tt:"
					// before its title.
					if(!isSampleSet) {
						sampleUrl = items[1];
						if(type > 0) {
							sampleTitle = "tt:" + items[2];
						} else {
							sampleTitle = items[2];
						}
						isSampleSet = true;
					} else {
						if(type > 0) {
							sampleUrl = items[1];
							sampleTitle = "tt:" + items[2];
						}
					}
				}
				int allcount = 0;
				int maxcount = 0;
				int maxtype = 0;
				// Only a strictly larger count replaces maxtype, so a tie keeps whichever type the
				// HashMap yields first.
				for(Iterator<Integer> iter = typesCount.keySet().iterator();iter.hasNext();) {
					int type = iter.next();
					int count = typesCount.get(type);
					allcount += count;
					if(count > maxcount) {
						maxtype = type;
						maxcount = count;
					}	
				}  
				double maxratio = (double)maxcount/allcount;
				StringBuilder res = new StringBuilder();
				res.append("INFO:");
				for(Iterator<Integer> iter = typesCount.keySet().iterator();iter.hasNext();) {
					int type = iter.next();
					int count = typesCount.get(type);
					res.append(String.format("\t%d:%d:%f", type, count, (double)count/allcount));
				}
				// A prefix is labelled only when a positive type has the most titles and at least
				// 30% of them. E.g. counts {0:6, 1:4} give 0, while {0:3, 1:3, 2:4} give 2 at a
				// ratio of 0.4. The value holds the type, the type:count:ratio breakdown, the
				// sample URL and title, and the total count.
				if(maxtype >= 1 && maxratio >= 0.3) {
					valueText.set(String.format("%d\t%s\t%s\t%s\t%d", maxtype, res.toString(),sampleUrl,sampleTitle,allcount));
					context.write(key, valueText);
				} else {
					valueText.set(String.format("%d\t%s\t%s\t%s\t%d", 0, res.toString(),sampleUrl,sampleTitle,allcount));
					context.write(key, valueText);
				}
			}catch (Exception e) {
				// An unparsable value ends this prefix with only a stack trace, so nothing is
				// written for it.
				e.printStackTrace();
			}
			
			
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new fastTitleJudge(), args);
		System.exit(ret);
	}

	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
		// Arguments are the input paths, then the output path, then the reduce task count, so at
		// least three are needed.
		if(args.length < 3) {
			System.out.println("./fastTitleJudge -files new_bet_word.txt,new_sex_word.txt,"
					+ "wenda.txt,siterank,domainrank,normal_urlnum.top,word_pb.txt"
					+ "\ufffd\ufffdprotect.domain,new_youxisifu_word.txt <input1> <input2> ... <output> <reducetasks>");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length-2];
		for(int i=0;i<inputPaths.length;++i) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length-2];
		// A non-numeric last argument throws here, before any job is built.
		int numReduceTasks = Integer.parseInt(args[args.length-1]);
		
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("fastTitleJudge");
		job.setJarByClass(fastTitleJudge.class);

		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		
		job.setOutputFormatClass(GBKOutputFormat.class);
		// Output is block-compressed with the LzopCodec class, which must be loadable on the
		// cluster.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec",
				"com.hadoop.compression.lzo.LzopCodec");
		
		
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		// 0 means success and 2 means job failure; 1 is used only for too few arguments.
		return success ? 0 : 2;
	}
}
