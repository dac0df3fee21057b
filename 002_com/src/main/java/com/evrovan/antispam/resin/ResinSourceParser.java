/*
 * Runs a Hadoop MapReduce job over GB18030 log lines. It joins "leadresult:" records with
 * "urllist:" records by uuid and reports, per domain, how many result URLs were seen, how many
 * came from hint leads, how many were home pages, and the most frequent queries. The mapper joins
 * the two record kinds inside one map task using two uuid-keyed maps, then emits a "domain\tquery"
 * key with a "flag\turl" value for each URL. DomainPartitioner and GroupingComparator look only at
 * the domain part of the key, so one reduce call sees every query for that domain. The default
 * sort on the full key keeps equal queries next to each other. The reducer counts each run of
 * equal queries, keeps the top_num largest counts per flag, and writes one line per domain.
 */
package com.evrovan.antispam.resin;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ResinSourceParser extends Configured implements Tool {

    /**
     * A record pair is joined only when both lines reach the same mapper instance, because the
     * pending maps live in the instance. Either arrival order is handled.
     */
    public static class UrlMapper extends Mapper<LongWritable, Text, Text, Text> {

        private Text keyText = new Text();
        private Text valueText = new Text();
        /**
         * Holds uuids whose leadresult arrived first, mapped to that lead's hint flag. An entry is
         * removed once the matching urllist is emitted.
         */
        private HashMap<String, Boolean> uuidMap = new HashMap<String, Boolean>();
        /**
         * Holds urllists that arrived before their leadresult, keyed by uuid. Entries still left
         * at cleanup are counted as unmatched.
         */
        private HashMap<String, String> queryStringMap = new HashMap<String, String>();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
        }

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            context.getCounter("Record", "RESIN_RECORD_LINES").increment(1);
            // Decodes only the first getLength bytes, because Text's backing array can be longer
            // than the valid data.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            try {
                if (line.startsWith("urllist:")) {
                    // After the 8-character "urllist:" prefix, the fields split on '#' into query
                    // string, uuid and tab-separated URLs. A line with fewer than three fields
                    // throws here and is counted as a bad line by the catch below.
                    String[] columns = line.substring(8).split("\\#");
                    String queryString = columns[0].trim();
                    // This path keys on the urllist's own first column, while the lead-first path
                    // below keys on the lead's "query=" field.
                    String query = queryString;
                    String uuidString = columns[1].trim();
                    String urllist = columns[2].trim();
                    // The lead is already known, so the URLs can be emitted at once using its
                    // stored hint flag.
                    if (uuidMap.containsKey(uuidString)) {
                        String[] urls = urllist.trim().split("\t");
                        boolean isHint = uuidMap.get(uuidString).booleanValue();
                        for (int i = 0; i < urls.length; i++) {
                            keyText.set(WebUtils.getDomain(urls[i]) + "\t" + query);
                            // trim also strips the separating tab, so a key is skipped only when
                            // both the domain text and the query are blank.
                            if (keyText.toString().trim().isEmpty()) {
                                continue;
                            }

                            // The value begins with "1" for a hint lead and "0" otherwise. Empty
                            // URL entries, such as those from consecutive tabs, write nothing but
                            // still increment MAP_WRITE_QUERY.
                            if (isHint == true && !urls[i].isEmpty()) {
                                valueText.set("1\t" + urls[i]);
                                context.write(keyText, valueText);
                            } else if (!urls[i].isEmpty()) {
                                valueText.set("0\t" + urls[i]);
                                context.write(keyText, valueText);
                            }
                            context.getCounter("Record", "MAP_WRITE_QUERY").increment(1);

                        }
                        // Removing the uuid means a later urllist with the same uuid is buffered
                        // instead of emitted again.
                        uuidMap.remove(uuidString);
                    } else {
                        // A second urllist for the same uuid that arrives before its lead
                        // overwrites the first one.
                        queryStringMap.put(uuidString, urllist);
                        context.getCounter("Exception", "URLLIST_WITHOUT_LEAD").increment(1);
                    }
                } else if (line.startsWith("leadresult:")) {
                    int posQueryStringBegin = line.indexOf("queryString");
                    int posQueryStringEnd = line.indexOf(",", posQueryStringBegin);
                    // The offset 11 skips only the word "queryString", so the extracted text
                    // starts with whatever separator follows it. A missing comma makes substring
                    // throw, and the catch handles it.
                    String queryString = line.substring(posQueryStringBegin + 11, posQueryStringEnd);
                    // Turns every '%' not followed by two hex digits into "%25" so URLDecoder does
                    // not reject the text. For example, "a%zz" becomes "a%25zz" and decodes back
                    // to "a%zz".
                    queryString = queryString.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                    queryString = URLDecoder.decode(queryString, "utf8");

                    int posUuidBegin = line.indexOf("uuid=", posQueryStringEnd);
                    int posUuidEnd = line.indexOf(",", posUuidBegin);
                    String uuidString = line.substring(posUuidBegin + 5, posUuidEnd);

                    // isHint is true only when "hintidx" occurs after position 0 of the decoded
                    // query string.
                    int hitIndex = queryString.indexOf("hintidx");
                    boolean isHint = (hitIndex > 0 ? true : false);
                    // The urllist has not arrived yet, so only the hint flag is stored until it
                    // does.
                    if (!queryStringMap.containsKey(uuidString)) {
                        uuidMap.put(uuidString, isHint);
                    } else {
                        int posQueryBegin = line.indexOf("query=");
                        int posQueryEnd = line.indexOf(",", posQueryBegin);
                        // This query stays URL-encoded; the reducer decodes it only when building
                        // its output text.
                        String query = line.substring(posQueryBegin + 6, posQueryEnd);
                        // An empty "query=" value discards the buffered urllist, so that uuid
                        // produces no output.
                        if (query == null || query.trim().isEmpty()) {
                            context.getCounter("Exception", "LEAD_WITHOUT_QUERY").increment(1);
                            queryStringMap.remove(uuidString);
                            return;
                        }
                        String urllist = queryStringMap.get(uuidString);
                        queryStringMap.remove(uuidString);
                        // Emits the buffered URLs with the same key and value layout as the
                        // urllist-first path.
                        String[] urls = urllist.trim().split("\t");
                        for (int i = 0; i < urls.length; i++) {
                            keyText.set(WebUtils.getDomain(urls[i]) + "\t" + query);
                            if (keyText.toString().trim().isEmpty()) {
                                continue;
                            }

                            if (isHint == true && !urls[i].isEmpty()) {
                                valueText.set("1\t" + urls[i]);
                                context.write(keyText, valueText);
                            } else if (!urls[i].isEmpty()) {
                                valueText.set("0\t" + urls[i]);
                                context.write(keyText, valueText);
                            }
                            context.getCounter("Record", "MAP_WRITE_QUERY").increment(1);
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or decode failure is counted, the line is printed to stderr and
                // skipped. Map changes made before the failure remain.
                context.getCounter("Exception", "RESIN_RECORD_LINES_BAD").increment(1);
                System.err.println(line);
                e.printStackTrace();
                return;
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
            // Counts buffered urllists that never met their lead in this task. Leads still waiting
            // in uuidMap are not counted.
            context.getCounter("Exception", "URLLIST_WITHOUT_LEAD_FINAL").increment(queryStringMap.size());
        }
    }

    /**
     * Its working maps are static and shared by all reduce calls in a task, so reduce clears them
     * before use.
     */
    public static class UrlReducer extends Reducer<Text, Text, Text, Text> {
        /**
         * The maximum number of queries kept in each of the two lists per domain. setup overwrites
         * it from the "QueryThread" setting.
         */
        public static int top_num = 10;
        /**
         * Keys have the form "count\tquery" and are ordered by the numeric count prefix only.
         * Non-null keys never compare equal, so ties are all kept. Because put descends left on
         * -1, a newer key with an equal count sorts before older ones and is the first one
         * pollFirstEntry evicts.
         */
        private static TreeMap<String, Long> topHintQuery = new TreeMap<String, Long>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    return 0;
                }

                return (Long.parseLong(String.valueOf(o1).split("\t")[0])
                        > Long.parseLong(String.valueOf(o2).split("\t")[0])) ? 1 : -1;
            }
        });

        private static TreeMap<String, Long> topOtherQuery = new TreeMap<String, Long>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    return 0;
                }

                return (Long.parseLong(String.valueOf(o1).split("\t")[0])
                        > Long.parseLong(String.valueOf(o2).split("\t")[0])) ? 1 : -1;
            }
        });

        /**
         * Maps each query to the last URL seen for it with a hint flag. Evictions from
         * topHintQuery remove the same query here so the two stay aligned.
         */
        private static Map<String, String> hintQueryUrl = new TreeMap<String, String>();

        private static Map<String, String> otherQueryUrl = new TreeMap<String, String>();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            top_num = context.getConfiguration().getInt("QueryThread", 10);
        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            String hintQueryOutput = "";
            String otherQueryOutput = "";
            String lastQuery = "";
            String query = "";
            long queryHintCount = 0;
            long queryOtherCount = 0;
            String url = "";
            // Clearing is required because these static maps would otherwise carry entries from
            // the previous domain.
            topHintQuery.clear();
            topOtherQuery.clear();
            hintQueryUrl.clear();
            otherQueryUrl.clear();

            long hint = 0;
            long total = 0;
            long homePageUrl = 0;
            for (Text val : values) {
                ++total;
                String[] types = val.toString().trim().split("\t");
                // Hadoop updates the key object while the values are iterated, so keys[1] is the
                // query of the current value even though grouping is by domain.
                String[] keys = key.toString().trim().split("\t");
                // Malformed pairs are already included in total but skipped for every other count.
                if (types.length < 2 || keys.length < 2) {
                    context.getCounter("Exception", "WITHOUT_QUERY_URL").increment(1);
                    continue;
                }
                query = keys[1].trim();
                url = types[1].trim();
                if (isHomePage(url)) {
                    ++homePageUrl;
                }
                // Values arrive sorted by the full key, so each query forms one contiguous run. A
                // change of query closes the previous run's counts.
                if (!query.equals(lastQuery)) {
                    // For the first valid value there is no earlier run to close, so counting
                    // simply starts.
                    if (lastQuery.isEmpty()) {
                        lastQuery = query;
                        if (types[0].equals("1")) {
                            ++hint;
                            ++queryHintCount;
                            hintQueryUrl.put(query, url);
                        } else {
                            ++queryOtherCount;
                            otherQueryUrl.put(query, url);
                        }
                    } else {
                        // Closes the previous run by inserting its count and evicting the lowest
                        // entry past top_num. For example, with top_num 2 and hint runs of 5, 1
                        // and 3, inserting 3 polls the 1, leaving 5 and 3.
                        if (queryHintCount > 0) {
                            topHintQuery.put(queryHintCount + "\t" + lastQuery, queryHintCount);
                            if (topHintQuery.size() > top_num) {
                                Map.Entry<String, Long> pairs = topHintQuery.pollFirstEntry();
                                // The evicted key's text after the tab is the query, which lets
                                // its stored URL be dropped.
                                hintQueryUrl.remove(pairs.getKey().split("\t")[1]);
                            }
                            queryHintCount = 0;
                        }
                        if (queryOtherCount > 0) {
                            topOtherQuery.put(queryOtherCount + "\t" + lastQuery, queryOtherCount);
                            if (topOtherQuery.size() > top_num) {
                                Map.Entry<String, Long> pairs = topOtherQuery.pollFirstEntry();
                                otherQueryUrl.remove(pairs.getKey().split("\t")[1]);
                            }
                            queryOtherCount = 0;
                        }
                        lastQuery = query;
                        if (types[0].equals("1")) {
                            ++hint;
                            queryHintCount = 1;
                            hintQueryUrl.put(query, url);
                        } else {
                            queryOtherCount = 1;
                            otherQueryUrl.put(query, url);
                        }
                    }
                } else {
                    if (types[0].equals("1")) {
                        ++hint;
                        ++queryHintCount;
                        hintQueryUrl.put(query, url);
                    } else {
                        ++queryOtherCount;
                        otherQueryUrl.put(query, url);
                    }
                }
            }
            // The loop closes runs only when the query changes, so the final run is closed here
            // using the last query seen.
            if (queryHintCount > 0) {
                topHintQuery.put(queryHintCount + "\t" + query, queryHintCount);
                if (topHintQuery.size() > top_num) {
                    Map.Entry<String, Long> pairs = topHintQuery.pollFirstEntry();
                    hintQueryUrl.remove(pairs.getKey().split("\t")[1]);
                }
            }
            if (queryOtherCount > 0) {
                topOtherQuery.put(queryOtherCount + "\t" + query, queryOtherCount);
                if (topOtherQuery.size() > top_num) {
                    Map.Entry<String, Long> pairs = topOtherQuery.pollFirstEntry();
                    otherQueryUrl.remove(pairs.getKey().split("\t")[1]);
                }
            }

            // The TreeMap holds counts in ascending order, so this stable sort by value lists them
            // from largest to smallest.
            List<Map.Entry<String, Long>> hintList = new ArrayList<Map.Entry<String, Long>>(topHintQuery.entrySet());
            Collections.sort(hintList, new Comparator<Map.Entry<String, Long>>() {
                //From top to end.
                @Override
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }
            });
            List<Map.Entry<String, Long>> otherList = new ArrayList<Map.Entry<String, Long>>(topOtherQuery.entrySet());
            Collections.sort(otherList, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }
            });

            String queryDecodeString="", queryKey="";
            for (Map.Entry<String, Long> mapping : hintList) {
                queryKey = mapping.getKey().split("\t")[1];
                // Applies the same '%' escaping as the mapper before decoding the stored query for
                // display.
                queryDecodeString = queryKey.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                queryDecodeString = URLDecoder.decode(queryDecodeString, "utf8");
                // Each entry is "query:count:url" followed by a tab.
                hintQueryOutput = hintQueryOutput + queryDecodeString + ":" + mapping.getValue() + ":" + hintQueryUrl.get(queryKey) + "\t";
            }

            for (Map.Entry<String, Long> mapping : otherList) {
                queryKey = mapping.getKey().split("\t")[1];
                queryDecodeString = queryKey.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                queryDecodeString = URLDecoder.decode(queryDecodeString, "utf8");
                otherQueryOutput = otherQueryOutput + queryDecodeString + ":" + mapping.getValue() + ":" + otherQueryUrl.get(queryKey) + "\t";
            }

            // The output key is the domain alone. The value holds hint, total and home-page
            // counts, then the two query lists after their labels.
            context.write(new Text(key.toString().split("\t")[0]), //domain
                    new Text(String.valueOf(hint) + "\t" +
                            String.valueOf(total) + "\t" +
                            String.valueOf(homePageUrl) + "\t" +
                            "HINTQUERY:\t" + hintQueryOutput +
                            "OTHERQUERY:\t" + otherQueryOutput));
        }

        private static int getUrlDepth(String queryUrl) {
            int startIndex = 0;
            int depth = 1;
            if (queryUrl.startsWith("http://")) {
                startIndex = 8;
            } else if (queryUrl.startsWith("https://")) {
                startIndex = 9;
            }
            startIndex = queryUrl.indexOf("/", startIndex);
            while (startIndex > -1 && startIndex != queryUrl.length() - 1) {
                ++depth;
                startIndex = queryUrl.indexOf("/", startIndex + 1);
            }
            return depth;
        }

        private static boolean isHomePage(String url) {
            if (WebUtils.isTopHomePage(url)) {
                return true;
            }
            if (getUrlDepth(url) == 2) {
                UrlInfo ul = new UrlInfo(url);
                // The path is taken from the position after the index returned by getHostTail.
                String path = url.substring(ul.getHostTail() + 1);
                String[] pathes = path.trim().split("\\.");
                if (pathes.length > 0 && pathes[0].equals("index")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Routes each key by its domain part only, so every query of a domain reaches the same
     * reducer, matching the grouping comparator.
     */
    public static class DomainPartitioner extends Partitioner<Text, Object> {

        @Override
        public int getPartition(Text key, Object val, int numPartitions) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still
            // gives an index between 0 and numPartitions - 1.
            return (key.toString().split("\t")[0].trim().hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    public static class GroupingComparator extends WritableComparator {

        protected GroupingComparator() {
            // Passing true makes the comparator create Text instances, which it needs to
            // deserialize the keys it compares.
            super(Text.class, true);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public int compare(WritableComparable keyA, WritableComparable keyB) {
            // Only the domain before the first tab is compared, so all queries of a domain fall
            // into one reduce call.
            String keyAString = ((Text) keyA).toString().split("\t")[0];
            String keyBString = ((Text) keyB).toString().split("\t")[0];
            return keyAString.compareTo(keyBString);
        }
    }

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new ResinSourceParser(), args);
        System.exit(status);
    }

    @Override
    public int run(String[] args) throws Exception {
        // At least one input, the output path and the reducer count are required.
        if (args.length < 3) {
            System.err.println("./geturls <resin_log> <output> <#task> ");
            System.exit(1);
        }
        // The last argument is the reducer count and the second-to-last is the output path. Every
        // earlier argument is an input and may list several comma-separated paths.
        int numTasks = Integer.parseInt(args[args.length - 1]);
        Job job = Job.getInstance(getConf(), "Paser_Resin");
        job.setJarByClass(ResinSourceParser.class);
        job.setMapperClass(UrlMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(UrlReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setPartitionerClass(DomainPartitioner.class);
        job.setGroupingComparatorClass(GroupingComparator.class);
        job.setNumReduceTasks(numTasks);
        ArrayList<Path> inputs = new ArrayList<Path>();
        for (int i = 0; i < args.length - 2; ++i) {
            String[] inputPathes = args[i].split(",");
            for (String path : inputPathes) {
                // Blank entries, such as those from a trailing comma, are skipped.
                if (!path.trim().isEmpty()) {
                    inputs.add(new Path(path));
                }
            }
        }
        Path ouput = new Path(args[args.length - 2]);
        Path[] input = new Path[inputs.size()];
        inputs.toArray(input);
        FileInputFormat.setInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, ouput);
        boolean succeed = job.waitForCompletion(true);
        System.out.println("OutputPath : " + ouput);
        // Returns 0 when the job succeeds and 2 when it fails. main passes this value to
        // System.exit.
        return succeed ? 0 : 2;
    }
}
