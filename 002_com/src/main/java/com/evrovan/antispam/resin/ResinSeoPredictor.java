/*
 * Scores domains against a list of query terms with a Hadoop MapReduce job. ParserMapper first
 * loads the terms from a local file named by the "query" configuration key into a static
 * PrefixTrie. It then parses each input line: four tab columns (a domain and three counts),
 * followed by HINTQUERY: and OTHERQUERY: sections of query:count:url entries. Counts of entries
 * that pass the trie check are summed, and lines with a positive sum are written keyed by domain.
 * ParserReducer passes every value through unchanged, so the reduce step only groups lines by
 * domain across the reducer tasks.
 */
package com.evrovan.antispam.resin;

import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ResinSeoPredictor extends Configured implements Tool {
    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new ResinSeoPredictor(), args);
        System.exit(status);
    }

    @Override
    public int run(String[] args) throws Exception {
        // Exactly three arguments: a comma-separated input list, the output path and the reducer
        // count, so the input loop below covers only args[0].
        if (args.length != 3) {
            System.err.println("./ResinSeoPredictor <input1,input2...> <output> <#task> ");
            System.exit(1);
        }

        int numTasks = Integer.parseInt(args[args.length - 1]);
        Job job = Job.getInstance(getConf(), "Resin_Predictor");
        job.setJarByClass(this.getClass());
        job.setMapperClass(ParserMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParserReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numTasks);

        ArrayList<Path> inputs = new ArrayList<Path>();
        for (int i = 0; i < args.length - 2; i++) {
            // Blank pieces, as in "a,,b" or after a trailing comma, are skipped.
            String[] inputPathes = args[i].split(",");
            for (String path : inputPathes) {
                if (!path.trim().isEmpty())
                    inputs.add(new Path(path));
            }
        }

        Path output = new Path(args[args.length - 2]);
        Path[] input = new Path[inputs.size()];
        inputs.toArray(input);

        FileInputFormat.setInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, output);
        System.err.println("OutputPath : " + output);

        boolean succeed = job.waitForCompletion(true);
        return succeed ? 0 : 2;
    }

    public static class ParserMapper extends Mapper<LongWritable, Text, Text, Text> {
        /**
         * Static, so every mapper instance in the same JVM shares it, and each setup call adds the
         * query file's lines to it again.
         */
        private static Trie<String> trie = new PrefixTrie<String>();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            System.err.println("Begin Read Query...");
            // The "query" value is opened with FileInputStream, so it must name a file on the
            // task's local file system; a missing key or file throws and fails the task.
            InputStreamReader isr = new InputStreamReader(
                    new FileInputStream(context.getConfiguration().get("query")),
                    Charset.forName("UTF8"));
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                String topicName = line.trim();
                // Every line, blank ones included, is inserted trimmed with an empty value and
                // counted.
                trie.put(topicName, "");
                Counter queryCounter = context.getCounter("ResinSeoPrector", "Map: read query");
                queryCounter.increment(1);
            }
            br.close();
            System.err.println("End Read Query...");
        }

        /**
         * Reused for every record; context.write serializes the pair, so calling set() for the
         * next record leaves earlier output unchanged.
         */
        private Text keyText = new Text();
        private Text valueText = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {

            // Only getLength() bytes are decoded, since the backing array can hold stale bytes
            // past the content.
            String line = new String(value.getBytes(), 0, value.getLength(),
                    Charset.forName("UTF-8"));

            int indexHintQuery = line.indexOf("HINTQUERY:");
            int indexOtherQuery = line.indexOf("OTHERQUERY:");
            // without a HINTQUERY: marker the whole line holds the columns
            String head = indexHintQuery != -1 ? line.substring(0, indexHintQuery) : line;
            // Lines with fewer than four tab columns before HINTQUERY: are counted as bad and
            // dropped.
            String[] columns = head.trim().split("\t");
            if (columns.length < 4) {
                context.getCounter("Record", "Bad Line").increment(1);
                return;
            }
            String domain = columns[0].trim();
            // Columns 1 to 3 must parse as longs; a NumberFormatException here is not caught and
            // fails the task.
            long hintResin = Long.parseLong(columns[1]);
            long allResin = Long.parseLong(columns[2]);
            long homeResin = Long.parseLong(columns[3]);
            long hitQueryNum = 0;
            StringBuilder hitQueryBuilder = new StringBuilder();
            int hintQueryCount = 0;
            int otherQueryCount = 0;
            double hintUrlDepthMean = 0;
            double otherUrlDepthMean = 0;
            double hintQueryLengthMean = 0;
            double otherQueryLengthMean = 0;
            StringBuilder hintStringBuilder = new StringBuilder();
            StringBuilder otherStringBuilder = new StringBuilder();

            String hintQuery = "";
            String otherQuery = "";
            // Both markers must be present for either section to be parsed; a line with only one
            // of them is treated as having no entries.
            if (indexHintQuery != -1 && indexOtherQuery != -1) {
                // skip the "HINTQUERY:" and "OTHERQUERY:" markers
                hintQuery = line.substring(indexHintQuery + 10, indexOtherQuery).trim();
                otherQuery = line.substring(indexOtherQuery + 11).trim();
            }
            String[] hintQueryColumns = hintQuery.split("\t");
            SequenceVariance hintSequenceVariance = new SequenceVariance();
            // An empty section still splits to one empty string, so the isEmpty test, not the
            // length test, is what skips it.
            if (!hintQuery.trim().isEmpty() && hintQueryColumns.length > 0) {
                for (String queryPair : hintQueryColumns) {
                    // query:count:url, where query and url may contain ':'
                    String[] pairs = queryPair.split(":");
                    if (pairs.length >= 4) {
                        int indexPairs = pairs.length - 1;
                        while (indexPairs > 1) {
                            if (pairs[indexPairs].equals("http") || pairs[indexPairs].equals("https"))
                                break;
                            indexPairs--;
                        }
                        if (indexPairs == 1) {
                            context.getCounter("Record", "Bad Record").increment(1);
                            continue;
                        }
                        String query = pairs[0];
                        for (int i = 1; i < indexPairs - 1; i++) {
                            query += ":" + pairs[i];
                        }
                        int queryCount = 0;
                        // A non-numeric count rejects only this entry; the rest of the section is
                        // still parsed.
                        try {
                            queryCount = Integer.parseInt(pairs[indexPairs - 1]);
                        } catch (NumberFormatException e) {
                            context.getCounter("Record", "invalid Record").increment(1);
                            continue;
                        }
                        String queryUrl = pairs[indexPairs];
                        for (int i = indexPairs + 1; i < pairs.length; i++) {
                            queryUrl += ":" + pairs[i];
                        }

                        // When this check on the trie's result holds, the entry's count is added
                        // to hitQueryNum and the query is appended, tab-terminated, to the output
                        // list, once per entry even if the query repeats.
                        Map.Entry<String, String> result = trie.find(query);
                        if (result.getKey() != "") {
                            hitQueryNum += queryCount;
                            hitQueryBuilder.append(query + "\t");
                        }

                        // Length and depth sums are weighted by count, e.g. entries "q1" with
                        // count 2 and "q22" with count 1 give a length sum of 2*2 + 3*1 = 7 and,
                        // after division by 3, a mean of 7/3.
                        hintQueryCount += queryCount;
                        hintQueryLengthMean += query.length() * queryCount;
                        hintUrlDepthMean += getUrlDepth(queryUrl) * queryCount;
                        // The URL depth goes to the variance tracker once per count, so a count of
                        // 3 adds three equal samples.
                        for (int i = 0; i < queryCount; i++)
                            hintSequenceVariance.addSample(getUrlDepth(queryUrl));
                        if (isHomePage(queryUrl)) {
                        }

                        hintStringBuilder.append(query + " ");
                    } else {
                        context.getCounter("Record", "Bad Record").increment(1);
                        continue;
                    }
                }

                // If every entry was rejected, hintQueryCount is 0 and both means become NaN (0.0
                // / 0.0).
                hintQueryLengthMean = hintQueryLengthMean / (double) hintQueryCount;
                hintUrlDepthMean = hintUrlDepthMean / (double) hintQueryCount;
            }
            // The OTHERQUERY: section uses the same entry rules, and its entries add to
            // hitQueryNum and hitQueryBuilder like hint entries.
            String[] otherQueryColumns = otherQuery.split("\t");
            SequenceVariance otherSequenceVariance = new SequenceVariance();
            if (!otherQuery.trim().isEmpty()) {
                if (otherQueryColumns.length > 0) {
                    for (String queryPair : otherQueryColumns) {
                        String[] pairs = queryPair.split(":");
                        if (pairs.length >= 4) {
                            int indexPairs = pairs.length - 1;
                            while (indexPairs > 1) {
                                if (pairs[indexPairs].equals("http") || pairs[indexPairs].equals("https"))
                                    break;
                                indexPairs--;
                            }
                            if (indexPairs == 1) {
                                context.getCounter("Record", "Bad Record").increment(1);
                                continue;
                            }
                            String query = pairs[0];
                            for (int i = 1; i < indexPairs - 1; i++) {
                                query += ":" + pairs[i];
                            }
                            int queryCount = 0;
                            try {
                                queryCount = Integer.parseInt(pairs[indexPairs - 1]);
                            } catch (NumberFormatException e) {
                                context.getCounter("Record", "invalid Record").increment(1);
                                continue;
                            }
                            String queryUrl = pairs[indexPairs];
                            for (int i = indexPairs + 1; i < pairs.length; i++) {
                                queryUrl += ":" + pairs[i];
                            }
                            Map.Entry<String, String> result = trie.find(query);
                            if (result.getKey() != "") {
                                hitQueryNum += queryCount;
                                hitQueryBuilder.append(query + "\t");
                            }

                            hintQueryCount += queryCount;
                            otherQueryCount += queryCount;

                            otherQueryLengthMean += query.length() * queryCount;
                            otherUrlDepthMean += getUrlDepth(queryUrl) * queryCount;
                            for (int i = 0; i < queryCount; i++)
                                otherSequenceVariance.addSample(getUrlDepth(queryUrl));

                            if (isHomePage(queryUrl)) {
                            }

                            otherStringBuilder.append(query + " ");
                        } else {
                            context.getCounter("Record", "Bad Record").increment(1);
                            continue;
                        }
                    }

                    otherQueryLengthMean = otherQueryLengthMean / (double) otherQueryCount;
                    otherUrlDepthMean = otherUrlDepthMean / (double) otherQueryCount;
                }
            }

            keyText.set(domain);
            // The value carries the three column counts, the hit total and the hit queries, each
            // followed by a tab; lines with no hits produce no output.
            valueText.set(hintResin + "\t" + allResin + "\t" + homeResin + "\t" + hitQueryNum + "\t"
                    + hitQueryBuilder.toString());
            if (hitQueryNum > 0)
                context.write(keyText, valueText);
        }

        private static int getUrlDepth(String queryUrl) {
            int startIndex = 0;
            int depth = 1;
            if (queryUrl.startsWith("http://"))
                startIndex = 8;
            else if (queryUrl.startsWith("https://"))
                startIndex = 9;
            // count the slashes after the scheme, ignoring a trailing one
            startIndex = queryUrl.indexOf("/", startIndex);
            while (startIndex > -1 && startIndex != queryUrl.length() - 1) {
                depth += 1;
                startIndex = queryUrl.indexOf("/", startIndex + 1);
            }
            return depth;
        }

        /**
         * A URL counts if WebUtils.isTopHomePage accepts it, or if it has depth 2 and the text
         * from getHostTail() + 1 on is "index" up to its first dot, e.g. a remainder of
         * "index.html" splits to [index, html].
         */
        private static boolean isHomePage(String url) {
            if (WebUtils.isTopHomePage(url))
                return true;
            if (getUrlDepth(url) == 2) {
                UrlInfo ul = new UrlInfo(url);
                String path = url.substring(ul.getHostTail() + 1);
                String[] pathes = path.trim().split("\\.");
                if (pathes.length > 0 && pathes[0].equals("index"))
                    return true;
                else
                    return false;
            }

            return false;
        }
    }

    /**
     * Identity reduce: each value is written under its domain key unchanged, so the output holds
     * the mapper's lines grouped by domain and sorted by key within each reducer's output.
     */
    public static class ParserReducer extends Reducer<Text, Text, Text, Text> {

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            for (Text val : values) {
                context.write(key, val);
            }
        }

    }
}
