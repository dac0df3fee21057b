/*
 * Inverts tagged click lines into one line per tag listing its most-clicked urls. The mapper wraps
 * each line as a one-entry SUVal keyed by tag. The combiner and the reducer both merge entries
 * into a min-heap capped at 1024 entries, so only the highest click counts survive, first on the
 * map side and then overall. The reducer then sorts the survivors by descending click and writes
 * them after the tag as click, url, title triples. SUVal's own queue uses the same ascending
 * comparator, so the smallest entry is at the head on both sides.
 */
package com.evrovan.web.selector.recommend;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

// inverse由tag到点击urls
public class StumbleUponStep2_1 extends Configured implements Tool {
    /**
     * The key is the tag alone, so every entry of one tag lands in one combine call and one reduce
     * call.
     */
    static class SUKey implements WritableComparable<SUKey> {
        String tag = "";

        @Override
        public void readFields(DataInput in) throws IOException {
            tag = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(tag);
        }

        @Override
        public int compareTo(SUKey o) {
            int comp = tag.compareTo(o.tag);
            if (comp != 0)
                return comp;
            return comp;
        }
    }

    /**
     * Its input and output types both match the map output, as a combiner requires. It drops only
     * entries outside a partial top 1024, which the reducer's cap would also drop, so running it
     * zero or more times changes at most which of several equal counts is kept.
     */
    static class SUStepTwoCombiner extends Reducer<SUKey, SUVal, SUKey, SUVal> {
        @Override
        protected void reduce(SUKey key, Iterable<SUVal> values, Context context) throws IOException,
                InterruptedException {
            final int LIMIT = 1024;
            SUVal combineVal = new SUVal();
            SUValEntryClickAscComparator comparator = new SUValEntryClickAscComparator();
            for (SUVal suVal : values) {
                for (SUValEntry entry : suVal.entryQueue) {
                    // Until 1024 entries are held, every entry is added. After that the head is
                    // the smallest click and is replaced only by a strictly larger one; e.g. with
                    // a cap of 2, heap {3,7} and entry 5 evicts 3, while entry 3 would be ignored.
                    if (combineVal.entryQueue.size() < LIMIT) {
                        // Entries can be kept after the loop moves on because SUVal.readFields
                        // builds new SUValEntry objects instead of overwriting earlier ones.
                        combineVal.entryQueue.add(entry);
                    } else {
                        SUValEntry topEntry = combineVal.entryQueue.peek();
                        if (comparator.compare(topEntry, entry) < 0) {
                            combineVal.entryQueue.poll();
                            combineVal.entryQueue.add(entry);
                        }
                    }
                }
            }

            context.write(key, combineVal);
        }
    }

    static class SUStepTwoMapper extends Mapper<LongWritable, Text, SUKey, SUVal> {
        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            String[] splits = value.toString().split("\t");
            // Expects the five-field layout StumbleUponStep1 writes: tag, url, refer, title,
            // click. Other lines are dropped, and a non-numeric click throws.
            if (splits.length != 5)
                return;

            SUKey suKey = new SUKey();
            suKey.tag = splits[0];

            SUVal suVal = new SUVal();
            SUValEntry entry = new SUValEntry();
            entry.url = splits[1];
            entry.click = Integer.parseInt(splits[4]);
            entry.refer = splits[2];
            entry.title = splits[3];
            suVal.entryQueue.add(entry);
            context.write(suKey, suVal);
        }
    }

    static class SUStepTwoPartitioner extends Partitioner<SUKey, SUVal> {
        @Override
        public int getPartition(SUKey key, SUVal value, int numPartitions) {
            // The sign bit is masked so negative hash codes still map to a valid partition.
            return (key.tag.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    static class SUStepTwoReducer extends Reducer<SUKey, SUVal, Text, Text> {
        @Override
        protected void reduce(SUKey key, Iterable<SUVal> values, Context context) throws IOException,
                InterruptedException {
            final int LIMIT = 1024;
            SUValEntryClickAscComparator comparator = new SUValEntryClickAscComparator();
            // The comparator is ascending, so peek returns the lowest click among the kept
            // entries.
            PriorityQueue<SUValEntry> entryQueue = new PriorityQueue<SUValEntry>(LIMIT,
                    new SUValEntryClickAscComparator());
            for (SUVal suVal : values) {
                for (SUValEntry entry : suVal.entryQueue) {
                    if (entryQueue.size() < LIMIT) {
                        entryQueue.add(entry);
                    } else {
                        SUValEntry topEntry = entryQueue.peek();
                        if (comparator.compare(topEntry, entry) < 0) {
                            entryQueue.poll();
                            entryQueue.add(entry);
                        }
                    }
                }
            }

            // PriorityQueue iterates in heap order, not sorted order, so the entries are copied
            // and sorted descending before output.
            ArrayList<SUValEntry> finalList = new ArrayList<SUValEntry>(entryQueue.size());
            finalList.addAll(entryQueue);
            Collections.sort(finalList, new SUValEntryClickDescComparator());
            StringBuilder outputSB = new StringBuilder();
            for (SUValEntry entry : finalList) {
                if (outputSB.length() > 0)
                    outputSB.append("\t");
                // refer is not written. Each entry adds click, url and title, so a tag with
                // entries of 9 and 4 clicks gives tag, 9, url, title, 4, url, title.
                outputSB.append(entry.click + "\t" + entry.url + "\t" + entry.title);
            }
            context.write(new Text(key.tag), new Text(outputSB.toString()));
        }
    }

    static class SUValEntryClickAscComparator implements Comparator<SUValEntry> {
        @Override
        public int compare(SUValEntry o1, SUValEntry o2) {
            // Ascending by click and used as the heap order, so the head is always the next entry
            // to evict.
            return o1.click - o2.click;
        }
    }

    static class SUValEntryClickDescComparator implements Comparator<SUValEntry> {
        @Override
        public int compare(SUValEntry o1, SUValEntry o2) {
            return o2.click - o1.click;
        }
    }

    /**
     * write and readFields use the same field order: click, title, refer, url.
     */
    static class SUValEntry implements Writable {
        int click = 0;

        String title = "";

        String refer = "";

        String url = "";

        @Override
        public void readFields(DataInput in) throws IOException {
            click = in.readInt();
            title = in.readUTF();
            refer = in.readUTF();
            url = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeInt(click);
            out.writeUTF(title);
            out.writeUTF(refer);
            out.writeUTF(url);
        }
    }

    static class SUVal implements Writable {
        /**
         * Shares the ascending comparator. The 1024 only sizes the initial array; the cap is
         * enforced by the combiner and reducer.
         */
        PriorityQueue<SUValEntry> entryQueue = new PriorityQueue<SUValEntry>(1024,
                new SUValEntryClickAscComparator());

        @Override
        public void write(DataOutput out) throws IOException {
            // A count prefix tells readFields how many entries follow. Entries go out in heap
            // order, and readFields re-adds each one, so their order in the stream does not
            // matter.
            out.writeInt(entryQueue.size());
            for (SUValEntry entry : entryQueue)
                entry.write(out);
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            // Clearing first matters because Hadoop reuses one SUVal instance across values, and
            // each read allocates fresh SUValEntry objects so entries already handed out stay
            // intact.
            entryQueue.clear();
            int size = in.readInt();
            // The loop ends once the queue holds the count read; a count of 0 or less reads
            // nothing.
            while (entryQueue.size() < size) {
                SUValEntry entry = new SUValEntry();
                entry.readFields(in);
                entryQueue.add(entry);
            }
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "StumbleUponStep2_1");
        job.setJarByClass(this.getClass());
        job.setMapperClass(SUStepTwoMapper.class);
        job.setCombinerClass(SUStepTwoCombiner.class);
        job.setPartitionerClass(SUStepTwoPartitioner.class);
        job.setReducerClass(SUStepTwoReducer.class);

        job.setMapOutputKeyClass(SUKey.class);
        job.setMapOutputValueClass(SUVal.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        job.waitForCompletion(true);
        // Success is read from isSuccessful after waiting, so the result is 0 only when the job
        // succeeded.
        return job.isSuccessful() ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        StumbleUponStep2_1 step2_1 = new StumbleUponStep2_1();
        System.exit(ToolRunner.run(step2_1, args));
    }
}
