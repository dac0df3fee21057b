/*
 * Tags article rows with the labels of the keyword and threshold rules they match, as a Hadoop
 * MapReduce job. A line with at least 47 tab-separated precomputed columns is copied into mapper
 * fields, and then rules1, rules2 and rules3 run in that order. Each rule whose test holds writes
 * one record keyed by inner_url, whose value is the title, a colon and the rule's label, so one
 * line can yield no record or many. The reducer passes records through unchanged, so the output is
 * the matches grouped by inner_url. run reads the input paths, output path and reduce count from
 * its arguments and compresses the output.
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
 * Implements Tool so that ToolRunner, called from main, first moves generic Hadoop options such as
 * -D key=value into the Configuration that getConf returns. It then calls run with only the
 * remaining arguments, so run sees just input paths, output path and reduce count.
 */
public class GetBadWeixinUrlRulesWithPatterns_online extends Configured
	implements Tool {
	
	/**
	 * Hadoop creates one instance per map task and calls map once per line from a single thread.
	 * That is why map can fill the instance fields and the three rule methods can read them
	 * without parameters. The input key is not used; under the default text input format, which
	 * run leaves in place, it is the line's offset.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

        // Values of the current line that map sets and the rules read. They are fields, not locals of
        // map, because the rules are split over rules1..rules3: one method would pass the JVM's
        // 64 KB code limit.
        private String outer_url, inner_url, open_id, title, title_length, content_html_length, stuffing,
            spamContent, content, content_length, special_chars_in_title, content_start_with_title,
            html_code, all_content_transparent, title_sex_ratio, contains_gif, contains_video,
            title_length_diff, title_contains_qq, title_contains_weixin, title_contains_phonenumber,
            title_contains_fzzphonenumber, title_contains_mobilephonenumber, content_contains_qq,
            content_contains_weixin, content_contains_phonenumber, content_contains_fzzphonenumber,
            content_contains_mobilephonenumber, bet_char_title_times, bet_char_content_times, nickname,
            username, signature, title_substring, title_substring_length, title_substring_count,
            ChineseTitle_length, content_substring, content_substring_length, content_substring_count,
            charContent_length, content_url_count, ChineseContent_length, img_url, uniq_img_url,
            uniq_content, prefix_contain_url_number, regexp, reduce_key, reduce_val, dubo_html_style,
            dubo_html_style2;

        /**
         * Left empty: no per-task resource is opened, and the two style literals the rules need
         * are assigned inside map for each line instead.
         */
        @Override
        protected void setup(Context context) throws IOException,
            InterruptedException {
        }

        /**
         * Decodes the line, splits it into columns and, when there are enough columns, fills every
         * field and runs the three rule parts. Lines with too few columns produce nothing and are
         * not logged. All output comes from context.write calls inside the rule methods, never
         * from map itself.
         */
        @Override
        protected void map(Object key, Text value, Context context)
            throws IOException, InterruptedException {
	// Text.getBytes returns the backing array, which can be longer than the current line when the
	// Text object is reused for a shorter line after a longer one. Passing getLength limits
	// decoding to the valid bytes, so no stale bytes from an earlier line reach the last column.
	String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
           
            // String.split on a literal tab keeps empty inner columns as empty strings but drops
            // trailing empty ones. For example, a row of 47 columns whose last two are empty gives
            // 45 items, fails the length check below and runs no rules. An empty inner numeric
            // column instead reaches Integer.parseInt and throws.
            String[] items = line.split("\t");
            
	    // Literal inline-style text compared with String.contains against the html_code column,
	    // used by rule 20161014_16_2. It must match the stored HTML character for character,
	    // including the &#39; entities and the spacing.
	    dubo_html_style = "color: rgb(51, 51, 51); font-family: arial, &#39;pingfang" + 
						                    " sc&#39;, stheiti, simsun, sans-serif; font-size: 14px;" + 
						                    " line-height: 29px; widows: 1; background-color: rgb(255, 255, 255);";

	    // Second literal for String.contains on html_code, read by a later rule in rules3. The two
	    // concatenated pieces join with two spaces before background-color, so the stored HTML
	    // needs that double space to match. Because the text stops after the second colour
	    // component, any stored value that continues past that point still matches.
	    dubo_html_style2 = "font-family: simsun; line-height: 24px; text-indent: 48px; " + 
			                                 " background-color: rgb(255, 255";

            
            // Guards every index read below: with 47 or more items all reads up to index 46 are in
            // range, and items past index 46 are ignored. Shorter rows are skipped silently and
            // the fields keep the previous row's values. No rule reads those values until the next
            // valid row overwrites them all.
            if(items.length >= 47) {
            	//读取所有字段
            	outer_url = items[0];
            	inner_url = items[1];
            	open_id = items[2];
            	title = items[3];
            	title_length = items[4];
            	content_html_length = items[5];
		// stuffing, spamContent and the other 0/1 columns stay as text, and rules test them in
		// three ways: equals("1"), contains("1") and Integer.parseInt(...) == 1. These agree for 1
		// and 0 but differ elsewhere: text 01 passes only the parse test, and text 11 passes only
		// contains.
		stuffing = items[6];
		spamContent = items[7];
        	content = items[8];
		content_length = items[9];
		special_chars_in_title = items[10];
		content_start_with_title = items[11];
		html_code = items[12];
		all_content_transparent = items[13];
		// title_sex_ratio is parsed with Double.parseDouble and compared with 0.2, 0.77 or 0.9
		// using >=, so exactly 0.77 passes the middle bound. Text NaN parses but fails every
		// comparison, while empty text throws and ends the row's remaining rules.
		title_sex_ratio = items[14];
        	contains_gif = items[15];
        	contains_video = items[16];
		title_length_diff = items[17];
		title_contains_qq = items[18];
		title_contains_weixin = items[19];
		title_contains_phonenumber = items[20];
		title_contains_fzzphonenumber = items[21];
		title_contains_mobilephonenumber = items[22];
		// Count stored as text. Most rules parse it as a number, while a few use equals("1") on the
		// raw string, which accepts exactly one.
		content_contains_qq = items[23];
		content_contains_weixin = items[24];
		content_contains_phonenumber = items[25];
		content_contains_fzzphonenumber = items[26];
		content_contains_mobilephonenumber = items[27];
		bet_char_title_times = items[28];
		bet_char_content_times = items[29];
		nickname = items[30];
		username = items[31];
		signature = items[32];
		title_substring = items[33];
		title_substring_length = items[34];
		title_substring_count = items[35];
		// ChineseTitle_length, content_substring_length and ChineseContent_length are counts
		// separate from title_length and content_length, and each rule chooses its own. A bound of
		// 10 on ChineseTitle_length therefore does not limit the full title length.
		ChineseTitle_length = items[36];
		content_substring = items[37];
		content_substring_length = items[38];
		content_substring_count = items[39];
		charContent_length = items[40];
		// content_url_count is parsed as an int wherever it is read. The rules that use it all
		// require at least one URL, often together with single characters that may sit anywhere in
		// the content.
		content_url_count = items[41];
		ChineseContent_length = items[42];
		img_url = items[43];
		uniq_img_url = items[44];
		uniq_content = items[45];
		// prefix_contain_url_number is parsed as an int and compared in rules3 with several
		// bounds: greater than 2, at least 5, at least 7 or exactly 8. A value of 8 meets all
		// four, while 6 meets only the first two.
		prefix_contain_url_number = items[46];
		// Reset for each row, so no label or keyword from the previous row is held before the
		// first rule sets them again. Each rule also clears reduce_key and reduce_val itself
		// before its test.
		regexp = "";
		reduce_key = "";
		reduce_val = "";
			  		
            	//根据title、content的特征初步识别，每条命中的规则输出一条记录
            	try{
            		// The three parts always run in this order and share one try block. An
            		// exception anywhere stops the remaining rules for this row, and one from
            		// rules1 skips all of rules2 and rules3. Records already written by earlier
            		// rules stay in the output.
            		rules1(context);
            		// rules2 starts only after rules1 returns normally. A row whose count columns
            		// fail to parse early in rules1 is therefore never tested against the mostly
            		// keyword-only rules of rules2.
            		rules2(context);
            		// rules3 holds the threshold rules on the flag, ratio and length columns as
            		// well as later keyword rules. It runs last, so it sees a row only when
            		// neither rules1 nor rules2 raised anything.
            		rules3(context);
					}catch(Exception e) {
						// Catches any Exception from the rule parts, such as a
						// NumberFormatException from Integer.parseInt on empty or non-numeric
						// count text, or from Double.parseDouble on the ratio. A failing
						// context.write is caught here as well. The raw row goes to the task's
						// standard error, and the exception and the rule that raised it are not
						// recorded.
						System.err.println(line);
					}          	
           }

          
        }

        /**
         * Rules, part 1 of 3, in source order (see map).
         */
        private void rules1(Context context) throws IOException, InterruptedException {
            		
            		//标题含有“解锁”，内容含有“破解”，正文qq个数不少于2
            		reduce_key="";
                	// Every rule has the same shape: clear reduce_key and reduce_val, test, and on
                	// success set the key to inner_url and the value to the title, a colon and a
                	// label, then write. The && chain runs left to right and stops at the first
                	// false term, so a parse failure in a later term occurs only for rows that
                	// passed the earlier terms.
                	reduce_val = "";
					// regexp only holds the title keyword for the contains call below.
					// String.contains matches it as literal text, so no pattern syntax applies.
					regexp = "解锁";
                	// This first group shares the guard content_contains_qq >= 2,
                	// title_substring_length >= 2 and title_substring_count >= 2. Counts 3, 2 and
                	// 2 pass the guard, and the row then needs both keywords. A
                	// content_contains_qq of 1 fails at once, and the other two columns are never
                	// parsed for this rule.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2 
                			&& title.contains(regexp)  && content.contains("破解")) {
                		reduce_key = inner_url;
                		// Labels in this group share one prefix and add an underscore suffix per
                		// rule, so the rule that fired can be told apart while the family stays
                		// visible. The value keeps the full title before the colon. A title may
                		// itself contain colons, so a reader of the output has to take the label
                		// after the last colon.
                		reduce_val = title + ":" + "zhapian001" + "_jiesuo";
                		// The key is inner_url, not outer_url, so every record for a row, and for
                		// any other row with the same inner_url, meets in one reduce call.
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}
                	
                	
                	                  //标题含有“定位”，内容含有“卫星”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "定位";
                	// The three rules with this title keyword differ only in the content keyword,
                	// and each has its own suffix. A row whose content holds two of those content
                	// keywords gets two records with different labels.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp) && content.contains("卫星")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_dingwei1";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题含有“定位”，内容含有“团队”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "定位";
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp) && content.contains("团队")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_dingwei2";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


                	
			     //标题含有“定位”，内容含有“黑客”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "定位";
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp) && content.contains("黑客")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_dingwei3";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	


			     //标题含有“刷单”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "刷单";
                	// Unlike its neighbours, this rule checks no content keyword: the title
                	// keyword and the shared count guard decide it alone.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
                			&& Integer.parseInt(title_substring_count) >= 2 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_shuadan";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题含有“咨询”，内容含有“治疗”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "咨询";
                	// Needs one title and one content keyword after the guard. A title with the
                	// keyword but content lacking the second word writes nothing.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp) && content.contains("治疗")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_zixun";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“打胎药”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "打胎药";
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_dataiyao";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“网警”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "网警";
                	// Title-only rule under the shared guard. For rows whose content_contains_qq
                	// is at least 2, the other two guard columns must parse, or the exception ends
                	// the row's remaining rules.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp) ) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_wangjing";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“高仿”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	regexp = "高仿";
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2 
                			&& title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_gaofang";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“苹果”，“报价”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	// Both title keywords must appear, but each contains call is independent, so
                	// they may come in either order and far apart.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
                			&& Integer.parseInt(title_substring_count) >= 2 && title.contains("苹果") && title.contains("报价")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_baojia";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}					

			     //标题含有“黑客”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	// Title-only rule. Its keyword is also a content keyword in an earlier rule of
                	// this group, and both can fire for one row.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains("黑客")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_heike";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“客服”和fzz电话号码，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	// Tests one phone-number column of the title here and another in the next
                	// rule. Both are parsed and need at least one, so a title holding both kinds
                	// earns both labels.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains("客服") && Integer.parseInt(title_contains_fzzphonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_kefu1";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“客服”和电话号码，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains("客服") && Integer.parseInt(title_contains_phonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_kefu2";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“客服”，“包养”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
				regexp = "客服";
                	// This rule and the next need two title keywords at once. A title holding only
                	// the first fails both, even when it passes the count guard.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains(regexp) && title.contains("包养")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_kefu3";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“客服”，“淘宝”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                 			&& title.contains("客服") && title.contains("淘宝")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_kefu4";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有“微信客服”，内容含有“人工”，正文qq个数不少于2
                	reduce_key="";
                	reduce_val = "";
                	// Uses a four-character title literal, so a title with the same words
                	// separated by a space or another character does not match.
                	if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2 && Integer.parseInt(title_substring_count) >= 2
                			&& title.contains("微信客服") && content.contains("人工")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian001" + "_kefu5";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //正文微信号个数多，且中文标题短
                	reduce_key="";
                	reduce_val = "";
                	// No count guard here: only content_contains_weixin and ChineseTitle_length
                	// matter, and both bounds are inclusive. Example: 150 ids with a 10-character
                	// title pass; 149 ids or an 11-character title fail.
                	if (Integer.parseInt(content_contains_weixin) >= 150 && Integer.parseInt(ChineseTitle_length) <= 10) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiu001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					 //标题短，正文短且含链接，正文含复制、看
                	reduce_key="";
                	reduce_val = "";
                	// Single-character tests find each character anywhere and in any order, so
                	// content holding them in separate words still passes. Bounds are inclusive:
                	// title_length 25 and content_length 400 pass, and content_url_count must be
                	// at least one.
                	if (Integer.parseInt(title_length) <= 25 && Integer.parseInt(content_length) <= 400 && Integer.parseInt(content_url_count) >= 1
                			&& content.contains("复") && content.contains("制") && content.contains("看")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "seqing001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					 //标题短，正文短且含链接，正文含复制、浏览、资源
                	reduce_key="";
                	reduce_val = "";
                	// Same bounds as the rule above with whole-word keywords and the same label. A
                	// row meeting both rules gets two identical records, and the reducer keeps
                	// both.
                	if (Integer.parseInt(title_length) <= 25 && Integer.parseInt(content_length) <= 400 && Integer.parseInt(content_url_count) >= 1
                			&& content.contains("复制") && content.contains("浏览") && content.contains("资源")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "seqing001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					 //标题短，正文短且含链接，正文含复制、打开
                	reduce_key="";
                	reduce_val = "";
                	// Third rule under this label with the same bounds, this time with four single
                	// characters. A row meeting all three rules yields three identical records for
                	// its inner_url.
                	if (Integer.parseInt(title_length) <= 25 && Integer.parseInt(content_length) <= 400 && Integer.parseInt(content_url_count) >= 1
                			&& content.contains("复") && content.contains("制") && content.contains("打") && content.contains("开")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "seqing001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题含微信号，正文子串长，中文正文短，正文含“观看”
                	reduce_key="";
                	reduce_val = "";
                	regexp = "观看";
                	// Needs at least one id in the title, content_substring_length of at least 40,
                	// and ChineseContent_length strictly below 100, so 99 passes and 100 fails.
                	// The next two rules repeat these bounds with other content keywords and their
                	// own suffixes.
                	if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_substring_length) >= 40 && Integer.parseInt(ChineseContent_length) < 100
                			&& content.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiu002" + "_guankan";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含微信号，正文子串长，中文正文短，正文含“关注”
                	reduce_key="";
                	reduce_val = "";
                	regexp = "关注";
                	if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_substring_length) >= 40 && Integer.parseInt(ChineseContent_length) < 100
                			&& content.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiu002" + "_guanzhu";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含微信号，正文子串长，中文正文短，正文含“视频”
                	reduce_key="";
                	reduce_val = "";
                	regexp = "视频";
                	if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_substring_length) >= 40 && Integer.parseInt(ChineseContent_length) < 100
                			&& content.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiu002" + "_shipin";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					//中文标题小于等于15，正文短且为spam，标题包含特殊符号^
                	reduce_key="";
                	reduce_val = "";
                	// The caret is matched by String.contains as a literal character, not as a
                	// start-of-text anchor, so the title must actually contain it.
                	regexp = "^";
                	// spamContent is parsed here and compared with 1, so text 01 passes this test
                	// but fails the equals("1") form used in rules3. The other bounds are
                	// ChineseTitle_length up to 15, content_length up to 85 and at least one
                	// special title character.
                	if (Integer.parseInt(ChineseTitle_length) <= 15 && Integer.parseInt(content_length) <= 85 && Integer.parseInt(spamContent) == 1
                			&& Integer.parseInt(special_chars_in_title) >= 1 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "seqing002" + "_1";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					//中文标题小于等于15，正文短且为spam，标题包含特殊符号Ⓜ
                	reduce_key="";
                	reduce_val = "";
                	// Same test with another single symbol character in the title and suffix _2.
                	// The two rules are told apart only by which symbol the title holds.
                	regexp = "Ⓜ";
                	if (Integer.parseInt(ChineseTitle_length) <= 15 && Integer.parseInt(content_length) <= 85 && Integer.parseInt(spamContent) == 1
                			&& Integer.parseInt(special_chars_in_title) >= 1 && title.contains(regexp)) 
                	{
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "seqing002" + "_2";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					 //标题包含微信号，正文微信号个数不少于48，正文为spam
                	reduce_key="";
                	reduce_val = "";
                	// Both id counts are parsed: at least one in the title and at least 48 in the
                	// content, with spamContent equal to 1 as an int.
                	if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_contains_weixin) >= 48 && Integer.parseInt(spamContent) == 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiu004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题包含电话号码，正文电话号码不少于2个且包含客服
                	reduce_key="";
                	reduce_val = "";
                	// Needs at least one phone number in the title, at least two in the content
                	// and a content keyword. A single number in the content is not enough.
                	if (Integer.parseInt(title_contains_phonenumber) >= 1 && Integer.parseInt(content_contains_phonenumber) >= 2 && content.contains("客服")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

        			//标题包含qq同时内容包含另外最少2个qq,咨询，火车票
                	reduce_key="";
                	reduce_val = "";
                	// This rule and the next two share the guard title_contains_qq >= 1 and
                	// content_contains_qq >= 2 plus one content keyword. They differ in the title
                	// keyword, which picks the suffix.
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("咨询") && title.contains("火车票")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian003" + "_1";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题包含qq同时内容包含另外最少2个qq,咨询，飞机票
                	reduce_key="";
                	reduce_val = "";
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("咨询") && title.contains("飞机票")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian003" + "_2";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题包含qq同时内容包含另外最少2个qq,咨询，支付宝
                	reduce_key="";
                	reduce_val = "";
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("咨询") && title.contains("支付宝")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian003" + "_3";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	
	
	    		//标题包含qq同时内容包含另外最少2个qq,实实在在的高手
                	reduce_key="";
                	reduce_val = "";
                	// Keeps the same two count tests but matches a long fixed content phrase
                	// instead of a title keyword.
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("实实在在的高手")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题包含qq同时内容包含另外最少2个qq,包含团队，专业，业务，短文本
                	reduce_key="";
                	reduce_val = "";
                	// The nested if works like one longer && chain. content_length is parsed only
                	// when both inner content keywords are present, and it must be strictly below
                	// 400.
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("团队")) {
	        			if (content.contains("专业") && content.contains("业务") && Integer.parseInt(content_length) < 400) {
	        				reduce_key = inner_url;
	                		reduce_val = title + ":" + "zhapian005";
	                		context.write(new Text(reduce_key), new Text(reduce_val));
                    	}
                	}

			     //标题包含qq同时内容包含另外最少2个qq,店主报价，且字数多于5个字
                	reduce_key="";
                	reduce_val = "";
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("店主")) {
                		// ChineseTitle_length must be strictly above 5, so a 6-character title
                		// passes and a 5-character one fails. It is parsed only after both content
                		// keywords are found.
                		if (content.contains("报价") && Integer.parseInt(ChineseTitle_length) > 5) {
                			reduce_key = inner_url;
		                	reduce_val = title + ":" + "zhapian006";
		                	context.write(new Text(reduce_key), new Text(reduce_val));
                    	}
                	}

			     //标题包含qq同时内容包含另外最少2个qq,内容包含网警
                	reduce_key="";
                	reduce_val = "";
                	// Only a content keyword on top of the two count tests. The next rule uses
                	// another content keyword with its own label, so content holding both gets two
                	// records.
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("网警")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian007";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题包含qq同时内容包含另外最少2个qq,内容包含网络警察
                	reduce_key="";
                	reduce_val = "";
                	if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2 && content.contains("网络警察")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian008";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题含有被骗，内容含有qq和接警Q
                	reduce_key="";
                	reduce_val = "";
                	// Needs a title keyword, at least one parsed content id and a content literal.
                	// The next rule reuses this label with a different, title-only test.
                	if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("接警Q")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian009";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：被骗+網警
                	reduce_key="";
                	reduce_val = "";
                	// Same label as the rule above but a purely title-based test, so a row meeting
                	// both gets two identical records.
                	if (title.contains("被骗") && title.contains("網警")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian009";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：被骗+網警
                	reduce_key="";
                	reduce_val = "";
                	// Same test as the rule above under another label. Every title that matches
                	// one matches the other and yields two records with different labels.
                	if (title.contains("被骗") && title.contains("網警")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian010";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					 //标题：被騙+網警
                	reduce_key="";
                	reduce_val = "";
                	// Same idea with the traditional form of the first title keyword. contains
                	// compares exact characters, so simplified and traditional spellings need
                	// separate rules.
                	if (title.contains("被騙") && title.contains("網警")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian011";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：被騙+接警
                	reduce_key="";
                	reduce_val = "";
                	// Traditional first keyword with a different second keyword and its own label.
                	if (title.contains("被騙") && title.contains("接警")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian012";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+进度+查询，正文短
                	reduce_key="";
                	reduce_val = "";
                	// This rule and the next three cover each mix of simplified and traditional
                	// forms for two title keywords, each with its own label. A title holding only
                	// one form of each word matches exactly one of the four. content_length must
                	// be at most 30.
                	if (title.contains("信用卡") && title.contains("进度") && title.contains("查询") && Integer.parseInt(content_length) <= 30) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian013";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+進度+查询，正文短
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title.contains("進度") && title.contains("查询") && Integer.parseInt(content_length) <= 30) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian014";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+进度+查詢，正文短
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title.contains("进度") && title.contains("查詢") && Integer.parseInt(content_length) <= 30) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian015";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}
					 //标题：信用卡+進度+查詢，正文短
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title.contains("進度") && title.contains("查詢") && Integer.parseInt(content_length) <= 30) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian016";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+进度+查询，正文：客服+電話
                	reduce_key="";
                	reduce_val = "";
                	// The next four rules repeat the same four mixes of title forms with a content
                	// test instead: two content keywords and content_length of at most 140. A row
                	// matching one of the four rules above can match one of these as well and get
                	// a second record.
                	if (title.contains("信用卡") && title.contains("进度") && title.contains("查询") 
			&& content.contains("客服") && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian017";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+進度+查询，正文：客服+電話
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title.contains("進度") && title.contains("查询") 
			&& content.contains("客服") && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian018";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+进度+查詢，正文：客服+電話
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title.contains("进度") && title.contains("查詢") 
			&& content.contains("客服") && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian019";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：信用卡+進度+查詢，正文：客服+電話
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title.contains("進度") && title.contains("查詢") 
			&& content.contains("客服") && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian020";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：查 + 聊天记录+正文：微信1
                	reduce_key="";
                	reduce_val = "";
                	// Parses the count numerically, so any count ≥ 1 passes.
                	if (title.contains("查") && title.contains("聊天记录") && Integer.parseInt(content_contains_weixin) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian021";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	

			     //标题：查 + 聊天记录+正文：QQ1
                	reduce_key="";
                	reduce_val = "";
                	// Same numeric test on the QQ count. Shares the label zhapian022 with the
                	// next rule.
                	if (title.contains("查") && title.contains("聊天记录") && Integer.parseInt(content_contains_qq) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian022";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：手机+定位，正文：推荐+专业+QQ1
                	reduce_key="";
                	reduce_val = "";
                	// Needs two title keywords, at least one content id and two content keywords.
                	// It shares its label with the rule above, so the label alone does not tell
                	// which of the two matched.
                	if (title.contains("手机") && title.contains("定位") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("推荐") && content.contains("专业")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian022";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	

			     //标题：奔跑吧兄弟+正文：领奬手续＋王经理 ＋电话
                	reduce_key="";
                	reduce_val = "";
                	// content_contains_phonenumber is parsed and must be at least one. Both
                	// content literals must appear exactly as written, character for character.
                	if (title.contains("奔跑吧兄弟") && content.contains("领奬手续") && content.contains("王经理") && Integer.parseInt(content_contains_phonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian023";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //正文：网警+业务办理＋qq
                	reduce_key="";
                	reduce_val = "";
                	// Only content is tested here: two content keywords and at least one parsed
                	// content id.
                	if (content.contains("网警") && content.contains("业务办理") && Integer.parseInt(content_contains_qq) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian024";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：奔 跑 吧 兄 弟 + 真的吗
                	reduce_key="";
                	reduce_val = "";
                	// The spaced keyword is its own literal, since contains does not skip spaces.
                	// The unspaced title rules do not cover it, and this rule does not cover
                	// unspaced titles.
                	if (title.contains("奔 跑 吧 兄 弟") && title.contains("真的吗")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhapian025";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：祛斑， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "祛斑";
                	// The rules that follow with the spam001 prefix share a guard:
                	// title_substring_count at least 3, content_contains_qq at least 2 and
                	// title_length at least 25, then one title keyword that picks the suffix.
                	// Example: counts 3 and 2 with a 25-character title pass the guard; a
                	// 24-character title fails.
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_quban";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：减肥， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "减肥";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_jianfei";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：高仿， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "高仿";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_gaofang";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：网店， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "网店";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_wangdian";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：丰胸， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "丰胸";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_fengxiong";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：癫痫， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "癫痫";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_dianxian";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：兼职， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "兼职";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_jianzhi";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：瘦身汤， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "瘦身汤";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_shoushentang";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：快瘦汤， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "快瘦汤";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_kuaishoutang";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}
			
               //标题：祛疤， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "祛疤";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_quba";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：母猪疯， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "母猪疯";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_muzhufeng";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：脑瘫， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "脑瘫";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_naotan";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：热能裤， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "热能裤";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_renengku";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：痔疮， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "痔疮";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_zhichuang";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

               //标题：微商， ＋标题中出现３次以上的子串，正文ＱＱ大于１个
                	reduce_key="";
                	reduce_val = "";
                	regexp = "微商";
                	if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_length) >= 25 && title.contains(regexp)) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001" + "_weishang";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

                //标题：短，正文：货到付款， ＋下单＋阅读原文
                	reduce_key="";
                	reduce_val = "";
                	// Title length at most 20 and three content keywords. The label spam003 is
                	// written later in rules1 by a different test, so it does not single out this
                	// rule.
                	if (Integer.parseInt(title_length) <= 20
                			&& content.contains("货到付款")
                			&& content.contains("下单")
                			&& content.contains("阅读原文")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：短，正文：pk10/赛车
                	reduce_key="";
                	reduce_val = "";
                	// pk10 is matched case-sensitively, so content writing PK10 fails this rule.
                	// The title must be at most 20 characters and content_contains_qq at least
                	// one.
                	if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
                			&& content.contains("pk10")
                			&& content.contains("赛车")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dubo001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：短且含时▌时▌彩
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword test plus title_length at most 20 and at least one parsed
                	// content id. The keyword contains a separator symbol and must appear exactly
                	// so.
                	if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
                			&& title.contains("时▌时▌彩")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dubo002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：短，正文：联系我, pk10
                	reduce_key="";
                	reduce_val = "";
                	// No count test: a short title and two content keywords are enough.
                	if (Integer.parseInt(title_length) <= 20
                			&& content.contains("联系我")
                			&& content.contains("pk10")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dubo003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：短且含时时i彩
                	reduce_key="";
                	reduce_val = "";
                	// A variant of the earlier title keyword with a different separator character,
                	// told apart by its own label.
                	if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
                			&& title.contains("时时i彩")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dubo004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：短，正文：qq，时时彩
                	reduce_key="";
                	reduce_val = "";
                	// Tests the literal QQ in the content as well as the parsed count. contains is
                	// case-sensitive, so content writing that literal in lower case fails even
                	// when the count is positive.
                	if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
                			&& content.contains("QQ")
                			&& content.contains("时时彩")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dubo005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

					 //标题：癫痫， ＋标题，QQ
                	reduce_key="";
                	reduce_val = "";
				
				regexp  = "癫痫";
                	// title_contains_qq is tested as text: contains("1") accepts any count whose
                	// text has the digit 1, such as 1, 10 or 21, and rejects 2 or 3. The rules
                	// below that use contains("1") on a count column behave the same way.
                	if (title.contains(regexp) && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：羊角风， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("羊角风") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：羊癫疯， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("羊癫疯") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：癫痫， ＋标题，fzz电话
                	reduce_key="";
                	reduce_val = "";
                	// Same text test on title_contains_fzzphonenumber: a count of 2 fails, while 1
                	// or 12 passes.
                	if (title.contains("癫痫") && title_contains_fzzphonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：羊角风， ＋标题，fzz电话
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("羊角风") && title_contains_fzzphonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：羊癫疯， ＋标题，fzz电话
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("羊癫疯") && title_contains_fzzphonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian006";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：癫痫， ＋正文，fzz电话
                	reduce_key="";
                	reduce_val = "";
                	// Here the count is parsed instead, so any value of one or more passes. This
                	// differs from the contains("1") rules just above, where a count of 2 fails.
                	if (title.contains("癫痫") && Integer.parseInt(content_contains_fzzphonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian007";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：癫痫， ＋正文，qq
                	reduce_key="";
                	reduce_val = "";
                	// Same title keyword with at least one parsed content id. A row can also fire
                	// the content-phone rule above and the text-based title rules, collecting
                	// several labels.
                	if (title.contains("癫痫") && Integer.parseInt(content_contains_qq) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dianxian008";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：脑瘫， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("脑瘫") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "naotan001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：脑瘫， ＋标题，fzz电话
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("脑瘫") && title_contains_fzzphonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "naotan002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：妇科， ＋标题：咨询，＋正文：fzz电话
                	reduce_key="";
                	reduce_val = "";
                	// Two title keywords plus a parsed content fzz phone count of at least one.
                	if (title.contains("妇科") && title.contains("咨询") && Integer.parseInt(content_contains_fzzphonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "fuke001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：解锁， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	// This rule and the next share the same test under different labels, so a
                	// matching title always yields both records. The two rules after them do the
                	// same for the traditional form of the keyword.
                	if (title.contains("解锁") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "jiesuo001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：解锁， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("解锁") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "jiesuo002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：解鎖， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("解鎖") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "jiesuo003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：解鎖， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("解鎖") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "jiesuo004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：聊天记录， ＋标题，qq
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword with the contains("1") text test on title_contains_qq.
                	if (title.contains("聊天记录") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "liaotian001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：私家侦探， ＋标题，手机
                	reduce_key="";
                	reduce_val = "";
                	// Uses the mobile-number column of the title with the contains("1") text test.
                	if (title.contains("私家侦探") && title_contains_mobilephonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "sijiazhentan001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

			     //标题：手机， ＋标题：定位，＋qq
                	reduce_key="";
                	reduce_val = "";
                	// Two title keywords with the text test on title_contains_qq. The next rule
                	// keeps the keywords and needs at least one parsed content id instead, so both
                	// can fire for one row.
                	if (title.contains("手机") && title.contains("定位") && title_contains_qq.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dingwei001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			     //标题：手机， ＋标题：定位，＋正文微信
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("手机") && title.contains("定位") && Integer.parseInt(content_contains_weixin) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "dingwei002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


			     //标题：奔跑吧兄弟＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	// Several pairs follow one pattern from here. First comes a title keyword with
                	// contains("1") on title_contains_phonenumber, then the same keyword with at
                	// least one parsed content phone number and often two content keywords.
                	if (title.contains("奔跑吧兄弟") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiongdi001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


			     //标题：奔跑吧兄弟，正文：电话号码＋幸运＋颁奖
                	reduce_key="";
                	reduce_val = "";
                	// A parsed content phone count of at least one plus two content keywords; the
                	// title rule above may fire on the same row.
                	if (title.contains("奔跑吧兄弟") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("颁奖")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiongdi002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		   //标题：出彩中国人＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("出彩中国人") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhongguoren001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		  //标题：出彩中国人，正文：电话号码＋幸运＋颁奖
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("出彩中国人") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("颁奖")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhongguoren002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		  //标题：出彩中國人＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("出彩中國人") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhongguoren003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}
		
		  //标题：出彩中國人，正文：电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("出彩中國人") && Integer.parseInt(content_contains_phonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhongguoren004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		  //标题：出彩中国人，正文以标题开头且长度与标题相近
                	reduce_key="";
                	reduce_val = "";
                	// content_start_with_title must equal 1 as text, and the content may be at
                	// most 5 characters longer than the title. Example: content_length 30 and
                	// title_length 27 give 3 and pass; 33 and 27 give 6 and fail. Content shorter
                	// than the title gives a negative difference and passes.
                	if (title.contains("出彩中国人") && content_start_with_title.equals("1") && Integer.parseInt(content_length) - Integer.parseInt(title_length) <= 5) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhongguoren005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


		  //标题：出彩中國人，正文以标题开头且长度与标题相近
                	reduce_key="";
                	reduce_val = "";
                	// Same test with the traditional form of the title keyword.
                	if (title.contains("出彩中國人") && content_start_with_title.equals("1") && Integer.parseInt(content_length) - Integer.parseInt(title_length) <= 5) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "zhongguoren006";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		   //标题：中国好声音＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("中国好声音") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "haoshengyin001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


		  //标题：中国好声音，正文：电话号码＋幸运＋颁奖
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("颁奖")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "haoshengyin002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}
	
		   //标题：中國好聲音＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("中國好聲音") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "haoshengyin003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


		  //标题：中國好聲音，正文：电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("中國好聲音") && Integer.parseInt(content_contains_phonenumber) >= 1) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "haoshengyin004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		  //标题：中国好声音，正文：电话号码＋幸运＋领奖
                	reduce_key="";
                	reduce_val = "";
                	// Like the earlier rule for this title keyword but with another content
                	// keyword. A row holding both content keywords and a phone number gets both
                	// labels.
                	if (title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("领奖")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "haoshengyin005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		  //标题：中国好声音，正文：电话号码＋幸 运＋颁 发
                	reduce_key="";
                	reduce_val = "";
                	// The content literals have spaces between their characters and must match
                	// with the spaces. Content without the spaces fails here but may match the
                	// rules above.
                	if (title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸 运") && content.contains("颁 发")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "haoshengyin006";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

		  //标题：被骗＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword with the contains("1") phone test. The rules after it pair
                	// title keywords with a parsed content count and a content phrase.
                	if (title.contains("被骗") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


		  //标题：被骗，正文：qq＋反欺诈中心
                	reduce_key="";
                	reduce_val = "";
                	// Needs at least one parsed content id and one content phrase. The next rule
                	// changes only the phrase.
                	if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("反欺诈中心")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			  //标题：被骗，正文：qq＋网络举报
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网络举报")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			  //标题：网警，正文：qq＋反欺诈中心
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("网警") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("反欺诈中心")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			  //标题：网警，正文：电话号码＋反欺诈中心
                	reduce_key="";
                	reduce_val = "";
                	// Same title keyword as the rule above, with the parsed phone count instead of
                	// the id count.
                	if (title.contains("网警") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("反欺诈中心")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			  //标题：网警，正文：电话号码＋网警提示＋追回
                	reduce_key="";
                	reduce_val = "";
                	// Needs two content phrases and at least one parsed content phone number.
                	if (title.contains("网警") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("网警提示") && content.contains("追回")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian006";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			  //标题：被骗，正文：qq＋网络警官
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网络警官")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "beipian007";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			   //标题：人工客服，正文：电话号码
                	reduce_key="";
                	reduce_val = "";
                	// Four-character title literal and at least one parsed content phone number.
                	if (title.contains("人工客服") && Integer.parseInt(content_contains_phonenumber) >= 1){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "kefu001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			   //标题：支付宝＋客服，正文：电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("支付宝") && title.contains("客服") && Integer.parseInt(content_contains_phonenumber) >= 1){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "kefu002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			   //标题：支付宝＋客服＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	// Title-side phone test by text. The rule above tests the same title keywords
                	// against the parsed content count, so both may fire.
                	if (title.contains("支付宝") && title.contains("客服") && title_contains_phonenumber.contains("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "kefu003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			   //标题：淘宝＋客服，正文：电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("淘宝") && title.contains("客服") && Integer.parseInt(content_contains_phonenumber) >= 1){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "kefu004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			   //标题：淘宝＋客服＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("淘宝") && title.contains("客服") && title_contains_phonenumber.contains("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "kefu005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			   //标题：兼职，正文：微信＋淘宝兼职＋咨询
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword, at least one parsed content id and two content phrases.
                	if (title.contains("兼职") && Integer.parseInt(content_contains_weixin) >= 1 && content.contains("淘宝兼职") && content.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "jianzhi001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


			   //标题：火车票＋退票＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	// This rule and the next three combine a ticket keyword with a second title
                	// keyword and need the contains("1") test on title_contains_phonenumber.
                	if (title.contains("火车票") && title.contains("退票") && title_contains_phonenumber.contains("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "tuipiao001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


			   //标题：火车票＋改签＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("火车票") && title.contains("改签") && title_contains_phonenumber.contains("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "tuipiao002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}



			   //标题：机票＋退票＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("机票") && title.contains("退票") && title_contains_phonenumber.contains("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "tuipiao003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


			   //标题：机票＋改签＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("机票") && title.contains("改签") && title_contains_phonenumber.contains("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "tuipiao004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}



			   //标题：羞羞＋微信，正文：微信
                	reduce_key="";
                	reduce_val = "";
                	// Needs a title keyword and at least one parsed id in both title and content.
                	if (title.contains("羞羞") && Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_contains_weixin) >= 1){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiuxiaoshipin001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


			   //标题：小视频＋微信，正文：微信＋二维码
                	reduce_key="";
                	reduce_val = "";
					regexp = "小视频";
                	// Needs the title keyword, ids in both title and content, and a content
                	// keyword.
                	if ((title.contains(regexp)) && Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_contains_weixin) >= 1 && content.contains("二维码")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "xiuxiuxiaoshipin002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		 //标题：彩票中奖、正文：货到付款
                	reduce_key="";
                	reduce_val = "";
                	// Keyword-only rule. Its label spam001 is also the prefix of the guarded rules
                	// earlier, where it carries an underscore suffix.
                	if (title.contains("彩票中奖") && content.contains("货到付款")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

        		 //标题：减肥、标题长度40以上、正文包含微信号
                	reduce_key="";
                	reduce_val = "";
                	// Uses title.length(), the Java string length in UTF-16 units, rather than the
                	// title_length column, so a character outside the Basic Multilingual Plane
                	// counts as two. At least 40 is required, along with one parsed content id.
                	if (title.contains("减肥") && title.length() >= 40 && Integer.parseInt(content_contains_weixin) >= 1){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		 //标题：丰胸、文章标题不少于４０个字、正文包括（加、微信）
                	reduce_key="";
                	reduce_val = "";
                	// The single-character content test is met by that character anywhere, even
                	// inside an unrelated word. title_length must be at least 40 as a parsed int.
                	if (title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("加") && content.contains("微信")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

        		 //标题：丰胸、文章标题不少于４０个字、正文包括货到付款
                	reduce_key="";
                	reduce_val = "";
                	// Same title test as the rule above with a different content phrase and label;
                	// a row meeting both gets both.
                	if (title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("货到付款")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


	        	 //标题：丰胸、文章标题不少于４０个字、正文包括（阅读原文、下单
                	reduce_key="";
                	reduce_val = "";
                	// A title of at least 40 with two content phrases. A rules3 rule tests the
                	// same keywords with title_length strictly above 40, so a 41-character title
                	// gets both labels and a 40-character one only this one.
                	if (title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


	        	 //标题：美白、文章标题不少于４０个字、正文包括（阅读原文、下单
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("美白") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam006";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


	        	 //标题：美白、文章标题不少于４０个字、正文包括（加、微信
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("美白") && Integer.parseInt(title_length) >= 40 && content.contains("加") && content.contains("微信")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam007";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


	        	 //标题：祛斑、文章标题不少于４０个字、正文包括（阅读原文、下单
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("祛斑") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam008";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


				 //标题：整形医院排行榜、正文包括（阅读原文、咨询
                	reduce_key="";
                	reduce_val = "";
                	// Title and two content phrases. A rules3 rule repeats this exact test under
                	// another label, so every match yields two records.
                	if (title.contains("整形医院排行榜") && content.contains("阅读原文") && content.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam009";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


				 //标题：肾衰竭症状、正文包括（阅读原文、咨询
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("肾衰竭症状") && content.contains("阅读原文") && content.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam010";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


				 //标题：尖锐湿疣、正文包括（阅读原文、咨询
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("尖锐湿疣") && content.contains("阅读原文") && content.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam011";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


				 //标题：尖锐湿疣、正文包括（电话、咨询
                	reduce_key="";
                	reduce_val = "";
                	// The title keyword matches the rule above. This one needs two other content
                	// phrases, so a row can meet both.
                	if (title.contains("尖锐湿疣") && content.contains("电话") && content.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam012";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


				 //标题：体育彩票、正文包括（订购、货到付款
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword plus two content phrases, no counts.
                	if (title.contains("体育彩票") && content.contains("订购") && content.contains("货到付款")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam013";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


				 //标题：妇科、正文：电话+咨询
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("妇科") && content.contains("电话") && content.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam014";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


    			 //标题：妇科+在线+咨询
                	reduce_key="";
                	reduce_val = "";
                	// Three title keywords; the rule above shares the first and checks content
                	// instead.
                	if (title.contains("妇科") && title.contains("在线") && title.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam015";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


    			 //标题：男科+电话号码
                	reduce_key="";
                	reduce_val = "";
                	// equals("1") accepts only the exact text 1. A title with two phone numbers
                	// fails here, unlike the contains("1") rules where 12 passes.
                	if (title.contains("男科") && title_contains_phonenumber.equals("1")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam016";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


    			 //标题：男科+在线+咨询
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("男科") && title.contains("在线") && title.contains("咨询")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam017";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		//标题：黑客、正文：qq、高手
                	reduce_key="";
                	reduce_val = "";
                	// content_contains_qq must be exactly 1 as text, with one content phrase. The
                	// next rule uses the same two tests with other title keywords.
                	if (title.contains("黑客") && content_contains_qq.equals("1") && content.contains("的高手")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add001";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		//标题：查、记录，正文：qq、高手
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("查") && title.contains("记录") && content_contains_qq.equals("1") && content.contains("的高手")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add002";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

        		//标题：中奖、正文：电话号码、王经理、热线
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword, a parsed content phone count of at least one and two content
                	// phrases.
                	if (title.contains("中奖") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("王经理") && content.contains("热线")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add003";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		//标题：苹果、报价，正文：qq、店 主
                	reduce_key="";
                	reduce_val = "";
                	// The content literal has a space inside. The same word without the space is
                	// tested by a separate rule two rules below.
                	if (title.contains("苹果") && title.contains("报价") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("店 主")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add004";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		//标题：苹果、报价、QQ，正文：添加店主
                	reduce_key="";
                	reduce_val = "";
                	// Title-side id test by text, with a content phrase.
                	if (title.contains("苹果") && title.contains("报价") && title_contains_qq.contains("1") && content.contains("添加店主")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add005";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}


        		//标题：苹果、报价，正文：qq、店主、苹果专卖店
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("苹果") && title.contains("报价") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("店主") && content.contains("苹果专卖店")){
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add006";
                		context.write(new Text(reduce_key), new Text(reduce_val));
			}

			     //标题：网络警察＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword with the contains("1") phone test; the next three rules change
                	// the keyword or phone column.
                	if (title.contains("网络警察") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add007";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	


			     //标题：网警＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("网警") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add008";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	


													 
							     //标题：信用卡＋电话号码
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title_contains_phonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add009";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	

																							 
							     //标题：信用卡＋fzz电话
                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("信用卡") && title_contains_fzzphonenumber.contains("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add010";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}	
									
								 //标题：龙布峰针贴
                	reduce_key="";
                	reduce_val = "";
                	// title.length() of at least 40 with only a title keyword.
                	if (title.contains("龙布峰针贴") && title.length() >= 40) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add011";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

				 //标题：瘦身汤
                	reduce_key="";
                	reduce_val = "";
                	// Title keyword, a parsed title_length of at least 40 and two content phrases.
                	if (title.contains("瘦身汤") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add012";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

                	reduce_key="";
                	reduce_val = "";
                	// content_contains_fzzphonenumber must equal 1 as text, alongside a title of
                	// at least 40 and a content phrase.
                	if (title.contains("瘦身汤") && Integer.parseInt(title_length) >= 40 && content.contains("订购热线") && content_contains_fzzphonenumber.equals("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add013";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}
				
                	reduce_key="";
                	reduce_val = "";
                	// This rule and the next share the title keyword and one content phrase and
                	// differ in the other, so one row can get both labels.
                	if (title.contains("英国卫裤") && content.contains("阅读原文") && content.contains("下单")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add014";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("英国卫裤") && content.contains("阅读原文") && content.contains("订购")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add015";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


                	reduce_key="";
                	reduce_val = "";
                	if (title.contains("印度神油") && content.contains("阅读原文") && content.contains("下单")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add016";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

                	reduce_key="";
                	reduce_val = "";
                	// title.length() must be at most 10. The content literal ends in a full-width
                	// semicolon, so an ASCII semicolon there fails, and
                	// content_contains_phonenumber must be exactly 1 as text.
                	if (title.contains("代开") && title.contains("发票") && title.length() <= 10 && content.contains("代开发票") && content.contains("电话；") 
						&& content_contains_phonenumber.equals("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add017";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

                	reduce_key="";
                	reduce_val = "";
                	// Fixed title phrase, a content keyword and a phone count of exactly 1 as
                	// text.
                	if (title.contains("找个小姐来上门的电话") && content.contains("电话") && content_contains_phonenumber.equals("1")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add018";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}

                	reduce_key="";
                	reduce_val = "";
                	// Content-only rule; the title is written to the value but not tested.
                	if (content.contains("费洛蒙") && content.contains("阅读原文") && content.contains("下单")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add019";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}
                	reduce_key="";
                	reduce_val = "";
                	// content.length() of at most 150, measured on the content string rather than
                	// the content_length column, with two title keywords.
                	if (title.contains("传奇") && title.contains("私服") && content.length() <= 150) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "add020";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}
													 
                	reduce_key="";
                	reduce_val = "";
                	// Content-only rule: all four keywords must appear.
                	if (content.contains("彩票") && content.contains("规律") && content.contains("订购") && content.contains("货到付款")) {
                		reduce_key = inner_url;
                		reduce_val = title + ":" + "spam021";
                		context.write(new Text(reduce_key), new Text(reduce_val));
                	}


				reduce_key="";
                reduce_val = "";
                // Either title keyword is enough. This is the fourth rule in rules1 writing the
                // label seqing001, so a row can carry it several times.
                if (title.contains("羞羞小视频") || title.contains("睡前小视频")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing001";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                // The parentheses make || apply only between the two title keywords. Without them
                // && would bind first, and the content keyword would be required for only one of
                // the titles.
                if (content.contains("羞羞小视频") && (title.contains("睡前小视频") || title.contains("精彩小视频"))) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing002";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                // One long content phrase decides this rule.
                if (content.contains("每晚发布羞羞小视频")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing003";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                // Needs three content phrases, one with an inner space that must match as written.
                // Another rule below uses a shorter variant without the space.
                if (content.contains("羞羞小视频") && content.contains("男人爱看 女人偷看") && content.contains("每晚发布")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing004";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (title.contains("精彩小视频") && content.contains("加姐微信，少妇等你来干哦")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing005";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (title.contains("精彩小视频") && content.contains("每晚九点后推送劲爆小视频")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing006";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (content.contains("羞羞小视频") && content.contains("男爱看女偷看") && content.contains("每晚发布")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing007";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                // This rule and several below share two content phrases and differ in a third. A
                // row holding more than one of those third phrases gets one record per match.
                if (content.contains("每晚发布") && content.contains("零点小片") && content.contains("男人爱看 女人偷看")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing008";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (content.contains("每晚发布精彩小视频，你想看的 都在这里")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing009";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (content.contains("每晚发布") && content.contains("零点小视频") && content.contains("男人爱看 女人偷看")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing010";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (content.contains("每晚发布") && content.contains("零点小视频") && content.contains("直接观看")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing011";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                // Only two content phrases are needed here, so it can fire alongside the stricter
                // rules that share its first phrase.
                if (content.contains("每晚发布") && content.contains("午夜小片")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing012";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";
                reduce_val = "";
                if (content.contains("每晚发布") && content.contains("手机小视频") && content.contains("男人爱看 女人偷看")) {
                	reduce_key = inner_url;
                	reduce_val = title + ":" + "seqing013";
                	context.write(new Text(reduce_key), new Text(reduce_val));
                }

				reduce_key="";			
				reduce_val = "";
				// Two content phrases. A rules2 rule needs only the second of them, so every match
				// here also earns that rule's label.
				if (content.contains("下拉打开观看") && content.contains("妹儿V信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing014";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// Two content phrases, no length or count test.
				if (content.contains("火爆短片视频") && content.contains("在线观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing015";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("羞羞小视频") && content.contains("直接观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing016";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("每晚发布") && content.contains("午夜小视频") && content.contains("男人爱看 女人偷看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing017";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// Title keyword with a content phrase; the next rule tests another title keyword
				// with the same content phrase.
				if (title.contains("羞羞小视频") && content.contains("加姐微信") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing018";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("睡前小视频") && content.contains("加姐微信") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing019";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (content.contains("深夜小视频") && content.contains("男人门的福音") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing020";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("羞羞视频") && content.contains("看福利") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing021";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("劲爆小视频") && content.contains("二维码关注") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing022";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				// Three content phrases, the last with an inner space that must match exactly. The
				// next rule shares that last phrase.
				if (content.contains("精彩小视频") && content.contains("每晚发布") && content.contains("长按下方二维码关注 直接观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing023";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("午夜小电影") && content.contains("长按下方二维码关注 直接观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing024";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("劲爆小视频") && content.contains("直接在线观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing025";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("火爆小视频") && content.contains("直接观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing026";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("羞羞小视频") && content.contains("在线观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing027";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (content.contains("微信 AAAAA1") && content.contains("每日更新") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing028";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

        }

        /**
         * Rules, part 2 of 3, in source order (see map).
         */
        private void rules2(Context context) throws IOException, InterruptedException {
				// rules2 keeps the same pattern as rules1. The split into three methods does not
				// change behaviour, since map calls the parts back to back.
				reduce_key="";			
				reduce_val = "";
				if (content.contains("长按下方二维码") && content.contains("直接观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing029";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// content_html_length below 5000 as a parsed int, title.length() below 10 and
				// content.length() below 20, all strict, so a 9-character title with 19 characters
				// of content passes. A non-numeric content_html_length throws here and ends all
				// later rules for the row.
				if (Integer.parseInt(content_html_length) < 5000 && content.contains("观看") && title.length() < 10 && content.length() < 20) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing030";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (content.contains("劲爆小视频") && content.contains("直接观看") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing031";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// A single content phrase is enough here. The same phrase is part of a two-phrase
				// rule in rules1, so rows meeting that rule get this label too.
				if (content.contains("妹儿V信") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing032";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				// This rule and the next two pair a phrase with a QR-code phrase. The third uses a
				// shorter prefix of that phrase, so it matches more content.
				if (content.contains("午夜小视频") && content.contains("长按下方二维码") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing033";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("精彩小视频") && content.contains("长按下方二维码") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing034";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("成人小视频") && content.contains("长按下方") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing035";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				if (content.contains("深夜小片") && content.contains("长按二维码") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing036";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				// Two content phrases, the second being a short word that many other rules also
				// use.
				if (content.contains("深夜视频分享") && content.contains("二维码") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing037";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";			
				reduce_val = "";
				// Both phrases must appear; a row with either alone does not match.
				if (content.contains("二维码") && content.contains("加姐微信") ) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "seqing038";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// The id literal is tested in upper and lower case by separate rules because
				// contains is case-sensitive. A title writing it in mixed case matches neither.
				if (title.contains("癫痫") && title.contains("咨询") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian1";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("癫痫") && title.contains("咨询") && title.contains("qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian2";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// Same title keywords as the two rules above, with the literal in the content
				// instead.
				if (title.contains("癫痫") && title.contains("咨询") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian3";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("癫痫") && title.contains("咨询") && content.contains("qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian4";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// This rule and the next swap the second title keyword and again split the literal
				// by case.
				if (title.contains("癫痫") && title.contains("专家") && title.contains("qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian5";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("癫痫") && title.contains("专家") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian6";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("癫痫") && title.contains("咨询") && title.contains("热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian7";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// Needs only two title keywords, so it is broader than the three-keyword rules
				// before it.
				if (title.contains("癫痫") && title.contains("电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "dianxian8";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				// The same case split as the rules above, for another title keyword.
				if (title.contains("脑瘫") && title.contains("咨询") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "naotan1";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("脑瘫") && title.contains("咨询") && title.contains("qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "naotan2";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";			
				reduce_val = "";
				if (title.contains("脑瘫") && title.contains("电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "naotan3";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// All three content literals are in traditional form, so simplified content does
				// not match.
				if (content.contains("專業解瑣") && content.contains("聯系QQ") && content.contains("官網在線")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian1";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
					
				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Needs the upper-case literal inside one phrase and the lower-case literal
				// somewhere else in the content.
				if (content.contains("苹果手机专业团队") && content.contains("联系QQ") && content.contains("qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian2";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
														 

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The digit strings in these rules are matched as plain text in the content and
				// are never parsed as numbers.
				if (content.contains("联讯科技") && content.contains("100000001")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian3";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (content.contains("创联科技") && content.contains("100000002")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian4";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (content.contains("拥有七年经验的专业团队") && content.contains("100000003")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian5";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (content.contains("专业黑客") && content.contains("100000004")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian6";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (content.contains("黑腾科技") && content.contains("100000005")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian7";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// These rules pair the same first title keyword with a second title keyword and
				// one or two content phrases. Each distinct phrase set has its own label.
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("总部官方官网号码") && content.contains("王经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian8";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("总部电话") && content.contains("王经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian9";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("抽奖") && content.contains("官方总部客服热线") && content.contains("王经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian10";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("获奖") && content.contains("颁奖唯一专线") && content.contains("王经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian11";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("获奖") && content.contains("浙江卫视服务热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian12";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("官方电话") && content.contains("王总经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian13";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("被骗怎么办") && content.contains("网络警察联系")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian14";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The whole bracketed literal must appear exactly, including the bracket
				// characters, the colon and the spaces.
				if (content.contains("备案:【QQ 100000006】")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian15";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and several below share two title keywords and differ only in the
				// content phrase. A row holding several of the phrases gets one record per phrase.
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("服务热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian16";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("人工客服电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian17";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("接警qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian18";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("咨询电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian19";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("咨询专线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian20";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Same content phrase as an earlier rule in this run, paired with a different
				// first title keyword.
				if (title.contains("兼职") && title.contains("被骗") && content.contains("接警qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian21";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("服务电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian22";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("被骗") && content.contains("免费热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian23";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}





				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Two title keywords and one content phrase.
				if (title.contains("微信钱包") && title.contains("人工客服") && content.contains("客服热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian24";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("网警") && title.contains("电话") && content.contains("接警QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian25";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Title-only rule with two keywords; the next rules add award-type title keywords
				// and content phrases.
				if (title.contains("出彩中国人") && title.contains("王经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian26";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Traditional character forms in the second title keyword must appear as written.
				if (title.contains("出彩中国人") && title.contains("中獎") && content.contains("总部官方官网号码")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian27";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("抽獎") && content.contains("总部官方官网号码")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian28";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("获獎") && content.contains("总部官方官网号码")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian29";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// One title literal mixes simplified and traditional characters; contains needs
				// that exact mix.
				if (title.contains("出彩中国人") && title.contains("获獎查詢")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian30";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中奖") && title.contains("是真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian31";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Three title tests and a content phrase. A later rule drops the content phrase,
				// so every match here also matches that one.
				if (title.contains("手机") && title.contains("定位") && title.contains("QQ") && content.contains("专业定位团队")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian32";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Traditional forms throughout the title and content literals.
				if (title.contains("手機定位跟蹤器") && title.contains("QQ") && content.contains("創聯科技")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian33";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next share three title keywords and differ in the content
				// phrase.
				if (title.contains("手机") && title.contains("丢失") && title.contains("找回") && content.contains("专业找手机团队")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian34";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("手机") && title.contains("丢失") && title.contains("找回") && content.contains("客服QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian35";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("手机") && title.contains("定位") && title.contains("QQ") && content.contains("创联科技")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian36";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("私家侦探") && title.contains("电话") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian37";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("被骗怎么办") && content.contains("接警QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian38";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next split the id literal by case again.
				if (title.contains("专业解锁") && title.contains("QQ") && content.contains("专业团队")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian39";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("专业解锁") && title.contains("qq") && content.contains("专业团队")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian40";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The traditional form of the second keyword is required here, while a later rule
				// tests the simplified form with another character order.
				if (title.contains("专业") && title.contains("解鎖") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian41";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("苹果") && title.contains("专业") && title.contains("解锁") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian42";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("专业") && title.contains("解苹果鎖") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian43";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("在线网警")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian44";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("接警QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian45";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("110备案")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian46";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("服务热线QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian47";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("报警热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian48";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next share two title keywords and differ in the content
				// phrase.
				if (title.contains("被骗") && title.contains("怎么办") && content.contains("接警QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian49";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("怎么办") && content.contains("全国统一客服热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian50";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Content phrase rule. The next two rules test digit-like literals in the content
				// under the same title keyword.
				if (title.contains("微信人工客服") && content.contains("微信统一服务部")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian51";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This literal and the one two rules below start with different characters that
				// look alike, so each catches only its own spelling.
				if (title.contains("微信人工客服") && content.contains("〇571")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian52";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Two title keywords and one content phrase; the next rule changes only the
				// phrase.
				if (title.contains("人工") && title.contains("客服") && content.contains("北京企业贷款")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian53";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("人工") && title.contains("客服") && content.contains("天猫人工退款电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian54";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("微信人工客服") && content.contains("O571")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian55";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Title-only rules with traditional character forms follow; contains does not fold
				// between forms.
				if (title.contains("出彩中國人") && title.contains("是不是") && title.contains("騙人的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian56";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The O characters in this literal are capital letters, so a title with zeros
				// there does not match.
				if (title.contains("中獎") && title.contains("O1O") && title.contains("騙人的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian57";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中獎") && title.contains("真實") && title.contains("騙人的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian58";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Title-only rule with three keywords in traditional form.
				if (title.contains("二等獎") && title.contains("出彩中國人") && title.contains("騙人")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian59";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中獎") && title.contains("真的吗") && title.contains("騙人的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian60";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("專線")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian61";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("骗局") && title.contains("保证金")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian62";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("骗人") && title.contains("保险金")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian63";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("真的吗") && title.contains("保险金")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian64";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Needs a literal of capital letters and digits in the title, matched exactly.
				if (title.contains("出彩中国人") && title.contains("查詢頒獎") && title.contains("O1O5")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian65";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("保險金") && title.contains("真的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian66";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// A later rule in this part has exactly this test under another label, so every
				// match yields two records.
				if (title.contains("出彩中国人") && title.contains("领獎") && content.contains("王 经 理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian67";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("炸騙")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian68";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && content.contains("王 经 理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian69";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("是真是假")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian70";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// A later rule in this part has exactly this test under another label, so every
				// match yields two records.
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian71";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("中獎") && content.contains("王总经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian72";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真实的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian73";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("领獎") && content.contains("王 经 理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian74";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("電話")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian75";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The shorter keyword here matches any title that contains it, including titles
				// with the longer keyword used in other rules.
				if (title.contains("彩中國人") && title.contains("中獎") && title.contains("是真是假")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian76";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("是不是真的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian77";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("獲獎") && title.contains("真的嗎")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian78";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian79";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("怎么办") && title.contains("O571")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian80";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("追回") && content.contains("查询QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian81";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("追回") && content.contains("网络警官")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian82";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("追回") && content.contains("热线qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian83";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("追回") && content.contains("网警追钱")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian84";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("追回") && content.contains("人工热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian85";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("追回") && content.contains("人工服务电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian86";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next two vary the third title keyword, and a fourth rule below
				// uses the simplified form of the second.
				if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian87";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("是真是假")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian88";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("真实的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian89";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("真实的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian90";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// A later rule in this part has exactly this test under another label, so a
				// matching row yields both records.
				if (title.contains("手机") && title.contains("定位") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian91";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Three title keywords with the upper-case id literal.
				if (title.contains("手机") && title.contains("找回") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian92";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next share a content phrase and differ in the second title
				// keyword.
				if (title.contains("手机") && title.contains("定位") && content.contains("定位团队")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian93";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("手机") && title.contains("找回") && content.contains("定位团队")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian94";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian95";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("是不是真的")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian96";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The content literal is matched exactly, letters and spacing included.
				if (title.contains("手机") && title.contains("定位") && content.contains("联系微l信 y00000")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian97";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Three title keywords, the last a literal of a capital letter and digits.
				if (title.contains("被骗") && title.contains("投诉") && title.contains("O571")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian98";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next two share the first title keyword and vary the others.
				if (title.contains("被骗") && title.contains("兼职") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian99";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("退款") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian100";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("兼职") && title.contains("O571")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian101";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("兼职") && content.contains("全国统一客服电话")) {
					// Labels are plain identifiers: this one is out of numeric order with its
					// neighbours, and nothing in the shown code reads the number.
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian109";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("兼职") && content.contains("人工电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian110";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("被骗") && title.contains("兼职") && content.contains("官方在线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian102";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Two title keywords and two content tests, one of them the upper-case literal.
				if (title.contains("被骗") && title.contains("淘宝") && content.contains("网警") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian103";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the one two below differ only in the simplified or traditional
				// form of the first title keyword.
				if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("真的嗎")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian104";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("抽獎") && title.contains("领取")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian105";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的嗎")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian106";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// One title literal mixes simplified and traditional characters.
				if (title.contains("出彩中国人") && title.contains("頒獎电話")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian107";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("最近") && title.contains("抽奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian108";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next vary the second title keyword in traditional form.
				if (title.contains("中国好声音") && title.contains("頒獎电話")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian111";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国好声音") && title.contains("頒獎熱線")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian112";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中國人") && title.contains("怎麼") && title.contains("抽獎")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian113";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian114";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("领取") && title.contains("抽奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian115";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国人") && title.contains("真的吗") && title.contains("中奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian116";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Two title keywords, the second in traditional form.
				if (title.contains("中国人") && title.contains("中獎查詢")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian117";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中國人") && title.contains("中獎") && title.contains("頒獎")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian118";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("出彩中国人") && title.contains("认证查询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian119";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("兼职") && title.contains("被骗") && content.contains("网络警察联系")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian120";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Three title keywords with the upper-case id literal.
				if (title.contains("受理") && title.contains("被骗") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian121";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the one two below split the content literal by case.
				if (title.contains("报警") && title.contains("被骗") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian122";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("怎么办") && title.contains("被骗") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian123";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("报警") && title.contains("被骗") && content.contains("qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian124";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next differ in the simplified or traditional form of the first
				// title keyword.
				if (title.contains("手机") && title.contains("定位") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian125";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("手機") && title.contains("定位") && content.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian126";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Two title keywords and one content phrase.
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王部长")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian127";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王经理") && content.contains("必须遵守")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian128";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next have identical tests under different labels, so every
				// match yields both.
				if (title.contains("奔跑吧兄弟") && title.contains("奖品") && content.contains("王部长") && content.contains("必须遵守")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian129";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("奖品") && content.contains("王部长") && content.contains("必须遵守")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian130";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国好声音") && title.contains("中奖") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian131";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next two vary the second and third title keywords.
				if (title.contains("奔跑吧兄弟") && title.contains("抽奖") && title.contains("是多少")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian132";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("是多少")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian133";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("抽奖") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian134";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王总经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian135";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国好声音") && title.contains("中奖") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian136";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("李总经理")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian137";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("起诉")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian138";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and the next test the same words in a different order; contains treats
				// them as different strings.
				if (title.contains("奔跑吧兄弟") && title.contains("王经理接听")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian139";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("兄弟奔跑吧") && title.contains("王经理接听")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian140";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The content literal uses full-width letters with a full-width space between
				// them, so ordinary letters or spaces do not match. The next rule tests full-width
				// letters in the title without a space.
				if (title.contains("手机") && title.contains("定位") && content.contains("Ｑ　Ｑ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian141";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("手机") && title.contains("定位") && title.contains("ＱＱ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian142";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The content literal includes a traditional character and must match as written.
				if (title.contains("手机") && title.contains("定位") && content.contains("內部人士")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian143";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("手机") && title.contains("定位") && title.contains("QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian144";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国好声音") && title.contains("中獎") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian145";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Three title keywords, the second in traditional form.
				if (title.contains("中国好声音") && title.contains("中獎") && title.contains("可信吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian146";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule tests the phrase in the content, while the rule after next tests the
				// same phrase in the title.
				if (title.contains("中国好声音") && title.contains("中奖") && content.contains("必须遵守")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian147";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国好声音") && title.contains("中獎") && title.contains("必须遵守")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian148";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("中国好声音") && title.contains("中奖") && content.contains("王经理给您指示")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian149";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule uses digits and the next uses capital O letters in the same position,
				// so each matches only its own spelling.
				if (title.contains("火车票") && title.contains("退票") && title.contains("010")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian150";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("火车票") && title.contains("退票") && title.contains("O1O")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian151";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The digit literal is plain text here and is not parsed.
				if (title.contains("退票手续费怎么算") && title.contains("4000")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian152";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Capital O letters again rather than zeros.
				if (title.contains("机票") && title.contains("订票") && title.contains("4OO")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian153";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("机票") && title.contains("改签") && title.contains("4OO")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian154";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// The slash is part of the literal and must appear as written.
				if (title.contains("机票") && title.contains("改签") && title.contains("退/改服务热线")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian155";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

		//zhapian
				reduce_key="";			
				reduce_val = "";
				// This rule and many below share two title keywords and differ only in the content
				// phrase, so a row can collect several labels.
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("加Q")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian156";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && title.contains("真的吗")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian157";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("正规的兼职联系QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian158";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("加我QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian159";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("加我的QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian160";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Lower-case form of a phrase tested in upper case a few rules below.
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("联系qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian161";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询我微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian162";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("QQ咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian163";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("加QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian164";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询兼.职")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian165";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询随缘微信号")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian166";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("有不懂的可以加我")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian167";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("联系QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian168";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("受害者QQ群号")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian169";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询qq")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian170";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("不懂的加QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian171";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian172";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("正规淘宝刷单兼职")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian173";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("加我Q")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian174";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// This label is written again two rules below by a different test, so it does not
				// single out one rule.
				if (title.contains("淘宝") && title.contains("兼职") && content.contains("小编QQ")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian175";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				// Title literal with a digit string and a content phrase.
				if (title.contains("信用卡申请进度查询") && title.contains("010") && content.contains("免费咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian176";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				//zhapian
				reduce_key="";			
				reduce_val = "";
				if (title.contains("信用卡申请进度查询") && title.contains("0571") && content.contains("客服電話")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhapian175";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



//bocai
				reduce_key="";
				reduce_val="";
				regexp = "真人娱乐";
				// Either title keyword is enough, joined by ||.
				if (title.contains(regexp) || title.contains("线上娱乐")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// This rule and the rule two below differ in the first character of the first
				// title keyword; each matches only its own spelling.
				if (title.contains("红姐") && title.contains("图库")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai02";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// A later rule in this part has exactly this test under another label, so matching
				// rows get both records.
				if (title.contains("六合") && title.contains("开奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai03";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				if (title.contains("虹姐") && title.contains("图库")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai04";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
				
				reduce_key="";
				reduce_val="";
				if (title.contains("马会") && title.contains("资料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai06";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("马会") && title.contains("开奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai07";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Traditional forms of both title keywords.
				if (title.contains("馬會") && title.contains("資料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai08";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("馬報") && title.contains("資料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai09";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("六合彩") && title.contains("资料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai10";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				reduce_key="";
				reduce_val="";
				// Matches one fixed site name as literal content text; the dots are ordinary
				// characters for contains.
				if (content.contains("www.151866.com")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai11";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("六合") && title.contains("论坛")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai12";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
				

				reduce_key="";
				reduce_val="";
				if (title.contains("馬會") && title.contains("論壇")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai13";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
				

				reduce_key="";
				reduce_val="";
				if (title.contains("六合彩") && title.contains("藏宝图")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai14";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}	


				reduce_key="";
				reduce_val="";
				if (title.contains("馬會") && title.contains("開獎")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai15";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
				

				reduce_key="";
				reduce_val="";
				// The digits in the title literal are plain text.
				if (title.contains("118图库") && title.contains("彩图")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai16";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
			

				reduce_key="";
				reduce_val="";
				if (title.contains("四海") && title.contains("图库")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai17";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
			

				reduce_key="";
				reduce_val="";
				if (title.contains("特码") && title.contains("资料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai18";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("白小姐") && title.contains("中特")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai19";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
				

				reduce_key="";
				reduce_val="";
				if (title.contains("六合彩") && title.contains("查询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai21";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("六合") && title.contains("宝典")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai22";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// The title literal uses variant characters and must match exactly.
				if (title.contains("六和釆") && title.contains("开奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai23";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("六合") && title.contains("开奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai24";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("白小姐") && title.contains("特码")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai25";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("六合彩") && title.contains("图库")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai26";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
				
				reduce_key="";
				reduce_val="";
				// One content phrase is enough.
				if (content.contains("皇家六合彩库")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai27";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// Any title meeting this rule also holds the shorter keyword of two earlier rules
				// with the same second keyword, so such a title yields three records.
				if (title.contains("六合彩") && title.contains("开奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai28";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (content.contains("六合生财中特网")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai29";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Single title phrases decide this rule and the next.
				if (title.contains("黄大仙救世报")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai30";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("公式精准资料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai31";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				if (title.contains("白小姐") && title.contains("开奖")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai32";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("综合精准资料")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai33";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

        }

        /**
         * Rules, part 3 of 3, in source order (see map).
         */
        private void rules3(Context context) throws IOException, InterruptedException {
				// rules3 opens with keyword rules, then applies numeric threshold rules on flags,
				// ratio and lengths, then further keyword rules. It runs only for rows on which
				// rules1 and rules2 raised no exception.
				reduce_key="";
				reduce_val="";
				if (title.contains("白小姐") && title.contains("天机")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai34";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("东方心经") && title.contains("马报")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai35";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// Fixed content literals in this rule and the next two, matched verbatim.
				if (content.contains("官方地址:www点qy888点com")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai36";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (content.contains("官方地址:www点qy876点com")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai37";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (content.contains("qy966点com")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "bocai38";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// title_length must be strictly above 40 here, while several rules in rules1 use
				// at least 40. A 40-character title fails this test but can pass those.
				if (title.contains("减肥") && Integer.parseInt(title_length) > 40 && content.contains("点击底部原文阅读")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// These rules need two title keywords, a title longer than 40 and one content
				// phrase.
				if (title.contains("瘦脸") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("周敏老师")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei02";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("周敏老师")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei03";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("塑魅婷")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei04";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("加小玲的微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei05";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("佰林通瘦身汤")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei06";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Any content holding the phrase of the rule two above also holds both words
				// tested here, so every row meeting that rule meets this one as well.
				if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("小玲") && content.contains("微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei07";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("慧瘦水凝贴")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "jianfei08";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// Two title keywords and one content phrase, no counts.
				if (title.contains("男科") && title.contains("哪家") && content.contains("半永久化妆术")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "meizhuang";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("早泄") && Integer.parseInt(title_length) > 40 && content.contains("点击底部原文阅读")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zaoxie";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Title-only rule with two keywords.
				if (title.contains("阳痿早泄") && title.contains("订购电话")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "yangwei1";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("阳痿") && content.contains("24小时在线咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "yangwei2";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// The fengxiong rules here use title_length above 40 with different content
				// phrases. Several overlap rules in rules1 that use at least 40.
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("微信") && content.contains("刘芳")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("隆胸") && Integer.parseInt(title_length) > 40 && content.contains("加微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong02";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("联邦波尔美")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong03";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("碧丝芙丰韵挺实原液")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong04";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// No length bound here: two title keywords and two content keywords.
				if (title.contains("丰胸") && title.contains("产品") && content.contains("小燕") && content.contains("微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong05";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("爱肤宜纯植物丰胸精油")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong06";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("采伊灵")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong07";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Same content test as the rules1 rule labelled spam005, but with title_length
				// above 40 instead of at least 40. A 41-character title gets both labels; a
				// 40-character one gets only spam005.
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("阅读原文") && content.contains("下单")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong08";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && title.contains("产品") && content.contains("雅楠") && content.contains("微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong09";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && title.contains("产品") && content.contains("小芸") && content.contains("微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong10";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("伊月挺丰胸霜")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong11";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("微信") && content.contains("冰冰")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong12";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("朵朵神速大美胸贴")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong13";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Title keyword with a title above 40 and two content phrases.
				if (title.contains("美白") && Integer.parseInt(title_length) > 40 && content.contains("订购") && content.contains("加下面微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "meibai01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("美白") && Integer.parseInt(title_length) > 40 && content.contains("点击下面阅读原文")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "meibai02";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Repeats the pattern of a rules1 rule that uses at least 40 for the same
				// keywords.
				if (title.contains("美白") && Integer.parseInt(title_length) > 40 && content.contains("阅读原文") && content.contains("下单")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "meibai03";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("祛斑") && Integer.parseInt(title_length) > 40 && content.contains("阅读原文") && content.contains("下单")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "meibai04";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Same test as the rules1 rule labelled spam009, so every match yields both
				// labels.
				if (title.contains("整形医院排行榜") && content.contains("阅读原文") && content.contains("咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "zhengxing01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (title.contains("肾衰竭症状") && content.contains("阅读原文") && content.contains("咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "shen01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Longer title literal than the rules1 rules with the same opening keyword, under
				// a label shared with the next rule.
				if (title.contains("尖锐湿疣能治好吗") && content.contains("阅读原文") && content.contains("咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "shiyou01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Shares its label with the rule above, so a row meeting both yields two identical
				// records.
				if (title.contains("尖锐湿疣能治好吗") && content.contains("电话") && content.contains("咨询")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "shiyou01";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				regexp = "隆胸";
				// regexp is set and read only for this contains call; otherwise the rule is like
				// the fengxiong rules above.
				if (title.contains(regexp) && Integer.parseInt(title_length) > 40 && content.contains("咨询微信")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "fengxiong4";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// rule8 is written twice in this part: here contains_gif must equal 1, and later
				// it only needs to contain 1, with the other terms the same. A row with
				// contains_gif 1 passes both and gets two identical records. The title must exceed
				// 28, the ratio be at least 0.77 and content.length() be below 105.
				if (Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77 && content.length() < 105 && contains_gif.equals("1")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule8";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				// 标题按下划线切分，出现空片段说明有连续的下划线
				String[] subtitles = title.split("_");
				// subcontents is only counted, and trailing underscores in the content add no
				// pieces.
				String[] subcontents = content.split("_");
				boolean title_char_continuous = false;
				// Stops at the first empty piece, since one is enough to set the flag.
				for (int i = 0; i < subtitles.length; i++) {
					if (subtitles[i].length() == 0) {
						title_char_continuous = true;
						break;
					}
				}

				reduce_key="";
				reduce_val="";
				// subtitles.length >= 3 needs at least two separating underscores in the title,
				// and subcontents.length >= 7 at least six in the content, which must be under 100
				// characters. Example: title a_b_c with content 1_2_3_4_5_6_7 of 13 characters
				// passes; title a__c fails on the flag.
				if (subtitles.length >= 3 && subcontents.length >= 7 && content.length() < 100 && !title_char_continuous) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule9";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				reduce_key="";
				reduce_val="";
				// The constant comes first in these comparisons, so 2600 > content_html_length
				// means below 2600. spamContent must equal 1 and title_length be at least 40.
				if (spamContent.equals("1") && 2600 > Integer.parseInt(content_html_length) && 40 <= Integer.parseInt(title_length)) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule1";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// stuffing and spamContent both equal 1 as text, and content_html_length is below
				// 1900.
				if (spamContent.equals("1") && 1900 > Integer.parseInt(content_html_length) && stuffing.equals("1")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule2";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// spamContent must equal 0 here, with a title of at least 40, content below 10
				// characters and special_chars_in_title exactly 1 as text, so a title with two
				// special characters fails.
				if (spamContent.equals("0") && 2600 > Integer.parseInt(content_html_length) && 40 <= Integer.parseInt(title_length) 
				&& Integer.parseInt(content_length) < 10 && special_chars_in_title.equals("1")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule3";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// content_start_with_title must equal 1 and content_length be below 10, with
				// spamContent 1 and HTML below 2600.
				if (spamContent.equals("1") && 2600 > Integer.parseInt(content_html_length) && Integer.parseInt(content_length) < 10 && content_start_with_title.equals("1")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule4";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// No HTML length bound; content_length below 150 instead.
				if (spamContent.equals("1") && stuffing.equals("1") && Integer.parseInt(content_length) < 150 && content_start_with_title.equals("1")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule5";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// No flag columns: a ratio of at least 0.77, a title of at least 40 and content
				// below 250.
				if (Double.parseDouble(title_sex_ratio) >= 0.77 && Integer.parseInt(title_length) >= 40 && Integer.parseInt(content_length) < 250) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule6";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// All four flag tests use contains, so a value such as 10 passes both the test for
				// 1 and the test for 0.
				if (all_content_transparent.contains("1") && spamContent.contains("1") && contains_gif.contains("1") && contains_video.contains("0")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule7";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77
				   && contains_gif.contains("1") && Integer.parseInt(content_length) < 105) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule8";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// title_length_diff must be strictly above 10 as a parsed int; the other bounds
				// match rule8.
				if (Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77 && Integer.parseInt(title_length_diff) > 10 && Integer.parseInt(content_length) < 105)
				{
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule10";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				reduce_key="";
				reduce_val="";
				// Needs the stricter ratio of at least 0.9 and no video flag, with every flag
				// tested by contains.
				if (all_content_transparent.contains("1") && Double.parseDouble(title_sex_ratio) >= 0.9 && spamContent.contains("1") && contains_video.contains("0"))
				{
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule11";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}



				reduce_key="";
				reduce_val="";
				// content_html_length below 2500, content below 70 and a ratio of at least 0.9.
				if (Integer.parseInt(content_html_length) < 2500 && Double.parseDouble(title_sex_ratio) >= 0.9 && Integer.parseInt(content_length) < 70 && contains_video.contains("0"))
				{
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule12";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}
			
				reduce_key="";
				reduce_val="";
				// Title of at least 50, HTML below 2000 and the GIF flag by contains.
				if (Integer.parseInt(content_html_length) < 2000 && Double.parseDouble(title_sex_ratio) >= 0.9 && Integer.parseInt(title_length) >= 50 
				    && contains_gif.contains("1"))
				{
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule13";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// Very short rows: title_length at most 10, content_length at most 50 and
				// content_html_length below 500, with bet_char_title_times at least one.
				if (Integer.parseInt(bet_char_title_times) >= 1 && Integer.parseInt(title_length) <= 10 && Integer.parseInt(content_length) <= 50 && Integer.parseInt(content_html_length) < 500) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule14";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Needs the bet-char count in both title and content, and content_length may go up
				// to 100.
				if (Integer.parseInt(bet_char_title_times) >= 1 && Integer.parseInt(title_length) <= 10 && Integer.parseInt(bet_char_content_times) >= 1 && Integer.parseInt(content_length) <= 100) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule15";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Content below 180 characters, a ratio of at least 0.9 and at least one parsed
				// special title character.
				if (spamContent.equals("1") && 180 >  Integer.parseInt(content_length) && Double.parseDouble(title_sex_ratio) >= 0.9 && Integer.parseInt(special_chars_in_title) >= 1) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule16";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// The loosest ratio bound, 0.2, balanced by a title strictly longer than 50 and at
				// least two special characters, with content below 100.
				if (Double.parseDouble(title_sex_ratio) >= 0.2 && 50 < Integer.parseInt(title_length) && Integer.parseInt(special_chars_in_title) >= 2
				    && Integer.parseInt(content_length) < 100) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule17";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// contains_gif must equal 1 as text, with content below 100.
				if (spamContent.equals("1") && 100 > Integer.parseInt(content_length) && Double.parseDouble(title_sex_ratio) >= 0.9 
				&& contains_gif.equals("1")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule18";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// title_length below 10 and content_html_length below 800, with content below 200.
				if (spamContent.equals("1") && 200 > Integer.parseInt(content_length) && Integer.parseInt(title_length) < 10 
				&& Integer.parseInt(content_html_length) < 800) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule19";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// Single characters again match anywhere in the content, alongside two keywords
				// and a URL.
				if (Integer.parseInt(content_url_count) >= 1 && content.contains("激情") && content.contains("视频") && content.contains("打") && content.contains("开")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule20";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// A title of at least 40, a ratio of at least 0.9, a URL and four single
				// characters.
				if (Integer.parseInt(title_length) >= 40 &&  Double.parseDouble(title_sex_ratio) >= 0.9 && Integer.parseInt(content_url_count) >= 1 
				&& content.contains("复") && content.contains("制") && content.contains("打") && content.contains("开")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule21";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// title_length below 15 with a ratio of at least 0.9.
				if (spamContent.equals("1") && 200 >  Integer.parseInt(content_length) && Integer.parseInt(title_length) < 15 && Double.parseDouble(title_sex_ratio) >= 0.9) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule22";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (content.contains("万部片") && Integer.parseInt(content_url_count) >= 1 
				&& content.contains("复") && content.contains("制") && content.contains("打") && content.contains("开")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule23";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				if (spamContent.equals("1") && 180 >  Integer.parseInt(content_length) && Double.parseDouble(title_sex_ratio) >= 0.9 
				&& content.contains("A片") && content.contains("阅读原文")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule24";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// Four content phrases and content below 180.
				if (180 >  Integer.parseInt(content_length) && content.contains("点击下方") && content.contains("阅读原文")
				&& content.contains("想看") && content.contains("你懂")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule25";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// A looser content bound of 250 than the rule above.
				if (250 >  Integer.parseInt(content_length) && content.contains("点击下方") && content.contains("阅读原文")
				&& content.contains("A片")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule26";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

				reduce_key="";
				reduce_val="";
				// spamContent 1, content below 100 and a title of at most 15.
				if (spamContent.equals("1") && 100 >  Integer.parseInt(content_length) && Integer.parseInt(title_length) <= 15 
				&& content.contains("下拉观看")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule27";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				if (content.contains("资源") && Integer.parseInt(content_url_count) >= 1 && content.contains("大片") 
				&& content.contains("你懂") && content.contains("随意看")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule28";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// This rule and the two single-character rules further below need a URL plus
				// characters that may sit anywhere. They overlap heavily, so one row can get all
				// three labels.
				if (content.contains("长") && Integer.parseInt(content_url_count) >= 1 && content.contains("按") 
				&& content.contains("复") && content.contains("制")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule30";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// A two-character phrase plus two keywords; the next rule differs only in the last
				// keyword.
				if (content.contains("长按") && Integer.parseInt(content_url_count) >= 1 && content.contains("访问") 
				&& content.contains("等你")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule31";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				if (content.contains("长按") && Integer.parseInt(content_url_count) >= 1 && content.contains("访问") 
				&& content.contains("想要")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule32";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				if (content.contains("长") && Integer.parseInt(content_url_count) >= 1 && content.contains("按") 
				&& content.contains("打") && content.contains("开")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule33";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				if (content.contains("长") && Integer.parseInt(content_url_count) >= 1 && content.contains("按") 
				&& content.contains("访") && content.contains("问")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "rule34";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}

		        	reduce_key="";
		        	reduce_val="";
		        	// The title must be shorter than 20 characters, with three content phrases.
		        	if (content.contains("观看此视频把文章拉到底部") && Integer.parseInt(title_length) < 20
		        		&& content.contains("小妹") && content.contains("来一发")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_01_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// Same first two tests as the rule above with a different content phrase.
		        	if (content.contains("观看此视频把文章拉到底部") && Integer.parseInt(title_length) < 20
				&& content.contains("成人动作片")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_01_2";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

		        	reduce_key="";
		        	reduce_val="";
		        	// At least one URL and four content keywords.
		        	if (Integer.parseInt(content_url_count) >= 1 && content.contains("影片") 
					&& content.contains("浏览器") && content.contains("打开") && content.contains("你懂得")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_02";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("69乐园") && content.contains("老婆共享群")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_03";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("真实附近交友") && content.contains("成熟美女") && content.contains("寂寞女求带走")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_04";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("久久热") && content.contains("地址") && content.contains("浏览器") && content.contains("打开")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_05";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// This rule and the next differ in one character of the middle title keyword,
		        	// so each matches only its own spelling.
		        	if (title.contains("神奇") && title.contains("应用") && title.contains("蜜哒同城交友")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_06";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("神奇") && title.contains("运用") && title.contains("蜜哒同城交友")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_07";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("认真的交友平台") && title.contains("蜜哒同城交友")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_08";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("蜜哒") && content.contains("交友平台") && content.contains("长按") && content.contains("二维码")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_09";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("寂寞交友") && content.contains("缘汇吧") && content.contains("长按") && content.contains("二维码")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_10";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// content_length below 10 with a fixed title phrase. The next rule keeps the
		        	// title phrase and needs a content keyword instead.
		        	if (title.contains("约个妹子其实很简单") && Integer.parseInt(content_length) < 10) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_11";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("约个妹子其实很简单") && content.contains("二维码")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_12";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("长按") && content.contains("图片") && content.contains("姐姐微信") && content.contains("激情") && content.contains("视频")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_13";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("长按") && content.contains("二维码") && content.contains("关注") && content.contains("直接观看")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_14";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("天易居士") && content.contains("二维码") && content.contains("关注") && content.contains("长按")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_15";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("微商") && content.contains("直到我认识了以为一位网络营销导师")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_16";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// All four title keywords are required.
		        	if (title.contains("现货白银") && title.contains("白银投资") && title.contains("纸白银") && title.contains("紫金银")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_17";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("天津文交所") && content.contains("浩宇")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_19";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("减肥") && content.contains("塑魅婷")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_20";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("隆力奇") && content.contains("创业") && content.contains("直销") && content.contains("详聊")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_21_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("微商") && content.contains("代理") && content.contains("宝妈") && content.contains("引流")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_22";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("长按") && content.contains("二维码") && content.contains("关注我们") && content.contains("只发精品") && content.contains("拒绝糟粕")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_23";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("羞羞小视频") && content.contains("二维码") && content.contains("关注")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_24";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("扫描") && content.contains("二维码") && content.contains("给我一份信任") && content.contains("还你十分快乐")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_25";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("加姐姐微信") && content.contains("免费领红包") && content.contains("看激情视频")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_26";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("英国卫裤") && content.contains("推广") && content.contains("订购")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_27";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// Title phrase with content below 50.
		        	if (title.contains("天天基金网每日净值") && Integer.parseInt(content_length) < 50) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_28";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (title.contains("天天基金网") && content.contains("最具实力") && content.contains("交易平台")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_29";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// Requires long content rather than short: content_length must exceed 500.
		        	if (content.contains("大师私人号") && content.contains("与大师结缘") && Integer.parseInt(content_length) > 500) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_30";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	// content_contains_qq must be exactly 1 as text.
		        	if (title.contains("记录") && content.contains("专业") && content_contains_qq.equals("1") && content.contains("信誉")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20160923_31";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


		        	reduce_key="";
		        	reduce_val="";
		        	if (content.contains("福利视频") && content.contains("长摁") && content.contains("二维码") && content.contains("关注")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_01";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
		        	// Content below 6 characters and a title below 15.
		        	if (content.contains("下拉观看") && Integer.parseInt(title_length) < 15 && Integer.parseInt(content_length) < 6) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_02";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
		        	// Three content phrases and content below 330.
		        	if (content.contains("不雅视频") && content.contains("长按二维码") && content.contains("观看") && Integer.parseInt(content_length) < 330) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_03";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
		        	if (content.contains("在线人多，如果打不开多扫几次就好")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_04";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
		        	// Two single characters anywhere in the content, plus a URL and two keywords.
		        	if (content.contains("片") && content.contains("簧") 
				&& Integer.parseInt(content_url_count) >= 1 && content.contains("浏览器") && content.contains("打开")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_05";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
		        	if (content.contains("片免费") && Integer.parseInt(content_url_count) >= 1 && content.contains("浏览器") && content.contains("打开")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_06";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("打开") && content.contains("浏览器")
				&& content.contains("精彩影片") && Integer.parseInt(content_url_count) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_07";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				// content_length at most 40 with at least one parsed phone count.
				if (content.contains("信用卡提高额度") && Integer.parseInt(content_contains_phonenumber) >= 1 && Integer.parseInt(content_length) <= 40) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_08";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				// title_contains_qq is parsed here, so 2 passes where the rules1 contains("1")
				// tests would reject it. The two single characters may appear anywhere in the
				// content.
				if (title.contains("专线") && Integer.parseInt(title_contains_qq) >= 1 && content.contains("网") && content.contains("警")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_09";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				// The same loose single-character content test with a title keyword and at least
				// one parsed content id.
				if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网") && content.contains("警")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_10";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	



				reduce_key="";
		        	reduce_val="";
				// A content literal plus a parsed count of at least one; content holding the
				// literal with a count of 0 fails.
				if (content.contains("接警QQ") && Integer.parseInt(content_contains_qq) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_11_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("网警提示") && content.contains("网络电信诈骗报警中心") && Integer.parseInt(content_contains_qq) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_11_2";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}		

				reduce_key="";
		        	reduce_val="";
				// The negated term excludes any row whose content holds that phrase. With four
				// single characters and two title keywords, the rule also needs at least one
				// parsed content phone number.
				if (title.contains("诈骗") && title.contains("立案") && content.contains("网")
					 && content.contains("警") && content.contains("提") && content.contains("示")
					 && !content.contains("刑事案件") && Integer.parseInt(content_contains_phonenumber) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_11_3";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				if (content.contains("全国统一免费咨询") && content.contains("警Q") && Integer.parseInt(content_contains_qq) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_11_4";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (title.contains("全国网警追钱专线") && content.contains("网警热线") && Integer.parseInt(content_contains_phonenumber) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_11_5";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}



				reduce_key="";
				reduce_val="";
				if (content.contains("加入网上罗麦团队助你完成一生财富梦想")) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "20161014_12";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
				reduce_val="";
				// A later rule with the same two phrases plus one more keyword overlaps this one,
				// so a row meeting it gets both labels.
				if (content.contains("淘宝刷单") && content.contains("正规淘宝刷信誉兼职平台") && Integer.parseInt(content_contains_weixin) >= 1
					) {
					reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_13";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
				reduce_val="";
				// A later rule with the same first two phrases and another third keyword overlaps
				// this one.
				if (content.contains("业余时间") && content.contains("兼职赚钱") && content.contains("咨询") && Integer.parseInt(content_contains_qq) >= 1
					) {
					reduce_key = inner_url;
					reduce_val = title + ":" + "20161014_14";
					context.write(new Text(reduce_key), new Text(reduce_val));
				}


				reduce_key="";
		        	reduce_val="";
				// This rule and the next differ only in the count column: mobile numbers here, the
				// id count next.
				if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版") && content.contains("专营") 
					&& Integer.parseInt(content_contains_mobilephonenumber) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_15_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}



				reduce_key="";
		        	reduce_val="";
				if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版") && content.contains("专营") 
					&& Integer.parseInt(content_contains_qq) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_15_2";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}		

				reduce_key="";
		        	reduce_val="";
				// Five content phrases and at least one parsed mobile number.
				if (content.contains("幼崽出售") && content.contains("多少钱一只") && content.contains("犬") && content.contains("全国报价")
					&& content.contains("常年出售肉狗肉狗苗") && Integer.parseInt(content_contains_mobilephonenumber) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_18";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (content.contains("价格") && content.contains("多少钱一只") && content.contains("中海犬业") && content.contains("欢迎有志之士来我公司选购良种")
					&& Integer.parseInt(content_contains_mobilephonenumber) >= 1
					) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_19";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				// The parentheses matter: && binds tighter than ||, so without them a row holding
				// only the second literal would pass with none of the other tests. uniq_content
				// must equal 1, the title be below 15, the content above 80 and
				// prefix_contain_url_number above 2.
				if (uniq_content.equals("1") && Integer.parseInt(title_length) < 15 
					&& Integer.parseInt(content_length) > 80 && Integer.parseInt(prefix_contain_url_number) > 2
					&& (content.contains("saf") || content.contains("asf"))) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_17_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	
	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("识别二维码") && content.contains("看更多私密照")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_01";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}



				reduce_key="";
		        	reduce_val="";
				// The curly quotation marks are part of the literals, so content with straight
				// quotes fails.
				if (content.contains("你想要的我都“懂”") && content.contains("长按识别") && content.contains("获取你") && content.contains("“想要”的")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_3";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("每天发布") && content.contains("你懂的") && content.contains("等什么") && content.contains("识别二维码") && content.contains("即可观看")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_4";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				// Shares two phrases with an earlier rule in this part and differs in the third,
				// so one row can meet both.
				if (content.contains("业余时间") && content.contains("兼职赚钱") && content.contains("联系")
				 	&& Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_5";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (content.contains("淘宝刷单") && content.contains("真实正规的平台") && content.contains("咨询") 
					&& Integer.parseInt(content_contains_weixin) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_6";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				// Needs everything an earlier rule in this part needs plus one keyword, so every
				// match here also earns that label.
				if (content.contains("淘宝刷单") && content.contains("正规淘宝刷信誉兼职平台") && content.contains("咨询") 
					&& Integer.parseInt(content_contains_weixin) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_7";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (content.contains("淘宝刷单") && content.contains("业余时间") && content.contains("兼职赚钱") 
					&& content.contains("加我") && Integer.parseInt(content_contains_weixin) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_8";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				if (content.contains("微商") && content.contains("网络电话充值卡") 
					&& content.contains("微信") && Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_9";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (content.contains("固精益肾")  
					&& content.contains("赵明远老中医") && content.contains("全方位的治疗调养")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_10";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (content.contains("减肥")  
					&& content.contains("瘦身老师") && content.contains("周敏")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_11";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("妙蕾私护抗菌凝胶")  
					&& content.contains("货到付款")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_12";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				if (content.contains("宫寒") && content.contains("长按指纹三秒") 
					&& content.contains("识别图中的二维码")
					&& content.contains("添加") && content.contains("微信号")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161024_13";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				// content_length must lie strictly between 100 and 200, so 101 to 199 pass, and
				// prefix_contain_url_number must be exactly 8. uniq_content and uniq_img_url must
				// both equal 1.
				if (uniq_content.equals("1") && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 15 
					&& Integer.parseInt(content_length) > 100 && Integer.parseInt(content_length)  < 200 && Integer.parseInt(prefix_contain_url_number) == 8
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_16_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}
				// Same numeric tests as the rule above with the style test in place of
				// uniq_content, so a row meeting both gets both labels.
				if (html_code.contains(dubo_html_style) && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 15 
					&& Integer.parseInt(content_length) > 100 && Integer.parseInt(content_length)  < 200 && Integer.parseInt(prefix_contain_url_number) == 8
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161014_16_2";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				// This rule and the next test traditional and simplified spellings of one phrase
				// pair and share a label.
				if (content.contains("蘋果官網解鎖") && content.contains("本工作室承諾") 
					&& Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_01";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("苹果官网解锁") && content.contains("本工作室承诺") 
					&& Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_01";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				// Needs a simplified keyword and a traditional phrase at once.
				if (content.contains("苹果") && content.contains("解锁") && content.contains("全系列解鎖")
					&& Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_02";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("正规兼职平台") && content.contains("咨询随缘微信号")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_03";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (title.contains("被骗") && content.contains("接警电话") && Integer.parseInt(content_contains_phonenumber) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_04";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}		


				reduce_key="";
		        	reduce_val="";
				// content.length() below 30 counts the UTF-16 units of the content string, not the
				// content_length column. This rule and the next share a label and differ in the
				// count column.
				if (content.contains("信用卡") && content.contains("查询") && 
					Integer.parseInt(content_contains_qq) >= 1 && content.length() < 30) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_05";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}		

				reduce_key="";
		        	reduce_val="";
				if (content.contains("信用卡") && content.contains("查询") && 
					Integer.parseInt(content_contains_phonenumber) >= 1 && content.length() < 30) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_05";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}		

				reduce_key="";
		        	reduce_val="";
				// content_contains_qq must equal 1 exactly.
				if (content.contains("靠谱的蒹职") && content.contains("大家加我") && content_contains_qq.equals("1")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_06";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				// A rule below has exactly this test under another label, so every match yields
				// both.
				if (content.contains("世界云联") && content.contains("秒杀全球一切赚钱项目")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_07";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("世界云联秒杀全球所有项目的巨大魅力是任何单位和个人无法抵挡的")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_08";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}			


				reduce_key="";
		        	reduce_val="";
				if (content.contains("世界云联") && content.contains("秒杀全球一切赚钱项目")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_09";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("世界云联") && content.contains("注册网址")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_10";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (title.contains("匀加速") && content.contains("匀加速九大模式")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_11";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				if (title.contains("匀加速") && content.contains("匀加速") && content.contains("平台")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_12";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("第五元素") && content.contains("增大增粗")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_13";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (content.contains("全球最出色的男性保健产品") && content.contains("订购方式") && content.contains("添加微信")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_14";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

	
				reduce_key="";
		        	reduce_val="";
				if (title.contains("手淫多了") && content.contains("订购方式") && content.contains("添加微信")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_15";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}
									


				reduce_key="";
		        	reduce_val="";
				if (content.contains("美女视频免费播放") && content.contains("每晚发布超诱惑美女视频")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_16";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				// Single characters anywhere, at least one URL and content_length below 300.
				if (content.contains("免") && content.contains("费") && content.contains("看") && content.contains("片") 
					&& Integer.parseInt(content_url_count) >= 1 && content.contains("片") 
					&& Integer.parseInt(content_length) < 300) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_17";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				// Uses the second style literal, with a title below 20, content strictly between
				// 70 and 200, and prefix_contain_url_number at least 5, so a value of 8 also
				// passes here.
				if (html_code.contains(dubo_html_style2) && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 20 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 200 && Integer.parseInt(prefix_contain_url_number) >= 5
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_18";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}
									


				reduce_key="";
		        	reduce_val="";
				// The site names in this rule and the next three are matched as plain text; the
				// dots are ordinary characters.
				if (content.contains("传奇") && content.contains("下载") && content.contains("www.8090cq.com")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_19";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("传奇") && content.contains("私服") && content.contains("www.8090cq.com")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_20";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("传奇") && content.contains("下载") && content.contains("www.9999cs.com")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_21";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("传奇") && content.contains("私服") && content.contains("www.9999cs.com")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_22";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (title.contains("传奇私服发布网")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_23";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("游戏") && content.contains("www.fafayx.com")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_24";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (content.contains("订购方式") && content.contains("添加微信") && content.contains("说明需要订购的产品名称即可")
					&& content.contains("黑松露")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_25";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}				

			
				reduce_key="";
		        	reduce_val="";
				if (content.contains("订购方式") && content.contains("添加微信") && content.contains("巴西比戈")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_26";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}		
		

				reduce_key="";
		        	reduce_val="";
				if (content.contains("增长增粗") && content.contains("免费拨打我们服务热线进行订购")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_27";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}			

			
				reduce_key="";
		        	reduce_val="";
				if (content.contains("如何开微店/ 教你懒人加满5000+精准粉")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_28";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	
			
				reduce_key="";
		        	reduce_val="";
				// Needs the first literal and any one of three others. The parentheses keep the ||
				// inside, so the other tests apply to every alternative.
				if (uniq_content.equals("1") && Integer.parseInt(title_length) < 15
					&& Integer.parseInt(content_length) > 80 && Integer.parseInt(prefix_contain_url_number) > 2
					&& content.contains("asg") 
					&& (content.contains("aga") || content.contains("gg") || content.contains("gasg"))) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_29";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				reduce_key="";
		        	reduce_val="";
				if (content.contains("缘汇吧") && content.contains("交友") && content.contains("关注")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_30";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				// Traditional form of one keyword from an earlier pair of rules, split the same
				// way by count column.
				if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版") && content.contains("專營") 
					&& Integer.parseInt(content_contains_mobilephonenumber) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_31";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

			
				reduce_key="";
		        	reduce_val="";
				if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版") && content.contains("專營") 
					&& Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_32";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (title.contains("手淫过多") && content.contains("在线咨询")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_33";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}
					 
				reduce_key="";
		        	reduce_val="";
				if (content.contains("二维码") && title.contains("寂寞交友") && content.contains("约见面")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_34";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				reduce_key="";
		        	reduce_val="";
				if (content.contains("狼友") && title.contains("有福利") && content.contains("长按二维码关注她")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_35";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (title.contains("詐騙") && content.contains("接警电话") && Integer.parseInt(content_contains_phonenumber) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_36";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				reduce_key="";
		        	reduce_val="";
				if (title.contains("红姐心水高手论坛")) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_37";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (title.contains("被骗") && content.contains("报警电话") && Integer.parseInt(content_contains_phonenumber) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_38";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				reduce_key="";
		        	reduce_val="";
				if (title.contains("诈骗") && content.contains("网警中心咨詢") && Integer.parseInt(content_contains_qq) >= 1) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_39";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				// These rules share one numeric guard and differ only in the content phrase:
				// content_html_length below 300, uniq_img_url 1, a title below 10, content_length
				// strictly between 70 and 100 and prefix_contain_url_number at least 7. Example:
				// content_length 71 and 99 pass, while 70 and 100 fail.
				if (content.contains("重生投胎吗") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_1";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}

				if (content.contains("我是二郎神") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_2";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	
				

				if (content.contains("老公想了一下答道") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_3";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				if (content.contains("潜到心破碎") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_4";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}


				if (content.contains("明明喊的是强奸") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_5";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				if (content.contains("傻孩子传男不传女") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_6";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	


				if (content.contains("在银行上班") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_7";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	

				if (content.contains("帮他爸卖西瓜") && Integer.parseInt(content_html_length) < 300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 
					&& Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length)  < 100 && Integer.parseInt(prefix_contain_url_number) >= 7
			   		) {
		        		reduce_key = inner_url;
		        		reduce_val = title + ":" + "20161119_40_8";
		        		context.write(new Text(reduce_key), new Text(reduce_val));
		        	}	
				
			
        }

        /**
         * Delegates to Mapper.cleanup; the mapper holds nothing that needs closing.
         */
        @Override
        protected void cleanup(Context context) throws IOException,
            InterruptedException {
            super.cleanup(context);
        }

    }
    
	
	/**
	 * Writes every value for a key unchanged, duplicates included. The reduce phase therefore only
	 * groups records by inner_url, sorts the keys and spreads them over the configured number of
	 * output files.
	 */
	private static class ParseReducer extends
		Reducer<Text, Text, Text, Text> {
	    @Override
	    protected void reduce(Text key, Iterable<Text> values, Context context)
		    throws IOException, InterruptedException {
			
	    	
	    	// Each value is written as it is read; the order of values within a key is whatever
	    	// the shuffle delivers.
	    	for (Text val : values) {
	    		context.write(key, val);
	    	}
	    }
	}

	/**
	 * ToolRunner parses generic options, runs the tool, and its return code becomes the process
	 * exit status.
	 */
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(
			new GetBadWeixinUrlRulesWithPatterns_online(), args);
		System.exit(ret);
	}

	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
	    // Needs at least one input path, the output path and the reduce count. With fewer
	    // arguments it prints the usage and the arguments to standard output and exits the JVM
	    // with 1 directly instead of returning.
	    if (args.length < 3) {
			System.out.println("./getBadWeiXinUrlWithPatterns <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);

	    }

	    // All arguments except the last two are input paths: args a b out 4 give inputs a and b,
	    // output out and four reduce tasks.
	    Path[] inputPaths = new Path[args.length - 2];
	    for (int i = 0; i < inputPaths.length; i++) {
	    	inputPaths[i] = new Path(args[i]);
	    }
	    String to = args[args.length - 2];
	    // A non-numeric count throws NumberFormatException out of run. A count of 0 makes the job
	    // map-only: the reducer is skipped and mapper output is written unsorted.
	    int numReduceTasks = Integer.parseInt(args[args.length - 1]);

	    Configuration conf = getConf();

	    // new Job(conf) is a deprecated constructor, which the annotation on run silences.
	    // Settings added after this point go through job.getConfiguration(), as the compression
	    // keys below do.
	    Job job = new Job(conf);
	    job.setJobName("getBadWeiXinUrlWithPatterns");
	    // Lets Hadoop find the jar that holds this class and ship it to the tasks.
	    job.setJarByClass(GetBadWeixinUrlRulesWithPatterns_online.class);

	    job.setMapperClass(ParseMapper.class);
	    // The map output types must match the mapper's declared Text key and value; a mismatch
	    // fails at the first write.
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);

	    job.setReducerClass(ParseReducer.class);

	    // Final output types are Text for both. With the default text output format, each record
	    // becomes a line of key, tab and value.
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);

	    // Also sets how many output part files there are: one per reduce task.
	    job.setNumReduceTasks(numReduceTasks);

	    // Uses the older mapred property names, with compression per block. The codec is named by
	    // class, so its library must be on the task classpath, or writing output fails.
	    job.getConfiguration().set("mapred.output.compress", "true");
	    job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
	    job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

	    // Sets, rather than adds to, the input paths; each may be a file or a directory.
	    FileInputFormat.setInputPaths(job, inputPaths);
	    // The output directory must not exist yet, or submission fails.
	    FileOutputFormat.setOutputPath(job, new Path(to));
	    // Blocks until the job ends and prints progress because of the true argument.
	    boolean success = job.waitForCompletion(true);

	    	// Returns 0 on success and 2 on failure. Since 1 is already used by the usage exit,
	    	// callers can tell the cases apart.
	    	return success ? 0 : 2;
	}
	
}
