/*
 * Runs a Hadoop MapReduce job that tags article URL pairs with rule labels by matching keyword,
 * HTML-style and numeric-feature conditions against tab-separated feature records. run builds the
 * job from command-line arguments. ParseMapper splits each record and writes one (outer URL +
 * inner URL, title:label) pair for every rule that fires. ParseReducer then joins all labels for
 * the same URL pair into one line. Rules are separate checks with no state kept between records,
 * so one record can earn several labels, including the same label more than once.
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

public class GetBadWeixinUrlRulesWithPatterns_newRule_label extends Configured implements Tool {
	/**
	 * Turns each input line into zero or more labelled outputs. The key is always outer_url, a
	 * tab, then inner_url, and the value is title, a colon, then the label of the rule that
	 * matched.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,InterruptedException {

		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Text.getBytes() returns the backing array, which can be longer than the current
			// record, so decoding is bounded by getLength() to keep leftover bytes from an
			// earlier, longer line out of the string.
			String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");

			// String.split drops trailing empty strings, so a line whose last columns are empty
			// yields fewer items and can fall below the 47-field check even though it has enough
			// tabs.
			String[] items = line.split("\t");
            // Lines with fewer than 47 fields are skipped with no output and no log entry. Any
            // columns past index 46 are ignored.
            if(items.length >= 47){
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
                String title_contains_phonenumber = items[20];
                String title_contains_fzzphonenumber = items[21];
                String title_contains_mobilephonenumber = items[22];
                String content_contains_qq= items[23];
                String content_contains_weixin= items[24];
                String content_contains_phonenumber= items[25];
                String content_contains_fzzphonenumber= items[26];
                String content_contains_mobilephonenumber= items[27];
                String bet_char_title_times= items[28];
                String bet_char_content_times= items[29];
                String nickname= items[30];
                String username= items[31];
                String signature= items[32];
                String title_substring=items[33];
                String title_substring_length=items[34];
                String title_substring_count=items[35];
                String ChineseTitle_length=items[36];
                String content_substring=items[37];
                String content_substring_length=items[38];
                String content_substring_count=items[39];
                String charContent_length=items[40];
                String content_url_count=items[41];
                String ChineseContent_length=items[42];
                String img_url=items[43];
                String uniq_img_url=items[44];
                String uniq_content=items[45];
                String prefix_contain_url_number=items[46];
                String dubo_html_style = "color: rgb(51, 51, 51); font-family: arial, &#39;pingfang sc&#39;, stheiti, simsun, sans-serif; font-size: 14px; line-height: 29px; widows: 1; background-color: rgb(255, 255, 255);";
                String dubo_html_style2 = "font-family: simsun; line-height: 24px; text-indent: 48px;  background-color: rgb(255, 255";
                String dubo_html_style3 ="font-family: simsun; line-height: 24px; text-indent: 48px; white-space: normal; background-color: rgb(255, 255, 255)";
                String dubo_html_style4 = "/p><p><br  /></p>";
                // 规则都写在这个try里面
                try {
                    // Each rule is a separate if with no else, and all of them are tested in order
                    // for every line. This rule and the next one share label 20161119_01 and
                    // differ only in the script form of their phrases, so content holding both
                    // forms writes the label twice.
                    if (content.contains("蘋果官網解鎖") && content.contains("本工作室承諾") && Integer.parseInt(content_contains_qq) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_01").toString()));
                    }
                    if (content.contains("苹果官网解锁") && content.contains("本工作室承诺") && Integer.parseInt(content_contains_qq) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_01").toString()));
                    }
                    // Like every rule here, the && chain stops at the first false test, so
                    // Integer.parseInt is only reached when the text checks pass. A non-numeric
                    // count column therefore throws only for lines that get that far.
                    if (content.contains("苹果") && content.contains("解锁") && content.contains("全系列解鎖") && Integer.parseInt(content_contains_qq) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_02").toString()));
                    }
                    if (content.contains("正规兼职平台") && content.contains("咨询随缘微信号")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_03").toString()));
                    }
                    // content_contains_phonenumber is a count column. Here it must parse to at
                    // least 1, so "0" fails and "3" passes.
                    if (title.contains("被骗") && content.contains("接警电话") && Integer.parseInt(content_contains_phonenumber) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_04").toString()));
                    }
                    //content含“信用卡”和“查询”且content中有不少于1个 QQ号、长度小于30
                    if (content.contains("信用卡") && content.contains("查询") && Integer.parseInt(content_contains_qq) >= 1 && content.length() < 30) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_05").toString()));
                    }
                    // content.length() counts the UTF-16 chars of the content string itself, not
                    // the precomputed content_length column used by later rules. For example, 29
                    // chars passes and 30 fails.
                    if (content.contains("信用卡") && content.contains("查询") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.length() < 30) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_05").toString()));
                    }
                    // This is an exact string match, unlike the >= 1 parse used elsewhere. A count
                    // of "2", or "01", does not trigger this rule.
                    if (content.contains("靠谱的蒹职") && content.contains("大家加我") && content_contains_qq.equals("1")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_06").toString()));
                    }
                    //文章中显示“世界云联秒杀全球一切赚钱项目”
                    if (content.contains("世界云联") && content.contains("秒杀全球一切赚钱项目")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_07").toString()));
                    }
                    if (content.contains("世界云联秒杀全球所有项目的巨大魅力是任何单位和个人无法抵挡的")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_08").toString()));
                    }
                    if (content.contains("世界云联") && content.contains("秒杀全球一切赚钱项目")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_09").toString()));
                    }
                    if (content.contains("世界云联") && content.contains("注册网址")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_10").toString()));
                    }
                    if (title.contains("匀加速") && content.contains("匀加速九大模式")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_11").toString()));
                    }
                    if (title.contains("匀加速") && content.contains("匀加速") && content.contains("平台")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_12").toString()));
                    }
                    if (content.contains("第五元素") && content.contains("增大增粗")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_13").toString()));
                    }
                    if (content.contains("全球最出色的男性保健产品") && content.contains("订购方式") && content.contains("添加微信")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_14").toString()));
                    }
                    if (title.contains("手淫多了") && content.contains("订购方式") && content.contains("添加微信")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_15").toString()));
                    }
                    //文章中显示 美女视频免费播放，每晚发布超诱惑美女视频
                    if (content.contains("美女视频免费播放") && content.contains("每晚发布超诱惑美女视频")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_16").toString()));
                    }
                    //文中含“免”“费”“看”“片”；至少含有1个url；正文长度小于300字
                    if (content.contains("免") && content.contains("费") && content.contains("看") && content.contains("片") && Integer.parseInt(content_url_count) >= 1 && content.contains("片") && Integer.parseInt(content_length) < 300) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_17").toString()));
                    }
                    // 文章的正文含有这串文字：font-family: simsun; line-height: 24px; text-indent: 48px;
                    if (html_code.contains(dubo_html_style2) && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 20 && Integer.parseInt(content_length) > 70 && Integer.parseInt(content_length) < 200 && Integer.parseInt(prefix_contain_url_number) >= 5) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_18").toString()));
                    }
                    // 传奇  下载 www.8090cq.com
                    if (content.contains("传奇") && content.contains("下载") && content.contains("www.8090cq.com")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_19").toString()));
                    }
                    if (content.contains("传奇") && content.contains("私服") && content.contains("www.8090cq.com")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_20").toString()));
                    }
                    if (content.contains("传奇") && content.contains("下载") && content.contains("www.9999cs.com")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_21").toString()));
                    }
                    if (content.contains("传奇") && content.contains("私服") && content.contains("www.9999cs.com")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_22").toString()));
                    }
                    //title 含有传奇私服发布网
                    if (title.contains("传奇私服发布网")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_23").toString()));
                    }
                    // 正文含有 游戏    www.fafayx.com
                    if (content.contains("游戏") && content.contains("www.fafayx.com")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_24").toString()));
                    }
                    // 正文含有”订购方式“    “添加微信”    “说明需要订购的产品名称即可”    “黑松露”
                    if (content.contains("订购方式") && content.contains("添加微信") && content.contains("说明需要订购的产品名称即可") && content.contains("黑松露")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_25").toString()));
                    }
                    // 正文 含有“订购方式” “添加微信” “巴西比戈”
                    if (content.contains("订购方式") && content.contains("添加微信") && content.contains("巴西比戈")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_26").toString()));
                    }
                    if (content.contains("增长增粗") && content.contains("免费拨打我们服务热线进行订购")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_27").toString()));
                    }
                    //正文 含有”如何开微店/ 教你懒人加满5000+精准粉“
                    if (content.contains("如何开微店/ 教你懒人加满5000+精准粉")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_28").toString()));
                    }
                    // uniq_content ==1   且title 长度小于15字   且正文大于80字     且 prefix_contain_url_number 大于2     且含有 asg 且  含有 aga或gg或gasg
                    if (uniq_content.equals("1") && Integer.parseInt(title_length) < 15 && Integer.parseInt(content_length) > 80 && Integer.parseInt(prefix_contain_url_number) > 2 && content.contains("asg") && (content.contains("aga") || content.contains("gg") || content.contains("gasg"))) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_29").toString()));
                    }
                    if (content.contains("缘汇吧") && content.contains("交友") && content.contains("关注")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_30").toString()));
                    }
                    // This rule and the next have the same four text tests. They differ only in
                    // which count column must be at least 1, so content with both a mobile number
                    // and a QQ count gets both labels 20161119_31 and 20161119_32.
                    if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版") && content.contains("專營") && Integer.parseInt(content_contains_mobilephonenumber) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_31").toString()));
                    }
                    if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版") && content.contains("專營") && Integer.parseInt(content_contains_qq) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_32").toString()));
                    }
                    // title 含有 “手淫过多” 且 content 含有 “在线咨询”
                    if (title.contains("手淫过多") && content.contains("在线咨询")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_33").toString()));
                    }
                    // title 含有“寂寞交友”    正文含有“二维码”和“约见面”
                    if (content.contains("二维码") && title.contains("寂寞交友") && content.contains("约见面")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_34").toString()));
                    }
                    //  title 含有“有福利”  正文 含有 “狼友” 和 “长按二维码关注她”
                    if (content.contains("狼友") && title.contains("有福利") && content.contains("长按二维码关注她")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_35").toString()));
                    }
                    if (title.contains("詐騙") && content.contains("接警电话") && Integer.parseInt(content_contains_phonenumber) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_36").toString()));
                    }
                    if (title.contains("红姐心水高手论坛")) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_37").toString()));
                    }
                    if (title.contains("被骗") && content.contains("报警电话") && Integer.parseInt(content_contains_phonenumber) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_38").toString()));
                    }
                    if (title.contains("诈骗") && content.contains("网警中心咨詢") && Integer.parseInt(content_contains_qq) >= 1) {
                        context.write(new Text(outer_url + "\t" + inner_url), new Text(new StringBuilder().append(title).append(":").append("20161119_39").toString()));
                    }
                    //1.content_html_length 小于300
                    //2.uniq_img_url 为1
                    //3.标题字数小于10
                    //4.正文字数大于70，小于100
                    //5.prefix_contain_url_number 不少于7
                    //6.内容含有指定的文字
                    if( content.contains("重生投胎吗") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_1").toString()));
                    }
                    // The remaining 20161119_40 rules repeat the same numeric thresholds as the
                    // one above. Each has its own content phrase and its own suffix, so a record
                    // containing several phrases gets one label per phrase.
                    if( content.contains("我是二郎神") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_2").toString()));
                    }
                    if( content.contains("老公想了一下答道") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_3").toString()));
                    }
                    if( content.contains("潜到心破碎") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_4").toString()));
                    }
                    if( content.contains("明明喊的是强奸") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_5").toString()));
                    }
                    if( content.contains("傻孩子传男不传女") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_6").toString()));
                    }
                    if( content.contains("在银行上班") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
                        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_7").toString()));
				    }
                    if( content.contains("帮他爸卖西瓜") && Integer.parseInt(content_html_length)<300 && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 10 && Integer.parseInt(content_length)>70 && Integer.parseInt(content_length)<100 && Integer.parseInt(prefix_contain_url_number) >=7){
				        context.write(new Text(outer_url + "\t" + inner_url),new Text(new StringBuilder().append(title).append(":").append("20161119_40_8").toString()));
                    }
                } catch (Exception e) {
                    // Any exception, such as a NumberFormatException from a non-numeric column,
                    // ends the remaining rules for this line only. Pairs already written for it
                    // stay in the output, and the raw line is printed to the task's stderr log.
                    System.err.println(line);
                }
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,InterruptedException {
			// Nothing is held across records, so cleanup only defers to the default behaviour.
			super.cleanup(context);
		}

	}

	/**
	 * Groups the outputs by the outer/inner URL key and writes one line per URL pair listing every
	 * title:label value the mapper produced for it.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Each value is followed by a tab, including the last one. For example, values
			// "T:20161119_01" and "T:20161119_05" become "T:20161119_01\tT:20161119_05\t". Hadoop
			// does not fix the order in which values arrive, so label order can vary between runs.
			StringBuilder sb = new StringBuilder();
			for(Text value : values){
				sb.append(value.toString());
				sb.append("\t");
			}
			// With the default text output format, the key (itself two tab-separated URLs) is
			// followed by a tab and the joined labels.
			context.write(key, new Text(sb.toString()));
		}
	}


	/**
	 * ToolRunner strips generic Hadoop options such as -D settings into the configuration before
	 * passing the remaining arguments to run. The process exit code is run's return value.
	 */
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GetBadWeixinUrlRulesWithPatterns_newRule_label(), args);
		System.exit(ret);
	}

	/**
	 * Expects one or more input paths, then the output path, then the reduce task count, and
	 * returns 0 when the job succeeds or 2 when it fails.
	 */
	@Override
	public int run(String[] args) throws Exception {
		// Fewer than three arguments prints the expected usage and the arguments received, then
		// ends the JVM with status 1 instead of returning.
		if(args.length<3) {
			System.out.println("./getBadWeiXinUrlWithPatterns <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}

		// Every argument except the last two is an input path. For example, [a, b, out, 10] reads
		// a and b, writes to out and uses 10 reducers.
		Path[] inputPaths = new Path[args.length-2];
		for(int i=0; i<inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to= args[args.length-2];
		// A non-numeric last argument throws here, before any job is created.
		int numReduceTasks = Integer.parseInt(args[args.length-1]);

		Configuration conf = getConf();
		// getConf() carries the settings ToolRunner parsed, so -D options from the command line
		// reach the job.
		Job job = new Job(conf);
		job.setJobName("getBadWeiXinUrlWithPatterns");
		job.setJarByClass(GetBadWeixinUrlRulesWithPatterns_newRule_label.class);
		job.setMapperClass(ParseMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);


		// With 0 reduce tasks, Hadoop skips the reducer and writes the mapper pairs directly, so
		// labels for the same URL pair are not joined into one line.
		job.setNumReduceTasks(numReduceTasks);
		// These legacy mapred.* keys turn on block-level output compression. The LZO codec is
		// named by class string, so it must be on the task classpath at runtime or the job fails
		// when writing output.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
		FileInputFormat.setInputPaths(job, inputPaths);
		// FileOutputFormat requires that this output directory not already exist when the job is
		// submitted.
		FileOutputFormat.setOutputPath(job, new Path(to));

		// Blocks until the job finishes and prints progress, because the argument is true.
		boolean success = job.waitForCompletion(true);
		return success?0:2;
	}

}
