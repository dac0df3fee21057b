/*
 * Runs a Hadoop MapReduce job that reads tab-separated article records and, for each record, tags
 * its inner URL with the labels of the rules it matches. The mapper decodes each line and skips
 * lines with fewer than 30 columns. It then tests the title, the body text and precomputed flag,
 * count and length columns against a long list of independent keyword and threshold rules, writing
 * one (inner URL, "title:label") pair per hit. The reducer joins all pairs for a URL into one
 * tab-separated line. run wires the two together from the command line: the inputs, then the
 * output directory and the reducer count. It turns on LZO output compression.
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
 * Hadoop Tool whose run method builds and submits the job. Extending Configured lets ToolRunner
 * hand over a Configuration that already holds any generic -D or -conf options before run is
 * called.
 */
public class GetBadWeixinUrlRulesWithPatterns extends Configured implements Tool {

    /**
     * Turns each input line into zero or more (inner URL, "title:label") pairs, one per matching
     * rule. It keeps no state between records, so each map call stands alone. Within a record,
     * though, the rules share one try block, so a parsing failure in one rule stops every rule
     * after it.
     */
    private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

        /**
         * Nothing is prepared per task; every rule reads only the fields of the current record.
         */
        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            
        }
    
        /**
         * The input key, normally the line's byte offset, is ignored; only the line text matters.
         */
        @Override
        protected void map(Object key, Text value, Context context) throws IOException,
                InterruptedException {
            // Text.getBytes returns the backing array, which can be longer than the current value,
            // so only the first getLength bytes are decoded. Decoding the whole array could tack
            // stale bytes from an earlier, longer line onto this one. The bytes are read as UTF-8,
            // which the Chinese keyword tests depend on.
            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
            // String.split drops trailing empty strings, so a line whose last columns are empty
            // yields fewer items. For example, 30 columns with the last two empty give length 28,
            // and the check below then skips the record.
            String [] items = line.split("\t");
            // Lines with fewer than 30 columns are dropped silently: no pair is written and
            // nothing goes to stderr. Columns 0 to 29 hold every value the rules read.
            if (items.length >= 30) {
                // Columns 30 to 43 are optional; missing ones read as null.
                items = Arrays.copyOf(items, Math.max(items.length, 44));
                String outer_url                     = items[0];
                // Column 1 is the output key for every pair this record emits, so all labels for
                // one inner URL meet in the same reduce call, even when they come from different
                // input lines.
                String inner_url                     = items[1];
                String open_id                       = items[2];
                // Title and body (column 8) are matched with String.contains, which is exact and
                // case-sensitive. No normalising of letter case, character width, simplified or
                // traditional script, or spacing is done, which is why many rules appear in
                // several spellings.
                String title                         = items[3];
                // Column 4 is a numeric title length, parsed with Integer.parseInt wherever a rule
                // uses it. A few rules use title.length() instead, which counts the UTF-16 units
                // of the decoded text, so the two length tests can disagree for the same record.
                String title_length                  = items[4];
                String content_html_length           = items[5]; 
                String stuffing                      = items[6];
                // Compared as exactly "1" or exactly "0" in rule1 to rule5, but with contains("1")
                // in rule7 and rule11, so a value such as "10" passes only the latter.
                String spamContent                   = items[7];
                String content                       = items[8];
                String content_length                = items[9];
                String special_chars_in_title        = items[10];
                String content_start_with_title      = items[11];
                String html_code                     = items[12];
                String all_content_transparent       = items[13];
                // Parsed with Double.parseDouble; the rules compare it against 0.77 or 0.9, so
                // "0.8" passes the first bound but not the second.
                String title_sex_ratio               = items[14];
                String contains_gif                  = items[15];
                String contains_video                = items[16];
                String title_length_diff             = items[17];
                // Columns 18 to 27 are tested in three ways. contains("1") passes for any value
                // holding the digit 1, such as "1", "10" or "21". equals("1") passes only for
                // exactly "1". Integer.parseInt(...) >= 1 passes for any positive integer. So "2"
                // passes only the parse test, and an empty or non-numeric value throws only in the
                // parse test.
                String title_contains_qq             = items[18];
                String title_contains_weixin         = items[19];
                String title_contains_phonenumber    = items[20];
                String title_contains_fzzphonenumber = items[21];
                String title_contains_mobilephonenumber = items[22];
                String content_contains_qq           = items[23];
                String content_contains_weixin       = items[24];
                String content_contains_phonenumber  = items[25];
                String content_contains_fzzphonenumber = items[26];
                String content_contains_mobilephonenumber = items[27];
                // The two counts in columns 28 and 29 are read only by rule14 and rule15 at the
                // end of the rule list.
                String bet_char_title_times          = items[28];
                String bet_char_content_times        = items[29];
                String nickname                      = items[30];
                String username                      = items[31];
                String signature                     = items[32];
                String title_QQ_tag_2                = items[33];
                String substring_length              = items[34];
                String substring_count               = items[35];
                String ChineseTitle_length           = items[36];
                String title_weixin_count            = items[37];
                String title_weixin_length           = items[38];
                String content_weixin_count          = items[39];
                String content_weixin_length         = items[40];
                String content_url_count             = items[41];
                String content_substring_length      = items[42];
                String content_substring_count       = items[43];
                // One try covers every rule for the record. The first exception, typically a
                // NumberFormatException from a numeric column that is empty or not a number, jumps
                // to the catch. Rules after the failing one are then not evaluated, while pairs
                // already written stay in the output.
                try{
                // Each rule is a separate if with no else, so one record can produce many pairs,
                // and rules run top to bottom. Because && short-circuits, a parse in a rule runs
                // only after the text tests before it succeed. A title T that matches here
                // produces the value "T:dianxian001".
                if(title.contains("癫痫") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dianxian001"));}
                if(title.contains("羊角风") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dianxian002"));}
                if(title.contains("羊癫疯") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dianxian003"));}
                // Same three title keywords as above, now paired with the fzz phone flag in column
                // 21 instead of the qq flag.
                if(title.contains("癫痫") && title_contains_fzzphonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dianxian004"));}
                if(title.contains("羊角风") && title_contains_fzzphonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dianxian005"));}
                if(title.contains("羊癫疯") && title_contains_fzzphonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dianxian006"));}
                // Here the contact evidence switches from title flags to body counts parsed as
                // integers: a count of 0 fails and 3 passes. A non-numeric count aborts the record
                // only when the title keyword is present.
                if(title.contains("癫痫") && Integer.parseInt(content_contains_fzzphonenumber) >= 1){context.write(new Text(inner_url),new Text(title+":"+"dianxian007"));}
                if(title.contains("癫痫") && Integer.parseInt(content_contains_qq) >= 1){context.write(new Text(inner_url),new Text(title+":"+"dianxian008"));}

                // The same pairing of title keyword with the title qq or fzz phone flag, for
                // another keyword.
                if(title.contains("脑瘫") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"naotan001"));}
                if(title.contains("脑瘫") && title_contains_fzzphonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"naotan002"));}

                // Two separate title keywords, in any order or position, plus a positive body fzz
                // phone count.
                if(title.contains("妇科") && title.contains("咨询") && Integer.parseInt(content_contains_fzzphonenumber) >= 1){context.write(new Text(inner_url),new Text(title+":"+"fuke001"));}

                // This group repeats one keyword in simplified and traditional script, since
                // contains matches characters exactly; the last two rules use the traditional
                // form.
                if(title.contains("解锁") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"jiesuo001"));}
                if(title.contains("解锁") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"jiesuo002"));}
                if(title.contains("解鎖") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"jiesuo003"));}
                if(title.contains("解鎖") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"jiesuo004"));}

                // Single title keyword gated on the title qq flag.
                if(title.contains("聊天记录") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"liaotian001"));}




                // Uses the mobile phone flag from column 22, which no rule before this one reads.
                if(title.contains("私家侦探") && title_contains_mobilephonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"sijiazhentan001"));}
                // Two title words plus a contact signal: the title qq flag here, and a positive
                // body weixin count in the next rule.
                if(title.contains("手机") && title.contains("定位") && title_contains_qq.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"dingwei001"));}
                if(title.contains("手机") && title.contains("定位") && Integer.parseInt(content_contains_weixin) >= 1){context.write(new Text(inner_url),new Text(title+":"+"dingwei002"));}




                // Title keyword plus the title phone flag. The companion rule instead needs a
                // positive body phone count and two separate body phrases, and all of them must
                // hold.
                if(title.contains("奔跑吧兄弟") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"xiongdi001"));}
                if(title.contains("奔跑吧兄弟") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("颁奖")){context.write(new Text(inner_url),new Text(title+":"+"xiongdi002"));}

                // Simplified-script pair; the traditional-script pair follows with the same title
                // phone flag test.
                if(title.contains("出彩中国人") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"zhongguoren001"));}
                if(title.contains("出彩中国人") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("颁奖")){context.write(new Text(inner_url),new Text(title+":"+"zhongguoren002"));}

                // Traditional-script counterparts. The second checks only the body phone count,
                // without the two body phrases its simplified version requires.
                if(title.contains("出彩中國人") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"zhongguoren003"));}
                if(title.contains("出彩中國人") && Integer.parseInt(content_contains_phonenumber) >= 1){context.write(new Text(inner_url),new Text(title+":"+"zhongguoren004"));}

                // Fires on a body barely longer than the title that starts with it. For example,
                // content_length 20 and title_length 16 give 4, which is at most 5. A body shorter
                // than the title gives a negative difference, which also passes. Both columns are
                // parsed, so either one being non-numeric aborts the record once the keyword and
                // start flag match.
                if(title.contains("出彩中国人") && content_start_with_title.equals("1") && Integer.parseInt(content_length)-Integer.parseInt(title_length) <= 5){
                    context.write(new Text(inner_url),new Text(title+":"+"zhongguoren005"));
                }

                // Traditional-script form of the rule above, with the same start flag and length
                // difference of at most 5.
                if(title.contains("出彩中國人") && content_start_with_title.equals("1") && Integer.parseInt(content_length)-Integer.parseInt(title_length) <= 5){
                    context.write(new Text(inner_url),new Text(title+":"+"zhongguoren006"));
                }

                // Same title-flag and body-phrase pattern for another keyword, in simplified
                // script here and traditional script below.
                if(title.contains("中国好声音") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"haoshengyin001"));}
                if(title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("颁奖")){context.write(new Text(inner_url),new Text(title+":"+"haoshengyin002"));}

                if(title.contains("中國好聲音") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"haoshengyin003"));}
                if(title.contains("中國好聲音") && Integer.parseInt(content_contains_phonenumber) >= 1){context.write(new Text(inner_url),new Text(title+":"+"haoshengyin004"));}

                // Variants of the simplified body rule with other phrase pairs. The second looks
                // for the two words with a literal space between their characters, which only that
                // exact spacing matches.
                if(title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸运") && content.contains("领奖")){context.write(new Text(inner_url),new Text(title+":"+"haoshengyin005"));}
                if(title.contains("中国好声音") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("幸 运") && content.contains("颁 发")){context.write(new Text(inner_url),new Text(title+":"+"haoshengyin006"));}

                // Fraud-report rules: a title keyword plus either the title phone flag or a body
                // qq or phone count together with a specific body phrase.
                if(title.contains("被骗")  && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"beipian001"));}
                if(title.contains("被骗")  && Integer.parseInt(content_contains_qq) >= 1 && content.contains("反欺诈中心")  ){context.write(new Text(inner_url),new Text(title+":"+"beipian002"));}
                if(title.contains("被骗")  && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网络举报")  ){context.write(new Text(inner_url),new Text(title+":"+"beipian003"));}
                if(title.contains("网警")  && Integer.parseInt(content_contains_qq) >= 1 && content.contains("反欺诈中心")  ){context.write(new Text(inner_url),new Text(title+":"+"beipian004"));}
                if(title.contains("网警")  && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("反欺诈中心")){context.write(new Text(inner_url),new Text(title+":"+"beipian005"));}
                if(title.contains("网警")  && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("网警提示") && content.contains("追回")) {context.write(new Text(inner_url),new Text(title+":"+"beipian006"));}

                if(title.contains("被骗") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("网络警官") ){context.write(new Text(inner_url),new Text(title+":"+"beipian007"));}
                // The prefix-kefu rules tie one or two title words to phone evidence. Each pair
                // differs only in where that evidence comes from: a parsed body count or the
                // contains("1") title flag.
                if(title.contains("人工客服") && Integer.parseInt(content_contains_phonenumber) >= 1) {context.write(new Text(inner_url),new Text(title+":"+"kefu001"));}
                if(title.contains("支付宝") && title.contains("客服") && Integer.parseInt(content_contains_phonenumber) >= 1) {context.write(new Text(inner_url),new Text(title+":"+"kefu002"));}
                if(title.contains("支付宝") && title.contains("客服") && title_contains_phonenumber.contains("1")) {context.write(new Text(inner_url),new Text(title+":"+"kefu003"));}
                if(title.contains("淘宝") && title.contains("客服") && Integer.parseInt(content_contains_phonenumber) >= 1) {context.write(new Text(inner_url),new Text(title+":"+"kefu004"));}
                if(title.contains("淘宝") && title.contains("客服") && title_contains_phonenumber.contains("1")) {context.write(new Text(inner_url),new Text(title+":"+"kefu005"));}

                // All four conditions must hold: title word, positive body weixin count, and two
                // body phrases.
                if(title.contains("兼职") && Integer.parseInt(content_contains_weixin) >= 1 && content.contains("淘宝兼职") && content.contains("咨询")){context.write(new Text(inner_url),new Text(title+":"+"jianzhi001"));}

                // Four combinations of two ticket words and two action words, all gated on the
                // title phone flag.
                if(title.contains("火车票") && title.contains("退票") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"tuipiao001"));}
                if(title.contains("火车票") && title.contains("改签") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"tuipiao002"));}
                if(title.contains("机票") && title.contains("退票") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"tuipiao003"));}
                if(title.contains("机票") && title.contains("改签") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"tuipiao004"));}
                // Both title_contains_weixin and content_contains_weixin must parse as positive
                // integers. Once the title word matches, either column can throw.
                if(title.contains("羞羞") && Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_contains_weixin) >= 1){context.write(new Text(inner_url),new Text(title+":"+"xiuxiuxiaoshipin001"));}
                if(title.contains("小视频") && Integer.parseInt(title_contains_weixin) >= 1 && Integer.parseInt(content_contains_weixin) >= 1 && content.contains("二维码") ){context.write(new Text(inner_url),new Text(title+":"+"xiuxiuxiaoshipin002"));}

    // From here most rules test only title and body text, so they cannot throw unless a rule also
    // parses a length or count column.
    if(title.contains("彩票中奖") && content.contains("货到付款")) {context.write(new Text(inner_url),new Text(title+":"+"spam001"));}
    // Uses title.length() of the decoded text rather than the title_length column: a title of 45
    // UTF-16 units passes, one of 39 does not.
    if(title.contains("减肥") && title.length() >= 40 && Integer.parseInt(content_contains_weixin) >= 1) { context.write(new Text(inner_url),new Text(title+":"+"spam002")); }
    // The two body words are tested independently, so they need not be adjacent or in order. A
    // body with the first word early and the second late still matches.
    if(title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("加") && content.contains("微信")) {context.write(new Text(inner_url),new Text(title+":"+"spam003"));}
    if(title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("货到付款")) { context.write(new Text(inner_url),new Text(title+":"+"spam004"));}
    if(title.contains("丰胸") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"spam005"));}
    if(title.contains("美白") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"spam006"));}
    if(title.contains("美白") && Integer.parseInt(title_length) >= 40 && content.contains("加") && content.contains("微信")) {context.write(new Text(inner_url),new Text(title+":"+"spam007"));}
    if(title.contains("祛斑") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"spam008"));}

    // Each of these needs a title phrase plus two body words; no numeric columns are read.
    if(title.contains("整形医院排行榜") && content.contains("阅读原文") && content.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam009"));}
    if(title.contains("肾衰竭症状") && content.contains("阅读原文") && content.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam010"));}
    if(title.contains("尖锐湿疣") && content.contains("阅读原文") && content.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam011"));}
    if(title.contains("尖锐湿疣") && content.contains("电话") && content.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam012"));}

    if(title.contains("体育彩票") && content.contains("订购") && content.contains("货到付款")) {context.write(new Text(inner_url),new Text(title+":"+"spam013"));}

    if(title.contains("妇科") && content.contains("电话") && content.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam014"));}
    if(title.contains("妇科") && title.contains("在线") && title.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam015"));}

    // The title phone flag must equal exactly "1" here, which is stricter than the contains("1")
    // test most earlier rules use.
    if(title.contains("男科") && title_contains_phonenumber.equals("1")) {context.write(new Text(inner_url),new Text(title+":"+"spam016"));}
    if(title.contains("男科") && title.contains("在线") && title.contains("咨询")) {context.write(new Text(inner_url),new Text(title+":"+"spam017"));}
    // content_contains_qq must be exactly "1", so a body count of 2 fails here even though the
    // parseInt-based rules accept it.
    if(title.contains("黑客") && content_contains_qq.equals("1") && content.contains("的高手")) {context.write(new Text(inner_url),new Text(title+":"+"add001"));}
    if(title.contains("查") && title.contains("记录") && content_contains_qq.equals("1") && content.contains("的高手")) {context.write(new Text(inner_url),new Text(title+":"+"add002"));}
    if(title.contains("中奖") && Integer.parseInt(content_contains_phonenumber) >= 1 && content.contains("王经理") && content.contains("热线")) {context.write(new Text(inner_url),new Text(title+":"+"add003"));}
    // The first of these three body tests includes a space inside the phrase, so it and the
    // unspaced forms below match different texts.
    if(title.contains("苹果") && title.contains("报价") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("店 主")) {context.write(new Text(inner_url),new Text(title+":"+"add004"));}
    if(title.contains("苹果") && title.contains("报价") && title_contains_qq.contains("1") && content.contains("添加店主")) {context.write(new Text(inner_url),new Text(title+":"+"add005"));}
    if(title.contains("苹果") && title.contains("报价") && Integer.parseInt(content_contains_qq) >= 1 && content.contains("店主") && content.contains("苹果专卖店")) {context.write(new Text(inner_url),new Text(title+":"+"add006"));}
    // Title keyword with the title phone flag or the title fzz phone flag, tested with
    // contains("1").
    if(title.contains("网络警察") && title_contains_phonenumber.contains("1")){ context.write(new Text(inner_url),new Text(title+":"+"add007"));}
    if(title.contains("网警") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"add008"));}
    if(title.contains("信用卡") && title_contains_phonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"add009"));}
    if(title.contains("信用卡") && title_contains_fzzphonenumber.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"add010"));}
    // Title keyword plus a title of at least 40 UTF-16 units, measured on the text itself.
    if(title.contains("龙布峰针贴") && title.length() >= 40){context.write(new Text(inner_url),new Text(title+":"+"add011"));}
    if(title.contains("瘦身汤") && Integer.parseInt(title_length) >= 40 && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"add012"));}
    // Needs title_length of at least 40, a body phrase, and content_contains_fzzphonenumber equal
    // to exactly "1".
    if(title.contains("瘦身汤") && Integer.parseInt(title_length) >= 40 && content.contains("订购热线") && content_contains_fzzphonenumber.equals("1")) {context.write(new Text(inner_url),new Text(title+":"+"add013"));}
    if(title.contains("英国卫裤") && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"add014"));}
    if(title.contains("英国卫裤") && content.contains("阅读原文") && content.contains("订购")) {context.write(new Text(inner_url),new Text(title+":"+"add015"));}
    if(title.contains("印度神油") && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"add016"));}

    // Six conditions: two title words, a title of at most 10 UTF-16 units, and a body phrase. The
    // body must also contain a word followed by a full-width semicolon, matched only with that
    // exact character, and the body phone flag must be exactly "1".
    if(title.contains("代开") && title.contains("发票") && title.length() <= 10 && content.contains("代开发票") && content.contains("电话；") && content_contains_phonenumber.equals("1")) {context.write(new Text(inner_url),new Text(title+":"+"add017"));}
    if(title.contains("找个小姐来上门的电话") && content.contains("电话") && content_contains_phonenumber.equals("1")) {context.write(new Text(inner_url),new Text(title+":"+"add018"));}
    // Body-only rule: the title is not tested, but it still appears in the emitted value.
    if(content.contains("费洛蒙") && content.contains("阅读原文") && content.contains("下单")) {context.write(new Text(inner_url),new Text(title+":"+"add019"));}
    // Two title words plus a body of at most 150 UTF-16 units.
    if(title.contains("传奇") && title.contains("私服") && content.length() <= 150) {context.write(new Text(inner_url),new Text(title+":"+"add020"));}
    if(content.contains("彩票") && content.contains("规律") && content.contains("订购") && content.contains("货到付款")) {context.write(new Text(inner_url),new Text(title+":"+"spam021"));}
    // Either title phrase alone is enough to emit the pair.
    if(title.contains("羞羞小视频") || title.contains("睡前小视频")){context.write(new Text(inner_url),new Text(title+":"+"seqing001"));}
    // The parentheses group the two title options, so the body phrase is required in both cases.
    // Without them, the second title phrase alone would fire.
    if(content.contains("羞羞小视频") && (title.contains("睡前小视频") || title.contains("精彩小视频"))){context.write(new Text(inner_url),new Text(title+":"+"seqing002"));}
    // Body-only rules: the spaces and punctuation inside each phrase are part of the match, so the
    // same wording with different spacing is missed.
    if(content.contains("每晚发布羞羞小视频")){context.write(new Text(inner_url),new Text(title+":"+"seqing003"));}
    if(content.contains("羞羞小视频") && content.contains("男人爱看 女人偷看") && content.contains("每晚发布") ){context.write(new Text(inner_url),new Text(title+":"+"seqing004"));}
    if(title.contains("精彩小视频") && content.contains("加姐微信，少妇等你来干哦")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing005"));}
    if(title.contains("精彩小视频") && content.contains("每晚九点后推送劲爆小视频")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing006"));}
    if(content.contains("羞羞小视频") && content.contains("男爱看女偷看") && content.contains("每晚发布") ){context.write(new Text(inner_url),new Text(title+":"+"seqing007"));}
    if(content.contains("每晚发布") && content.contains("零点小片") && content.contains("男人爱看 女人偷看")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing008"));}
    // The whole phrase, including its comma and spaces, must appear exactly as written.
    if(content.contains("每晚发布精彩小视频，你想看的 都在这里")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing009"));}
    if(content.contains("每晚发布") && content.contains("零点小视频") && content.contains("男人爱看 女人偷看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing010"));}
    if(content.contains("每晚发布") && content.contains("零点小视频") && content.contains("直接观看")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing011"));}
    if(content.contains("每晚发布") && content.contains("午夜小片")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing012"));}
    if(content.contains("每晚发布") && content.contains("手机小视频") && content.contains("男人爱看 女人偷看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing013"));}
    // Needs both body phrases; a later rule tests the second phrase alone, so bodies matching this
    // one also match that one.
    if(content.contains("下拉打开观看") && content.contains("妹儿V信")    ){context.write(new Text(inner_url),new Text(title+":"+"seqing014"));}
    if(content.contains("火爆短片视频") && content.contains("在线观看")   ){context.write(new Text(inner_url),new Text(title+":"+"seqing015"));}   
    if(content.contains("羞羞小视频") && content.contains("直接观看")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing016"));}
    if(content.contains("每晚发布") && content.contains("午夜小视频") && content.contains("男人爱看 女人偷看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing017"));}
    if(title.contains("羞羞小视频") && content.contains("加姐微信") ){context.write(new Text(inner_url),new Text(title+":"+"seqing018"));}
    if(title.contains("睡前小视频") && content.contains("加姐微信") ){context.write(new Text(inner_url),new Text(title+":"+"seqing019"));}
    if(content.contains("深夜小视频") && content.contains("男人门的福音") ){context.write(new Text(inner_url),new Text(title+":"+"seqing020"));}
    if(content.contains("羞羞视频") && content.contains("看福利") ){context.write(new Text(inner_url),new Text(title+":"+"seqing021"));}
    if(content.contains("劲爆小视频") && content.contains("二维码关注") ){context.write(new Text(inner_url),new Text(title+":"+"seqing022"));}
    if(content.contains("精彩小视频") && content.contains("每晚发布") && content.contains("长按下方二维码关注 直接观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing023"));}
    if(content.contains("午夜小电影") && content.contains("长按下方二维码关注 直接观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing024"));}
    if(content.contains("劲爆小视频") && content.contains("直接在线观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing025"));}
    if(content.contains("火爆小视频") && content.contains("直接观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing026"));}
    if(content.contains("羞羞小视频") && content.contains("在线观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing027"));}
    if(content.contains("微信 BSSSS8") && content.contains("每日更新") ){context.write(new Text(inner_url),new Text(title+":"+"seqing028"));}
    if(content.contains("长按下方二维码") && content.contains("直接观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing029"));}
    
    // Matches very short posts: a title under 10 units that ends with the word and a body under 20
    // units that contains it. For example, a 6-unit title ending in it with a 12-unit body passes;
    // a 25-unit body fails.
    if(title.endsWith("观看") && content.contains("观看") && title.length() < 10 && content.length() < 20 ){context.write(new Text(inner_url),new Text(title+":"+"seqing030"));}
    if(content.contains("劲爆小视频") && content.contains("直接观看") ){context.write(new Text(inner_url),new Text(title+":"+"seqing031"));}
    // A single body phrase is enough, so this also fires for every body that satisfies the
    // two-phrase rule that includes it.
    if(content.contains("妹儿V信")  ){context.write(new Text(inner_url),new Text(title+":"+"seqing032"));}
    if(content.contains("午夜小视频") && content.contains("长按下方二维码") ){context.write(new Text(inner_url),new Text(title+":"+"seqing033"));}
    if(content.contains("精彩小视频") && content.contains("长按下方二维码") ){context.write(new Text(inner_url),new Text(title+":"+"seqing034"));}  
    if(content.contains("成人小视频") && content.contains("长按下方") ){context.write(new Text(inner_url),new Text(title+":"+"seqing035"));}
    if(content.contains("深夜小片") && content.contains("长按二维码") ){context.write(new Text(inner_url),new Text(title+":"+"seqing036"));}
    if(content.contains("深夜视频分享") && content.contains("二维码") ){context.write(new Text(inner_url),new Text(title+":"+"seqing037"));}  
    if(content.contains("二维码") && content.contains("加姐微信") ){context.write(new Text(inner_url),new Text(title+":"+"seqing038"));}
    // Case-sensitive: separate rules catch upper-case and lower-case QQ in the title and in the
    // body. A mixed-case spelling such as Qq matches none of them.
    if(title.contains("癫痫") && title.contains("咨询") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"dianxian1"));}
    if(title.contains("癫痫") && title.contains("咨询") && title.contains("qq")){context.write(new Text(inner_url),new Text(title+":"+"dianxian2"));}
    if(title.contains("癫痫") && title.contains("咨询") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"dianxian3"));}
    if(title.contains("癫痫") && title.contains("咨询") && content.contains("qq")){context.write(new Text(inner_url),new Text(title+":"+"dianxian4"));}
    if(title.contains("癫痫") && title.contains("专家") && title.contains("qq")){context.write(new Text(inner_url),new Text(title+":"+"dianxian5"));}
    if(title.contains("癫痫") && title.contains("专家") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"dianxian6"));}

    if(title.contains("癫痫") && title.contains("咨询") && title.contains("热线")){context.write(new Text(inner_url),new Text(title+":"+"dianxian7"));}
    // Two title words only; any title with the keyword and the phone word fires regardless of the
    // body.
    if(title.contains("癫痫") && title.contains("电话")){context.write(new Text(inner_url),new Text(title+":"+"dianxian8"));}

    if(title.contains("脑瘫") && title.contains("咨询") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"naotan1"));}
    if(title.contains("脑瘫") && title.contains("咨询") && title.contains("qq")){context.write(new Text(inner_url),new Text(title+":"+"naotan2"));}
    if(title.contains("脑瘫") && title.contains("电话")){context.write(new Text(inner_url),new Text(title+":"+"naotan3"));}
    // All three body phrases are in traditional script, so a simplified-script body does not
    // match.
    if(content.contains("專業解瑣") && content.contains("聯系QQ") && content.contains("官網在線")){context.write(new Text(inner_url),new Text(title+":"+"zhapian1"));}
    if(content.contains("苹果手机专业团队") && content.contains("联系QQ") && content.contains("qq") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian2"));}
    // Each of these pairs a body phrase with a fixed digit string; both must appear literally in
    // the body.
    if(content.contains("联讯科技") && content.contains("304725546") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian3"));}
    if(content.contains("创联科技") && content.contains("292824535") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian4"));}
    if(content.contains("拥有七年经验的专业团队") && content.contains("2283244038") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian5"));}
    if(content.contains("专业黑客") && content.contains("3148142520") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian6"));}
    if(content.contains("黑腾科技") && content.contains("184036686") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian7"));}
    // Several title and body phrases must all be present; each rule swaps one body phrase for
    // another.
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("总部官方官网号码") && content.contains("王经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian8"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("总部电话") && content.contains("王经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian9"));}
    if(title.contains("奔跑吧兄弟") && title.contains("抽奖") && content.contains("官方总部客服热线") && content.contains("王经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian10"));}
    if(title.contains("奔跑吧兄弟") && title.contains("获奖") && content.contains("颁奖唯一专线") && content.contains("王经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian11"));}
    if(title.contains("奔跑吧兄弟") && title.contains("获奖") && content.contains("浙江卫视服务热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian12"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("官方电话") && content.contains("王总经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian13"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("被骗怎么办") && content.contains("网络警察联系")){context.write(new Text(inner_url),new Text(title+":"+"zhapian14"));}
    // The full bracketed phrase, including its brackets and spaces, must appear in the body.
    if(content.contains("备案:【QQ 3334839509】")){context.write(new Text(inner_url),new Text(title+":"+"zhapian15"));}
    // Same two title words each time; any single body phrase in this run is enough, and a body
    // with several gets one pair per phrase.
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("服务热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian16"));}
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("人工客服电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian17"));}
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("接警qq")){context.write(new Text(inner_url),new Text(title+":"+"zhapian18"));}
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("咨询电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian19"));}
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("咨询专线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian20"));}
    if(title.contains("兼职") && title.contains("被骗") && content.contains("接警qq")){context.write(new Text(inner_url),new Text(title+":"+"zhapian21"));}
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("服务电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian22"));}
    if(title.contains("淘宝") && title.contains("被骗") && content.contains("免费热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian23"));}
    if(title.contains("微信钱包") && title.contains("人工客服") && content.contains("客服热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian24"));}
    if(title.contains("网警") && title.contains("电话") && content.contains("接警QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian25"));}
    // Title-only rules: the keyword plus one further title word or phrase.
    if(title.contains("出彩中国人") && title.contains("王经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian26"));}
    // Mixes a simplified keyword with a traditional character in the second word, so a title
    // written wholly in one script does not match.
    if(title.contains("出彩中国人") && title.contains("中獎") && content.contains("总部官方官网号码")){context.write(new Text(inner_url),new Text(title+":"+"zhapian27"));}
    if(title.contains("出彩中国人") && title.contains("抽獎") && content.contains("总部官方官网号码")){context.write(new Text(inner_url),new Text(title+":"+"zhapian28"));}
    if(title.contains("出彩中国人") && title.contains("获獎") && content.contains("总部官方官网号码")){context.write(new Text(inner_url),new Text(title+":"+"zhapian29"));}
    if(title.contains("出彩中国人") && title.contains("获獎查詢")){context.write(new Text(inner_url),new Text(title+":"+"zhapian30"));}
    if(title.contains("出彩中国人") && title.contains("中奖") && title.contains("是真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian31"));}
    // Three title parts plus a body phrase; the following rule is the traditional-script form.
    if(title.contains("手机") && title.contains("定位") && title.contains("QQ") && content.contains("专业定位团队")){context.write(new Text(inner_url),new Text(title+":"+"zhapian32"));}
    if(title.contains("手機定位跟蹤器") && title.contains("QQ") && content.contains("創聯科技")){context.write(new Text(inner_url),new Text(title+":"+"zhapian33"));}
    if(title.contains("手机") && title.contains("丢失") && title.contains("找回") && content.contains("专业找手机团队")){context.write(new Text(inner_url),new Text(title+":"+"zhapian34"));}
    if(title.contains("手机") && title.contains("丢失") && title.contains("找回") && content.contains("客服QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian35"));}
    if(title.contains("手机") && title.contains("定位") && title.contains("QQ") && content.contains("创联科技")){context.write(new Text(inner_url),new Text(title+":"+"zhapian36"));}
    // Three title words, no body test.
    if(title.contains("私家侦探") && title.contains("电话") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian37"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("被骗怎么办") && content.contains("接警QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian38"));}
    // The case-sensitive split again: one rule for upper-case QQ in the title, one for lower-case.
    if(title.contains("专业解锁") && title.contains("QQ") && content.contains("专业团队")){context.write(new Text(inner_url),new Text(title+":"+"zhapian39"));}
    if(title.contains("专业解锁") && title.contains("qq") && content.contains("专业团队")){context.write(new Text(inner_url),new Text(title+":"+"zhapian40"));}
    if(title.contains("专业") && title.contains("解鎖") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian41"));}
    if(title.contains("苹果") && title.contains("专业") && title.contains("解锁") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian42"));}
    if(title.contains("专业") && title.contains("解苹果鎖") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian43"));}
    // Title keyword and word stay fixed while the body phrase varies across these rules.
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("在线网警")){context.write(new Text(inner_url),new Text(title+":"+"zhapian44"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("接警QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian45"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("110备案")){context.write(new Text(inner_url),new Text(title+":"+"zhapian46"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("服务热线QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian47"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("报警热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian48"));}
    // Two title words with alternative body phrases.
    if(title.contains("被骗") && title.contains("怎么办") && content.contains("接警QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian49"));}
    if(title.contains("被骗") && title.contains("怎么办") && content.contains("全国统一客服热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian50"));}
    // Title phrase with body phrases. The next rule matches a digit sequence that starts with an
    // ideographic zero character. A later rule uses a capital letter O in the same place. contains
    // treats these as different characters and neither matches the digit 0.
    if(title.contains("微信人工客服") && content.contains("微信统一服务部")){context.write(new Text(inner_url),new Text(title+":"+"zhapian51"));}
    if(title.contains("微信人工客服") && content.contains("〇571")){context.write(new Text(inner_url),new Text(title+":"+"zhapian52"));}
    if(title.contains("人工") && title.contains("客服") && content.contains("北京企业贷款")){context.write(new Text(inner_url),new Text(title+":"+"zhapian53"));}
    if(title.contains("人工") && title.contains("客服") && content.contains("天猫人工退款电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian54"));}
    if(title.contains("微信人工客服") && content.contains("O571")){context.write(new Text(inner_url),new Text(title+":"+"zhapian55"));}
    // Traditional-script title rules built from three title words each.
    if(title.contains("出彩中國人") && title.contains("是不是") && title.contains("騙人的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian56"));}

    // Matches the letter O form only; a title using the digit 0 in its place does not satisfy this
    // rule.
    if(title.contains("中獎") && title.contains("O1O") && title.contains("騙人的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian57"));}
    if(title.contains("中獎") && title.contains("真實") && title.contains("騙人的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian58"));}
    if(title.contains("二等獎") && title.contains("出彩中國人") && title.contains("騙人")){context.write(new Text(inner_url),new Text(title+":"+"zhapian59"));}
    if(title.contains("中獎") && title.contains("真的吗") && title.contains("騙人的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian60"));}
    if(title.contains("出彩中國人") && title.contains("中獎") && title.contains("專線")){context.write(new Text(inner_url),new Text(title+":"+"zhapian61"));}

    // Simplified keyword plus two further title words; no body test.
    if(title.contains("出彩中国人") && title.contains("骗局") && title.contains("保证金")){context.write(new Text(inner_url),new Text(title+":"+"zhapian62"));}
    if(title.contains("出彩中国人") && title.contains("骗人") && title.contains("保险金")){context.write(new Text(inner_url),new Text(title+":"+"zhapian63"));}
    if(title.contains("出彩中国人") && title.contains("真的吗") && title.contains("保险金")){context.write(new Text(inner_url),new Text(title+":"+"zhapian64"));}
    if(title.contains("出彩中国人") && title.contains("查詢頒獎") && title.contains("O1O5")){context.write(new Text(inner_url),new Text(title+":"+"zhapian65"));}
    if(title.contains("出彩中國人") && title.contains("保險金") && title.contains("真的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian66"));}
    if(title.contains("出彩中国人") && title.contains("领獎") && content.contains("王 经 理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian67"));}
    if(title.contains("出彩中國人") && title.contains("中獎") && title.contains("炸騙")){context.write(new Text(inner_url),new Text(title+":"+"zhapian68"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && content.contains("王 经 理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian69"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("是真是假")){context.write(new Text(inner_url),new Text(title+":"+"zhapian70"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian71"));}
    if(title.contains("出彩中國人") && title.contains("中獎") && content.contains("王总经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian72"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("真实的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian73"));}
    if(title.contains("出彩中国人") && title.contains("领獎") && content.contains("王 经 理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian74"));}
    if(title.contains("出彩中國人") && title.contains("中獎") && title.contains("電話")){context.write(new Text(inner_url),new Text(title+":"+"zhapian75"));}
    // This keyword lacks the first character of the longer name used around it, so it also matches
    // titles that contain the longer name.
    if(title.contains("彩中國人") && title.contains("中獎") && title.contains("是真是假")){context.write(new Text(inner_url),new Text(title+":"+"zhapian76"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("是不是真的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian77"));}
    if(title.contains("出彩中國人") && title.contains("獲獎") && title.contains("真的嗎")){context.write(new Text(inner_url),new Text(title+":"+"zhapian78"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian79"));}
    // Title words plus the letter-O digit form; a digit-zero spelling is missed.
    if(title.contains("被骗") && title.contains("怎么办") && title.contains("O571")){context.write(new Text(inner_url),new Text(title+":"+"zhapian80"));}
    // Same two title words each time, with one body phrase per rule.
    if(title.contains("被骗") && title.contains("追回") && content.contains("查询QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian81"));}
    if(title.contains("被骗") && title.contains("追回") && content.contains("网络警官")){context.write(new Text(inner_url),new Text(title+":"+"zhapian82"));}
    if(title.contains("被骗") && title.contains("追回") && content.contains("热线qq")){context.write(new Text(inner_url),new Text(title+":"+"zhapian83"));}
    if(title.contains("被骗") && title.contains("追回") && content.contains("网警追钱")){context.write(new Text(inner_url),new Text(title+":"+"zhapian84"));}
    if(title.contains("被骗") && title.contains("追回") && content.contains("人工热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian85"));}
    if(title.contains("被骗") && title.contains("追回") && content.contains("人工服务电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian86"));}
    // The same three-part title test written with the traditional and simplified forms of the
    // prize word.
    if(title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian87"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("是真是假")){context.write(new Text(inner_url),new Text(title+":"+"zhapian88"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("真实的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian89"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("真实的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian90"));}
    // Broad title-only test: any title containing all three parts fires, whatever the body.
    if(title.contains("手机") && title.contains("定位") && title.contains("QQ") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian91"));}
    if(title.contains("手机") && title.contains("找回") && title.contains("QQ") ){context.write(new Text(inner_url),new Text(title+":"+"zhapian92"));}
    if(title.contains("手机") && title.contains("定位") && content.contains("定位团队")){context.write(new Text(inner_url),new Text(title+":"+"zhapian93"));}
    if(title.contains("手机") && title.contains("找回") && content.contains("定位团队")){context.write(new Text(inner_url),new Text(title+":"+"zhapian94"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖")&& title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian95"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中獎") && title.contains("是不是真的")){context.write(new Text(inner_url),new Text(title+":"+"zhapian96"));}
    // Two title words plus an exact body phrase that mixes Chinese characters, a stray Latin
    // letter and a space, all matched literally.
    if(title.contains("手机") && title.contains("定位") && content.contains("联系微l信 y83668")){context.write(new Text(inner_url),new Text(title+":"+"zhapian97"));}
    if(title.contains("被骗") && title.contains("投诉") && title.contains("O571")){context.write(new Text(inner_url),new Text(title+":"+"zhapian98"));}
    if(title.contains("被骗") && title.contains("兼职") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian99"));}

    if(title.contains("被骗") && title.contains("退款") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian100"));}
    if(title.contains("被骗") && title.contains("兼职") && title.contains("O571")){context.write(new Text(inner_url),new Text(title+":"+"zhapian101"));}
    // Title words plus alternative body phrases; each phrase is its own rule and label.
    if(title.contains("被骗") && title.contains("兼职") && content.contains("全国统一客服电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian109"));}
    if(title.contains("被骗") && title.contains("兼职") && content.contains("人工电话")){context.write(new Text(inner_url),new Text(title+":"+"zhapian110"));}
    if(title.contains("被骗") && title.contains("兼职") && content.contains("官方在线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian102"));}
    // Two title words plus two independent body words.
    if(title.contains("被骗") && title.contains("淘宝") && content.contains("网警") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian103"));}
    if(title.contains("出彩中國人") && title.contains("中獎") && title.contains("真的嗎")){context.write(new Text(inner_url),new Text(title+":"+"zhapian104"));}
    if(title.contains("出彩中國人") && title.contains("抽獎") && title.contains("领取")){context.write(new Text(inner_url),new Text(title+":"+"zhapian105"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的嗎")){context.write(new Text(inner_url),new Text(title+":"+"zhapian106"));}
    if(title.contains("出彩中国人") && title.contains("頒獎电話")){context.write(new Text(inner_url),new Text(title+":"+"zhapian107"));}
    if(title.contains("出彩中国人") && title.contains("最近") && title.contains("抽奖")){context.write(new Text(inner_url),new Text(title+":"+"zhapian108"));}
    // Traditional-script phrase inside an otherwise simplified title.
    if(title.contains("中国好声音") && title.contains("頒獎电話")){context.write(new Text(inner_url),new Text(title+":"+"zhapian111"));}
    if(title.contains("中国好声音") && title.contains("頒獎熱線")){context.write(new Text(inner_url),new Text(title+":"+"zhapian112"));}
    if(title.contains("出彩中國人") && title.contains("怎麼") && title.contains("抽獎")){context.write(new Text(inner_url),new Text(title+":"+"zhapian113"));}
    if(title.contains("出彩中国人") && title.contains("中獎") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian114"));}
    if(title.contains("出彩中国人") && title.contains("领取") && title.contains("抽奖")){context.write(new Text(inner_url),new Text(title+":"+"zhapian115"));}
    // A shorter keyword than the full name, so it also catches titles whose longer names end with
    // it.
    if(title.contains("中国人") && title.contains("真的吗") && title.contains("中奖")){context.write(new Text(inner_url),new Text(title+":"+"zhapian116"));}
    if(title.contains("中国人") && title.contains("中獎查詢")){context.write(new Text(inner_url),new Text(title+":"+"zhapian117"));}

    // Traditional-script form, with both prize words required.
    if(title.contains("中國人") && title.contains("中獎") && title.contains("頒獎")){context.write(new Text(inner_url),new Text(title+":"+"zhapian118"));}
    if(title.contains("出彩中国人") && title.contains("认证查询")){context.write(new Text(inner_url),new Text(title+":"+"zhapian119"));}
    if(title.contains("兼职") && title.contains("被骗") && content.contains("网络警察联系")){context.write(new Text(inner_url),new Text(title+":"+"zhapian120"));}
    // Three title words; the next rules move the QQ test into the body.
    if(title.contains("受理") && title.contains("被骗") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian121"));}
    if(title.contains("报警") && title.contains("被骗") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian122"));}
    if(title.contains("怎么办") && title.contains("被骗") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian123"));}

    // Lower-case counterpart of the upper-case body rule above.
    if(title.contains("报警") && title.contains("被骗") && content.contains("qq")){context.write(new Text(inner_url),new Text(title+":"+"zhapian124"));}
    // Simplified and traditional forms of the phone word, each with upper-case QQ in the body.
    if(title.contains("手机") && title.contains("定位") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian125"));}
    if(title.contains("手機") && title.contains("定位") && content.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian126"));}
    // Title keyword and word fixed; the body phrase names a different contact role in each rule.
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王部长")){context.write(new Text(inner_url),new Text(title+":"+"zhapian127"));}
   
    // Title words with two body phrases, both required.
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王经理") && content.contains("必须遵守")){context.write(new Text(inner_url),new Text(title+":"+"zhapian128"));}
    if(title.contains("奔跑吧兄弟") && title.contains("奖品") && content.contains("王部长") && content.contains("必须遵守")){context.write(new Text(inner_url),new Text(title+":"+"zhapian129"));}
    if(title.contains("奔跑吧兄弟") && title.contains("奖品") && content.contains("王部长") && content.contains("必须遵守")){context.write(new Text(inner_url),new Text(title+":"+"zhapian130"));}

    // Title-only rules built from three words each.
    if(title.contains("中国好声音") && title.contains("中奖") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian131"));}
    if(title.contains("奔跑吧兄弟") && title.contains("抽奖") && title.contains("是多少")){context.write(new Text(inner_url),new Text(title+":"+"zhapian132"));}
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("是多少")){context.write(new Text(inner_url),new Text(title+":"+"zhapian133"));}
    if(title.contains("奔跑吧兄弟") && title.contains("抽奖") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian134"));}

    // Body phrases tested one per rule under the same two title words.
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("王总经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian135"));}
    if(title.contains("中国好声音") && title.contains("中奖") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian136"));}

    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && content.contains("李总经理")){context.write(new Text(inner_url),new Text(title+":"+"zhapian137"));}
    // Two title words; no body test.
    if(title.contains("奔跑吧兄弟") && title.contains("中奖") && title.contains("起诉")){context.write(new Text(inner_url),new Text(title+":"+"zhapian138"));}

    // The second rule of this pair matches the keyword with its two halves swapped.
    if(title.contains("奔跑吧兄弟") && title.contains("王经理接听")){context.write(new Text(inner_url),new Text(title+":"+"zhapian139"));}
    if(title.contains("兄弟奔跑吧") && title.contains("王经理接听")){context.write(new Text(inner_url),new Text(title+":"+"zhapian140"));}

    // Full-width letters and an ideographic space are matched literally, so ASCII QQ in the same
    // place satisfies neither of these two rules.
    if(title.contains("手机") && title.contains("定位") && content.contains("Ｑ　Ｑ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian141"));}
    if(title.contains("手机") && title.contains("定位") && title.contains("ＱＱ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian142"));}
    // Body phrase written with a traditional character; the simplified form is not matched.
    if(title.contains("手机") && title.contains("定位") && content.contains("內部人士")){context.write(new Text(inner_url),new Text(title+":"+"zhapian143"));}

    // Title-only rule with three parts.
    if(title.contains("手机") && title.contains("定位") && title.contains("QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian144"));}
    // Traditional prize word with other title words; no body test except in the rule that names a
    // body phrase.
    if(title.contains("中国好声音") && title.contains("中獎") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian145"));}
    if(title.contains("中国好声音") && title.contains("中獎") && title.contains("可信吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian146"));}
    if(title.contains("中国好声音") && title.contains("中奖") && content.contains("必须遵守")){context.write(new Text(inner_url),new Text(title+":"+"zhapian147"));}
    if(title.contains("中国好声音") && title.contains("中獎") && title.contains("必须遵守")){context.write(new Text(inner_url),new Text(title+":"+"zhapian148"));}
    if(title.contains("中国好声音") && title.contains("中奖") && content.contains("王经理给您指示")){context.write(new Text(inner_url),new Text(title+":"+"zhapian149"));}
    // These two rules differ only in digits versus the letter O; contains treats them as different
    // characters.
    if(title.contains("火车票") && title.contains("退票") && title.contains("010")){context.write(new Text(inner_url),new Text(title+":"+"zhapian150"));}
    if(title.contains("火车票") && title.contains("退票") && title.contains("O1O")){context.write(new Text(inner_url),new Text(title+":"+"zhapian151"));}
    // Title phrase plus a literal digit string; the next two rules use capital letters O in place
    // of zeros.
    if(title.contains("退票手续费怎么算") && title.contains("4000")){context.write(new Text(inner_url),new Text(title+":"+"zhapian152"));}
    if(title.contains("机票") && title.contains("订票") && title.contains("4OO")){context.write(new Text(inner_url),new Text(title+":"+"zhapian153"));}
    if(title.contains("机票") && title.contains("改签") && title.contains("4OO")){context.write(new Text(inner_url),new Text(title+":"+"zhapian154"));}
    if(title.contains("机票") && title.contains("改签") && title.contains("退/改服务热线")){context.write(new Text(inner_url),new Text(title+":"+"zhapian155"));}

    // Same two title words throughout this run. Any one body phrase is enough, and a body
    // containing several of them produces several pairs.
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("加Q")){context.write(new Text(inner_url),new Text(title+":"+"zhapian156"));}
    if(title.contains("淘宝") && title.contains("兼职") && title.contains("真的吗")){context.write(new Text(inner_url),new Text(title+":"+"zhapian157"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("正规的兼职联系QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian158"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("加我QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian159"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("加我的QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian160"));}

    if(title.contains("淘宝") && title.contains("兼职") && content.contains("联系qq")){context.write(new Text(inner_url),new Text(title+":"+"zhapian161"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("咨询我微信")){context.write(new Text(inner_url),new Text(title+":"+"zhapian162"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("QQ咨询")){context.write(new Text(inner_url),new Text(title+":"+"zhapian163"));}
           
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("加QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian164"));}
    // The full stop inside the body phrase is matched literally, so the plain phrase without it
    // does not satisfy this rule.
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("咨询兼.职")){context.write(new Text(inner_url),new Text(title+":"+"zhapian165"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("咨询随缘微信号")){context.write(new Text(inner_url),new Text(title+":"+"zhapian166"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("有不懂的可以加我")){context.write(new Text(inner_url),new Text(title+":"+"zhapian167"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("联系QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian168"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("受害者QQ群号")){context.write(new Text(inner_url),new Text(title+":"+"zhapian169"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("咨询qq")){context.write(new Text(inner_url),new Text(title+":"+"zhapian170"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("不懂的加QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian171"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("咨询QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian172"));}
  
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("正规淘宝刷单兼职")){context.write(new Text(inner_url),new Text(title+":"+"zhapian173"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("加我Q")){context.write(new Text(inner_url),new Text(title+":"+"zhapian174"));}
    if(title.contains("淘宝") && title.contains("兼职") && content.contains("小编QQ")){context.write(new Text(inner_url),new Text(title+":"+"zhapian175"));}

    // Title phrase plus a digit string in the title and a body phrase.
    if(title.contains("信用卡申请进度查询") && title.contains("010") && content.contains("免费咨询")){context.write(new Text(inner_url),new Text(title+":"+"zhapian176"));}
    if(title.contains("信用卡申请进度查询") && title.contains("0571") && content.contains("客服電話")){context.write(new Text(inner_url),new Text(title+":"+"zhapian175"));}
    // Rules labelled with the bocai prefix. Most need two title words; a few test a single title
    // phrase or a single body phrase.
    if(title.contains("真人娱乐") || title.contains("线上娱乐")){context.write(new Text(inner_url),new Text(title+":"+"bocai01"));}
    if(title.contains("红姐")  && title.contains("图库")) { context.write(new Text(inner_url),new Text(title+":"+"bocai02")); }
    if(title.contains("六合")  && title.contains("开奖"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai03")); }
    if(title.contains("虹姐")  && title.contains("图库"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai04")); }
    if(title.contains("马会")  && title.contains("资料"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai06")); }
    if(title.contains("马会")  && title.contains("开奖"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai07")); }
    // Traditional-script spellings of title pairs tested in simplified form nearby.
    if(title.contains("馬會") && title.contains("資料"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai08")); }
    if(title.contains("馬報")  && title.contains("資料"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai09")); }
    if(title.contains("六合彩") && title.contains("资料"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai10")); }
    if(content.contains("www.151866.com"))                 { context.write(new Text(inner_url),new Text(title+":"+"bocai11")); }
    if(title.contains("六合") && title.contains("论坛"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai12")); }
    if(title.contains("馬會") && title.contains("論壇"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai13")); }
    if(title.contains("六合彩") && title.contains("藏宝图")) { context.write(new Text(inner_url),new Text(title+":"+"bocai14")); }
    if(title.contains("馬會") && title.contains("開獎"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai15")); }
    if(title.contains("118图库") && title.contains("彩图")) { context.write(new Text(inner_url),new Text(title+":"+"bocai16")); }
    if(title.contains("四海") && title.contains("图库"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai17")); }
    if(title.contains("特码") && title.contains("资料"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai18")); }
    if(title.contains("白小姐") && title.contains("中特"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai19")); }
    // Title keyword with a second word.
    if(title.contains("六合彩") && title.contains("查询"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai21")); }
    if(title.contains("六合") && title.contains("宝典"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai22")); }
    if(title.contains("六和釆") && title.contains("开奖"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai23")); }
    // The shorter keyword here also covers titles that match the longer three-character keyword
    // with the same second word, so such titles receive more than one label.
    if(title.contains("六合") && title.contains("开奖"))   { context.write(new Text(inner_url),new Text(title+":"+"bocai24")); }
    if(title.contains("白小姐") && title.contains("特码"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai25")); }
    if(title.contains("六合彩") && title.contains("图库"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai26")); }
    if(content.contains("皇家六合彩库"))                   { context.write(new Text(inner_url),new Text(title+":"+"bocai27")); }
    // Any title matching this also matches the shorter two-word rules above with the same second
    // word.
    if(title.contains("六合彩") && title.contains("开奖"))  { context.write(new Text(inner_url),new Text(title+":"+"bocai28")); }
    if(content.contains("六合生财中特网"))                 { context.write(new Text(inner_url),new Text(title+":"+"bocai29")); }
    // Single title phrase, no further condition.
    if(title.contains("黄大仙救世报"))                     { context.write(new Text(inner_url),new Text(title+":"+"bocai30")); }
    if(title.contains("公式精准资料"))                      { context.write(new Text(inner_url),new Text(title+":"+"bocai31")); }
    if(title.contains("白小姐") && title.contains("开奖")) { context.write(new Text(inner_url),new Text(title+":"+"bocai32")); }
    if(title.contains("综合精准资料"))                       { context.write(new Text(inner_url),new Text(title+":"+"bocai33")); }
    if(title.contains("白小姐") && title.contains("天机")) { context.write(new Text(inner_url),new Text(title+":"+"bocai34")); }
    // Two title words; the next rules test body phrases only.
    if(title.contains("东方心经") && title.contains("马报")){ context.write(new Text(inner_url),new Text(title+":"+"bocai35")); }
    if(content.contains("官方地址:www点qy888点com"))       { context.write(new Text(inner_url),new Text(title+":"+"bocai36")); }
    if(content.contains("官方地址:www点qy876点com"))       { context.write(new Text(inner_url),new Text(title+":"+"bocai37")); }
    if(content.contains("qy966点com"))                   { context.write(new Text(inner_url),new Text(title+":"+"bocai38")); }
        // Here title_length must be strictly above 40, while some earlier rules use >= 40. A value
        // of exactly 40 passes those rules but not these.
        if(title.contains("减肥") && Integer.parseInt(title_length) > 40 && content.contains("点击底部原文阅读")){context.write(new Text(inner_url),new Text(title+":"+"jianfei"));}
        // Two title words, a title_length above 40, and a body phrase; the rules below change only
        // the body phrase.
        if(title.contains("瘦脸") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("陈婷老师")){context.write(new Text(inner_url),new Text(title+":"+"jianfei02"));}
        if(title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("陈婷老师")){context.write(new Text(inner_url),new Text(title+":"+"jianfei03"));}
        if(title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("塑魅婷")){context.write(new Text(inner_url),new Text(title+":"+"jianfei04"));}
        if(title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("加小玲的微信")){context.write(new Text(inner_url),new Text(title+":"+"jianfei05"));}
        if(title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("佰林通瘦身汤")){context.write(new Text(inner_url),new Text(title+":"+"jianfei06"));}
        if(title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("小玲") && content.contains("微信")){context.write(new Text(inner_url),new Text(title+":"+"jianfei07"));}
        if(title.contains("减肥") && title.contains("方法") && Integer.parseInt(title_length) > 40 && content.contains("慧瘦水凝贴")){context.write(new Text(inner_url),new Text(title+":"+"jianfei08"));}
        // Two title words plus a body phrase; no length gate.
        if(title.contains("男科") && title.contains("哪家") && content.contains("半永久化妆术")){context.write(new Text(inner_url),new Text(title+":"+"meizhuang"));}
        // Title keyword, title_length above 40, and a body phrase.
        if(title.contains("早泄") && Integer.parseInt(title_length) > 40 && content.contains("点击底部原文阅读")){context.write(new Text(inner_url),new Text(title+":"+"zaoxie"));}
        // Title-only rule needing two phrases; the next rule needs a title word and a body phrase.
        if(title.contains("阳痿早泄") && title.contains("订购电话")){context.write(new Text(inner_url),new Text(title+":"+"yangwei1"));}
        if(title.contains("阳痿") && content.contains("24小时在线咨询")){context.write(new Text(inner_url),new Text(title+":"+"yangwei2"));}
        // Title keyword and title_length above 40, with one or two body words.
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("微信") && content.contains("王丹")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong01"));}  
        if(title.contains("隆胸") && Integer.parseInt(title_length) > 40 && content.contains("加微信")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong02"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("联邦波尔美")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong03"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("碧丝芙丰韵挺实原液")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong04"));} 
        // No length gate here: two title words plus two independent body words.
        if(title.contains("丰胸") && title.contains("产品") && content.contains("小燕") && content.contains("微信")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong05"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("爱肤宜纯植物丰胸精油")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong06"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("采伊灵")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong07"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("阅读原文") &&  content.contains("下单") ){context.write(new Text(inner_url),new Text(title+":"+"fengxiong08"));}
        if(title.contains("丰胸") && title.contains("产品") && content.contains("雅楠") && content.contains("微信")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong09"));}
        if(title.contains("丰胸") && title.contains("产品") && content.contains("小芸") && content.contains("微信")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong10"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("伊月挺丰胸霜")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong11"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("微信") && content.contains("冰冰")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong12"));}
        if(title.contains("丰胸") && Integer.parseInt(title_length) > 40 && content.contains("朵朵神速大美胸贴")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong13"));}    
  
        // Title keyword and title_length above 40, each with different body phrases.
        if(title.contains("美白") && Integer.parseInt(title_length) > 40 && content.contains("订购") && content.contains("加下面微信")){context.write(new Text(inner_url),new Text(title+":"+"meibai01"));}  
        if(title.contains("美白") && Integer.parseInt(title_length) > 40 && content.contains("点击下面阅读原文")){context.write(new Text(inner_url),new Text(title+":"+"meibai02"));}
        if(title.contains("美白") && Integer.parseInt(title_length) > 40 && content.contains("阅读原文") &&  content.contains("下单") ){context.write(new Text(inner_url),new Text(title+":"+"meibai03"));}
        if(title.contains("祛斑") && Integer.parseInt(title_length) > 40 && content.contains("阅读原文") &&  content.contains("下单") ){context.write(new Text(inner_url),new Text(title+":"+"meibai04"));}
    
        // Title phrase plus two independent body words; no numeric columns are read.
        if(title.contains("整形医院排行榜") && content.contains("阅读原文") &&  content.contains("咨询") ) {context.write(new Text(inner_url),new Text(title+":"+"zhengxing01"));} 
        if(title.contains("肾衰竭症状") && content.contains("阅读原文") &&  content.contains("咨询") ) {context.write(new Text(inner_url),new Text(title+":"+"shen01"));}  
        if(title.contains("尖锐湿疣能治好吗") && content.contains("阅读原文") &&  content.contains("咨询") ) {context.write(new Text(inner_url),new Text(title+":"+"shiyou01"));} 
        if(title.contains("尖锐湿疣能治好吗") && content.contains("电话") &&  content.contains("咨询") ) {context.write(new Text(inner_url),new Text(title+":"+"shiyou01"));} 
        // Title keyword, title_length above 40, and a body phrase.
        if(title.contains("隆胸") && Integer.parseInt(title_length) > 40 && content.contains("咨询微信")){context.write(new Text(inner_url),new Text(title+":"+"fengxiong4"));}

            // The first test in the list that parses a column without any text gate before it. A
            // record whose title_length is not numeric, or whose title_sex_ratio is not numeric
            // when the length exceeds 28, ends here and never reaches rule9 or the numeric rules
            // below. Example: title_length 30, ratio 0.8, a 60-unit body and contains_gif "1" give
            // rule8.
            if(Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77 && content.length() < 105 && contains_gif.equals("1")) {
                context.write(new Text(inner_url),new Text(title+":"+"rule8"));
            }
            // split takes a regular expression, but an underscore has no special meaning, so the
            // text splits on each literal underscore. Trailing empty segments are dropped: "a_b_"
            // gives two segments, while "a__b" gives three with an empty middle one.
            String[] subtitles = title.split("_");
            String[] subcontents = content.split("_");
            // an empty segment means the title has leading or consecutive underscores
            boolean title_char_continuous = false;
            // Example: "_x_y" splits into an empty first segment plus two more, so the flag is
            // set. An empty title splits into one empty string and is flagged as well.
            for (int i = 0; i < subtitles.length; ++i) {
                if (subtitles[i].length() == 0) {
                    title_char_continuous = true;
                    break;
                }
            }

            // Needs at least two underscores in the title and at least six in the body, trailing
            // ones not counted, plus a body under 100 units and no empty title segment. For
            // example, title "a_b_c" with body "1_2_3_4_5_6_7" gives rule9; title "a__c" does not.
            if(subtitles.length >= 3 && subcontents.length >= 7 && content.length() < 100 && !title_char_continuous) {
                context.write(new Text(inner_url),new Text(title+":"+"rule9"));
            }






        // rule1 to rule5 combine the spamContent flag with length columns. The html bound is
        // strict: content_html_length 2600 fails and 2599 passes, while title_length 40 meets the
        // >= 40 test.
        if(spamContent.equals("1") && 2600 > Integer.parseInt(content_html_length) &&  40 <= Integer.parseInt(title_length)){context.write(new Text(inner_url),new Text(title+":"+"rule1"));}
        // Uses a tighter html bound of under 1900, and requires the stuffing flag to be exactly
        // "1".
        if(spamContent.equals("1") && 1900 > Integer.parseInt(content_html_length) &&  stuffing.equals("1")){context.write(new Text(inner_url),new Text(title+":"+"rule2"));}
        // The only one of these rules that needs spamContent to be exactly "0". It also needs a
        // body under 10 units and the special-character flag to be exactly "1".
        if(spamContent.equals("0") && 2600 > Integer.parseInt(content_html_length) &&  40 <= Integer.parseInt(title_length) && Integer.parseInt(content_length) < 10 && special_chars_in_title.equals("1")){context.write(new Text(inner_url),new Text(title+":"+"rule3"));}
        // Needs a body under 10 units that starts with the title, alongside the spam flag and an
        // html length under 2600.
        if(spamContent.equals("1") && 2600 > Integer.parseInt(content_html_length) &&  Integer.parseInt(content_length) < 10 && content_start_with_title.equals("1")){context.write(new Text(inner_url),new Text(title+":"+"rule4"));}
        // No html bound: stuffing and start-with-title flags, plus a body under 150 units.
        if(spamContent.equals("1") && stuffing.equals("1") &&  Integer.parseInt(content_length) < 150 && content_start_with_title.equals("1")){context.write(new Text(inner_url),new Text(title+":"+"rule5"));}
    
        // rule6 has no text or flag gate, so title_sex_ratio is parsed for every record that gets
        // this far. Example: ratio 0.8, title_length 42 and content_length 100 give rule6.
        if(Double.parseDouble(title_sex_ratio) >= 0.77 &&  Integer.parseInt(title_length) >= 40 && Integer.parseInt(content_length) < 160 ){context.write(new Text(inner_url),new Text(title+":"+"rule6"));}
            
        // All four columns are tested with contains. contains("0") passes for "0" and also for
        // "10", and contains("1") passes for "10" too.
        if(all_content_transparent.contains("1") && spamContent.contains("1") && contains_gif.contains("1") && contains_video.contains("0")){context.write(new Text(inner_url),new Text(title+":"+"rule7"));}
        // Same thresholds as the rule8 test above the underscore checks, but it reads the
        // content_length column instead of the decoded body length.
        if(Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77 && contains_gif.contains("1") && Integer.parseInt(content_length) < 105 ){context.write(new Text(inner_url),new Text(title+":"+"rule8"));}
        // Adds a title_length_diff above 10; for example, 11 passes and 10 fails.
        if(Integer.parseInt(title_length) > 28 && Double.parseDouble(title_sex_ratio) >= 0.77 && Integer.parseInt(title_length_diff) > 10 && Integer.parseInt(content_length) < 105){context.write(new Text(inner_url),new Text(title+":"+"rule10"));}
        // Uses the stricter 0.9 ratio bound with the transparency, spam and video flags.
        if(all_content_transparent.contains("1") && Double.parseDouble(title_sex_ratio) >= 0.9 && spamContent.contains("1") && contains_video.contains("0")){context.write(new Text(inner_url),new Text(title+":"+"rule11"));}
        // All four bounds must hold: html length under 2500, ratio at least 0.9, a body under 70
        // units, and no video flag "0".
        if(Integer.parseInt(content_html_length) < 2500 && Double.parseDouble(title_sex_ratio) >= 0.9 && Integer.parseInt(content_length) < 70 && contains_video.contains("0")){context.write(new Text(inner_url),new Text(title+":"+"rule12"));}
    
        // A long title (title_length at least 50) with a high ratio and a gif, on a page whose
        // html is under 2000.
        if(Integer.parseInt(content_html_length) < 2000 && Double.parseDouble(title_sex_ratio) >= 0.9 && Integer.parseInt(title_length) >= 50 && contains_gif.contains("1")){context.write(new Text(inner_url),new Text(title+":"+"rule13"));}
        // Example: bet_char_title_times 2, title_length 8, content_length 40 and
        // content_html_length 300 give rule14; an html length of 500 would fail.
        if(Integer.parseInt(bet_char_title_times) >= 1 && Integer.parseInt(title_length) <= 10 && Integer.parseInt(content_length) <= 50 && Integer.parseInt(content_html_length) < 500){context.write(new Text(inner_url),new Text(title+":"+"rule14"));}
        // Like rule14 but needs the body count from column 29 to be at least 1, and allows a body
        // of up to 100 units with no html bound.
        if(Integer.parseInt(bet_char_title_times) >= 1 && Integer.parseInt(title_length) <= 10 && Integer.parseInt(bet_char_content_times) >= 1 && Integer.parseInt(content_length) <= 100){context.write(new Text(inner_url),new Text(title+":"+"rule15"));}

                }catch(Exception e){
                    // The whole raw line goes to the task's stderr log and processing moves on to
                    // the next record. The job does not fail, and nothing marks the record in the
                    // output.
                    System.err.println(line);
                }
            }
        }

        /**
         * Only delegates to the base class; no resources are held by the mapper.
         */
        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);
        }
            
    }
    
    /**
     * Joins every "title:label" value for one inner URL into a single output line, so each URL
     * appears once per reducer output.
     */
    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            StringBuilder sb = new StringBuilder();
            // Hadoop gives no ordering of values within a key, so the label order in a line can
            // differ between runs. Values emitted more than once for a URL are all kept.
            for (Text value: values){
                sb.append(value.toString());
                // A tab follows every value, including the last, so each line ends in a tab. For
                // example, values "T:rule1" and "T:rule6" become "T:rule1\tT:rule6\t".
                sb.append("\t");
            }
            // With the default text output, key and value are written on one line separated by a
            // tab, giving the URL followed by its tab-joined labels.
            context.write(key,new Text(sb.toString()));
        }
    }

    /**
     * Entry point: ToolRunner strips generic Hadoop options from args before passing the rest to
     * run.
     */
    public static void main(String[] args) throws Exception {

        int ret = ToolRunner.run(new GetBadWeixinUrlRulesWithPatterns(), args);
        // Passes run's result out as the process exit code: 0 on success and 2 on job failure.
        System.exit(ret);
    }
    
    @Override
    public int run(String[] args) throws Exception {
        // Fewer than three arguments prints the usage and the arguments received, then exits with
        // status 1. System.exit ends the JVM, so run never returns in that case.
        if (args.length < 3){
            System.out.println("./getBadWeiXinUrlWithPatterns <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }
        // Every argument except the last two is an input path. For example, "in1 in2 out 20" gives
        // two inputs, output "out" and 20 reducers; with exactly three arguments there is one
        // input.
        Path []inputPaths = new Path[args.length - 2];
        for(int i = 0; i < inputPaths.length; i ++) {
            inputPaths[i] = new Path(args[i]);
        }
        String to = args[args.length - 2];
        // Must parse as an int, or a NumberFormatException escapes run. A value of 0 makes the job
        // map-only: the mapper pairs are then written directly, one line per matched rule, without
        // joining.
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);
        
        Configuration conf = getConf();
        // The job works from the configuration ToolRunner prepared, so generic -D options given on
        // the command line apply here.
        Job job = new Job(conf);
        job.setJobName("getBadWeiXinUrlWithRules");
        // Lets Hadoop find the jar that contains this class so it can ship it to the task nodes.
        job.setJarByClass(GetBadWeixinUrlRulesWithPatterns.class);

        // Mapper and reducer both emit Text keys and values, so the map output and final output
        // types are declared the same.
        job.setMapperClass(ParseMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParseReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);
        
        // These old-style mapred.* keys are set on the job's own configuration so they travel with
        // the submitted job. The BLOCK type only matters for sequence-file output. The codec class
        // is looked up by name at runtime, so it must be on the task classpath, or writing the
        // output fails.
        job.getConfiguration().set("mapred.output.compress","true");
        job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
        job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

        FileInputFormat.setInputPaths(job, inputPaths);
        // The output directory must not already exist; FileOutputFormat rejects the job at
        // submission if it does.
        FileOutputFormat.setOutputPath(job, new Path(to));

        // Blocks until the job ends, printing progress because verbose is true. The 2 returned on
        // failure is distinct from the usage exit status of 1.
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
