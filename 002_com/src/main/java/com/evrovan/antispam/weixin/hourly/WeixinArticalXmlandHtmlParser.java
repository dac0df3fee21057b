/*
 * Runs a Hadoop MapReduce job that turns XML article push records into tab-separated spam feature
 * rows and joins them with read counts by article URL. ParserMapper parses each XML record with
 * dom4j and parses each article's HTML with Jsoup under a time limit. It scores the article with
 * text rules, regexes and a loaded classifier, and emits one row keyed by content_url for each
 * article that yields a count path. ReadMapper emits URL-to-count pairs from three-column text
 * lines under the same key. ParserReadReducer merges both kinds of value per URL, writes every
 * merged row to the Total output, and also writes rows whose open_id appears in openids.txt to
 * Need.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.thunlp.text.classifiers.BasicTextClassifier;
import org.thunlp.text.classifiers.ClassifyResult;
import org.thunlp.text.classifiers.LinearBigramChineseTextClassifier;

public class WeixinArticalXmlandHtmlParser  extends Configured implements Tool{
    /**
     * Holds the configuration that ToolRunner hands over through setConf; run reads the input
     * paths and the job name from it.
     */
    private Configuration conf = null;
    protected void setup(Reducer.Context context) {
    }
    public void setConf(Configuration conf) {
        this.conf = conf;
    }
    public Configuration getConf() {
        return this.conf;
    }

    /**
     * Turns one XML record into one feature row per usable article in its list. Rows are buffered
     * and written together at the end of map. A record that throws anywhere produces no rows, and
     * a record whose HTML parse fails or times out produces only a TimeOut marker.
     */
    public static class ParserMapper extends Mapper<LongWritable, Text, Text, Text> {
        /**
         * Counts articles that reached the row-building step, across all map calls of this mapper
         * instance; it is used only for the progress log every 10000 articles.
         */
        private long process_num = 0;
        /**
         * Terms from rule.txt, one trimmed line each; the sum of their occurrences in a title
         * becomes the sp_char_tag column. A blank line adds an empty term, which Times counts as
         * zero.
         */
        HashSet<String> special_chars = new HashSet<String>();
        /**
         * Terms from bet_rule.txt, counted the same way in both the title and the extracted body
         * text for the two bet_char columns.
         */
        HashSet<String> bet_chars = new HashSet<String>();
        /**
         * Static, so it is shared by every ParserMapper in the same JVM, and each setup call loads
         * the category list and model into it again.
         */
        public static BasicTextClassifier classifier = new BasicTextClassifier();

        /**
         * Loads rule.txt, bet_rule.txt, the category file and the model from the task working
         * directory. map relies on all of them, and a missing file makes setup throw, so the task
         * fails before any record is read.
         */
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            InputStreamReader isr = new InputStreamReader(new FileInputStream("rule.txt"), "utf-8");
            BufferedReader reader = new BufferedReader(isr);
            String inString = "";
            while ((inString = reader.readLine()) != null){
                special_chars.add(inString.trim());
            }
            System.out.println("special_chars.size()" + special_chars.size());

            isr = new InputStreamReader(new FileInputStream("bet_rule.txt"), "utf-8");
            reader = new BufferedReader(isr);
            while ((inString = reader.readLine()) != null){
                bet_chars.add(inString.trim());
            }
            reader.close();
            isr.close();

            // The category list is loaded first because its size is passed to the classifier's
            // constructor; the model is then loaded into that classifier from the current
            // directory.
            classifier.loadCategoryListFromFile("category");
            classifier.setTextClassifier(new LinearBigramChineseTextClassifier(classifier.getCategorySize()));
            classifier.getTextClassifier().loadModel("./");
        }

        /**
         * Builds the count path for an article from open_id and the mid and idx query parameters
         * of its URL. It returns the empty string when the URL lacks the expected prefix or either
         * parameter is missing or empty, and map skips the item on an empty result.
         */
        private String GetSogouInnerUrlFromWeixinUrl(String weixin_url, String open_id) {
            if (!weixin_url.startsWith("http://mp.weixin.qq.com/")) {
                return "";
            }
            List<NameValuePair> params = null;
            try
            {
                params =
                    URLEncodedUtils.parse(new URI(weixin_url), "UTF-8");
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
                if (params == null) {
                    return "";
                }
            }
            String mid = "";
            String idx = "";
            // Each of mid and idx accepts two parameter names; when a parameter appears more than
            // once, the last value read wins.
            for (NameValuePair param : params) {
                if (param.getName().equals("mid") || param.getName().equals("appmsgid")) {
                    mid = param.getValue();
                } else if (param.getName().equals("idx") || param.getName().equals("itemidx")) {
                    idx = param.getValue();
                }
            }
            if (mid == null || mid.isEmpty()) {
                System.out.println("mid is null" + weixin_url);
                return "";
            }
            if (idx == null || idx.isEmpty()) {
                System.out.println("idx is null" + weixin_url);
                return "";
            }
            // Values are placed in the order open_id, mid, idx; for open_id o1, mid 100 and idx 2
            // the path ends in /count/o1/100/2.
            String inner_url = String.format("http://mp.weixin.qq.com/count/%s/%s/%s",
                                             open_id, mid, idx);
            return inner_url;
        }
        /**
        * 判断文章中是否有隐藏内容
        */
        private static boolean spamContent(Document doc){
            int spamContent_counter = 0;
            Element body = doc.body();
            Elements spans = body.getElementsByTag("span");
            // Collects the white spans seen so far in document order, so later spans can look up a
            // white ancestor here, taking the first one found in set order. A span that matches
            // the first branch below is counted and skipped by continue, so it is not added to
            // this set.
            HashSet<Element> parent = new HashSet<Element>();
            for(int i=0; i<spans.size(); i++){
                String styleString = spans.get(i).attr("style").toLowerCase();
                boolean ParentExists = false;
                // The first span has no earlier span that could be its ancestor, so the lookup
                // starts at the second. nodeparent is replaced by the found ancestor before it is
                // read.
                if(i>=1){
                    Element nodeparent = spans.get(i-1);
                    for(Element par: parent){
                        if (spans.get(i).parents().contains(par)){
                            ParentExists = true;
                            nodeparent = par;
                            break;
                        }
                    }
                    if(ParentExists){
                        styleString = spans.get(i).attr("style").toLowerCase();
                        String parent_styleString = nodeparent.attr("style").toLowerCase();
                        if((styleString.contains("rgb(255, 255, 255)") || styleString.contains("rgb(255,255,255)") || styleString.contains("color: #ffffff")) && !styleString.contains("background")){
                           if(spans.get(i).ownText().length()>=10){
                                spamContent_counter++;
                                continue;
                            }
                        } else if((parent_styleString.contains("rgb(255, 255, 255)") || parent_styleString.contains("rgb(255,255,255)") || parent_styleString.contains("color: #ffffff")) && !parent_styleString.contains("background") && !styleString.contains("color")){
                            // Reached when the span sets no color of its own but sits inside a
                            // white span, so its text shows in the inherited white.
                            if(spans.get(i).ownText().length()>=10){
                                spamContent_counter++;
                            }
                        }
                    }
                }
                // Own-style check, reached by every span that did not hit the continue above. It
                // counts long white text, and it records the span as a possible ancestor even when
                // its text is short, so white-inheriting children of a short white wrapper are
                // still found.
                if((styleString.contains("rgb(255, 255, 255)") || styleString.contains("rgb(255,255,255)") || styleString.contains("color: #ffffff")) && !styleString.contains("background")){
                    if(spans.get(i).ownText().length()>=10){
                        spamContent_counter++;
                    }
                    parent.add(spans.get(i));
                }
            }
            if(spamContent_counter>=1){
                return true;
            }
            return false;
        }
        /**
        * 判断文章是否有视频链接
        */
        private static String videoUrl(Document doc){
            // Only the first iframe of the body is examined. Its data-src is returned when its
            // class name is exactly video_iframe; otherwise, or when reading throws, the empty
            // string is returned.
            String url = "";
            try{
                Elements iframe = doc.body().getElementsByTag("iframe");
                int i = 0;
                if(i < iframe.size() && iframe.get(i).className().equals("video_iframe")){
                    url = iframe.get(i).attr("data-src");
                }
            }
            catch(Exception e){}

            return url;
        }
        /**
        * 判断文章是否有图片链接
        */
        private static HashSet<String> imageUrl(Document doc){
            // Collects the src of each img whose data-type is exactly jpeg. Duplicates collapse in
            // the set, and an exception leaves the set with whatever was gathered before it.
            HashSet<String> imageUrlSet = new HashSet<String>();
            String url = "";
            try{
                Elements image = doc.body().getElementsByTag("img");
                for(int i=0; i< image.size(); i++){
                    if(image.get(i).attr("data-type").equals("jpeg")){
                        url = image.get(i).attr("src");
                        imageUrlSet.add(url);
                    }
                }
            }
            catch(Exception e){}

            return imageUrlSet;
        }
        /**
        * 判断文章全文是否为隐藏
        */
        private static boolean allContentTransparent(Document doc){
            // Gathers the own text of white spans, with the same ancestor rules as spamContent but
            // no minimum length, then compares the gathered length with the whole document text.
            StringBuilder sb = new StringBuilder();
            String content = doc.text();
            Element body = doc.body();
            Elements spans = body.getElementsByTag("span");
            HashSet<Element> parent = new HashSet<Element>();
            for(int i=0; i<spans.size(); i++){
                String styleString = spans.get(i).attr("style").toLowerCase();
                boolean ParentExists = false;
                if(i>=1){
                    Element nodeparent = spans.get(i-1);
                    for(Element par: parent){
                        if (spans.get(i).parents().contains(par)){
                            ParentExists = true;
                            nodeparent = par;
                            break;
                        }
                    }
                    if(ParentExists){
                        styleString = spans.get(i).attr("style").toLowerCase();
                        String parent_styleString = nodeparent.attr("style").toLowerCase();
                        if((styleString.contains("rgb(255, 255, 255)") || styleString.contains("rgb(255,255,255)") || styleString.contains("color: #ffffff"))&& !styleString.contains("background")){
                            if(spans.get(i).ownText().length()>0){
                                sb.append(spans.get(i).ownText());
                                continue;
                            }
                        }
                        else if((parent_styleString.contains("rgb(255, 255, 255)") || parent_styleString.contains("rgb(255,255,255)") || parent_styleString.contains("color: #ffffff")) && !parent_styleString.contains("background") && !styleString.contains("color")){
                            if(spans.get(i).ownText().length()>0){
                                sb.append(spans.get(i).ownText());
                            }
                        }
                    }
                }
                if((styleString.contains("rgb(255, 255, 255)") || styleString.contains("rgb(255,255,255)") || styleString.contains("color: #ffffff")) && !styleString.contains("background")){
                    if(spans.get(i).ownText().length()>0){
                        sb.append(spans.get(i).ownText());
                    }
                    parent.add(spans.get(i));
                }
            }
            // True only when the document has some text and the gathered white text is exactly as
            // long. For example, a document whose only text is one white span holding abc gives 3
            // against 3. Lengths are compared, not contents.
            if(content.length() == sb.toString().length() && content.length()>0){
                return true;
            }
            return false;
        }
        /**
        * 获取文章的正文
        */
        private static String Content(Document doc)
        {
            // Jsoup's text() returns the visible text of the whole document with whitespace runs
            // collapsed to single spaces. map uses it as the body text for every content-based
            // feature.
            String content = doc.text();
            return content;
        }
        /**
        * 判断子串在all_str中出现的次数
        * @param all_str   huge string
        * @param sub_str  sub string
        * @param start start index
        * @return int sub string occur times in huge string
        */
        private static int Times(String all_str, String sub_str, int start) {
            int count = 0; // loop time counter
            if (sub_str.isEmpty()) {
                return count;
            }
            // Counts non-overlapping occurrences from start, moving start past the end of each
            // match. For all_str aaaa and sub_str aa, matches are found at index 0 and index 2,
            // then the loop stops because start reaches 4, giving 2.
            for(; (all_str.indexOf(sub_str, start) >= 0) && (start < all_str.length()); start = all_str.indexOf(sub_str, start) + sub_str.length()) {
                ++count;
            }
            return count;
        }

        /**
        * 判断字符串的某个前缀子串是否重复出现不少于3次
        */
        private static boolean MaxDupilicationCount(String title){
            String []subStrings = new String[10];
            // Titles under 12 characters are never flagged, and this also keeps substring(0, 11)
            // below within bounds.
            if (title.length() < 12) {
                return false; // 长度太短jump
            }
            for(int i = 0; i < 10; ++i) {  // 取子串个数为10
                // Prefixes have lengths 2 through 11. The prefix's own position is one of the
                // counted occurrences, so two more repeats reach the threshold of 3. For
                // abababababab, the prefix ab occurs 6 times and the result is true.
                subStrings[i] = title.substring(0, i + 2); // 最少的子串长度为2,最大的是11
            }
            for(int j = 0; j < 10; ++j) {
                if(FindSubStringCount(title, subStrings[j]) >= 3) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Slides a window of sub_str's length one character at a time and jumps a whole length
         * after a match, so matches do not overlap. For aaaaa and aa it matches at 0 and 2, then
         * stops since 4 + 2 exceeds 5, returning 2.
         */
        private static int FindSubStringCount(String all_str, String sub_str) {
            int cursor = 0;  // 游标置为0
            final int subStrLen = sub_str.length(); // 子串长度
            final int totalStrLen = all_str.length(); // 整串进长度
            int count = 0;
            String tempStr = "";

            while( (cursor + subStrLen) <= totalStrLen ) {
                tempStr = all_str.substring(cursor, cursor + subStrLen);
                if(tempStr.equals(sub_str)) {
                    ++count;
                    cursor += subStrLen;
                } else {
                    ++cursor;
                }
            }

            return count;
        }

        /**
         * Keeps only characters from U+4E00 to U+9FA5 in the CJK Unified Ideographs block;
         * letters, digits, punctuation and spaces are dropped without leaving a gap.
         */
        public static String clearNotChinese(String buff){
            return buff.replaceAll("[^\u4e00-\u9fa5]","");
        }

        /**
         * Replaces each character outside the class with a space, so the kept runs become
         * space-separated tokens that callers split on.
         */
        public static String clearNotCharAndNotDigit(String buff){
            return buff.replaceAll("[^a-zA-Z0-9-_]"," ");
        }

        /**
         * After BCConvert.qj2bj, removes the two dash characters so a number written with dashes
         * joins into one digit run, then turns every other non-digit into a space. Converted text
         * 1234-5678 thus becomes the single token 12345678.
         */
        public static String clearNotDigitforQQ(String buff){
            BCConvert F2H = new BCConvert();
            String temp = F2H.qj2bj(buff);
            temp=temp.replaceAll("[-━]","");
            return temp.replaceAll("[^0-9]"," ");
        }

        /**
         * Same idea for telephone tokens with a wider set of removed separators, including the
         * space, so digits split by spaces join into one token.
         */
        public static String clearNotDigitforTelephone(String buff){
            BCConvert F2H = new BCConvert();
            String temp = F2H.qj2bj(buff);
            temp=temp.replaceAll("[-_一—━~ 〔]","");
            // The letters o and O and the ideographic 〇 become 0, so converted text O10 1234 5678
            // turns into 01012345678, which checktelePhone accepts.
            temp = temp.replaceAll("[o|〇|O]","0");
            return temp.replaceAll("[^0-9]"," ");
        }

        /**
         * Pattern.matches needs the whole token to match: a nonzero digit followed by 7 to 9
         * digits, so 8 to 10 digits in all. 12345678 matches and 01234567 does not.
         */
        public static boolean checkQQ(String qq){
            String QQRegexp = "^[1-9][0-9]{7,9}";
            return Pattern.matches(QQRegexp,qq);
        }

        /**
         * Whole token of exactly 10 digits starting with 400, such as 4001234567.
         */
        public static boolean checkFZZ(String fzz){
            String fzzRegexp = "400[0-9]{7}";
            return Pattern.matches(fzzRegexp,fzz);
        }

        /**
         * Whole token: 0, then a digit from 1 to 9, then 8 to 10 more digits, so 10 to 12 digits
         * in all; 01012345678 matches.
         */
        public static boolean checktelePhone(String telephone){
            String telephoneRegexp = "[0][1-9][0-9]{1,2}[0-9]{7,8}";
            return Pattern.matches(telephoneRegexp,telephone);
        }

        /**
         * True as soon as one token of the cleaned title passes checkQQ; empty tokens from
         * adjacent spaces are skipped.
         */
        public static boolean TitleContainsQQ(String title){
            boolean flag = false;
            String temp=clearNotDigitforQQ(title);
            String[] items = temp.split(" ");
            System.err.println("temp:"+temp);
            for(String s:items){
                if(!(s.equals(""))){
                    flag=checkQQ(s);
                    if (flag==true)
                        return flag;
                }
            }
            return false;
        }
        /**
         * Counts every token of the body text that passes checkQQ, so a number written twice
         * counts twice.
         */
        public static int ContentContainsQQ(String content){
            int count=0;
            String temp=clearNotDigitforQQ(content);
            boolean flag=false;
            String[] items = temp.split(" ");
            for(String s:items){
                if(!(s.equals(""))){
                    flag=checkQQ(s);
                    if(flag==true)
                        count++;
                }
            }
            return count;
        }
        /**
         * True as soon as one cleaned title token passes checktelePhone.
         */
        private static boolean TitleContainsPhoneNumber(String title){
            boolean flag = false;
            String temp = clearNotDigitforTelephone(title);
            String[] items = temp.split(" ");
            for(String s:items){
                if(!(s.equals(""))){
                    flag = checktelePhone(s);
                    if(flag==true)
                        return flag;
                }
            }
            return false;
        }
        /**
         * Unlike the token checks, this searches with find inside the cleaned title, so a matching
         * 11-digit run counts even inside a longer digit run. 138-0000-0000 loses its dashes and
         * matches as 13800000000. Only whether a match exists is returned.
         */
        private static boolean TitleContainsMobilePhoneNumber(String title){
            String titleString = title.replaceAll("[-_一—━~ ]","");
            String titleString2 = titleString.replaceAll("[o|〇|O]","0");
            String MobilePhonepattern = "((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}";
            Pattern r = Pattern.compile(MobilePhonepattern);
            Matcher m = r.matcher(titleString2);
            int count = 0;
            while(m.find()){
                count += 1;
            }
            return count>0;
        }
        /**
         * True as soon as one cleaned title token passes checkFZZ.
         */
        private static boolean TitleContainsFZZPhoneNumber(String title){
            boolean flag = false;
            String temp = clearNotDigitforTelephone(title);
            String[] items = temp.split(" ");
            for(String s:items){
                if(!(s.equals(""))){
                    flag = checkFZZ(s);
                    if(flag==true)
                        return flag;
                }
            }
            return false;
        }
        /**
         * Whole token: one or more letters, optional underscores, optional letters, at least one
         * digit, then optional trailing letters. abc123 and ab_cd12x match; 123abc and abc do not.
         */
        public static boolean checkWeixin(String weixin){
            String WeixinRegexp = "^[a-zA-Z]{1,}[_]{0,}[a-zA-Z]{0,}[0-9]{1,}[a-zA-Z]{0,}";
            return Pattern.matches(WeixinRegexp,weixin);
        }
        /**
         * Returns the matching tokens themselves with duplicates kept, so the size() taken in map
         * counts a repeated ID once per appearance.
         */
        public static List<String> NewWeixinCount(String titleorcontent){
            List<String> result = new ArrayList<String>();
            boolean flag = false;
            String temp = clearNotCharAndNotDigit(titleorcontent);
            System.err.println(temp);
            String [] items = temp.split(" ");
            for(String s:items){
                if(!(s.equals(""))){
                    flag = checkWeixin(s);
                    if(flag==true){
                        result.add(s);
                    }
                }
            }
            return result;
        }
        /**
         * Same non-overlapping count as Times from position 0, but it returns 0 when either string
         * is empty. In abcabc, abc is found at 0 and 3, giving 2.
         */
        public static int subStringCount(String big,String small){
            int start = 0;
            int result_count = 0;
            if (big.equals("") || small.equals(""))
                return 0;
            while ((big.indexOf(small, start) >= 0) && (start < big.length())) {
                result_count++;
                start = big.indexOf(small, start) + small.length();  /// 计算公式
            }
            return result_count;
        }
        /**
         * Counts cleaned body tokens that pass checktelePhone, each appearance separately.
         */
        private static int ContentContainsPhoneNumber(String content){
            int count=0;
            String temp=clearNotDigitforTelephone(content);
            System.err.println(temp);
            boolean flag=false;
            String[] items=temp.split(" ");
            for(String s:items){
                if(!(s.equals(""))){
                    flag=checktelePhone(s);
                    if(flag==true)
                        count++;
                }
            }
            return count;
        }
        /**
         * Same search as TitleContainsMobilePhoneNumber, applied to the body text; map turns the
         * boolean into a 0 or 1 column.
         */
        private static boolean ContentContainsMobilePhoneNumber(String content){
            String titleString = content.replaceAll("[-_一—━~ ]","");
            String titleString2 = titleString.replaceAll("[o|〇|O]","0");
            String MobilePhonepattern = "((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}";
            Pattern r = Pattern.compile(MobilePhonepattern);
            Matcher m = r.matcher(titleString2);
            int count = 0;
            while(m.find()){
                count += 1;
            }
            return count>0;
        }
        /**
         * Counts cleaned body tokens that pass checkFZZ, each appearance separately.
         */
        private static int ContentContainsFZZPhoneNumber(String content){
            int count=0;
            String temp=clearNotDigitforTelephone(content);
            boolean flag=false;
            String[] items=temp.split(" ");
            for(String s:items){
                if(!(s.equals(""))){
                    flag=checkFZZ(s);
                    if(flag==true)
                        count++;
                }
            }
            return count;
        }
        /**
            * 判断文章正文是否包含域名
        */
        private static int ContentContainsUrl(String content){
            // Sums the matches of three fixed URL patterns over the body text and prints each
            // match to stderr. The first pattern needs at least six letters or digits after its
            // fixed prefix.
            String urlpattern1 = "http://t.cn/R[0-9A-Za-z]{6,}";
            String urlpattern2 = "http://live.53bfw.com";
            String urlpattern3 = "http://www.cq019.com:82/";
            Pattern r1 = Pattern.compile(urlpattern1);
            Matcher m1 = r1.matcher(content);
            Pattern r2 = Pattern.compile(urlpattern2);
            Matcher m2 = r2.matcher(content);
            Pattern r3 = Pattern.compile(urlpattern3);
            Matcher m3 = r3.matcher(content);
            int count = 0;
            while(m1.find()){
                count += 1;
                System.err.println("find value:"+m1.group(0));
            }
            while(m2.find()){
                count += 1;
                System.err.println("find value:"+m2.group(0));
            }
            while(m3.find()){
                count += 1;
                System.err.println("find value:"+m3.group(0));
            }
            return count;
        }

        /**
         * For one XML record, reads the header fields once, walks the baseAppMsgInfo list building
         * one feature row per article, and writes all rows after the walk with a suffix that
         * depends on the whole list. Any exception, such as a missing element in one item, sends
         * control to the outer catch, which counts ParseError and writes nothing for the record.
         */
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            ArrayList<String> write_out = new ArrayList<String>();
            String one_record = value.toString();
            String key_str = one_record;
            boolean transparent = false;
            boolean all_content_transparent=false;
            String img_url = "";
            HashSet<String> img_url_set = new HashSet<String>();
            HashSet<String> content_set = new HashSet<String>();
            String html_content = "";
            String url = "";
            try{
                String origin_key_str = key_str;
                // XML 1.0 forbids these control characters, so they are turned into # before dom4j
                // parses; tab, line feed and carriage return are left alone. Any # produced here
                // is later counted together with the title's own # characters.
                key_str = key_str.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]","#");
                // 解析时不加载外部实体
                SAXReader saxReader = new SAXReader();
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                org.dom4j.Document doc=saxReader.read(new StringReader(key_str.toString()));
                org.dom4j.Element root = doc.getRootElement();
                // open_id is read once per record and shared by all its articles; it becomes part
                // of each count path and is the key the reducer filters on.
                String open_id = root.elementText("openid");
                context.getCounter("Parser", "xml_num").increment(1);
                String content = "";
                String content_url = "";
                String title = "";
                String content_source_url = "";
                // 头部的昵称,用户名和个人介绍
                String nick_name = "";
                String user_name = "";
                String signature = "";
                try {
                    // When several baseAppInfo elements exist, the values of the last one stay. If
                    // appinfo is absent, the lookup throws and fixed placeholder strings are used,
                    // so the record is still processed.
                    Iterator i = root.element("appinfo").elementIterator("baseAppInfo");
                    while (i.hasNext()) {
                        org.dom4j.Element appInfo = (org.dom4j.Element) i.next();
                        // Trimmed with inner whitespace made single spaces, so a tab or line
                        // break in a signature does not split the tab-joined row.
                        nick_name = appInfo.elementTextTrim("nickname");
                        user_name = appInfo.elementTextTrim("username");
                        signature = appInfo.elementTextTrim("signature");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    nick_name = "nick_name";
                    user_name = "user_name";
                    signature = "signature";
                }
                // A missing baseAppMsgInfo element throws here, and the whole record goes to the
                // outer catch.
                Iterator i = root.element("baseAppMsgInfo").elementIterator("list");
                while (i.hasNext()) {
                    context.getCounter("Parser", "parser_num").increment(1);
                    org.dom4j.Element article = (org.dom4j.Element) i.next();
                    content = article.elementText("content");
                    // content_set and img_url_set are filled before the inner URL check, so items
                    // skipped below still affect the uniqueness flags but not the item count.
                    content_set.add(content.trim());

                    content_url = article.elementText("content_url");
                    img_url = article.elementText("pic_cdn_url");
                    content_source_url = article.elementText("content_source_url");
                    img_url_set.add(img_url);
                    url = content_url;
                    title = article.elementText("title");
                    int origin_title_length = title.length();
                    int count=0;
                    // Counts # in the title before tab replacement; the result becomes the column
                    // after video_tag.
                    for(int j=0;j<origin_title_length;j++){
                        if(title.charAt(j)=='#'){
                            count++;
                        }
                    }
                    title = title.replace('\t', ' ');  // 保存之前处理特殊字符
                    content = content.replace('\t', ' ');// 图文链接保存有时会出现\t
                    // 判断非法链接
                    String inner_url = GetSogouInnerUrlFromWeixinUrl(content_url, open_id);
                    // Skips only this list item; later items of the same record are still read.
                    if (inner_url == null || inner_url.isEmpty()) {
                        context.getCounter("Parser", "NoInnerUrl").increment(1);
                        continue;
                    }
                    // The raw XML content, captured as final for the parsing task; it also drives
                    // the gif and video flags and is embedded in the row.
                    final String html = content;
                    // A new single-thread executor per article runs the Jsoup parse so that the
                    // wait can be abandoned at the time limit.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Document htmlDocument = null;
                    
                    FutureTask<Document> future =
                        new FutureTask<Document>(new Callable<Document>() {
                            public Document call() throws Exception {
                                return Jsoup.parse(html);
                            }
                    });
                    executor.execute(future);
                    try {
                        // Waits up to 450 seconds. On timeout, interruption or a parse exception,
                        // the task is cancelled, the executor is stopped, a url-to-TimeOut pair is
                        // written and map returns. Rows already buffered for this record and any
                        // later items are dropped, and the reducer reads this one-field value as
                        // the read number.
                        htmlDocument = future.get(450, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        future.cancel(true);
                        executor.shutdownNow();
                        context.write(new Text(url), new Text("TimeOut"));
                        return;
                    }
                    // Stops the worker thread once the result is in, so no idle thread is left per
                    // article.
                    executor.shutdownNow();
                    if(htmlDocument != null) {
                        transparent = spamContent(htmlDocument);
                        html_content = Content(htmlDocument);
                        html_content = html_content.replace('\t', ' ');
                        all_content_transparent = allContentTransparent(htmlDocument);
                    }
                    boolean sp_chars = false;
                    // Each boolean feature is written as 1 or 0.
                    int stuff_tag = MaxDupilicationCount(title) ? 1 : 0;
                    int tran_tag = transparent ? 1 : 0;
                    // These two flags test the raw html text for the substrings, not the parsed
                    // elements.
                    int gif_tag = html.contains("gif") ? 1 : 0;
                    int video_tag = html.contains("video_iframe") ? 1 : 0;
                    int times = 0;
                    int bet_char_title_times = 0;
                    int bet_char_content_times = 0;
                    // sp_char_tag is the sum, over every rule term, of its non-overlapping
                    // occurrences in the title.
                    for(String s : special_chars){
                        times += Times(title, s, 0);
                    }
                    
                    for(String s: bet_chars){
                        bet_char_title_times += Times(title,s,0);
                    }

                    for(String s: bet_chars){
                        bet_char_content_times += Times(html_content,s,0);
                    }
                    
                    int sp_char_tag = times;
                    // 1 when the extracted body text begins with the tab-replaced, untrimmed
                    // title.
                    int contain_tag = html_content.startsWith(title) ? 1 : 0;
                    int all_transparent = all_content_transparent ? 1 : 0;

                    //检测是否为广告
                    int topN = 2;
                    // Only the title is classified, asking for the two best categories;
                    // newTextResult must hold two entries whenever the first label is not 0.
                    ClassifyResult[] newTextResult = classifier.classifyText(title, topN);
                    // Takes the first result's probability when its label is 0, otherwise the
                    // second result's. DecimalFormat 0.000 keeps three decimals, so 0.9876 is
                    // written as 0.988.
                    double prob = newTextResult[0].label == 0 ? newTextResult[0].prob : newTextResult[1].prob;
                    DecimalFormat df = new DecimalFormat("0.000");
                    String prob_num = df.format(prob);
                    
                    //在标题中是否包含qq号等信息
                    int title_QQ_tag = TitleContainsQQ(title) ? 1 : 0;
                    // The WeiXin columns hold the number of matching tokens, and the title QQ and
                    // phone columns are 0 or 1 flags. The content QQ, Phone and FZZPhone columns
                    // are counts, while the content mobile column is a flag.
                    int title_WeiXin_tag = NewWeixinCount(title).size();
                    int title_Phone_tag = TitleContainsPhoneNumber(title)?1:0;
                    int title_FZZPhone_tag = TitleContainsFZZPhoneNumber(title)?1:0;
                    int title_MobliePhone_tag = TitleContainsMobilePhoneNumber(title)?1:0;
                    int content_QQ_tag = ContentContainsQQ(html_content);
                    int content_WeiXin_tag = NewWeixinCount(html_content).size();
                    int content_Phone_tag = ContentContainsPhoneNumber(html_content);
                    int content_FZZPhone_tag = ContentContainsFZZPhoneNumber(html_content);
                    
                    int content_MobliePhone_tag = ContentContainsMobilePhoneNumber(html_content)?1:0;

                    // The string from MaxPrefix.findMaxPrefix2 is written together with its length
                    // and with its non-overlapping occurrence count from subStringCount. This is
                    // done once for the Chinese-only title and once for the alphanumeric body
                    // prefix.
                    MaxPrefix mp = new MaxPrefix();
                    String ChineseTitle = clearNotChinese(title);
                    String title_substring = mp.findMaxPrefix2(ChineseTitle);
                    int title_substring_length = title_substring.length();
                    int title_substring_count = subStringCount(ChineseTitle,title_substring);

                    // ChineseContent is taken from the raw html, not the extracted text, so
                    // Chinese inside tags and attributes also counts toward its length column.
                    String ChineseContent = clearNotChinese(content);
                    // Spaces are removed after cleaning, so the alphanumeric runs of the body are
                    // joined; only the first 100 characters are kept, so the content_substring
                    // columns and charContent_length describe at most 100 characters.
                    String charContent=clearNotCharAndNotDigit(html_content).replaceAll(" ","");
                    if(charContent.length()>=100)
                        charContent = charContent.substring(0,100);
                    String content_substring = mp.findMaxPrefix2(charContent);
                    int content_substring_length = content_substring.length();
                    int content_substring_count = subStringCount(charContent,content_substring);
                    int ChineseTitle_length = ChineseTitle.length();
                    int charContent_length = charContent.length();
                    int content_url_count = ContentContainsUrl(html_content);
                    int ChineseContent_length = ChineseContent.length();

                    //每10000条输出
                    process_num += 1;
                    // Every 10000 articles of this mapper, logs the running total and a sample.
                    // The raw record has its line breaks removed so the sample stays on one log
                    // line.
                    if (process_num % 10000 == 0) {
                        System.out.println("process num: " + process_num);
                        System.out.println("this turn data: " + inner_url + "\t" + open_id + "\t" + title
                            + "\t" + one_record.replace("\n", ""));
                    }
                    context.getCounter("Parser", "Total").increment(1);
                    
                    // The column order here is the record layout. inner_url is column 2 and
                    // open_id is column 3. The raw html is embedded with tabs and line breaks
                    // replaced, so each row stays one text line.
                    String feature_lst = content_url + "\t"
                        + inner_url + "\t"
                        + open_id + "\t"
                        + title.trim().replace('\n', ' ').replace('\r', ' ') + "\t"
                        + title.length() + "\t"
                        + content.length() + "\t"
                        + stuff_tag + "\t"
                        + tran_tag + "\t"
                        + html_content.trim() + "\t"
                        + html_content.length() + "\t"
                        + sp_char_tag + "\t"
                        + contain_tag + "\t"
                        + html.replace('\n', ' ').replace('\r', ' ') + "\t"
                        + all_transparent + "\t"
                        + prob_num + "\t"
                        + gif_tag + "\t"
                        + video_tag + "\t"
                        + count + "\t"
                        + title_QQ_tag + "\t"
                        + title_WeiXin_tag + "\t"
                        + title_Phone_tag + "\t"
                        + title_FZZPhone_tag + "\t"
                        + title_MobliePhone_tag + "\t"
                        + content_QQ_tag + "\t"
                        + content_WeiXin_tag + "\t"
                        + content_Phone_tag + "\t"
                        + content_FZZPhone_tag + "\t"
                        + content_MobliePhone_tag + "\t"
                        + bet_char_title_times +"\t"
                        +bet_char_content_times +"\t"
                        +nick_name+"\t"
                        +user_name+"\t"
                        +signature+"\t"
                        +title_substring+"\t"
                        +title_substring_length+"\t"
                        +title_substring_count+"\t"
                        +ChineseTitle_length+"\t"
                        +content_substring+"\t"
                        +content_substring_length+"\t"
                        +content_substring_count+"\t"
                        +charContent_length+"\t"
                        +content_url_count+"\t"
                        +ChineseContent_length+"\t"
                        +img_url;
                    
                    // Rows are held until the list is done because the suffix appended below needs
                    // the final row count and the uniqueness flags.
                    write_out.add(feature_lst);

                }

                // Each flag is 1 when all list items share at most one distinct value. For three
                // items with the same picture where one is skipped for lacking an inner URL,
                // uniq_img_url is 1 and the item count is 2.
                int uniq_img_url = img_url_set.size() > 1 ? 0 : 1;
                int uniq_content = content_set.size() > 1 ? 0 : 1;
                for(int i1 = 0; i1 < write_out.size(); ++i1) {
                    // Every row of one record carries the same suffix
                    // "uniq_img\tuniq_content\titem_count". For example, three items with one
                    // shared image and different bodies give "1\t0\t3".
                    // The key is content_url, as in ReadMapper, so the reducer joins the read count;
                    // the value starts with inner_url and open_id, where the reducer takes open_id.
                    String row = write_out.get(i1);
                    int tab = row.indexOf('\t');
                    context.write(new Text(row.substring(0, tab)), new Text(row.substring(tab + 1) + "\t" + uniq_img_url + "\t" + uniq_content + "\t" + write_out.size()));
                }
            } catch (Exception e) {
                // Any exception for the record, including dom4j parse errors and missing XML
                // elements, is counted and logged with the last url read, and the record yields no
                // rows.
                context.getCounter("Parser", "ParseError").increment(1);
                System.err.println("url："+url);
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the read-count input: lines of exactly three tab-separated fields, emitting the first
     * field as the key and the second as the value, with the third unused. The single-field value
     * lets the reducer tell it apart from a feature row.
     */
    public static class ReadMapper extends Mapper<LongWritable, Text, Text, Text> {
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            System.out.println("reduce task id: " + context.getTaskAttemptID().getTaskID().getId());
        }
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String one_record = value.toString();
            try {
                String [] split_strs = one_record.split("\t");
                // Lines with any other field count are counted as NotFormatLine and skipped; split
                // drops a trailing empty field, so such a line also fails this check.
                if (split_strs.length != 3) {
                    context.getCounter("Parser", "NotFormatLine").increment(1);
                    return;
                }
                String url = split_strs[0];
                String forwarding_num = split_strs[1];
                context.getCounter("Parser", "ReadNumRecord").increment(1);
                context.write(new Text(url), new Text(forwarding_num));
            } catch (Exception e) {
                context.getCounter("Parser", "parse_error").increment(1);
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins, per URL, the feature row from ParserMapper with the read number from ReadMapper, and
     * splits the output into the Total and Need named outputs.
     */
    public static class ParserReadReducer extends Reducer<Text, Text, Text, Text> {
        MultipleOutputs<Text, Text> mos = null;
        /**
         * open_id values whose rows also go to the Need output; filled once in setup.
         */
        private Set<String> need_openid;
        /**
         * Reads one untrimmed open_id per line. An IOException, such as a missing file, is printed
         * and the set read so far is returned, so the job still runs with fewer or no Need rows.
         */
        private Set<String> loadNeedRecords(String openid_file) {
            Set<String> need_openids = new HashSet<String>();
            File file = new File(openid_file);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String one_openid = null;
                int line = 1;
                while ((one_openid = reader.readLine()) != null) {
                    need_openids.add(one_openid);
                    line++;
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
            return need_openids;
        }

        /**
         * mos must exist before any reduce call writes to it; cleanup closes it.
         */
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            need_openid = new HashSet<String>();
            need_openid = loadNeedRecords("openids.txt");
            System.out.println("reduce task id: " + context.getTaskAttemptID().getTaskID().getId());
            mos = new MultipleOutputs<Text, Text>(context);
        }
        /**
         * Sorts each value by field count: one field is a read number, and more is a feature row
         * whose second field is open_id. If several values of one kind share a key, the last one
         * iterated is kept.
         */
        public void reduce(Text key, Iterable <Text> values, Context context)
            throws IOException, InterruptedException {
            context.getCounter("reducer_model", "total_host").increment(1);
            String base_info = "";
            String read_num = "";
            String open_id = "";
            for(Text val : values) {
                String [] value_splits = val.toString().split("\t");
                // A TimeOut marker from ParserMapper also has one field and lands here.
                if (value_splits.length == 1) {
                    read_num = value_splits[0];
                } else {
                    base_info = val.toString();
                    open_id = value_splits[1];
                }
            }
            // These counters split keys by whether a read number arrived, and separately count the
            // wanted open_ids.
            if (read_num.isEmpty()) {
                context.getCounter("reducer_model", "NoReadNum").increment(1);
                if (need_openid.contains(open_id)){
                    context.getCounter("reducer_model", "NeedOpenIdNoReadNum").increment(1);
                }
            } else {
                context.getCounter("reducer_model", "HasReadNum").increment(1);
                if (need_openid.contains(open_id)){
                    context.getCounter("reducer_model", "NeedOpenIdHasReadNum").increment(1);
                }
            }
            // Need rows are a subset of Total rows, and both carry the read number after a tab; a
            // key with only a read number gives a row that starts with that tab.
            if (need_openid.contains(open_id)) {
                mos.write("Need", key, new Text(base_info + "\t" + read_num));
                context.getCounter("Parser", "Need").increment(1);
            }
            context.getCounter("Parser", "Total").increment(1);
            mos.write("Total", key, new Text(base_info + "\t" + read_num));
        }
        /**
         * Closing MultipleOutputs flushes and closes the Total and Need writers; without it their
         * files can be left incomplete.
         */
        protected void cleanup(Context context) throws IOException, InterruptedException {
            mos.close();
        }
    }//end-reducer

    /**
     * Configures and runs the job, returning 0 on success and -1 otherwise; ToolRunner passes this
     * value back to main.
     */
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        // Set before the Job is built because the Job takes its own copy of the configuration.
        conf.set("xmlinput.start", "<ToPushAppMsgInfo>");
        conf.set("xmlinput.end", "</ToPushAppMsgInfo>");
        conf.setBoolean("all.files", true);
        
        // The job name comes from mapred.job.name and is null when that key is unset.
        Job job = new Job(conf, conf.get("mapred.job.name", null));
        job.setJarByClass(com.evrovan.antispam.weixin.hourly.WeixinArticalXmlandHtmlParser.class);
        job.setReducerClass(ParserReadReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        // Both input keys take comma-separated paths. MultipleInputs binds each path to its own
        // input format and mapper, so both mappers feed the one reducer.
        String input_dir = conf.get("weixin.artical.input", null);
        System.out.println("path: " + input_dir);
        if (input_dir != null) {
            for (String p:input_dir.split(",")) {
                System.out.println("p:" + p);
                MultipleInputs.addInputPath(job, new Path(p),
                    XmlInputFormat.class,
                    ParserMapper.class);
            }
        } else {
            System.out.println("Warning! weixin.artical.input is null.");
        }

        input_dir = conf.get("weixin.artical_read_num.input", null);
        System.out.println("path: " + input_dir);
        if (input_dir != null) {
            for (String p:input_dir.split(",")) {
                System.out.println("p:" + p);
                MultipleInputs.addInputPath(job, new Path(p),
                    TextInputFormat.class,
                    ReadMapper.class);
            }
        } else {
            System.out.println("Warning! merged.adsl.input is null.");
        }


        // These names must match the ones the reducer passes to mos.write.
        MultipleOutputs.addNamedOutput(job, "Total", TextOutputFormat.class, Text.class, Text.class);
        MultipleOutputs.addNamedOutput(job, "Need", TextOutputFormat.class, Text.class, Text.class);

        // Adds a counter per named output that counts the records written to Total and Need.
        MultipleOutputs.setCountersEnabled(job, true);
        
        if(job.waitForCompletion(true) && job.isSuccessful()) {
            return 0;
        }
        return -1;
    }

    /**
     * ToolRunner applies generic command-line options such as -D settings to the configuration,
     * hands it to setConf and then calls run.
     */
    public static void main(String[] args) throws Exception{
        int res = ToolRunner.run(new Configuration(), new com.evrovan.antispam.weixin.hourly.WeixinArticalXmlandHtmlParser(), args);
        System.exit(res);
    }

}
