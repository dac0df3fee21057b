/*
 * Flags tab-separated article records by running a long, fixed list of independent keyword and
 * count rules over each line, then collects every matching rule's label per URL. The mapper
 * decodes a line, needs at least 47 columns and binds them by position. For each rule that
 * matches, it writes the column-1 URL as key and the title, content and a label string as value.
 * The reducer joins all values for one URL into a single tab-separated line. The run method wires
 * both into one job over the given input paths and writes compressed output; no class keeps state
 * between calls.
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
 * Runs as a Hadoop Tool: ToolRunner in main sets the Configuration that getConf later returns, and
 * strips generic options such as -D before passing the remaining arguments to run.
 */
public class GetBadWeixinUrlRulesWithPatterns_title_content_classified extends Configured implements Tool {

  /**
   * Holds no fields, so each map call depends only on its own input line. One line can yield zero,
   * one or many output pairs, one per matching rule, all keyed by the same URL. Title and content
   * come from a tab split and cannot hold tabs, so the only tabs in a value are the two separators
   * added here.
   */
  private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
    /**
     * Left empty: there is no per-task preparation, and every pattern is a literal inside map.
     */
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
    }

    /**
     * The key is ignored. With the default text input it would be the line's byte offset, but
     * nothing here reads it.
     */
    @Override
    protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
      // Text.getBytes returns the backing buffer, which can be longer than the valid data, so
      // getLength bounds the decode. Decoding the whole buffer could append stale bytes from an
      // earlier, longer line. The bytes are read as UTF-8, the encoding the Chinese keyword
      // literals below are compared in.
      String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
      // String.split drops trailing empty strings, so a line whose last columns are empty yields
      // fewer items. Example: a 47-column line ending in three empty columns splits into 44 items
      // and fails the size check below.
      String[] items = line.split("\t");
      // This is compared verbatim against the raw html_code column, so it keeps the HTML-escaped
      // form (&#39;) as stored in the page source. Unescaping it here would stop the match in the
      // final rule.
      String dubo_html_style = "color: rgb(51, 51, 51); font-family: arial, " +
          "&#39;pingfang sc&#39;, stheiti, simsun, sans-serif; font-size: " +
          "14px; line-height: 29px; widows: 1; background-color: " +
          "rgb(255, 255, 255);";
      // Lines with fewer than 47 items are skipped without any message, unlike the parse failures
      // caught at the end, which are printed to stderr. Lines with more than 47 items pass, and
      // their extra columns are never read.
      if (items.length >= 47) {
        // Columns are bound purely by position, 0 to 46, so the input schema and these indexes
        // must change together. A shifted column would feed, for example, a text value into a
        // parseInt and stop rule checking for that line.
        String outer_url = items[0];
        // Column 1, not column 0, is the output key of every rule, and so it is the grouping key
        // the reducer joins on.
        String inner_url = items[1];
        String open_id = items[2];
        String title = items[3];
        String title_length = items[4];
        String content_html_length = items[5];
        String stuffing = items[6];
        // Compared three ways below: parsed with Integer.parseInt and tested for 1, equals("1"),
        // and contains("1"). "1" passes all three; "01" passes the parse and the contains test but
        // not equals; "10" passes only contains.
        String spamContent = items[7];
        String content = items[8];
        String content_length = items[9];
        String special_chars_in_title = items[10];
        String content_start_with_title = items[11];
        // Raw page HTML. It is read only by the final rule, which searches it for dubo_html_style.
        String html_code = items[12];
        String all_content_transparent = items[13];
        // Parsed with Double.parseDouble wherever it is used, against the thresholds 0.2, 0.77 and
        // 0.9. Text that is not a number, including an empty column, throws and ends rule checking
        // for the line.
        String title_sex_ratio = items[14];
        String contains_gif = items[15];
        String contains_video = items[16];
        String title_length_diff = items[17];
        String title_contains_qq = items[18];
        String title_contains_weixin = items[19];
        String title_contains_phonenumber = items[20];
        String title_contains_fzzphonenumber = items[21];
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
        String img_url = items[43];
        String uniq_img_url = items[44];
        String uniq_content = items[45];
        String prefix_contain_url_number = items[46];
        // One try spans every rule, so the first NumberFormatException or other failure stops all
        // later rules for this line. Pairs already written by earlier rules stay in the output.
        // Because && short-circuits, a parse runs only when the conditions to its left hold, so a
        // malformed column matters only for rules that reach it.
        try {
          // The first conjunct runs for every line that passes the column check. A
          // content_contains_qq value that is not an integer therefore throws before any rule
          // writes, and the line yields nothing but its stderr copy. The rules from here through
          // zhapian_013 share the gate content_contains_qq >= 2, title_substring_length >= 2 and
          // title_substring_count >= 2, then add keywords. Example: counts 2, 3, 2 pass the gate;
          // 2, 1, 5 fail on the second test.
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("解锁") && content.contains("破解")) {
            // Every write has this shape: the key is inner_url, and the value is title, content
            // and the rule's label joined by tabs, so a downstream split on tabs yields three
            // fields per matched rule. Across rules that fire for the same line, the label is the
            // only part that differs.
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_001"));
          }
          // This title keyword is shared with the next two rules, which change only the content
          // keyword. Content holding all three content keywords writes three labels for one title.
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("定位") && content.contains("卫星")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_002"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("定位") && content.contains("团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_003"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("定位") && content.contains("黑客")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_004"));
          }
          // Unlike the rules around it, this one tests only the title, so once the shared count
          // gate holds the content plays no part.
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("刷单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_005"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("咨询") && content.contains("治疗")) {
            // This label has no number suffix, and many later rules write the same plain label.
            // The output cannot tell which of them fired, and a record matching two of them
            // carries two identical values.
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("打胎药")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("网警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_006"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("高仿")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "gaofang"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("苹果") && title.contains("报价")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_007"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("黑客")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_008"));
          }
          // Adds a fourth numeric test, on title_contains_fzzphonenumber. The next rule has the
          // same shape but uses title_contains_phonenumber, so a title with a count of at least 1
          // in both columns writes both zhapian_009 and zhapian_010.
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("客服")
              && Integer.parseInt(title_contains_fzzphonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_009"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("客服")
              && Integer.parseInt(title_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_010"));
          }
          // The title keyword shared by the rules from zhapian_009 to zhapian_012 is paired each
          // time with a different second test, so one title can fire any combination of them.
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("客服") && title.contains("包养")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_011"));
          }
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("客服") && title.contains("淘宝")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_012"));
          }
          // This title keyword contains the one used by the preceding four rules as a substring,
          // so a title that matches here also passes their first keyword test.
          if (Integer.parseInt(content_contains_qq) >= 2 && Integer.parseInt(title_substring_length) >= 2
              && Integer.parseInt(title_substring_count) >= 2 && title.contains("微信客服") && content.contains("人工")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_013"));
          }
          // Starts a run of rules outside the shared count gate. content_contains_weixin must be
          // at least 150. ChineseTitle_length, at most 10, is parsed only when that first test
          // holds.
          if (Integer.parseInt(content_contains_weixin) >= 150 && Integer.parseInt(ChineseTitle_length) <= 10) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // These three rules share title_length <= 25, content_length <= 400 and
          // content_url_count >= 1. Each single-character keyword is its own contains test, so the
          // characters may appear anywhere and in any order; content holding them far apart or
          // reversed still matches. Example: title 20, content 300 and one URL pass the numeric
          // part.
          if (Integer.parseInt(title_length) <= 25 && Integer.parseInt(content_length) <= 400
              && Integer.parseInt(content_url_count) >= 1 && content.contains("复") && content.contains("制")
              && content.contains("看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Content containing the two-character word also contains each of its two characters, so
          // content passing this rule passes those two tests of the previous rule. It needs only
          // that rule's third character to fire both.
          if (Integer.parseInt(title_length) <= 25 && Integer.parseInt(content_length) <= 400
              && Integer.parseInt(content_url_count) >= 1 && content.contains("复制") && content.contains("浏览")
              && content.contains("资源")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (Integer.parseInt(title_length) <= 25 && Integer.parseInt(content_length) <= 400
              && Integer.parseInt(content_url_count) >= 1 && content.contains("复") && content.contains("制")
              && content.contains("打") && content.contains("开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Three rules share the gate title_contains_weixin >= 1, content_substring_length >= 40
          // and ChineseContent_length < 100, and each adds one content keyword. Content holding
          // two of the keywords writes the label twice. The bound on ChineseContent_length is
          // strict: 99 passes and 100 fails.
          if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_substring_length) >= 40
              && Integer.parseInt(ChineseContent_length) < 100 && content.contains("观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_substring_length) >= 40
              && Integer.parseInt(ChineseContent_length) < 100 && content.contains("关注")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_substring_length) >= 40
              && Integer.parseInt(ChineseContent_length) < 100 && content.contains("视频")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Here spamContent is compared as a parsed integer, so "01" counts as 1; later rules use
          // equals("1"), which does not accept it. Along with ChineseTitle_length <= 15,
          // content_length <= 85 and special_chars_in_title >= 1, the title must hold the given
          // symbol.
          if (Integer.parseInt(ChineseTitle_length) <= 15 && Integer.parseInt(content_length) <= 85
              && Integer.parseInt(spamContent) == 1 && Integer.parseInt(special_chars_in_title) >= 1
              && title.contains("^")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Identical to the previous rule except for the symbol the title must contain, so a
          // title holding both symbols writes the label twice.
          if (Integer.parseInt(ChineseTitle_length) <= 15 && Integer.parseInt(content_length) <= 85
              && Integer.parseInt(spamContent) == 1 && Integer.parseInt(special_chars_in_title) >= 1
              && title.contains("Ⓜ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Matches on counts alone: title_contains_weixin >= 1, content_contains_weixin >= 48 and
          // spamContent parsed as exactly 1. No keyword is tested.
          if (Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_contains_weixin) >= 48
              && Integer.parseInt(spamContent) == 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Needs a phone count in the title and at least two in the content before the content
          // keyword is checked. Title count 1 with content count 1 fails.
          if (Integer.parseInt(title_contains_phonenumber) >= 1 && Integer.parseInt(content_contains_phonenumber) >= 2
              && content.contains("客服")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_014"));
          }
          // The rules from here through zhapian_022 share title_contains_qq >= 1 and
          // content_contains_qq >= 2 and differ in keywords. zhapian_019 also needs content_length
          // below 400, and zhapian_020 needs ChineseTitle_length above 5, so 5 fails and 6 passes.
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("咨询") && title.contains("火车票")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_015"));
          }
          // Same two counts and the same content keyword as the rule above, with only the title
          // keyword swapped. The next rule repeats the pattern with a third title keyword.
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("咨询") && title.contains("飞机票")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_016"));
          }
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("咨询") && title.contains("支付宝")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_017"));
          }
          // Tests no title keyword: apart from the two counts, only the exact content phrase is
          // checked.
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("实实在在的高手")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_018"));
          }
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("团队") && content.contains("专业") && content.contains("业务")
              && Integer.parseInt(content_length) < 400) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_019"));
          }
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("店主") && content.contains("报价") && Integer.parseInt(ChineseTitle_length) > 5) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_020"));
          }
          // This rule and the next differ only in the content phrase. The longer phrase does not
          // contain the shorter one as a string, so they match independently.
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("网警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_021"));
          }
          if (Integer.parseInt(title_contains_qq) >= 1 && Integer.parseInt(content_contains_qq) >= 2
              && content.contains("网络警察")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_022"));
          }
          // Only the middle test is numeric, so for titles without the first keyword this rule
          // never parses content_contains_qq.
          if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1
              && content.contains("接警Q")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_023"));
          }
          if (title.contains("被骗") && title.contains("網警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_024"));
          }
          if (title.contains("被骗") && title.contains("網警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_025"));
          }
          // Several rules around here repeat a test with simplified and traditional forms of the
          // same characters. contains compares exact characters, so each written form needs its
          // own rule.
          if (title.contains("被騙") && title.contains("網警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_026"));
          }
          if (title.contains("被騙") && title.contains("接警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_027"));
          }
          // The four rules from here cover each pairing of simplified and traditional forms of two
          // title keywords, all with content_length <= 30. The next four use the same pairings
          // with a limit of 140 plus two content keywords. A title fitting one pairing, with
          // content of at most 30 that holds both content keywords, writes one label from each
          // set.
          if (title.contains("信用卡") && title.contains("进度") && title.contains("查询")
              && Integer.parseInt(content_length) <= 30) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_028"));
          }
          if (title.contains("信用卡") && title.contains("進度") && title.contains("查询")
              && Integer.parseInt(content_length) <= 30) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_029"));
          }
          if (title.contains("信用卡") && title.contains("进度") && title.contains("查詢")
              && Integer.parseInt(content_length) <= 30) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_030"));
          }
          if (title.contains("信用卡") && title.contains("進度") && title.contains("查詢")
              && Integer.parseInt(content_length) <= 30) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_031"));
          }
          if (title.contains("信用卡") && title.contains("进度") && title.contains("查询") && content.contains("客服")
              && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_032"));
          }
          if (title.contains("信用卡") && title.contains("進度") && title.contains("查询") && content.contains("客服")
              && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_033"));
          }
          if (title.contains("信用卡") && title.contains("进度") && title.contains("查詢") && content.contains("客服")
              && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_034"));
          }
          if (title.contains("信用卡") && title.contains("進度") && title.contains("查詢") && content.contains("客服")
              && content.contains("電話") && Integer.parseInt(content_length) <= 140) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_035"));
          }
          // The count column is parsed and compared numerically, so any value of 1 or more, such
          // as "1", "2" or "21", fires this rule.
          if (title.contains("查") && title.contains("聊天记录") && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_036"));
          }
          // Same as the previous rule with content_contains_qq in place of
          // content_contains_weixin, so content with both counts at least 1 writes both labels.
          if (title.contains("查") && title.contains("聊天记录") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_037"));
          }
          // The numeric test sits in the middle, so the title must hold both keywords before
          // content_contains_qq is parsed.
          if (title.contains("手机") && title.contains("定位") && Integer.parseInt(content_contains_qq) >= 1
              && content.contains("推荐") && content.contains("专业")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_038"));
          }
          if (title.contains("奔跑吧兄弟") && content.contains("领奬手续") && content.contains("王经理")
              && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_039"));
          }
          // Tests content only; the count is parsed last, after both phrases are found.
          if (content.contains("网警") && content.contains("业务办理") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_040"));
          }
          if (title.contains("奔 跑 吧 兄 弟") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_041"));
          }
          // A second count gate starts here and runs through the rule that writes "spam":
          // title_substring_count >= 3, content_contains_qq >= 2 and title_length >= 25. It is
          // stricter on the substring count than the first gate, which needs only 2, and adds a
          // title length floor. Example: count 3, qq count 2, length 30 passes; length 24 fails.
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("祛斑")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("减肥")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("高仿")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "gaofang"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("网店")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("丰胸")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("癫痫")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao_042"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("兼职")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_043"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("瘦身汤")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("快瘦汤")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("祛疤")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("母猪疯")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("脑瘫")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("热能裤")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("痔疮")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (Integer.parseInt(title_substring_count) >= 3 && Integer.parseInt(content_contains_qq) >= 2
              && Integer.parseInt(title_length) >= 25 && title.contains("微商")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // Only the title length, capped at 20, is numeric; the other three tests are content
          // keywords.
          if (Integer.parseInt(title_length) <= 20 && content.contains("货到付款")
              && content.contains("下单") && content.contains("阅读原文")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // Five rules from here share title_length <= 20 and write the label "dubo". All but the
          // third also need content_contains_qq >= 1; the third needs only two content keywords.
          if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
              && content.contains("pk10") && content.contains("赛车")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          // The title literal has a block character between its parts, so only titles written with
          // that exact separator match. A rule two below uses a different separator.
          if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
              && title.contains("时▌时▌彩")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (Integer.parseInt(title_length) <= 20 && content.contains("联系我")
              && content.contains("pk10")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
              && title.contains("时时i彩")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (Integer.parseInt(title_length) <= 20 && Integer.parseInt(content_contains_qq) >= 1
              && content.contains("QQ") && content.contains("时时彩")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          // From here, several rules test a count column with contains("1") instead of parsing it.
          // That matches any value whose text holds the digit 1: "1", "10" and "21" pass, while
          // "2" or "3" fail. Nothing is parsed, so these tests never throw.
          if (title.contains("癫痫") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("羊角风") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("羊癫疯") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // The same three title keywords are tested again with title_contains_fzzphonenumber. A
          // title whose two columns both hold the digit 1 writes two values per keyword.
          if (title.contains("癫痫") && title_contains_fzzphonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("羊角风") && title_contains_fzzphonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("羊癫疯") && title_contains_fzzphonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Unlike the text checks just above, this parses content_contains_fzzphonenumber and
          // passes for any value of 1 or more.
          if (title.contains("癫痫") && Integer.parseInt(content_contains_fzzphonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("脑瘫") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("脑瘫") && title_contains_fzzphonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Two title keywords and a parsed count. The count column here is the content one, not
          // the title column used a few rules earlier.
          if (title.contains("妇科") && title.contains("咨询")
              && Integer.parseInt(content_contains_fzzphonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("解锁") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_044"));
          }
          if (title.contains("解锁") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_045"));
          }
          if (title.contains("解鎖") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_046"));
          }
          if (title.contains("解鎖") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_047"));
          }
          if (title.contains("聊天记录") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_048"));
          }
          // Tests title_contains_mobilephonenumber by text search for the digit 1. This is the
          // only rule that reads that column.
          if (title.contains("私家侦探") && title_contains_mobilephonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_049"));
          }
          if (title.contains("手机") && title.contains("定位") && title_contains_qq.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_050"));
          }
          // Parses content_contains_weixin rather than testing a title column's text, so any count
          // of 1 or more passes.
          if (title.contains("手机") && title.contains("定位") && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_051"));
          }
          if (title.contains("奔跑吧兄弟") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_052"));
          }
          if (title.contains("奔跑吧兄弟") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运")
              && content.contains("颁奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_053"));
          }
          if (title.contains("出彩中国人") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_054"));
          }
          if (title.contains("出彩中国人") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运")
              && content.contains("颁奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_055"));
          }
          if (title.contains("出彩中國人") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_056"));
          }
          // This traditional-character variant drops the two content keywords its simplified
          // counterpart needs, so a content phone count alone is enough.
          if (title.contains("出彩中國人") && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_057"));
          }
          // content_start_with_title must be exactly "1", and the content may be at most five
          // characters longer than the title by the precomputed lengths. Example: content_length
          // 20 and title_length 17 give 3 and pass; 25 and 17 give 8 and fail. A negative
          // difference, with content shorter than the title, also passes.
          if (title.contains("出彩中国人") && content_start_with_title.equals("1")
              && Integer.parseInt(content_length) - Integer.parseInt(title_length) <= 5) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_058"));
          }
          if (title.contains("出彩中國人") && content_start_with_title.equals("1")
              && Integer.parseInt(content_length) - Integer.parseInt(title_length) <= 5) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_059"));
          }
          if (title.contains("中国好声音") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_060"));
          }
          if (title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运")
              && content.contains("颁奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_061"));
          }
          if (title.contains("中國好聲音") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_062"));
          }
          if (title.contains("中國好聲音") && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_063"));
          }
          if (title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运")
              && content.contains("领奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_064"));
          }
          // These content keywords have a space between their characters, so they match only that
          // spaced spelling, not the unspaced forms tested just above.
          if (title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸 运")
              && content.contains("颁 发")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_065"));
          }
          if (title.contains("被骗") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_066"));
          }
          // The rules with this title keyword and content_contains_qq >= 1 each look for a
          // different content phrase, so content holding several of the phrases writes several
          // labels.
          if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("反欺诈中心")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_067"));
          }
          if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网络举报")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_068"));
          }
          if (title.contains("网警") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("反欺诈中心")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_069"));
          }
          // Uses content_contains_phonenumber in place of the count in the rule above, with the
          // same title and content keywords.
          if (title.contains("网警") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("反欺诈中心")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_070"));
          }
          if (title.contains("网警") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("网警提示")
              && content.contains("追回")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_071"));
          }
          if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网络警官")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_072"));
          }
          if (title.contains("人工客服") && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_073"));
          }
          // Two title keywords plus a parsed content phone count. The next rule keeps the keywords
          // and instead searches the title phone column's text for the digit 1.
          if (title.contains("支付宝") && title.contains("客服") && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_074"));
          }
          if (title.contains("支付宝") && title.contains("客服") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_075"));
          }
          if (title.contains("淘宝") && title.contains("客服") && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_076"));
          }
          if (title.contains("淘宝") && title.contains("客服") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_077"));
          }
          if (title.contains("兼职") && Integer.parseInt(content_contains_weixin) >= 1 && content.contains("淘宝兼职") && content
              .contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_078"));
          }
          // Four rules each pair one of two title keywords with one of two more and the title
          // phone test. A title holding both of the second pair writes two labels.
          if (title.contains("火车票") && title.contains("退票")
              && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_079"));
          }
          if (title.contains("火车票") && title.contains("改签")
              && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_080"));
          }
          if (title.contains("机票") && title.contains("退票")
              && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_081"));
          }
          if (title.contains("机票") && title.contains("改签")
              && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_082"));
          }
          if (title.contains("羞羞") && Integer.parseInt(title_contains_weixin) >= 1
              && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("小视频") && Integer.parseInt(title_contains_weixin) >= 1
              && Integer.parseInt(content_contains_weixin) >= 1 && content.contains("二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Title and content keywords only, with no length or count test.
          if (title.contains("彩票中奖") && content.contains("货到付款")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // Measures the title with title.length(), the number of UTF-16 units in the decoded
          // string, instead of reading the precomputed title_length column as the rule below does.
          // These are separate measurements, and a bound on one says nothing about the other.
          if (title.contains("减肥") && title.length() >= 40 && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // The content needs a single character and a two-character word, which may sit anywhere
          // relative to each other. title_length must be at least 40.
          if (title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("加") && content
              .contains("微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("货到付款")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文")
              && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("美白") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文")
              && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("美白") && Integer.parseInt(title_length) >= 40 && content.contains("加") && content
              .contains("微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("祛斑") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文")
              && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("整形医院排行榜") && content.contains("阅读原文") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("肾衰竭症状") && content.contains("阅读原文") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("尖锐湿疣") && content.contains("阅读原文") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("尖锐湿疣") && content.contains("电话") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("体育彩票") && content.contains("订购") && content.contains("货到付款")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (title.contains("妇科") && content.contains("电话") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("妇科") && title.contains("在线") && title.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // equals("1") is stricter than the contains("1") tests above: only the exact text "1"
          // passes, so a count of 2 or 11 fails here.
          if (title.contains("男科") && title_contains_phonenumber.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("男科") && title.contains("在线") && title.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // content_contains_qq must be exactly "1". A value of 2 fails this rule even though it
          // passes the >= 1 tests elsewhere.
          if (title.contains("黑客") && content_contains_qq.equals("1") && content.contains("的高手")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_083"));
          }
          // The single-character title keyword and the two-character one may be far apart in the
          // title. content_contains_qq must be exactly "1", and the content needs the phrase.
          if (title.contains("查") && title.contains("记录") && content_contains_qq.equals("1") && content
              .contains("的高手")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_084"));
          }
          if (title.contains("中奖") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("王经理")
              && content.contains("热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_085"));
          }
          // This content keyword has a space between its two characters, so it matches only that
          // spaced spelling. The next two rules test unspaced spellings.
          if (title.contains("苹果") && title.contains("报价") && Integer.parseInt(content_contains_qq) >= 1 && content
              .contains("店 主")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_086"));
          }
          if (title.contains("苹果") && title.contains("报价") && title_contains_qq.contains("1") && content
              .contains("添加店主")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_087"));
          }
          if (title.contains("苹果") && title.contains("报价") && Integer.parseInt(content_contains_qq) >= 1 && content
              .contains("店主") && content.contains("苹果专卖店")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_088"));
          }
          // Two rules search title_contains_phonenumber for the digit 1, each with one title
          // keyword. Neither keyword is a substring of the other.
          if (title.contains("网络警察") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_089"));
          }
          if (title.contains("网警") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_090"));
          }
          // The same title keyword is paired with the phone column here and with the fzz phone
          // column in the next rule, so a title holding the digit 1 in both writes two labels.
          if (title.contains("信用卡") && title_contains_phonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_091"));
          }
          if (title.contains("信用卡") && title_contains_fzzphonenumber.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_092"));
          }
          // Besides the keyword, the only test is title.length() >= 40, measured on the decoded
          // string.
          if (title.contains("龙布峰针贴") && title.length() >= 40) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("瘦身汤") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文")
              && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // content_contains_fzzphonenumber must equal exactly "1", so 2 fails here while it
          // passes the >= 1 tests elsewhere.
          if (title.contains("瘦身汤") && Integer.parseInt(title_length) >= 40 && content.contains("订购热线")
              && content_contains_fzzphonenumber.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("英国卫裤") && content.contains("阅读原文") && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("英国卫裤") && content.contains("阅读原文") && content.contains("订购")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("印度神油") && content.contains("阅读原文") && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Combines title.length() <= 10, a content keyword ending in a full-width semicolon, and
          // content_contains_phonenumber equal to exactly "1". An ASCII semicolon in the content
          // does not match.
          if (title.contains("代开") && title.contains("发票") && title.length() <= 10
              && content.contains("代开发票") && content.contains("电话；")
              && content_contains_phonenumber.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (title.contains("找个小姐来上门的电话") && content.contains("电话")
              && content_contains_phonenumber.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("费洛蒙") && content.contains("阅读原文") && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Uses content.length() on the decoded string rather than the content_length column: 150
          // units passes and 151 fails.
          if (title.contains("传奇") && title.contains("私服") && content.length() <= 150) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("彩票") && content.contains("规律") && content.contains("订购") && content
              .contains("货到付款")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // Either title keyword alone is enough; this is one of the few rules joined with ||.
          if (title.contains("羞羞小视频") || title.contains("睡前小视频")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // The parentheses keep the || inside: the content must hold the first keyword and the
          // title either of the other two. Without them && would bind first, and the second title
          // keyword alone would match.
          if (content.contains("羞羞小视频") && (title.contains("睡前小视频") || title.contains("精彩小视频"))) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // The content-phrase rules from here match exact literals. Phrases with an inner space,
          // such as one in the rule just below, match only with exactly that space character in
          // that position.
          if (content.contains("每晚发布羞羞小视频")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("羞羞小视频") && content.contains("男人爱看 女人偷看") && content.contains("每晚发布")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("精彩小视频") && content.contains("加姐微信，少妇等你来干哦")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("精彩小视频") && content.contains("每晚九点后推送劲爆小视频")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("羞羞小视频") && content.contains("男爱看女偷看") && content.contains("每晚发布")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每晚发布") && content.contains("零点小片") && content.contains("男人爱看 女人偷看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // A long exact phrase including a full-width comma and a space; any other punctuation or
          // spacing stops the match.
          if (content.contains("每晚发布精彩小视频，你想看的 都在这里")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每晚发布") && content.contains("零点小视频") && content.contains("男人爱看 女人偷看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每晚发布") && content.contains("零点小视频") && content.contains("直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每晚发布") && content.contains("午夜小片")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每晚发布") && content.contains("手机小视频") && content.contains("男人爱看 女人偷看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("下拉打开观看") && content.contains("妹儿V信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("火爆短片视频") && content.contains("在线观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("羞羞小视频") && content.contains("直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每晚发布") && content.contains("午夜小视频") && content.contains("男人爱看 女人偷看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("羞羞小视频") && content.contains("加姐微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("睡前小视频") && content.contains("加姐微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("深夜小视频") && content.contains("男人门的福音")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("羞羞视频") && content.contains("看福利")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("劲爆小视频") && content.contains("二维码关注")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("精彩小视频") && content.contains("每晚发布") && content.contains("长按下方二维码关注 直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("午夜小电影") && content.contains("长按下方二维码关注 直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("劲爆小视频") && content.contains("直接在线观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("火爆小视频") && content.contains("直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("羞羞小视频") && content.contains("在线观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("微信 BSSSS8") && content.contains("每日更新")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // A broad pair of content phrases. Many rules above that need these phrases plus others
          // also fire on the same record, each adding another value.
          if (content.contains("长按下方二维码") && content.contains("直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Mixes a parsed column, content_html_length < 5000, with lengths measured on the
          // strings: title under 10 and content under 20 UTF-16 units, plus one content keyword.
          if (Integer.parseInt(content_html_length) < 5000 && content
              .contains("观看") && title.length() < 10 && content.length() < 20) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // From here to the first title_length > 40 test, no rule parses a column, so none of
          // these can throw. Any line whose earlier rules parsed cleanly reaches all of them.
          if (content.contains("劲爆小视频") && content.contains("直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // A single content phrase is enough here. Rules above that also test it together with
          // other phrases write the same label again for the same record.
          if (content.contains("妹儿V信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("午夜小视频") && content.contains("长按下方二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("精彩小视频") && content.contains("长按下方二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("成人小视频") && content.contains("长按下方")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("深夜小片") && content.contains("长按二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("深夜视频分享") && content.contains("二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("二维码") && content.contains("加姐微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // contains is case-sensitive, so the upper- and lower-case forms are separate rules, and
          // a mixed-case spelling like "Qq" matches neither. A title holding both cases writes the
          // label twice.
          if (title.contains("癫痫") && title.contains("咨询") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("咨询") && title.contains("qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("咨询") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("咨询") && content.contains("qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("专家") && title.contains("qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("专家") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("咨询") && title.contains("热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("癫痫") && title.contains("电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("脑瘫") && title.contains("咨询") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("脑瘫") && title.contains("咨询") && title.contains("qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("脑瘫") && title.contains("电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (content.contains("專業解瑣") && content.contains("聯系QQ") && content.contains("官網在線")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_093"));
          }
          if (content.contains("苹果手机专业团队") && content.contains("联系QQ") && content.contains("qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_094"));
          }
          // The digit strings in these rules are matched as literal text inside the content,
          // independently of the count columns. Any change in spacing or separators within them
          // stops the match.
          if (content.contains("联讯科技") && content.contains("304725546")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_095"));
          }
          if (content.contains("创联科技") && content.contains("292824535")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_096"));
          }
          if (content.contains("拥有七年经验的专业团队") && content.contains("2283244038")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_097"));
          }
          if (content.contains("专业黑客") && content.contains("3148142520")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_098"));
          }
          if (content.contains("黑腾科技") && content.contains("184036686")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_099"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("总部官方官网号码")
              && content.contains("王经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_100"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("总部电话")
              && content.contains("王经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_101"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("抽奖") && content.contains("官方总部客服热线")
              && content.contains("王经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_102"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("获奖") && content.contains("颁奖唯一专线")
              && content.contains("王经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_103"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("获奖") && content.contains("浙江卫视服务热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_104"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("官方电话")
              && content.contains("王总经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_105"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("被骗怎么办")
              && content.contains("网络警察联系")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_106"));
          }
          // Matches one exact phrase including its full-width brackets and colon; the punctuation
          // must be the same characters for contains to succeed.
          if (content.contains("备案:【QQ 3334839509】")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_107"));
          }
          // The rules from here through zhapian_115 share two title keywords and each tests one
          // content phrase. The one exception uses a different second title keyword.
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("服务热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_108"));
          }
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("人工客服电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_109"));
          }
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("接警qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_110"));
          }
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("咨询电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_111"));
          }
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("咨询专线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_112"));
          }
          if (title.contains("兼职") && title.contains("被骗") && content.contains("接警qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_113"));
          }
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("服务电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_114"));
          }
          if (title.contains("淘宝") && title.contains("被骗") && content.contains("免费热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_115"));
          }
          if (title.contains("微信钱包") && title.contains("人工客服") && content.contains("客服热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_116"));
          }
          if (title.contains("网警") && title.contains("电话") && content.contains("接警QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_117"));
          }
          if (title.contains("出彩中国人") && title.contains("王经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_118"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && content.contains("总部官方官网号码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_119"));
          }
          if (title.contains("出彩中国人") && title.contains("抽獎") && content.contains("总部官方官网号码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_120"));
          }
          if (title.contains("出彩中国人") && title.contains("获獎") && content.contains("总部官方官网号码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_121"));
          }
          if (title.contains("出彩中国人") && title.contains("获獎查詢")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_122"));
          }
          if (title.contains("出彩中国人") && title.contains("中奖") && title.contains("是真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_123"));
          }
          if (title.contains("手机") && title.contains("定位") && title.contains("QQ") && content
              .contains("专业定位团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_124"));
          }
          if (title.contains("手機定位跟蹤器") && title.contains("QQ") && content.contains("創聯科技")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_125"));
          }
          if (title.contains("手机") && title.contains("丢失") && title.contains("找回") && content
              .contains("专业找手机团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_126"));
          }
          if (title.contains("手机") && title.contains("丢失") && title.contains("找回") && content
              .contains("客服QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_127"));
          }
          if (title.contains("手机") && title.contains("定位") && title.contains("QQ") && content
              .contains("创联科技")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_128"));
          }
          if (title.contains("私家侦探") && title.contains("电话") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_129"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("被骗怎么办") && content
              .contains("接警QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_130"));
          }
          // Upper- and lower-case forms are separate rules again, with the same content phrase in
          // both.
          if (title.contains("专业解锁") && title.contains("QQ") && content.contains("专业团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_131"));
          }
          if (title.contains("专业解锁") && title.contains("qq") && content.contains("专业团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_132"));
          }
          if (title.contains("专业") && title.contains("解鎖") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_133"));
          }
          if (title.contains("苹果") && title.contains("专业") && title.contains("解锁") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_134"));
          }
          if (title.contains("专业") && title.contains("解苹果鎖") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_135"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("在线网警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_136"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("接警QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_137"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("110备案")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_138"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("服务热线QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_139"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("报警热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_140"));
          }
          if (title.contains("被骗") && title.contains("怎么办") && content.contains("接警QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_141"));
          }
          if (title.contains("被骗") && title.contains("怎么办") && content
              .contains("全国统一客服热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_142"));
          }
          // Rules with this title keyword look for different literals in the content. Two of them
          // differ only in whether the first character is the ideographic zero or a capital letter
          // O.
          if (title.contains("微信人工客服") && content.contains("微信统一服务部")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_143"));
          }
          if (title.contains("微信人工客服") && content.contains("〇571")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_144"));
          }
          if (title.contains("人工") && title.contains("客服") && content.contains("北京企业贷款")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_145"));
          }
          if (title.contains("人工") && title.contains("客服") && content.contains("天猫人工退款电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_146"));
          }
          if (title.contains("微信人工客服") && content.contains("O571")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_147"));
          }
          if (title.contains("出彩中國人") && title.contains("是不是") && title.contains("騙人的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_148"));
          }
          if (title.contains("中獎") && title.contains("O1O") && title.contains("騙人的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_149"));
          }
          if (title.contains("中獎") && title.contains("真實") && title.contains("騙人的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_150"));
          }
          if (title.contains("二等獎") && title.contains("出彩中國人") && title.contains("騙人")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_151"));
          }
          if (title.contains("中獎") && title.contains("真的吗") && title.contains("騙人的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_152"));
          }
          if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("專線")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_153"));
          }
          if (title.contains("出彩中国人") && title.contains("骗局") && title.contains("保证金")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_154"));
          }
          if (title.contains("出彩中国人") && title.contains("骗人") && title.contains("保险金")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_155"));
          }
          if (title.contains("出彩中国人") && title.contains("真的吗") && title.contains("保险金")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_156"));
          }
          if (title.contains("出彩中国人") && title.contains("查詢頒獎") && title.contains("O1O5")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_157"));
          }
          if (title.contains("出彩中國人") && title.contains("保險金") && title.contains("真的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_158"));
          }
          if (title.contains("出彩中国人") && title.contains("领獎") && content.contains("王 经 理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_159"));
          }
          if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("炸騙")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_160"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && content.contains("王 经 理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_161"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("是真是假")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_162"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_163"));
          }
          if (title.contains("出彩中國人") && title.contains("中獎") && content.contains("王总经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_164"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真实的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_165"));
          }
          if (title.contains("出彩中国人") && title.contains("领獎") && content.contains("王 经 理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_166"));
          }
          if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("電話")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_167"));
          }
          if (title.contains("彩中國人") && title.contains("中獎") && title.contains("是真是假")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_168"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("是不是真的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_169"));
          }
          if (title.contains("出彩中國人") && title.contains("獲獎") && title.contains("真的嗎")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_170"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_171"));
          }
          // The keyword uses the capital letter O, not the digit zero, so a title with the same
          // text written in digits does not match. Digit forms are tested in separate rules
          // further down.
          if (title.contains("被骗") && title.contains("怎么办") && title.contains("O571")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_172"));
          }
          // Six rules share two title keywords and differ in one content phrase each; one phrase
          // uses lower-case letters, so upper-case text does not match it.
          if (title.contains("被骗") && title.contains("追回") && content.contains("查询QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_173"));
          }
          if (title.contains("被骗") && title.contains("追回") && content.contains("网络警官")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_174"));
          }
          if (title.contains("被骗") && title.contains("追回") && content.contains("热线qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_175"));
          }
          if (title.contains("被骗") && title.contains("追回") && content.contains("网警追钱")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_176"));
          }
          if (title.contains("被骗") && title.contains("追回") && content.contains("人工热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_177"));
          }
          if (title.contains("被骗") && title.contains("追回") && content.contains("人工服务电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_178"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_179"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("是真是假")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_180"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("真实的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_181"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("真实的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_182"));
          }
          if (title.contains("手机") && title.contains("定位") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_183"));
          }
          if (title.contains("手机") && title.contains("找回") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_184"));
          }
          if (title.contains("手机") && title.contains("定位") && content.contains("定位团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_185"));
          }
          if (title.contains("手机") && title.contains("找回") && content.contains("定位团队")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_186"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_187"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("是不是真的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_188"));
          }
          if (title.contains("手机") && title.contains("定位") && content
              .contains("联系微l信 y83668")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_189"));
          }
          if (title.contains("被骗") && title.contains("投诉") && title.contains("O571")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_190"));
          }
          if (title.contains("被骗") && title.contains("兼职") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_191"));
          }
          if (title.contains("被骗") && title.contains("退款") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_192"));
          }
          if (title.contains("被骗") && title.contains("兼职") && title.contains("O571")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_193"));
          }
          if (title.contains("被骗") && title.contains("兼职") && content
              .contains("全国统一客服电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_194"));
          }
          if (title.contains("被骗") && title.contains("兼职") && content.contains("人工电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_195"));
          }
          if (title.contains("被骗") && title.contains("兼职") && content.contains("官方在线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_196"));
          }
          if (title.contains("被骗") && title.contains("淘宝") && content.contains("网警") && content
              .contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_197"));
          }
          if (title.contains("出彩中國人") && title.contains("中獎") && title.contains("真的嗎")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_198"));
          }
          if (title.contains("出彩中國人") && title.contains("抽獎") && title.contains("领取")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_199"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的嗎")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_200"));
          }
          if (title.contains("出彩中国人") && title.contains("頒獎电話")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_201"));
          }
          if (title.contains("出彩中国人") && title.contains("最近") && title.contains("抽奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_202"));
          }
          if (title.contains("中国好声音") && title.contains("頒獎电話")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_203"));
          }
          if (title.contains("中国好声音") && title.contains("頒獎熱線")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_204"));
          }
          if (title.contains("出彩中國人") && title.contains("怎麼") && title.contains("抽獎")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_205"));
          }
          if (title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_206"));
          }
          if (title.contains("出彩中国人") && title.contains("领取") && title.contains("抽奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_207"));
          }
          // This title keyword is a substring of longer keywords used above, so any title
          // containing those longer forms also passes this first test.
          if (title.contains("中国人") && title.contains("真的吗") && title.contains("中奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_208"));
          }
          if (title.contains("中国人") && title.contains("中獎查詢")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_209"));
          }
          if (title.contains("中國人") && title.contains("中獎") && title.contains("頒獎")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_210"));
          }
          if (title.contains("出彩中国人") && title.contains("认证查询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_211"));
          }
          if (title.contains("兼职") && title.contains("被骗") && content.contains("网络警察联系")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_212"));
          }
          if (title.contains("受理") && title.contains("被骗") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_213"));
          }
          if (title.contains("报警") && title.contains("被骗") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_214"));
          }
          if (title.contains("怎么办") && title.contains("被骗") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_215"));
          }
          if (title.contains("报警") && title.contains("被骗") && content.contains("qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_216"));
          }
          // The simplified and traditional forms of the first title keyword get separate rules
          // with the same content test.
          if (title.contains("手机") && title.contains("定位") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_217"));
          }
          if (title.contains("手機") && title.contains("定位") && content.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_218"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王部长")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_219"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王经理")
              && content.contains("必须遵守")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_220"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("奖品") && content.contains("王部长")
              && content.contains("必须遵守")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_221"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("奖品") && content.contains("王部长")
              && content.contains("必须遵守")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_222"));
          }
          if (title.contains("中国好声音") && title.contains("中奖")
              && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_223"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("抽奖")
              && title.contains("是多少")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_224"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖")
              && title.contains("是多少")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_225"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("抽奖")
              && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_226"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content
              .contains("王总经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_227"));
          }
          if (title.contains("中国好声音") && title.contains("中奖") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_228"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("李总经理")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_229"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("起诉")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_230"));
          }
          if (title.contains("奔跑吧兄弟") && title.contains("王经理接听")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_231"));
          }
          if (title.contains("兄弟奔跑吧") && title.contains("王经理接听")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_232"));
          }
          // These keywords use full-width Latin letters and, in the content test, a full-width
          // space. They are different characters from the ASCII letters tested elsewhere, so
          // neither form matches the other.
          if (title.contains("手机") && title.contains("定位") && content.contains("Ｑ　Ｑ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_233"));
          }
          if (title.contains("手机") && title.contains("定位") && title.contains("ＱＱ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_234"));
          }
          if (title.contains("手机") && title.contains("定位") && content.contains("內部人士")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_235"));
          }
          if (title.contains("手机") && title.contains("定位") && title.contains("QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_236"));
          }
          if (title.contains("中国好声音") && title.contains("中獎") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_237"));
          }
          if (title.contains("中国好声音") && title.contains("中獎") && title.contains("可信吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_238"));
          }
          if (title.contains("中国好声音") && title.contains("中奖") && content.contains("必须遵守")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_239"));
          }
          if (title.contains("中国好声音") && title.contains("中獎") && title.contains("必须遵守")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_240"));
          }
          if (title.contains("中国好声音") && title.contains("中奖") && content.contains("王经理给您指示")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_241"));
          }
          if (title.contains("火车票") && title.contains("退票") && title.contains("010")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_242"));
          }
          if (title.contains("火车票") && title.contains("退票") && title.contains("O1O")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_243"));
          }
          if (title.contains("退票手续费怎么算") && title.contains("4000")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_244"));
          }
          // These keywords use capital O letters in place of digits, so a title with digit zeros
          // does not match them.
          if (title.contains("机票") && title.contains("订票") && title.contains("4OO")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_245"));
          }
          if (title.contains("机票") && title.contains("改签") && title.contains("4OO")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_246"));
          }
          if (title.contains("机票") && title.contains("改签") && title
              .contains("退/改服务热线")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_247"));
          }
          // The rules from here through zhapian_267 share two title keywords and differ in one
          // content phrase. Content holding several phrases writes one value per phrase, and a
          // phrase that contains a shorter one tested nearby, as the later "加QQ" contains "加Q",
          // matches both.
          if (title.contains("淘宝") && title.contains("兼职")
              && content.contains("加Q")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_248"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && title.contains("真的吗")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_249"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("正规的兼职联系QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_250"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("加我QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_251"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("加我的QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_252"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("联系qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_253"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询我微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_254"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("QQ咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_255"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("加QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_256"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询兼.职")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_257"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询随缘微信号")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_258"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("有不懂的可以加我")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_259"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("联系QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_260"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("受害者QQ群号")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_261"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询qq")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_262"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("不懂的加QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_263"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("咨询QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_264"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("正规淘宝刷单兼职")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_265"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("加我Q")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_266"));
          }
          if (title.contains("淘宝") && title.contains("兼职") && content.contains("小编QQ")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_267"));
          }
          // Combines a long title phrase with a short digit literal and a content phrase. The next
          // rule differs in the digits and in a content phrase that uses a traditional character.
          if (title.contains("信用卡申请进度查询") && title.contains("010") && content.contains("免费咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_268"));
          }
          if (title.contains("信用卡申请进度查询") && title.contains("0571") && content.contains("客服電話")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_269"));
          }
          // Either title keyword alone writes the label, through ||.
          if (title.contains("真人娱乐") || title.contains("线上娱乐")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("红姐") && title.contains("图库")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合") && title.contains("开奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("虹姐") && title.contains("图库")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("马会") && title.contains("资料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("马会") && title.contains("开奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("馬會") && title.contains("資料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("馬報") && title.contains("資料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合彩") && title.contains("资料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          // The content is searched for a literal address string. contains has no notion of a
          // domain, so any content holding those characters anywhere matches.
          if (content.contains("www.151866.com")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合") && title.contains("论坛")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("馬會") && title.contains("論壇")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合彩") && title.contains("藏宝图")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("馬會") && title.contains("開獎")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          // The title keyword includes digits, which are matched as plain text.
          if (title.contains("118图库") && title.contains("彩图")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("四海") && title.contains("图库")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("特码") && title.contains("资料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("白小姐") && title.contains("中特")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合彩") && title.contains("查询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合") && title.contains("宝典")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六和釆") && title.contains("开奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合") && title.contains("开奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("白小姐") && title.contains("特码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合彩") && title.contains("图库")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (content.contains("皇家六合彩库")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("六合彩") && title.contains("开奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (content.contains("六合生财中特网")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("黄大仙救世报")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("公式精准资料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("白小姐") && title.contains("开奖")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("综合精准资料")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("白小姐") && title.contains("天机")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (title.contains("东方心经") && title.contains("马报")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (content.contains("官方地址:www点qy888点com")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (content.contains("官方地址:www点qy876点com")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          if (content.contains("qy966点com")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
          // The title_length bound here is strict, > 40, while earlier rules with the same title
          // keyword use >= 40. A length of exactly 40 passes those and fails this one.
          if (title.contains("减肥") && Integer.parseInt(title_length) > 40
              && content.contains("点击底部原文阅读")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Several rules from here each need two title keywords, title_length above 40 and one
          // content phrase.
          if (title.contains("瘦脸") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("陈婷老师")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("陈婷老师")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("塑魅婷")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("加小玲的微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("佰林通瘦身汤")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("小玲") && content.contains("微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40
              && content.contains("慧瘦水凝贴")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("男科") && title.contains("哪家") && content.contains("半永久化妆术")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("早泄") && Integer.parseInt(title_length) > 40
              && content.contains("点击底部原文阅读")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("阳痿早泄") && title.contains("订购电话")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Only one title keyword and one content phrase, with no length test, unlike most of the
          // neighbouring rules.
          if (title.contains("阳痿") && content.contains("24小时在线咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("微信") && content.contains("王丹")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("隆胸") && Integer.parseInt(title_length) > 40 && content
              .contains("加微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("联邦波尔美")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("碧丝芙丰韵挺实原液")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // This rule and a few others nearby check a second title keyword instead of the length
          // bound, so short titles can still match them.
          if (title.contains("丰胸") && title.contains("产品") && content.contains("小燕") && content
              .contains("微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("爱肤宜纯植物丰胸精油")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("采伊灵")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("阅读原文") && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && title.contains("产品") && content.contains("雅楠")
              && content.contains("微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && title.contains("产品") && content.contains("小芸")
              && content.contains("微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("伊月挺丰胸霜")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("微信") && content.contains("冰冰")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content
              .contains("朵朵神速大美胸贴")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // The content must hold both an ordering word and a phrase, and title_length must be
          // strictly above 40.
          if (title.contains("美白") && Integer.parseInt(title_length) > 40 && content
              .contains("订购") && content.contains("加下面微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("美白") && Integer.parseInt(title_length) > 40 && content
              .contains("点击下面阅读原文")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("美白") && Integer.parseInt(title_length) > 40 && content
              .contains("阅读原文") && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("祛斑") && Integer.parseInt(title_length) > 40 && content
              .contains("阅读原文") && content.contains("下单")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("整形医院排行榜") && content.contains("阅读原文") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("肾衰竭症状") && content.contains("阅读原文") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("尖锐湿疣能治好吗") && content.contains("阅读原文") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("尖锐湿疣能治好吗") && content.contains("电话") && content.contains("咨询")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("隆胸") && Integer.parseInt(title_length) > 40 && content
              .contains("咨询微信")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // Combines parsed columns with content.length(), a string measurement, and needs
          // contains_gif to be exactly "1". Example: title_length 30, title_sex_ratio 0.8, 90
          // content units and gif "1" pass; a ratio of 0.76 fails.
          if (Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77
              && content.length() < 105 && contains_gif.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Both splits drop trailing empty strings: "a_b_" gives two segments, while "a__b" and
          // "_a" each keep an empty segment. A string with no underscore gives one segment, and an
          // empty title gives a single empty segment.
          String[] subtitles = title.split("_");
          String[] subcontents = content.split("_");
          // an empty segment means the title has consecutive underscores
          boolean title_char_continuous = false;
          // Stops at the first empty segment, since one is enough to set the flag.
          for (int i = 0; i < subtitles.length; i++) {
            if (subtitles[i].length() == 0) {
              title_char_continuous = true;
              break;
            }
          }
          // Needs three title segments, content split into at least seven segments, content under
          // 100 units and no empty title segment. Example: title "a_b_c" passes the title part;
          // "a__b_c" has an empty segment and fails.
          if (subtitles.length >= 3 && subcontents.length >= 7
              && content.length() < 100 && !title_char_continuous) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Starts a run of rules on spamContent compared as exact text, content_html_length and
          // lengths. The literal on the left of > reads the same as content_html_length < 2600.
          if (spamContent.equals("1") && 2600 > Integer.parseInt(content_html_length) && 40 <=
              Integer.parseInt(title_length)) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // The literal 1900 on the left means content_html_length must be below 1900; stuffing
          // must be exactly "1".
          if (spamContent.equals("1") && 1900 > Integer.parseInt(content_html_length) && stuffing
              .equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // This rule needs spamContent to be exactly "0", unlike its neighbours. It also needs a
          // title of at least 40, content under 10 and special_chars_in_title exactly "1".
          if (spamContent.equals("0") && 2600 > Integer.parseInt(content_html_length) && 40 <=
              Integer.parseInt(title_length) && Integer.parseInt(content_length) < 10 &&
              special_chars_in_title.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // spamContent and content_start_with_title must both be exactly "1", with HTML below
          // 2600 and content below 10.
          if (spamContent.equals("1") && 2600 > Integer.parseInt(content_html_length) && Integer
              .parseInt(content_length) < 10
              && content_start_with_title.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Has no HTML length test: content_length must be under 150, with spamContent, stuffing
          // and content_start_with_title each exactly "1".
          if (spamContent.equals("1") && stuffing.equals("1") && Integer.parseInt(content_length)
              < 150 && content_start_with_title.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Numeric only: ratio at least 0.77, title at least 40, content under 250. Example: 0.8,
          // 45 and 200 pass.
          if (Double.parseDouble(title_sex_ratio) >= 0.77 && Integer.parseInt(title_length) >= 40
              && Integer.parseInt(content_length) < 250) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // These columns are tested with contains, so any value holding "1" or "0" passes; "10"
          // satisfies both contains("1") and contains("0").
          if (all_content_transparent.contains("1") && spamContent.contains("1") &&
              contains_gif.contains("1") && contains_video.contains("0")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Close to the earlier rule that measured content.length(), but this one reads
          // contains_gif with contains and takes the content length from the column. A record can
          // satisfy both and write the label twice.
          if (Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77
              &&
              contains_gif.contains("1") && Integer.parseInt(content_length) < 105) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // title_length_diff above 10 takes the place of the gif test, with the same title, ratio
          // and content bounds.
          if (Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77
              && Integer.parseInt(title_length_diff) > 10 && Integer.parseInt(content_length) <
                  105) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Ratio threshold 0.9; the transparent, spam and video columns are tested by text
          // search.
          if (all_content_transparent.contains("1") && Double.parseDouble(title_sex_ratio) >=
              0.9 && spamContent.contains("1") && contains_video.contains("0")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // content_html_length below 2500, ratio at least 0.9, content below 70 and
          // contains_video holding "0".
          if (Integer.parseInt(content_html_length) < 2500 && Double.parseDouble(title_sex_ratio)
              >= 0.9 &&
              Integer.parseInt(content_length) < 70 && contains_video.contains("0")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // HTML below 2000, ratio at least 0.9, title at least 50 and contains_gif holding "1".
          if (Integer.parseInt(content_html_length) < 2000 && Double.parseDouble(title_sex_ratio)
              >= 0.9
              && Integer.parseInt(title_length) >= 50 && contains_gif.contains("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Reads bet_char_title_times. Example: 1, title 8, content 40 and HTML 400 pass; HTML
          // 500 fails, since that bound is strict.
          if (Integer.parseInt(bet_char_title_times) >= 1 && Integer.parseInt(title_length) <= 10
              &&
              Integer.parseInt(content_length) <= 50 && Integer.parseInt(content_html_length) <
              500) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Both bet-char counts must be at least 1, with title at most 10 and content at most 100
          // by the columns.
          if (Integer.parseInt(bet_char_title_times) >= 1 && Integer.parseInt(title_length) <=
              10 &&
              Integer.parseInt(bet_char_content_times) >= 1 && Integer.parseInt(content_length) <=
              100) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // special_chars_in_title is parsed here, so counts of 2 or more pass, unlike the exact
          // "1" test in the spamContent "0" rule.
          if (spamContent.equals("1") && 180 > Integer.parseInt(content_length) &&
              Double.parseDouble(title_sex_ratio) >= 0.9 && Integer
              .parseInt(special_chars_in_title) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // The lowest ratio bound in the mapper, 0.2, paired with a title longer than 50 and at
          // least two special characters.
          if (Double.parseDouble(title_sex_ratio) >= 0.2 && 50 < Integer.parseInt(title_length) &&
              Integer.parseInt(special_chars_in_title) >= 2 && Integer.parseInt(content_length)
              < 100) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // The same spam and ratio tests with content under 100 and contains_gif exactly "1".
          if (spamContent.equals("1") && 100 > Integer.parseInt(content_length) &&
              Double.parseDouble(title_sex_ratio) >= 0.9 && contains_gif.equals("1")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Title under 10 and HTML under 800. Example: title 9, content 150 and HTML 700 with
          // spamContent "1" pass.
          if (spamContent.equals("1") && 200 > Integer.parseInt(content_length) &&
              Integer.parseInt(title_length) < 10 && Integer.parseInt(content_html_length) < 800) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Single-character tests again: each character may appear anywhere in the content,
          // independently of the others.
          if (Integer.parseInt(content_url_count) >= 1 && content.contains("激情") && content
              .contains("视频")
              && content.contains("打") && content.contains("开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Title at least 40 and ratio at least 0.9 are checked before the URL count and the four
          // single-character content tests.
          if (Integer.parseInt(title_length) >= 40 && Double.parseDouble(title_sex_ratio) >= 0.9 &&
              Integer.parseInt(content_url_count) >= 1 && content.contains("复") && content
              .contains("制")
              && content.contains("打") && content.contains("开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Title under 15, content under 200, ratio at least 0.9 and spamContent exactly "1".
          if (spamContent.equals("1") && 200 > Integer.parseInt(content_length) &&
              Integer.parseInt(title_length) < 15 && Double.parseDouble(title_sex_ratio) >= 0.9) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("万部片") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("复") &&
              content.contains("制") && content.contains("打") && content.contains("开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (spamContent.equals("1") && 180 > Integer.parseInt(content_length) &&
              Double.parseDouble(title_sex_ratio) >= 0.9 && content.contains("A片") && content
              .contains("阅读原文")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // The only numeric test is content_length under 180; four content phrases must also
          // appear.
          if (180 > Integer.parseInt(content_length) && content.contains("点击下方") && content
              .contains("阅读原文") &&
              content.contains("想看") && content.contains("你懂")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (250 > Integer.parseInt(content_length) && content.contains("点击下方") && content
              .contains("阅读原文") &&
              content.contains("A片")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Content below 100 and title at most 15, with spamContent exactly "1" and one keyword.
          if (spamContent.equals("1") && 100 > Integer.parseInt(content_length) &&
              Integer.parseInt(title_length) <= 15 && content.contains("下拉观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("资源") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("大片") &&
              content.contains("你懂") && content.contains("随意看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Five rules from here combine content_url_count >= 1 with short keywords. Their tests
          // overlap, so one content can satisfy several of them and write the label several times.
          if (content.contains("长") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("按") &&
              content.contains("复") && content.contains("制")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("长按") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("访问") &&
              content.contains("等你")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("长按") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("访问") &&
              content.contains("想要")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("长") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("按") &&
              content.contains("打") && content.contains("开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("长") && Integer.parseInt(content_url_count) >= 1 && content
              .contains("按") &&
              content.contains("访") && content.contains("问")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // title_length below 20 plus content phrases; the first phrase is shared with the next
          // rule, which needs a different second phrase.
          if (content.contains("观看此视频把文章拉到底部") && Integer.parseInt(title_length) < 20 &&
              content.contains("小妹") && content.contains("来一发")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("观看此视频把文章拉到底部") && Integer.parseInt(title_length) < 20 &&
              content.contains("成人动作片")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (Integer.parseInt(content_url_count) >= 1 && content.contains("影片") && content
              .contains("浏览器") &&
              content.contains("打开") && content.contains("你懂得")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("69乐园") && content.contains("老婆共享群")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("真实附近交友") && content.contains("成熟美女") && content
              .contains("寂寞女求带走")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("久久热") && content.contains("地址") && content.contains("浏览器"
          )
              && content.contains("打开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("神奇") && title.contains("应用") && title.contains("蜜哒同城交友"))
          {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("神奇") && title.contains("运用") && title.contains("蜜哒同城交友"))
          {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("认真的交友平台") && title.contains("蜜哒同城交友")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("蜜哒") && content.contains("交友平台") && content.contains("长按")
              && content.contains("二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("寂寞交友") && content.contains("缘汇吧")
              && content.contains("长按") && content.contains("二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Two rules share this title phrase: one needs content_length below 10, the other a
          // content keyword. Content shorter than 10 that holds the keyword writes both.
          if (title.contains("约个妹子其实很简单") && Integer.parseInt(content_length) < 10) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("约个妹子其实很简单") && content.contains("二维码")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("长按") && content.contains("图片") && content
              .contains("姐姐微信")
              && content.contains("激情") && content.contains("视频")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("长按") && content.contains("二维码") && content.contains("关注") &&
              content.contains("直接观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (title.contains("天易居士") && content.contains("二维码") && content.contains("关注")
              &&
              content.contains("长按")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (title.contains("微商") && content.contains("直到我认识了以为一位网络营销导师")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // The title must contain all four keywords at once.
          if (title.contains("现货白银") && title.contains("白银投资") && title.contains("纸白银") &&
              title.contains("紫金银")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("天津文交所") && content.contains("浩宇")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("减肥") && content.contains("塑魅婷")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (content.contains("隆力奇") && content.contains("创业") && content.contains("直销") &&
              content.contains("详聊")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("微商") && content.contains("代理") && content.contains("宝妈") &&
              content.contains("引流")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("长按") && content.contains("二维码") && content.contains("关注我们")
              && content.contains("只发精品") && content.contains("拒绝糟粕")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("羞羞小视频") && content.contains("二维码") && content.contains("关注")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("扫描") && content.contains("二维码") && content.contains("给我一份信任")
              && content.contains("还你十分快乐")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("加姐姐微信") && content.contains("免费领红包") && content.contains("看激情视频")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("英国卫裤") && content.contains("推广") && content.contains("订购")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (title.contains("天天基金网每日净值") && Integer.parseInt(content_length) < 50) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (title.contains("天天基金网") && content.contains("最具实力") && content.contains("交易平台")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // One of the few rules that needs long content: content_length above 500.
          if (content.contains("大师私人号") && content.contains("与大师结缘")
              && Integer.parseInt(content_length) > 500) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (title.contains("记录") && content.contains("专业") && content_contains_qq.equals("1")
              && content.contains("信誉")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("福利视频") && content.contains("长摁") && content.contains("二维码")
              && content.contains("关注")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // content_length below 6 and title below 15, with one content keyword.
          if (content.contains("下拉观看") && Integer.parseInt(title_length) < 15
              && Integer.parseInt(content_length) < 6) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("不雅视频") && content.contains("长按二维码") && content.contains("观看")
              && Integer.parseInt(content_length) < 330) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("在线人多，如果打不开多扫几次就好")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Two single characters as separate contains tests, a URL count and two more content
          // words.
          if (content.contains("片") && content.contains("簧") && Integer.parseInt(content_url_count) >= 1
              && content.contains("浏览器") && content.contains("打开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("片免费") && Integer.parseInt(content_url_count) >= 1
              && content.contains("浏览器") && content.contains("打开")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("打开") && content.contains("浏览器") && content.contains("精彩影片")
              && Integer.parseInt(content_url_count) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // A content phone count of at least 1 with content_length at most 40.
          if (content.contains("信用卡提高额度") && Integer.parseInt(content_contains_phonenumber) >= 1
              && Integer.parseInt(content_length) <= 40) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_270"));
          }
          if (title.contains("专线") && Integer.parseInt(title_contains_qq) >= 1
              && content.contains("网") && content.contains("警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_271"));
          }
          if (title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1
              && content.contains("网") && content.contains("警")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_272"));
          }
          // Only the phrase and content_contains_qq >= 1 are tested.
          if (content.contains("接警QQ") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_273"));
          }
          if (content.contains("网警提示") && content.contains("网络电信诈骗报警中心")
              && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_274"));
          }
          // The negated test fails the rule whenever the content holds that phrase, even when
          // every other condition holds. The phone count is parsed last, only after all keyword
          // tests pass.
          if (title.contains("诈骗") && title.contains("立案") && content.contains("网")
              && content.contains("警") && content.contains("提") && content.contains("示")
              && !content.contains("刑事案件")
              && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_275"));
          }
          if (content.contains("全国统一免费咨询") && content.contains("警Q")
              && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_276"));
          }
          if (title.contains("全国网警追钱专线") && content.contains("网警热线")
              && Integer.parseInt(content_contains_phonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_277"));
          }
          if (content.contains("加入网上罗麦团队助你完成一生财富梦想")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("淘宝刷单") && content.contains("正规淘宝刷信誉兼职平台")
              && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_278"));
          }
          if (content.contains("业余时间") && content.contains("兼职赚钱")
              && content.contains("咨询") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_279"));
          }
          // Two rules share four content keywords; one needs content_contains_mobilephonenumber
          // and the other content_contains_qq. Content with both counts writes the label twice.
          if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版")
              && content.contains("专营") && Integer.parseInt(content_contains_mobilephonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("奢侈品") && content.contains("微信") && content.contains("原版")
              && content.contains("专营") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("幼崽出售") && content.contains("多少钱一只") && content.contains("犬")
              && content.contains("全国报价") && content.contains("常年出售肉狗肉狗苗")
              && Integer.parseInt(content_contains_mobilephonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("价格") && content.contains("多少钱一只") && content.contains("中海犬业")
              && content.contains("欢迎有志之士来我公司选购良种")
              && Integer.parseInt(content_contains_mobilephonenumber) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // uniq_content must be exactly "1", title under 15, content longer than 80 and
          // prefix_contain_url_number above 2. The content must also contain either ASCII letter
          // sequence; the parentheses limit the || to those two.
          if (uniq_content.equals("1") && Integer.parseInt(title_length) < 15
              && Integer.parseInt(content_length) > 80 && Integer.parseInt(prefix_contain_url_number) > 2
              && (content.contains("saf") || content.contains("asf"))) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("识别二维码") && content.contains("看更多私密照")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("你想要的我都“懂”") && content.contains("长按识别") && content.contains("获取你")
              && content.contains("“想要”的")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          if (content.contains("每天发布") && content.contains("你懂的") && content.contains("等什么")
              && content.contains("识别二维码") && content.contains("即可观看")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "seqing"));
          }
          // Matches an earlier rule except for the third content keyword, so content holding both
          // keywords writes zhapian_279 and zhapian_280.
          if (content.contains("业余时间") && content.contains("兼职赚钱")
              && content.contains("联系") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_280"));
          }
          if (content.contains("淘宝刷单") && content.contains("真实正规的平台")
              && content.contains("咨询") && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_281"));
          }
          if (content.contains("淘宝刷单") && content.contains("正规淘宝刷信誉兼职平台")
              && content.contains("咨询") && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_282"));
          }
          if (content.contains("淘宝刷单") && content.contains("业余时间") && content.contains("兼职赚钱")
              && content.contains("加我") && Integer.parseInt(content_contains_weixin) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "zhapian_283"));
          }
          if (content.contains("微商") && content.contains("网络电话充值卡")
              && content.contains("微信") && Integer.parseInt(content_contains_qq) >= 1) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          if (content.contains("固精益肾") && content.contains("孙怀德老中医")
              && content.contains("全方位的治疗调养")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (content.contains("减肥") && content.contains("瘦身老师") && content.contains("陈婷")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (content.contains("妙蕾私护抗菌凝胶") && content.contains("货到付款")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          if (content.contains("宫寒") && content.contains("长按指纹三秒")
              && content.contains("识别图中的二维码") && content.contains("添加") && content.contains("微信号")) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "yiliao"));
          }
          // prefix_contain_url_number must equal exactly 8, so 7 or 9 fail. Content must be
          // strictly between 100 and 200, so 101 to 199 pass.
          if (uniq_content.equals("1") && uniq_img_url.equals("1") && Integer.parseInt(title_length) < 15
              && Integer.parseInt(content_length) > 100 && Integer.parseInt(content_length) < 200
              && Integer.parseInt(prefix_contain_url_number) == 8) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "spam"));
          }
          // Uses the same numeric gate as the rule above, but html_code must contain
          // dubo_html_style instead of uniq_content being "1". A record meeting both writes two
          // values with different labels.
          if (html_code.contains(dubo_html_style) && uniq_img_url.equals("1")
              && Integer.parseInt(title_length) < 15 && Integer.parseInt(content_length) > 100
              && Integer.parseInt(content_length) < 200
              && Integer.parseInt(prefix_contain_url_number) == 8) {
            context.write(new Text(inner_url),
                new Text(title + "\t" + content + "\t" + "dubo"));
          }
        } catch (Exception e) {
          // Prints the whole decoded line, not just the bad field, to the task's stderr. The
          // exception itself is discarded, so the log shows which line failed but not which column
          // or rule.
          System.err.println(line);
        }
      }
    }

    /**
     * Only delegates to the base cleanup; the mapper holds nothing to flush.
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }

  /**
   * Receives every value written for one URL, from any map task and any input line, and writes one
   * output line per URL.
   */
  private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
        InterruptedException {
      // Builds the joined value in memory, so a URL that matched many rules across many lines
      // produces one long value.
      StringBuilder sb = new StringBuilder();
      // Hadoop gives no fixed order to values within a key, so the order of matched rules on an
      // output line may vary between runs.
      for (Text value : values) {
        sb.append(value.toString());
        // A tab follows every value, including the last, so each joined value ends in a tab. For a
        // URL that matched two rules, the value is title, content, label A, title, content, label
        // B, each followed by a tab.
        sb.append("\t");
      }
      // The output key is the URL unchanged. The default text output puts a tab between key and
      // value, so the whole line reads as one tab-separated record.
      context.write(key, new Text(sb.toString()));
    }
  }

  /**
   * ToolRunner parses generic Hadoop options, builds the configuration and calls run with the
   * rest; the process exit code is run's return value.
   */
  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new GetBadWeixinUrlRulesWithPatterns_title_content_classified(), args);
    System.exit(ret);
  }

  /**
   * Reads at least three arguments: one or more input paths, then the output directory, then the
   * reducer count.
   */
  public int run(String[] args) throws Exception {
    // With fewer than three arguments it prints usage and the given arguments, then exits the JVM
    // with code 1 instead of returning from run.
    if (args.length < 3) {
      System.out.println("./getBadWeiXinUrlWithPatterns <input> <output> <reducetasks> ");
      System.out.println(Arrays.toString(args));
      System.exit(1);
    }
    // Every argument except the last two is an input. Example: "in1 in2 out 20" gives inputs in1
    // and in2, output out and 20 reducers; with exactly three arguments there is one input.
    Path[] inputPaths = new Path[args.length - 2];
    for (int i = 0; i < inputPaths.length; i++) {
      inputPaths[i] = new Path(args[i]);
    }
    String to = args[args.length - 2];
    // A non-numeric last argument throws NumberFormatException out of run.
    int numReduceTasks = Integer.parseInt(args[args.length - 1]);
    Configuration conf = getConf();
    // The settings below go through job.getConfiguration(), the job's own configuration.
    Job job = new Job(conf);
    job.setJobName("getBadWeiXinUrlWithPatterns");
    job.setJarByClass(GetBadWeixinUrlRulesWithPatterns_title_content_classified.class);
    // No combiner is set, so every mapper pair reaches the reducers as written.
    job.setMapperClass(ParseMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ParseReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    // A value of 0 makes the job map-only: the reducer is skipped, and a URL then appears on one
    // output line per matched rule instead of being joined.
    job.setNumReduceTasks(numReduceTasks);
    // These use the older property names to turn on compressed job output with block compression.
    // The codec named next must be loadable by the tasks.
    job.getConfiguration().set("mapred.output.compress", "true");
    job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
    job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");
    // Every path from the argument list is read by the same mapper; lines from different inputs
    // for the same URL meet in one reduce call.
    FileInputFormat.setInputPaths(job, inputPaths);
    // Hadoop refuses to start the job if this output directory already exists.
    FileOutputFormat.setOutputPath(job, new Path(to));
    // Blocks until the job ends, printing progress because the argument is true.
    boolean success = job.waitForCompletion(true);
    // Returns 2 on job failure, so callers can tell it apart from the usage error, which exits
    // with 1.
    return success ? 0 : 2;
  }
}
