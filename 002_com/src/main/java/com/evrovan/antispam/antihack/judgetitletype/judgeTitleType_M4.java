/*
 * Classifies pages by their URL static-prefix: the mapper tags each page with a title type (0
 * normal, 1 to 5 for categories matched from keyword and n-gram tables, a word-probability score
 * or a character-probability score) and keys it by the longest static prefix of its URL, and the
 * reducer turns the per-prefix type counts into a single verdict. The mapper's setup fills static
 * tables from side files in the task working directory, and the static getTitleType reads them, so
 * setup must finish before any map call. Each reducer output line is the prefix, the chosen type,
 * an INFO field of every type's count and share, one sample URL and title, and the page total.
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

//输入 url \t title \t 分词 [\t ctitle \t ctitle分词]
//输出 静态化前缀 \t 标题类型 \t "INFO:" \t type1:count1:prob1 \t type2:count2:prob2 ... \t 样例url \t 样例标题 \t 页面数
public class judgeTitleType_M4 extends Configured implements Tool{

	/**
	 * ToolRunner first strips the generic Hadoop options such as -files, which ship the side files
	 * that setup later opens by bare name, and passes the remaining arguments to run.
	 */
	public static void main(String [] args) throws Exception
	{
	    int ret = ToolRunner.run(new judgeTitleType_M4(), args);
	    
	    System.exit(ret);
	    
	}
	/**
	 * Builds and submits one job whose map output and final output are both Text pairs, waits for
	 * it, and returns 0 on success and 2 on failure.
	 */
	public int run(String [] args) throws Exception
	{
		
		// With fewer than three arguments there is no room for at least one input, the output path
		// and the reducer count, so the usage line is printed and the process exits.
		if(args.length < 3)
		{
			System.out.println("./judgeTitleType -files new_bet_word.txt,new_sex_word.txt,wenda.txt,siterank,domainrank,normal_urlnum.top,word_pb.txt,protect.domain,new_youxisifu_word.txt <input1> <input2> ... <output> <reducetasks>");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		
	    // All arguments except the last two are input paths, so four arguments give two inputs.
	    Path[] inputPaths = new Path[args.length-2];
	    for (int i = 0; i < inputPaths.length; i++) {
	      inputPaths[i] = new Path(args[i]);
	    }
	    String to =args[args.length-2];
	    
	    // The last argument must be an integer, or parseInt throws before the job is built.
	    int numReduceTasks=Integer.parseInt(args[args.length-1]);
	    
	    // start hadoop conf
	    Configuration conf = getConf();
	    // Create hadoop job
	    Job job = new Job(conf);
	    job.setJobName("judgeTitleType");
	    /* 设置需要输出的key, value的类型 */
	    job.setJarByClass(judgeTitleType_M4.class);
	    job.setMapperClass(ParseMapper.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    
	    job.setReducerClass(ParseReducer.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);

	    job.setNumReduceTasks(numReduceTasks);
	    job.setOutputFormatClass(GBKOutputFormat.class);
	    
	    // Output goes through GBKOutputFormat and is block-compressed with the LZO codec, which
	    // must be available on the cluster for the job to write.
	    job.getConfiguration().set("mapred.output.compress", "true");
	    job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
	    job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
	    
	    FileInputFormat.setInputPaths(job, inputPaths);
	    //为作业设置输出路径。
	    FileOutputFormat.setOutputPath(job, new Path(to));
	    boolean success = job.waitForCompletion(true);
	    return success ? 0 : 2;
		
	}
	 /**
	  * Each map call reads one tab-separated page record and emits its static prefix with
	  * "type\turl\ttitle".
	  */
	 private static class ParseMapper extends Mapper<Object, Text, Text, Text>
	 {
		 private static Text keyText = new Text();
		 private static Text valueText = new Text();
		 private static HashMap<String, Double> domainrank = new HashMap<String, Double>();
		 private static HashMap<String, Double> siterank = new HashMap<String, Double>();
		 private static HashMap<String, Long> normal_urlnum_top = new HashMap<String, Long>();
		 /**
		  * These tables are filled from word_pb.txt by the tag in its first column; only the keys
		  * of the game table are used, since every value stored is 0.0.
		  */
		 public static Map<String, Double> lhc_word_prb = new HashMap<String, Double>();
		 public static ArrayList<String> lhc_word_stop = new ArrayList<String>();
		 public static ArrayList<String> illegal_word_prb = new ArrayList<String>();
		 public static Map<String, Double> game_word_prb = new HashMap<String, Double>();
		 public static ArrayList<String> game_word_stop = new ArrayList<String>();
		 public static Map<String, Double> sex_word_prb = new HashMap<String, Double>(); //要求存的是log后的词频
		 public static Map<Character, Double> sex_char_prb = new HashMap<Character, Double>();
		 public static ArrayList<String> new_bet_word = new ArrayList<String>();
		 public static ArrayList<String> new_sex_word = new ArrayList<String>();
		 public static ArrayList<String> new_youxisifu_word = new ArrayList<String>();
		 public static ArrayList<String> wenda = new ArrayList<String>();
		 public static ArrayList<String> protect_domain = new ArrayList<String>();
		 
		 	@Override
		 	protected void setup(Context context) throws IOException, InterruptedException
			{
	    		 // Each line is "url \t count"; the key is reduced to its site by
	    		 // UtilTools.getSite, and a later line for the same site replaces an earlier one.
	    		 InputStreamReader isr = new InputStreamReader(new FileInputStream("normal_urlnum.top"));
	    		 BufferedReader br = new BufferedReader(isr);
	    		 String line = null;
	    		 
	    		 while ((line = br.readLine()) != null)
	    		 {                
	    			 String [] items = line.split("\t");
	    			 if (items.length == 2)
	    			 {
	    				 String site = UtilTools.getSite(items[0]);
	    				 long indexedUrlNum = Long.parseLong(items[1]);
	    				 normal_urlnum_top.put(site, indexedUrlNum);
	    			 }
	    		 }
	    		 
	    		 isr = new InputStreamReader(new FileInputStream("domainrank"));
	    		 br = new BufferedReader(isr);
	    		 line = null;
	    		 while ((line = br.readLine()) != null)
	    		 {                
	    			 String [] items = line.split("\t");
	    			 if (items.length==2)
	    			 {
	    				 String domain = items[0];
	    				 double rank = Double.parseDouble(items[1]);
	    				 domainrank.put(domain, rank);
	    			 }
	    		 }
	    		 
	    		 isr = new InputStreamReader(new FileInputStream("siterank"));
	    		 br = new BufferedReader(isr);
	    		 line = null;
	    		 while ((line = br.readLine()) != null)
	    		 {                
	    			 String [] items = line.split("\t");
	    			 if (items.length==2)
	    			 {
	    				 String site = UtilTools.getSite(items[0]); 
	    				 double rank = Double.parseDouble(items[1]);
	    				 siterank.put(site, rank);
	    			 }
	    		 }
	    		 // Lines have the form "TAG:... \t word [\t score]"; only LHC and SEX entries read
	    		 // a third column, and lines with fewer than two columns are skipped.
	    		 isr = new InputStreamReader(new FileInputStream("word_pb.txt"), "gbk");
	    		 br = new BufferedReader(isr);
	    		 line = null;
	    		 while ((line = br.readLine()) != null)
	    		 {                
	    			 String [] items = line.split("\t");
	    			 if(items.length >= 2)
	    			 {
	    				 if(items[0].startsWith("LHC:"))
	    				 {
	    					 lhc_word_prb.put(items[1], Double.parseDouble(items[2]));
	    				 }
	    				 else if (items[0].startsWith("LHCSTOPWORD:"))
	    				 {
	    					 lhc_word_stop.add(items[1]);
	    				 }
	    				 else if(items[0].startsWith("ILLEGAL:"))
	    				 {
	    					 illegal_word_prb.add(items[1]);
	    				 }
	    				 else if (items[0].startsWith("GAME:"))
	    				 {
	    					 game_word_prb.put(items[1],0.0);
	    				 }
	    				 else if (items[0].startsWith("GAMESTOPWORD:"))
	    				 {
	    					 game_word_stop.add(items[1]);
	    				 }
	    				 else if (items[0].startsWith("SEX:"))
	    				 {
	    					 double score = Double.parseDouble(items[2]);
	    					 // Scores are stored as log10 values, and anything below 0.000001 is
	    					 // floored to -7, so a score of 0.5 is stored as about -0.301.
	    					 if (score >= 0.000001)
	    					 {
	    						 sex_word_prb.put(items[1],Math.log10(score));
	    					 }
	    					 else
	    					 {
	    						 sex_word_prb.put(items[1],-7.0);
	    					 }
	    				 }
	    			 }
	    		 }
	    		 //读取porn.char
	    		 isr = new InputStreamReader(new FileInputStream("porn.char"), "gbk");
	    		 br = new BufferedReader(isr);
	    		 while ((line = br.readLine()) != null)
	    		 {                
	    			 // Each line maps the first character of its first column to a per-character
	    			 // score used in the character-based check in getTitleType.
	    			 String [] items = line.split("\t");
	    			 if(items.length == 2)
	    			 {
	    				 sex_char_prb.put(items[0].charAt(0),Double.parseDouble(items[1]));
	    			 }
	    		 }
	    		 
	    		 System.out.println("Load word_pb.txt OK!");
	    		 
	    		 //new_bet_word.txt
	    		 isr = new InputStreamReader(new FileInputStream("new_bet_word.txt"), "gbk");
	    		 br = new BufferedReader(isr);
	    		 line= null;
	    		 // Reading stops at the first empty line as well as at end of file, so words after
	    		 // a blank line are not loaded; the same holds for the four lists that follow.
	    		 while ((line = br.readLine()) != null && line.length() != 0){
	    		     new_bet_word.add(line.trim());
	    		 }
	    		 System.out.println("loading new_bet_word.txt OK!");
	    		 //new_sex_word.txt
	    		 isr = new InputStreamReader(new FileInputStream("new_sex_word.txt"), "gbk");
	    		 br = new BufferedReader(isr);
	    		 line= null;
	    		 while ((line = br.readLine()) != null && line.length() != 0){
	    			if(line != ""){
	    				new_sex_word.add(line.trim());
	    			 }
	    		 }
	    		 System.out.println("loading new_sex_word.txt OK!");
	    		 //new_youxisifu_word.txt
	    		 isr = new InputStreamReader(new FileInputStream("new_youxisifu_word.txt"), "gbk");
	    		 br = new BufferedReader(isr);
	    		 line= null;
	    		 while ((line = br.readLine()) != null && line.length() != 0){
	    			if(line != ""){
	    				new_youxisifu_word.add(line.trim());
	    			 }
	    		 }
	    		 System.out.println("loading new_youxisifu_word.txt OK!");
	    		 //wenda.txt
	    		 isr = new InputStreamReader(new FileInputStream("wenda.txt"), "gbk");
	    		 br = new BufferedReader(isr);
	    		 line= null;
	    		 while ((line = br.readLine()) != null && line.length() != 0){
	    			if(line != ""){
	    				wenda.add(line.trim());
	    			 }
	    		 }
	    		 System.out.println("loading wenda.txt OK!");
	    		 //protect.domain
	    		 isr = new InputStreamReader(new FileInputStream("protect.domain"));
	    		 br = new BufferedReader(isr);
	    		 line= null;
	    		 while ((line = br.readLine()) != null && line.length() != 0){
	    			if(line != ""){
	    				protect_domain.add(line.trim());
	    			 }
	    		 }
	    		 System.out.println("loading protect.domain OK!");
	    		 
	    		 br.close();
	    		 isr.close();	
	    	 
			}// setup()
		 /**
		  * Tries checks in a fixed order and returns at the first hit: substring lists (1 bet, 2
		  * game, 3 sex, 5 wenda), then n-gram tables (1, 2 or 4), then the sex word score, then
		  * the sex character score, and 0 if none fires.
		  */
		 public static int getTitleType(String item,String wordseg)
		 {
			 int[] ngram_len = {2,3,4,5};
			 
				for(String word : new_bet_word)
				{
					if(item.contains(word)) return 1;
				}	
				for(String word : new_youxisifu_word)
				{
					if(item.contains(word)) return 2;
				}
				for(String word : new_sex_word)
				{
					if(item.contains(word)) return 3;	
				}	
				for(String word : wenda)
				{
					if(item.contains(word)) return 5;	
				}	
				// Every substring of length 2, then 3, 4 and 5 is looked up at each position; the
				// first n-gram that hits a table decides the result, so shorter n-grams win over
				// longer ones.
				for(int i = 0; i < ngram_len.length;i++)
				{
					for(int j = 0; j <= item.length()-ngram_len[i]; j++)
					{
						String word = item.substring(j,j+ngram_len[i]);
						if(lhc_word_prb.containsKey(word))
						{
							// A stop word anywhere in the item turns an LHC or game hit into 0 at
							// once, without trying later n-grams or the sex checks.
							for(String s : lhc_word_stop)
							{
								if(item.contains(s) ) return 0;
							}
							return 1;
						}
						if(game_word_prb.containsKey(word))
						{
							for(String s : game_word_stop)
							{
								if(item.contains(s)) return 0;
							}
							return 2;
						}
						
						if(illegal_word_prb.contains(word)) return 4;	
					}
				}
				// Both sex checks run only when a segmentation string longer than one character is
				// given; otherwise the result is 0 even if the title's characters would score
				// high.
				if (wordseg!=null && wordseg.length()>1)
				{
					// These thresholds are in the same log10 scale as sex_word_prb: about -0.301
					// for 0.5 and -1 for 0.1.
					double sex_thr1 = Math.log10(0.5);
					double sex_thr2 = Math.log10(0.1);
					int numsexL1 = 0;
					int numsexL2 = 0;
					int containnum = 0;
					String[] wordsegs = wordseg.split(" ");
					int numwords = wordsegs.length;
					for(int j=0; j<wordsegs.length; j++)
					{
						String seg = wordsegs[j];
						if (sex_word_prb.containsKey(seg))
						{
							double sex_score = sex_word_prb.get(seg);
							
							if (sex_score >= sex_thr1)
								numsexL1++;
							if (sex_score>=sex_thr2 && sex_score<=sex_thr1)
								numsexL2++;
						}
					}
					// For example with 10 segments, 1 word at or above 0.5 and 3 more between 0.1
					// and 0.5 give 1 >= 1.0 and 4 >= 4.0, so the title is type 3.
					if(numsexL1 >= 0.1*numwords && (numsexL1+numsexL2) >= 0.4*numwords) //基于词的性指标的计算 %10词发生概率>0.5 ， %40词发生概率 > 0.1
					{
						return 3;
					}
					
					if(numsexL1 >= 1 && (numsexL1+numsexL2)>=2 && (numsexL1+numsexL2)>=0.4*containnum) //基于词的性指标的计算 至少包含1个0.5概率的词汇，至少包含2个0.1概率的词汇
					{
						return 3;
					}
					
					//基于单字的性指标
					int chnum = 0;
					int num7 = 0;
					double maxscore = 0;
					double totalscore = 0;
					// Each Chinese character adds its score, or subtracts 1 if it has none; scores
					// above 0.7 are counted and feed maxscore.
					for (int j=0; j<item.length(); j++)
					{
						char onechar = item.charAt(j);
						if (UnicodeUtil.is_chinese_char(onechar))
						{
							chnum++;
							if (sex_char_prb.containsKey(onechar))
							{
								Double sex_score = sex_char_prb.get(onechar);
								totalscore = totalscore + sex_score;
								if(sex_score > 0.7)
								{
									num7++;
									if (sex_score > maxscore)
										maxscore = sex_score;
								}
							}
							else
							{
								totalscore = totalscore-1;
							}
						}
					}
					// Example: five Chinese characters scoring 1.0, 0.8, 0.2, unknown and 0.5 give
					// a total of 1.5, an average of 0.3, num7 = 2 and maxscore = 1.0, so the check
					// below returns 3; when chnum is 0 the chnum > 4 test rejects the result.
					double avrscore = totalscore/chnum;
					if (chnum>4 && num7>=2 && maxscore>=1.0 && avrscore>=0.3)
					{
						return 3;
					}
					
					return 0;
				}
				else
				    return 0;
		 }
	    @Override
	    protected void map(Object key, Text value, Context context) throws IOException, InterruptedException
	      {
	    	try{
		    	// Text.getBytes returns the backing array, which can be longer than the content,
		    	// so only getLength bytes are decoded as GB18030.
		    	String line=new String(value.getBytes(), 0, value.getLength(), "gb18030");
		    	String[] items=line.split("\t");
		    	if(items.length<2)
		    		return ;
		    	// Records with no title field or a title of at most one character are dropped
		    	// without output.
		    	if(items[1].length()<=1)
		    		return ;
		    	String url=items[0];
		    	String title=items[1].toLowerCase();
		    	
		    	//取url的静态化前缀
		    	ArrayList<String> prefixs =new ArrayList<String>();
		    	GETLIKELYTITLE_OP.getUrlStaticPrefix(prefixs, url);
		    	
		    	if(prefixs.size()>=1)
		    	{
		    		//只处理最长静态化前缀
		    		String prefix=prefixs.get(prefixs.size()-1);
		    		String wordseg = null;
		    		if(items.length >=3)
		    			wordseg = items[2];
		    		int type = getTitleType(title,wordseg);
		    		// The fourth and fifth fields are an optional second title and its
		    		// segmentation; they are tried only when the first title scores 0 and the
		    		// field is not the NULL_CTITLE marker.
		    		if(type == 0 && items.length >=4 && !items[3].equals("NULL_CTITLE"))
		    		{
		    			title=items[3].toLowerCase();
		    			wordseg = null;
		    			if(items.length >=5)
		    				wordseg = items[4];
		    			type = getTitleType(title,wordseg);
		    		}
		    		//对于最终的结果，只要包含protect_domain里的任意域名，都会报作正常
		    		if(type != 0 && protect_domain.contains(UtilTools.getDomain(url)))
		    		{
		    			type = 0;
		    		}
		    		keyText.set(prefix);
		    		// The reducer splits this value on tabs and reads the type, URL and title by
		    		// position, so a tab inside the title would shift nothing before it but
		    		// truncate the title.
		    		valueText.set(String.format("%d\t%s\t%s",type,url,title));
		    		context.write(keyText, valueText);
		    	}
		     
			}catch(Exception e){
				e.printStackTrace();
				// Any parse or lookup error skips the record and adds one to this job counter
				// instead of failing the task.
				Counter counter=context.getCounter("My Counters","Failed lines");
	    	    counter.increment(1);
			}
	    } 
	 @Override
	    protected void cleanup(Context context) throws IOException, InterruptedException 
	    {        
	    
	     super.cleanup(context);
			
	     
	    }  

	 	}
	 
	 /**
	  * Each reduce call gets every page of one static prefix and writes one verdict line for it.
	  */
	 private static class ParseReducer extends Reducer<Text, Text, Text, Text>
	 {
		 private static Text valueText = new Text();

	    @Override
	    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException
	      {
	    	try{
	    		//统计各类型的页面数，占比最多的类型达到0.3且前缀不是站点根目录时输出该类型，否则为普通静态化
	    		HashMap<Integer, Integer> typesCount=new  HashMap<Integer, Integer>();
	    		String sampleUrl="";
	    		String sampleTitle = "";
	    		String prefix = key.toString();
	    		boolean host = false;
	    		// A prefix equal to its site followed by "/" is the site root, which is always
	    		// reported as type 0.
	    		String hostname = UtilTools.getSite(prefix);
	    		if (prefix.equals(hostname+"/"))
	    		    host = true;
	    		boolean isSampleSet = false;
	    		for(Text value:values)
	    		{
	    			String line=value.toString();
	    			String[] items=line.split("\t");
	    			int type=Integer.parseInt(items[0]);
	    			if(typesCount.containsKey(type))
	    			{
	    				int count=typesCount.get(type);
	    				typesCount.put(type, count+1);
	    			}else {
	    				typesCount.put(type, 1);
	    			}
	    			//样例取第一条，之后有非正常类型的页面则替换
	    			if (!isSampleSet)
	    			{
	    				sampleUrl=items[1];
	    				// The "tt:" mark shows that the sample title came from a non-zero type;
	    				// since any later non-zero page replaces the sample, the last such page in
	    				// value order is kept.
	    				if(type >0)
	    				{
	    					sampleTitle = "tt:" + items[2];
	    				}
	    				else 
	    				{
	    					sampleTitle = items[2];
	    				}
	    				isSampleSet =true;
	    			}
	    			else if(type >0)
	    			{
	    				sampleUrl=items[1];
	    				sampleTitle = "tt:" +items[2];
	    			}
	    		}
	    		
	    		int allcount=0;
	    		int maxcount=0;
	    		int maxtype=0;
	    		Iterator<Integer> iter=typesCount.keySet().iterator();
	    		while(iter.hasNext()){
	    			int type=iter.next();
	    			int count=typesCount.get(type);
	    			allcount+=count;
	    			// The comparison is strict, so on equal counts the type seen first in HashMap
	    			// iteration order is kept.
	    			if(count>maxcount){
	    				maxtype=type;
	    				maxcount=count;
	    			}
	    		}
	    		// Example: counts {0:3, 1:4, 3:3} give allcount 10, maxtype 1 and maxratio 0.4.
	    		double maxratio=(double) maxcount/allcount;
	    		StringBuilder res=new StringBuilder();
    			res.append("INFO:");
	    		iter=typesCount.keySet().iterator();
	    		while(iter.hasNext()){
	    			int type=iter.next();
	    			int count=typesCount.get(type);
	    			// Each entry is type:count:share with the share printed to six decimals, for
	    			// example 1:4:0.400000.
	    			res.append(String.format("\t%d:%d:%f", type, count, (double) count/allcount));
	    		}
	    		
	    		if (maxtype>=1 && maxratio>=0.3 && host==false) //占比最多的类型达到0.3且不是站点根目录,则认为该类型
	    		{
	    			
	    			valueText.set(String.format("%d\t%s\t%s\t%s\t%d",maxtype,res.toString(),sampleUrl,sampleTitle,allcount) );
		    		context.write(key, valueText);
	    		}
	    		else{
		    		// This branch covers a dominant type of 0, a share under 0.3 or a site root;
		    		// counts {0:6, 1:4} give maxtype 0 and so type 0.
		    		valueText.set(String.format("%d\t%s\t%s\t%s\t%d",0,res.toString(),sampleUrl,sampleTitle,allcount) );
		    		context.write(key, valueText);
	    		}
	    		
	    	}catch(Exception e){
	    		// On an error the whole prefix is dropped and nothing is written for its key.
	    		e.printStackTrace();
	    	}
	    }
	 }
	
}
