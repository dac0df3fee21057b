/*
 * Tags URL pairs with rule labels from precomputed per-row features, as a Hadoop MapReduce job.
 * The mapper splits each tab-separated input line into at least 43 columns and checks a fixed
 * series of independent threshold-and-keyword rules. For every rule that matches, it writes one
 * record keyed by the outer and inner URL. The reducer joins all records for a URL pair into one
 * line. run builds the Job from the input paths, output path and reducer count given on the
 * command line, and writes compressed output.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Serves as the Tool entry point; ToolRunner fills in the Configuration that run reads through
 * getConf before it builds the job.
 */
public class GetBadWeixinUrlRulesWithPatterns_2 extends Configured implements Tool
{
	/**
	 * Runs each rule once per input line, so a line produces zero, one or several records. With
	 * the default text input format the key is the byte offset of the line, and it is ignored.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> 
	{

        /**
         * Left empty: the rules use only literals, so there is no per-task state to load from the
         * configuration.
         */
        @Override
        protected void setup(Mapper.Context context)
                throws IOException, InterruptedException 
        {
        	
        }

		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException 
		{			
			// Decodes only the first getLength bytes, because a Text's backing array can be longer
			// than its valid content and may hold stale bytes from an earlier record.
			String line = new String(value.getBytes(),0, value.getLength(), "utf-8");
			
			// String.split drops trailing empty strings. A line whose last columns are empty can
			// therefore yield fewer than 43 items, and the length check below then skips it.
			String[] items = line.split("\t");
			// Lines with fewer than 43 columns are skipped silently and write nothing to stderr.
			// Extra columns beyond index 42 are accepted and ignored.
			if(items.length >= 43)
			{
				// Fields come from a tab split, so none of them contains a tab. Joining outer_url
				// and inner_url, or title and a label, with a tab therefore keeps the output
				// columns unambiguous.
				String outer_url = items[0];
				String inner_url = items[1];
				String open_id = items[2];
				String title = items[3];
				String title_length = items[4];
				String content_html_length = items[5];
			
				String stuffing = items[6];
				String spamContent = items[7];			
				String content = items[8];
				String content_length = items[9];
				
				String special_chars_in_title = items[10];
				String content_start_with_title = items[11];
				String html_code = items[12];
				String all_content_transparent = items[13];
				String title_sex_ratio = items[14];
				String contains_gif = items[15];
				String contains_video = items[16];
				
				String title_length_diff = items[17];
				
				String title_contains_qq = items[18];
				String title_contains_weixin = items[19];
				String title_contains_phonenumber= items[20];
				String title_contains_fzzphonenumber= items[21];
				String title_contains_mobilephonenumber = items[22];
				
				String content_contains_qq = items[23];
				String content_contains_weixin = items[24];
				String content_contains_phonenumber = items[25];
				String content_contains_fzzphonenumber = items[26];
				String content_contains_mobilephonenumber = items[27];
				String bet_char_title_times = items[28];
				String bet_char_content_times = items[29];
				
				String nickname = items[30];
				String username = items[31];
				String signature = items[32];
				
				String title_substring = items[33];
				String title_substring_length = items[34];
				String title_substring_count = items[35];
				
				String ChineseTitle_length = items[36];
				
				String content_substring = items[37];
				String content_substring_length = items[38];
				String content_substring_count = items[39];
				
				String charContent_length = items[40];
				String content_url_count = items[41];
				
				
				String ChineseContent_length = items[42];
				
				// Numeric columns are parsed on demand inside each condition. Because &&
				// short-circuits, a malformed number in a column is only hit when the earlier
				// parts of that rule's condition have already passed.
				try
				{					
					// Each rule up to zhapian001_kefu5 requires content_contains_qq >= 2,
					// title_substring_length >= 2 and title_substring_count >= 2, plus title or
					// content keywords. The rules are not exclusive: a title with 定位 and content
					// holding both 卫星 and 团队 emits both dingwei1 and dingwei2.
					if(
						   Integer.parseInt(content_contains_qq) >= 2
						&& Integer.parseInt(title_substring_length) >= 2
						&& Integer.parseInt(title_substring_count) >= 2
						&& title.contains("解锁")
						&& content.contains("破解")
							)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_jiesuo"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("定位")
							&& content.contains("卫星")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_dingwei1"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("定位")
							&& content.contains("团队")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_dingwei2"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("定位")
							&& content.contains("黑客")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_dingwei3"));
					}
					
					// Needs only the title keyword beyond the three shared thresholds; the content
					// is not checked.
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("刷单")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_shuadan"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("咨询")
							&& content.contains("治疗")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_zixun"));
					}
					
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("打胎药")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_dataiyao"));
					}
					
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("网警")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_wangjing"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("高仿")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_gaofang"));
					}
					
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("苹果")
							&& title.contains("报价")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_baojia"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("黑客")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_heike"));
					}
					
					// kefu1 and kefu2 test different phone-number columns. When both
					// title_contains_fzzphonenumber and title_contains_phonenumber are at least 1,
					// the same line gets both labels.
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("客服")
							&& Integer.parseInt(title_contains_fzzphonenumber) >= 1
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_kefu1"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("客服")
							&& Integer.parseInt(title_contains_phonenumber) >= 1
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_kefu2"));
					}
					
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("客服")
							&& title.contains("包养")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_kefu3"));
					}
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("客服")
							&& title.contains("淘宝")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_kefu4"));
					}
					// Any title containing 微信客服 also contains 客服. A row that passes this rule can
					// therefore also match kefu1 to kefu4 if their extra conditions hold.
					if(
							   Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_substring_length) >= 2
							&& Integer.parseInt(title_substring_count) >= 2
							&& title.contains("微信客服") && content.contains("人工")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian001_kefu5"));
					}
					
					
					// Does not use the shared QQ thresholds. It fires on many weixin hits in the
					// content (150 or more) together with a short Chinese title: for example 150
					// hits and a title length of 10 match, while 149 hits or a length of 11 do
					// not.
					if(
							Integer.parseInt(content_contains_weixin) >= 150
							&& Integer.parseInt(ChineseTitle_length) <= 10 
										)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\txiuxiu001"));
					}
					
					// All five conditions must hold: title_length 25 or less, content_length 160
					// or less, at least one content URL, and both keywords 复制 and 看 in the
					// content.
					if(
							   Integer.parseInt(title_length) <= 25
							&& Integer.parseInt(content_length) <= 160 
							&& Integer.parseInt(content_url_count) >= 1 
							&& content.contains("复制")
							&& content.contains("看")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tseqing001"));
					}
					
					// This rule and the next two share one feature test and differ only in the
					// content keyword. Content holding 观看, 关注 and 视频 all at once yields all three
					// xiuxiu002 labels.
					if(
							   Integer.parseInt(title_contains_weixin) >= 1 
							&& Integer.parseInt(content_substring_length) >= 40 
							&& Integer.parseInt(ChineseContent_length) < 100
							&& content.contains("观看")
								)
						{
							context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\txiuxiu002_guankan"));
						}
					
					if(
							   Integer.parseInt(title_contains_weixin) >= 1 
							&& Integer.parseInt(content_substring_length) >= 40 
							&& Integer.parseInt(ChineseContent_length) < 100
							&& content.contains("关注")
								)
						{
							context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\txiuxiu002_guanzhu"));
						}
					
					if(
							   Integer.parseInt(title_contains_weixin) >= 1 
							&& Integer.parseInt(content_substring_length) >= 40 
							&& Integer.parseInt(ChineseContent_length) < 100
							&& content.contains("视频")
								)
						{
							context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\txiuxiu002_shipin"));
						}
					
					// spamContent must equal exactly 1, so a value of 2 fails. The seqing002 pair
					// differs only in which symbol the title must contain.
					if(
							Integer.parseInt(ChineseTitle_length) <= 10 
							&& Integer.parseInt(content_length) <= 50
							&& Integer.parseInt(spamContent) == 1
							&& Integer.parseInt(special_chars_in_title) >= 1
							&& title.contains("^")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tseqing002_1"));
					}
					
					if(
							Integer.parseInt(ChineseTitle_length) <= 10 
							&& Integer.parseInt(content_length) <= 50
							&& Integer.parseInt(spamContent) == 1
							&& Integer.parseInt(special_chars_in_title) >= 1
							&& title.contains("Ⓜ")
								)
					{
						context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tseqing002_2"));
					}
					
					
					// Unlike most rules here, this one checks no keyword: three numeric column
					// tests decide the match alone.
					if(
							 Integer.parseInt(title_contains_weixin) >= 1
							&&	Integer.parseInt(content_contains_weixin) >= 48
							&& Integer.parseInt(spamContent) == 1
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\txiuxiu004"));

							}
					
					// Here content_contains_phonenumber must be at least 2 while the title needs
					// at least one phone number, and the content must mention 客服.
					if(
							 Integer.parseInt(title_contains_phonenumber) >= 1
							&&	Integer.parseInt(content_contains_phonenumber) >= 2
							&& content.contains("客服")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian002"));

							}
					
					// Each rule through zhapian007 requires title_contains_qq >= 1 and
					// content_contains_qq >= 2. The three zhapian003 variants differ only in the
					// title keyword they look for.
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("咨询")
							&& title.contains("火车票")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian003_1"));

							}
					
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("咨询")
							&& title.contains("飞机票")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian003_2"));

							}
					
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("咨询")
							&& title.contains("支付宝")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian003_3"));

							}
					
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("实实在在的高手")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian004"));

							}
					
					// All three content keywords must be present and content_length must stay
					// strictly below 400; a length of exactly 400 fails.
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("团队")
							&& content.contains("专业")
							&& content.contains("业务")
							&& Integer.parseInt(content_length) < 400
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian005"));

							}
					
					// The Chinese title length must be strictly greater than 5, so a length of 5
					// does not match.
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("店主")
							&& content.contains("报价")
							&& Integer.parseInt(ChineseTitle_length) > 5 
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian006"));

							}
					
					if(
							 Integer.parseInt(title_contains_qq) >= 1
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& content.contains("网警")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tzhapian007"));

							}
					
					//广告类
					
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("祛斑")
								)
							{
								// This and each rule through spam001_weishang share
								// title_substring_count >= 3, content_contains_qq >= 2 and
								// title_length >= 25. A title containing 高仿 that also passes the
								// earlier zhapian001 thresholds is labelled both
								// zhapian001_gaofang and spam001_gaofang.
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_quban"));

							}
					
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("减肥")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_jianfei"));

							}

					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("高仿")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_gaofang"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("网店")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_wangdian"));

							}
					
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("丰胸")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_fengxiong"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("癫痫")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_dianxian"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("兼职")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_jianzhi"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("瘦身汤")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_shoushentang"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("快瘦汤")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_kuaishoutang"));

							}
					
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("祛疤")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_quba"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("母猪疯")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_muzhufeng"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("脑瘫")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_naotan"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("热能裤")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_renengku"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("痔疮")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_zhichuang"));

							}
					if(
							 Integer.parseInt(title_substring_count) >= 3
							&&	Integer.parseInt(content_contains_qq) >= 2
							&& Integer.parseInt(title_length) >= 25
							&& title.contains("微商")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam001_weishang"));

							}
					
					
					// Each rule from here through dubo005 requires title_length 20 or less.
					// spam003 and dubo003 test keywords only, while the others also need at least
					// one QQ hit in the content.
					if(
							    Integer.parseInt(title_length) <= 20
							&&	content.contains("货到付款")
							&& content.contains("下单")
							&& content.contains("阅读原文")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tspam003"));

							}
					if(
							     Integer.parseInt(title_length) <= 20
							&&	Integer.parseInt(content_contains_qq) >= 1
							&& content.contains("pk10")
							&& content.contains("赛车")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tdubo001"));

							}
					// Matches the literal title text exactly as written, including its separator
					// characters. A title spelled without them matches neither this rule nor
					// dubo004.
					if(
							    Integer.parseInt(title_length) <= 20
							&&	Integer.parseInt(content_contains_qq) >= 1
							&& title.contains("时▌时▌彩")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tdubo002"));

							}
					if(
							    Integer.parseInt(title_length) <= 20
							&& content.contains("联系我")
							&& content.contains("pk10")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tdubo003"));

							}
					
					if(
						    	 Integer.parseInt(title_length) <= 20
							&&	Integer.parseInt(content_contains_qq) >= 1
							&& title.contains("时时i彩")
									)
								{
									context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tdubo004"));

								}
					
					// content.contains is case-sensitive, so content holding only a lowercase form
					// of QQ does not satisfy the QQ test.
					if(
							 Integer.parseInt(title_length) <= 20
						&&	Integer.parseInt(content_contains_qq) >= 1
						&& content.contains("QQ")
						&& content.contains("时时彩")
								)
							{
								context.write(new Text(outer_url + "\t" + inner_url), new Text(title + "\tdubo005"));

							}

				}
				catch(Exception e)
				{
					// Any exception, typically a NumberFormatException from an empty or
					// non-numeric column, ends rule checking for this line. The raw line goes to
					// the task's stderr log, and records already written by earlier rules for the
					// same line stay emitted.
					System.err.println(line);
				}				

			}			
		}

		/**
		 * Only delegates to the base class; nothing is buffered across map calls, so there is
		 * nothing to flush.
		 */
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}		
	}
	
	/**
	 * Receives every label record written for one outer-and-inner URL pair, from all mappers, and
	 * writes a single line for that pair.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text>
	{
		protected void reduce(Text key,Iterable<Text> values,Context context) 
				throws IOException, InterruptedException 
		{	
			// Builds the joined value; each value is followed by a tab, so the result always ends
			// in a trailing tab.
			StringBuilder sb = new StringBuilder();
			// Hadoop does not sort values inside a key here, so the order of labels in the joined
			// line is not fixed between runs.
			for(Text value : values)
			{				
				sb.append(value.toString());
				sb.append("\t");
			}			
			// With two values "T\tzhapian002" and "T\tzhapian007", the line written is the key, a
			// tab, then "T\tzhapian002\tT\tzhapian007\t". The title repeats once per matched rule.
			context.write(key, new Text(sb.toString()));			
		}	
	}
	
	
	/**
	 * Passes the Tool's exit status from run straight to the process exit code, so 0 means success
	 * and 2 means the job failed.
	 */
	public static void main(String args[]) throws Exception 
	{	
		int ret = ToolRunner.run(new GetBadWeixinUrlRulesWithPatterns_2(), args);
		System.exit(ret);
	}
	
	/**
	 * Expects the arguments as one or more input paths, then the output directory, then the
	 * reducer count. For example, "a b out 10" reads a and b, writes to out, and uses 10 reducers.
	 */
	public int run(String[] args) throws Exception 
	{
		// With fewer than three arguments, it prints usage and the arguments received, then exits
		// the JVM with status 1 without returning.
		if (args.length < 3) 
		{
		  System.out.println("./getBadWeiXinUrlWithPatterns <input> <output> <reducetasks> ");
		  System.out.println(Arrays.toString(args));
		  System.exit(1);
		}

		// All arguments except the last two are treated as input paths, so at least one input path
		// is always present once the length check passes.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) 
		{
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[(args.length - 2)];
		// Integer.parseInt throws NumberFormatException here if the last argument is not a number,
		// before any job is submitted.
		int numReduceTasks = Integer.parseInt(args[(args.length - 1)]);

		// This is the Configuration prepared by ToolRunner, which already includes any generic
		// options it parsed from the command line.
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("getBadWeiXinUrlWithRules");
		// Lets Hadoop find the jar that holds this class, so the nested mapper and reducer classes
		// ship to the task nodes.
		job.setJarByClass(GetBadWeixinUrlRulesWithPatterns_2.class);

		job.setMapperClass(ParseMapper.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		// The count of reduce tasks sets how many output part files are written, one per reducer,
		// each holding a disjoint set of URL pairs.
		job.setNumReduceTasks(numReduceTasks);

		// These older property names turn on output compression for the job's final output.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		// The codec is named by class, so the LZO codec library must be loadable by the tasks at
		// runtime.
		job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));
		// Blocks until the job finishes and prints progress along the way because the argument is
		// true; the boolean result is then turned into the exit status.
		boolean success = job.waitForCompletion(true);
		return (success ? 0 : 2);
	}
}
