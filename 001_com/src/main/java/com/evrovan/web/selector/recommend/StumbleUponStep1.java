/*
 * Joins list-page tag records with click records on their shared refer string in one MapReduce
 * job, and writes one line per tag and clicked url. The mapper uses the split's path to tell which
 * of the two configured inputs a line comes from, parses it into an SUKey (refer plus type) and an
 * SUVal, and drops malformed lines. SUStepOnePartitioner hashes only the refer, so both kinds of
 * record for one refer reach the same reducer, and SUKey's ordering puts the list-page group
 * first. SUStepOneReducer remembers the last list-page refer and its tags across reduce calls and
 * attaches them to the click group that follows.
 */
package com.evrovan.web.selector.recommend;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class StumbleUponStep1 extends Configured implements Tool {
    // 输入的点击pv文件中的refer串
    static final String CONF_INPUT_SR = "input.sr";

    // listpage日志的输入
    static final String CONF_INPUT_LP = "input.lp";

    // 类型定义
    static final int TYPE_LIST_PAGE = 0;

    /**
     * Must stay greater than TYPE_LIST_PAGE, because SUKey orders by type after refer and the
     * reducer needs a refer's list-page group to arrive before its click group.
     */
    static final int TYPE_SOGOURANK = 100;

    static class SUKey implements WritableComparable<SUKey> {
        String refer = "";

        int type = 0;

        @Override
        public void readFields(DataInput in) throws IOException {
            // Fields are read in exactly the order write emits them; changing one side without the
            // other breaks deserialization of shuffled keys.
            refer = in.readUTF();
            type = in.readInt();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // writeUTF throws UTFDataFormatException when the modified UTF-8 form of a string
            // exceeds 65535 bytes, so a very long refer fails the task.
            out.writeUTF(refer);
            out.writeInt(type);
        }

        @Override
        public int compareTo(SUKey o) {
            int comp = refer.compareTo(o.refer);
            if (comp != 0)
                return comp;
            // The only types are 0 and 100, so the subtraction cannot overflow.
            comp = type - o.type;
            return comp;
        }
    }

    /**
     * Field type is fixed once per split in setup. It stays -1 for a split whose path matches
     * neither configured input, and map then skips every line of that split.
     */
    static class SUStepOneMapper extends Mapper<LongWritable, Text, SUKey, SUVal> {
        // 目前的输入文件的类型
        int type = -1;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            String input_sr = context.getConfiguration().get(CONF_INPUT_SR);
            String input_lp = context.getConfiguration().get(CONF_INPUT_LP);
            FileSplit fileSplit = (FileSplit) context.getInputSplit();

            // Matching is by substring of the full path string. If a path contains both configured
            // values, the list-page check runs second and wins.
            if (input_sr != null && fileSplit.getPath().toString().contains(input_sr))
                type = TYPE_SOGOURANK;
            if (input_lp != null && fileSplit.getPath().toString().contains(input_lp))
                type = TYPE_LIST_PAGE;
        }

        /**
         * 处理listpage日志的line
         */
        int handleLPLine(String line, Pair<SUKey, SUVal> pair) {
            // Expects exactly four tab fields: major tag, minor tag, refer and click count. It
            // returns 0 and fills pair on success, and -1 when the field count is wrong.
            String[] splits = line.split("\t");
            if (splits.length != 4)
                return -1; // 格式错误

            SUKey suKey = new SUKey();
            suKey.refer = splits[2];
            suKey.type = TYPE_LIST_PAGE;

            SUVal suVal = new SUVal();
            suVal.tag_major = splits[0];
            suVal.tag_minor = splits[1];
            // A non-numeric count is not caught here, so its NumberFormatException propagates out
            // of map.
            suVal.click = Integer.parseInt(splits[3]);

            pair.setFirst(suKey);
            pair.setSecond(suVal);
            return 0;
        }

        /**
         * 处理搜狗原始点击日志的line
         */
        int handleSRLine(String line, Pair<SUKey, SUVal> pair) {
            String[] splits = line.split("\t");
            if (splits.length != 4)
                return -1; // 格式错误
            if (splits[1].length() < 10)
                return -2;
            if (!splits[1].startsWith("http://"))
                return -3;
            if (splits[2].equals("-"))
                return -4; // 不输出标题为空的

            SUKey suKey = new SUKey();
            suKey.refer = splits[1];
            suKey.type = TYPE_SOGOURANK;

            SUVal suVal = new SUVal();
            suVal.url = splits[0];
            try {
                suVal.click = Integer.parseInt(splits[3]);
            } catch (NumberFormatException ne) {
                return -5;
            }
            suVal.title = splits[2];

            pair.setFirst(suKey);
            pair.setSecond(suVal);
            return 0;
        }

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            Pair<SUKey, SUVal> pair = new Pair<SUKey, SUVal>();
            // Starts at -10, so a line from a split of unknown type, which neither branch handles,
            // is dropped by the rc check.
            int rc = -10;
            if (type == TYPE_LIST_PAGE) {
                // Text's backing array can be longer than its content, so only getLength bytes are
                // decoded, and they are decoded as GBK rather than UTF-8.
                String line = new String(value.getBytes(), 0, value.getLength(), "GBK");
                rc = handleLPLine(line, pair);
            }
            if (type == TYPE_SOGOURANK) {
                String line = new String(value.getBytes(), 0, value.getLength(), "GBK");
                rc = handleSRLine(line, pair);
            }
            if (rc != 0) { // 数据解析出错
                return;
            }

            if (pair.getFirst() == null && pair.getSecond() == null)
                return;

            context.write(pair.getFirst(), pair.getSecond());
        }
    }

    static class SUStepOnePartitioner extends Partitioner<SUKey, SUVal> {
        @Override
        public int getPartition(SUKey key, SUVal value, int numPartitions) {
            // Masking the sign bit keeps the index non-negative for negative hash codes. Hashing
            // refer without type sends both record kinds of a refer to the same reducer.
            return (key.refer.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    /**
     * curRefer and curTags persist between reduce calls within one reducer task and hold the most
     * recent list-page refer and its tags.
     */
    static class SUStepOneReducer extends Reducer<SUKey, SUVal, Text, Text> {
        // 临时暂存本轮的refer串用于关联输出
        String curRefer = "";

        // 当前refer的详细tag集合
        Set<String> curTags = new TreeSet<String>();

        @Override
        protected void reduce(SUKey key, Iterable<SUVal> values, Context context) throws IOException,
                InterruptedException {
            // A list-page group replaces the remembered refer and tag set. Because list-page keys
            // sort first, this runs before the click group of the same refer.
            if (key.type == TYPE_LIST_PAGE) {
                curRefer = key.refer;
                curTags.clear();
                for (SUVal val : values) {
                    // The TreeSet drops duplicate "major-minor" tags and iterates them in sorted
                    // order.
                    curTags.add(val.tag_major + "-" + val.tag_minor);
                }
            }
            if (key.type == TYPE_SOGOURANK) {
                // Click groups whose refer had no list-page records are skipped; e.g. a list-page
                // group for r1 followed by a click group for r2 leaves curRefer as r1, so r2
                // writes nothing.
                if (!curRefer.equals(key.refer))
                    return; // 不输出没有match到的URL
                for (SUVal val : values) {
                    for (String tag : curTags) {
                        // Each click record is written once per tag. With TextOutputFormat the
                        // line reads tag, url, refer, title, click, separated by tabs.
                        context.write(new Text(tag), new Text(val.url + "\t" + curRefer + "\t" + val.title
                                + "\t" + val.click));
                    }
                }
            }
        }
    }

    /**
     * One value type serves both record kinds: list-page records fill tag_major, tag_minor and
     * click, while click records fill url, title and click. Unset fields keep "" so writeUTF
     * always receives a string.
     */
    static class SUVal implements Writable {
        String url = "";

        int click = 0;

        String title = "";

        String tag_major = "";

        String tag_minor = "";

        @Override
        public void readFields(DataInput in) throws IOException {
            url = in.readUTF();
            click = in.readInt();
            title = in.readUTF();
            tag_major = in.readUTF();
            tag_minor = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(url);
            out.writeInt(click);
            out.writeUTF(title);
            out.writeUTF(tag_major);
            out.writeUTF(tag_minor);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "StumbleUponStep1");
        job.setJarByClass(this.getClass());
        job.setMapperClass(SUStepOneMapper.class);
        job.setPartitionerClass(SUStepOnePartitioner.class);
        job.setReducerClass(SUStepOneReducer.class);

        job.setMapOutputKeyClass(SUKey.class);
        job.setMapOutputValueClass(SUVal.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        // Both configuration values must be set, since a Path cannot be built from a null string
        // and the job fails before it starts.
        TextInputFormat.addInputPath(job, new Path(getConf().get(CONF_INPUT_LP)));
        TextInputFormat.addInputPath(job, new Path(getConf().get(CONF_INPUT_SR)));

        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        StumbleUponStep1 step1 = new StumbleUponStep1();
        // ToolRunner parses generic options such as -D into the configuration before calling run.
        // A zero result returns normally without System.exit.
        int rc = ToolRunner.run(step1, args);
        if (rc != 0)
            System.exit(rc);
    }
}
