/*
 * Runs a Hadoop MapReduce job that turns crawler log lines into per-site statistics for each
 * cycle. The mapper takes the cycle number from the input file path, sends each line to a parser
 * chosen by the keyword after its timestamp, and emits a site key with one record's counters, or
 * bumps an "ERROR" counter when the line cannot be used. The combiner and the reducer both merge
 * values that share a site and a cycle. The partitioner sends every record of a site to one
 * reducer, which writes one line per cycle in ascending order, plus a total line when the site has
 * more than one cycle.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import com.evrovan.web.selector.lib.CatchExceptionTextInputFormat;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SpiderLogAna extends Configured implements Tool{
    /**
     * Counters for one site in one cycle. The order of fields in write must match readFields
     * exactly, because the stream carries no field names.
     */
    private static class AnaVal implements Writable {
        int cycle = 0;
        /**
         * Seconds since the epoch of the record's timestamp. It starts at -1 so that the first
         * record merged by add always counts as newer; it stays -1 when the timestamp does not
         * parse.
         */
        int time = -1;
        int succ_cnt = 0;
        int fail_cnt = 0;
        int cancel_cnt = 0;
        int redr_cnt = 0;
        int retry_cnt = 0;
        /**
         * A snapshot value rather than a sum: add keeps the pending value from whichever record
         * has the later time.
         */
        int pending = 0;
        double speed = 0;
        long recv_bytes = 0;
        /**
         * TreeMaps keep the keys sorted when they are serialized. toString leaves these maps out,
         * so they never reach the text output.
         */
        Map<String, MutableInt> ipMap = new TreeMap<String, MutableInt>();
        Map<String, MutableInt> servkeyMap = new TreeMap<String, MutableInt>();
        Map<String, MutableInt> failTypeMap = new TreeMap<String, MutableInt>();

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeInt(this.cycle);
            out.writeInt(this.time);
            out.writeInt(this.succ_cnt);
            out.writeInt(this.fail_cnt);
            out.writeInt(this.cancel_cnt);
            out.writeInt(this.redr_cnt);
            out.writeInt(this.retry_cnt);
            out.writeInt(this.pending);
            out.writeDouble(this.speed);
            out.writeLong(this.recv_bytes);
            
            // Each map is written as its entry count followed by that many (UTF key, int) pairs,
            // which is the layout readFields reads back.
            out.writeInt(this.ipMap.size());
            for(Map.Entry<String, MutableInt> ipEntry : ipMap.entrySet()){
                out.writeUTF(ipEntry.getKey());
                out.writeInt(ipEntry.getValue().intValue());
            }
            
            out.writeInt(this.servkeyMap.size());
            for(Map.Entry<String, MutableInt> servkeyEntry : servkeyMap.entrySet()){
                out.writeUTF(servkeyEntry.getKey());
                out.writeInt(servkeyEntry.getValue().intValue());
            }
            
            out.writeInt(this.failTypeMap.size());
            for(Map.Entry<String, MutableInt> failTypeEntry : failTypeMap.entrySet()){
                out.writeUTF(failTypeEntry.getKey());
                out.writeInt(failTypeEntry.getValue().intValue());
            }
        }
        @Override
        public void readFields(DataInput in) throws IOException {
            this.cycle = in.readInt();
            this.time = in.readInt();
            this.succ_cnt = in.readInt();
            this.fail_cnt = in.readInt();
            this.cancel_cnt = in.readInt();
            this.redr_cnt = in.readInt();
            this.retry_cnt = in.readInt();
            this.pending = in.readInt();
            this.speed = in.readDouble();
            this.recv_bytes = in.readLong();
            
            // Hadoop reuses value objects across reads, so the old entries must be cleared or they
            // would mix with the new record's entries.
            this.ipMap.clear();
            int size = in.readInt();
            // The keys come from a map and are distinct, so each pair read adds one entry until
            // the written count is reached.
            while(this.ipMap.size() < size){
                this.ipMap.put(in.readUTF(), new MutableInt(in.readInt()));
            }
            
            this.servkeyMap.clear();
            size = in.readInt();
            while(this.servkeyMap.size() < size){
                this.servkeyMap.put(in.readUTF(), new MutableInt(in.readInt()));
            }
            
            this.failTypeMap.clear();
            size = in.readInt();
            while(this.failTypeMap.size() < size){
                this.failTypeMap.put(in.readUTF(), new MutableInt(in.readInt()));
            }
        }
        
        /**
         * Merges another value into this one. Counts, speed, bytes and map entries are summed, and
         * cycle is left alone. Pending and time are taken from o only when o.time is strictly
         * later. For example, this time=100, pending=5 merged with o time=200, pending=3 gives
         * time=200, pending=3; with equal times, this keeps its own pending.
         */
        public void add(AnaVal o){
            this.succ_cnt += o.succ_cnt;
            this.fail_cnt += o.fail_cnt;
            this.cancel_cnt += o.cancel_cnt;
            this.redr_cnt += o.redr_cnt;
            this.retry_cnt += o.retry_cnt;
            
            if(this.time < o.time){
                this.pending = o.pending;
                this.time = o.time;
            }
            
            this.speed += o.speed;
            this.recv_bytes += o.recv_bytes;
            
            for(Map.Entry<String, MutableInt> entry : o.ipMap.entrySet()){
                MutableInt cnt = ipMap.get(entry.getKey());
                if(cnt == null){
                    cnt = new MutableInt();
                    ipMap.put(entry.getKey(), cnt);
                }
                cnt.add(entry.getValue().intValue());
            }
            for(Map.Entry<String, MutableInt> entry : o.servkeyMap.entrySet()){
                MutableInt cnt = servkeyMap.get(entry.getKey());
                if(cnt == null){
                    cnt = new MutableInt();
                    servkeyMap.put(entry.getKey(), cnt);
                }
                cnt.add(entry.getValue().intValue());
            }
            for(Map.Entry<String, MutableInt> entry : o.failTypeMap.entrySet()){
                MutableInt cnt = failTypeMap.get(entry.getKey());
                if(cnt == null){
                    cnt = new MutableInt();
                    failTypeMap.put(entry.getKey(), cnt);
                }
                cnt.add(entry.getValue().intValue());
            }
        }
        
        public String toString(){
            StringBuilder sb = new StringBuilder();
            
            sb.append(this.cycle).append('\t');
            sb.append(this.time).append('\t');
            sb.append("succ="+this.succ_cnt).append('\t');
            sb.append("fail="+this.fail_cnt).append('\t');
            sb.append("cncl="+this.cancel_cnt).append('\t');
            sb.append("redr="+this.redr_cnt).append('\t');
            sb.append("rtry="+this.retry_cnt).append('\t');
            sb.append("pndg="+this.pending).append('\t');
            sb.append("sped="+this.speed).append('\t');
            sb.append("recv="+this.recv_bytes).append('\t');
            
            // Drops the trailing tab left by the last append.
            return sb.substring(0, sb.length()-1);
        }
    }
    
    /**
     * Sorts by plain string order of site. The partitioner hashes site directly, so equal sites
     * always meet in the same reduce call.
     */
    private static class AnaKey implements WritableComparable<AnaKey>{
        String site = "";

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(site);
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            this.site = in.readUTF();
        }

        @Override
        public int compareTo(AnaKey o) {
            return this.site.compareTo(o.site);
        }
    }
    
    private static class AnaMapper extends Mapper<LongWritable, Text, AnaKey, AnaVal>{
        Pattern tabPat = Pattern.compile("\t");
        /**
         * Stays 0 when the input path has no ".spider" marker.
         */
        int cycle = 0;
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            @SuppressWarnings("deprecation")
            FileSplit fileSplit = (FileSplit)context.getInputSplit(); 
            String path = fileSplit.getPath().toString();
            int idx = path.indexOf(".spider");
            if (idx < 0) {
                return;
            }
            // Reads the two characters right after the seven-character ".spider" marker as the
            // cycle, so ".spider05" gives 5. Fewer than two characters, or non-digits, make this
            // throw out of setup.
            cycle = Integer.parseInt(path.substring(idx + 7, idx + 9));
        }

        /**
         * Expects 11 tab fields: field 0 holds the timestamp and keyword, then url, ip, a skipped
         * field, redirect count, retry count, pending, speed, servkey, a skipped field and
         * received bytes. Parse exceptions are not caught here; handleLine turns them into error
         * 9.
         */
        public Map.Entry<AnaKey, AnaVal> handleSuccLine(String line, MutableLong errNo){
            String[] splits = tabPat.split(line);
            if(splits.length != 11){
                errNo.setValue(10);
                return null;
            }
            
            AnaVal anaVal = new AnaVal();
            anaVal.succ_cnt++;
            int idx = 0;

            String url = splits[++idx];
            anaVal.ipMap.put(splits[++idx], new MutableInt(1));
            ++idx;                                                  // skip servkey
            
            // The parse is kept so that a non-numeric field still rejects the line, even though
            // the value is then replaced.
            anaVal.redr_cnt = Integer.parseInt(splits[++idx]);
            anaVal.redr_cnt = 0;                                    // a success line counts as no redirect
            anaVal.retry_cnt = Integer.parseInt(splits[++idx]);
            // The first two characters of the field are cut off before parsing.
            anaVal.pending = Integer.parseInt(splits[++idx].substring(2));  //pn=32           
            anaVal.speed = Double.parseDouble(splits[++idx].substring(2));  //sd=13.08        
            anaVal.servkeyMap.put(splits[++idx], new MutableInt(1));
            ++idx;                                                  // skip sm
            // Cuts a three-character prefix, so "rv=741003" gives 741003. Values beyond int range
            // throw.
            anaVal.recv_bytes = Integer.parseInt(splits[++idx].substring(3));  //rv=741003       
            
            AnaKey anaKey = new AnaKey();
            anaKey.site = URLUtils.getDomainWithoutPort(url);
            return new AbstractMap.SimpleEntry<AnaKey, AnaVal>(anaKey, anaVal);
        }
        
        /**
         * Expects 8 fields: timestamp, failure type, url, a skipped description, pending, servkey,
         * a skipped field and received bytes. Ip, speed, redirect and retry stay at their
         * defaults.
         */
        public Map.Entry<AnaKey, AnaVal> handleFailLine(String line, MutableLong errNo){
            String[] splits = tabPat.split(line);
            if(splits.length != 8){
                errNo.setValue(20);
                return null;
            }
            
            AnaVal anaVal = new AnaVal();
            anaVal.fail_cnt++;
            int idx = 0;

            anaVal.failTypeMap.put(splits[++idx], new MutableInt(1));  // COLD_ARC_ERR
            String url = splits[++idx];
            ++idx;                                                     // skip fail description
            
            anaVal.pending = Integer.parseInt(splits[++idx].substring(2));  //pn=32           
            anaVal.servkeyMap.put(splits[++idx], new MutableInt(1));
            ++idx;                                                    // skip sm
            anaVal.recv_bytes = Integer.parseInt(splits[++idx].substring(3));  //rv=1436        
            
            AnaKey anaKey = new AnaKey();
            anaKey.site = URLUtils.getDomainWithoutPort(url);
            return new AbstractMap.SimpleEntry<AnaKey, AnaVal>(anaKey, anaVal);
        }
        
        /**
         * Expects 10 fields. The url is not a field of its own: it lies inside field 0, between
         * the first " ROOT_IS " and the first " RESULT ".
         */
        public Map.Entry<AnaKey, AnaVal> handleRedirectLine(String line, MutableLong errNo){
            String[] splits = tabPat.split(line);
            if(splits.length != 10){
                errNo.setValue(30);
                return null;
            }
            
            int idx = 0;
            int pos_root_is = splits[idx].indexOf(" ROOT_IS ");
            if (pos_root_is < 0){
                errNo.setValue(31);
                return null;
            }
            int pos_result = splits[idx].indexOf(" RESULT ");
            if (pos_result < 0) {
                errNo.setValue(32);
                return null;
            }
            
            AnaVal anaVal = new AnaVal();

            String url = splits[idx++].substring(pos_root_is + 9, pos_result);
            anaVal.ipMap.put(splits[++idx], new MutableInt(1));
            
            anaVal.redr_cnt = Integer.parseInt(splits[++idx]);
            // A redirect line raises neither the success count nor the failure count.
            anaVal.redr_cnt = 1;                                    // each redirect line counts as one redirect
            anaVal.retry_cnt = Integer.parseInt(splits[++idx]);
            anaVal.pending = Integer.parseInt(splits[++idx].substring(2));  //pn=32           
            anaVal.speed = Double.parseDouble(splits[++idx].substring(2));  //sd=13.08        
            anaVal.servkeyMap.put(splits[++idx], new MutableInt(1));
            ++idx;                                                    // skip sm
            anaVal.recv_bytes = Integer.parseInt(splits[++idx].substring(3));  //rv=741003  
            
            AnaKey anaKey = new AnaKey();
            anaKey.site = URLUtils.getDomainWithoutPort(url);
            return new AbstractMap.SimpleEntry<AnaKey, AnaVal>(anaKey, anaVal);
        }
        
        /**
         * Expects 5 fields: timestamp, a skipped cancel type, url, pending and speed.
         */
        public Map.Entry<AnaKey, AnaVal> handleCancelLine(String line, MutableLong errNo){
            String[] splits = tabPat.split(line);
            if(splits.length != 5){
                errNo.setValue(40);
                return null;
            }
            
            AnaVal anaVal = new AnaVal();
            anaVal.cancel_cnt++;
            int idx = 0;
            
            ++idx;                                                    // skip cancel type, e.g. SENSITIVE
            String url = splits[++idx];
            
            anaVal.pending = Integer.parseInt(splits[++idx].substring(2));  //pn=32           
            anaVal.speed = Double.parseDouble(splits[++idx].substring(2));  //sd=13.08    

            AnaKey anaKey = new AnaKey();
            anaKey.site = URLUtils.getDomainWithoutPort(url);
            return new AbstractMap.SimpleEntry<AnaKey, AnaVal>(anaKey, anaVal);
        }
        
        /**
         * The keyword is matched from character 22 onward, but each handler gets the whole line,
         * so its field 0 still holds the timestamp. Error codes: 1 is a line that is too short, 7
         * is FEEDBACK, 8 is an unknown keyword, 9 is any exception from a handler, 10/20/30/40 are
         * wrong field counts, and 31/32 are missing redirect markers.
         */
        public Map.Entry<AnaKey, AnaVal> handleLine(String line, MutableLong errNo){
            if(line.length() < 22){
                errNo.setValue(1);
                return null;
            }
            
            String time_stripped = line.substring(22);
            
            Map.Entry<AnaKey, AnaVal> entry = null;
            try{
                if(time_stripped.startsWith("SUCCESS")){
                    entry = handleSuccLine(line, errNo);
                } else if (time_stripped.startsWith("FAILURE")){
                    entry = handleFailLine(line, errNo);
                } else if (time_stripped.startsWith("REDIRECT")){
                    entry = handleRedirectLine(line, errNo);
                } else if (time_stripped.startsWith("CANCELLED")){
                    entry = handleCancelLine(line, errNo);
                } else if (time_stripped.startsWith("FEEDBACK")){
                    errNo.setValue(7);
                } else {
                    errNo.setValue(8);
                }
            } catch (Exception e){
                entry = null;
                errNo.setValue(9);
            }
            
            if (entry != null) {
                AnaVal val = entry.getValue();
                // Cycle and time are stamped here, once for every record type, instead of in each
                // handler.
                val.cycle = this.cycle;
                
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // Characters 1 to 19 are exactly the 19 characters of the pattern, read in the
                    // JVM's default time zone. A parse failure only prints the trace; the record
                    // is still emitted with time -1.
                    Date date = formatter.parse(line.substring(1,20));
                    val.time = (int) (date.getTime()/1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            
            return entry;
        }
        
        protected void map(LongWritable lineNo, Text line_t, Context context) throws java.io.IOException ,InterruptedException {
            MutableLong errNo = new MutableLong();
            String line = line_t.toString();
            
            Map.Entry<AnaKey, AnaVal> entry = handleLine(line, errNo);
            if(entry == null){
                // The counter name carries the code, for example "ERRNO-10" for a success line
                // without 11 fields.
                context.getCounter("ERROR", "ERRNO-"+errNo.longValue()).increment(1);
            } else {
                context.write(entry.getKey(), entry.getValue());
            }
        }
        
    }

    /**
     * Merges values of one site by cycle before the shuffle, so the reducer can still output each
     * cycle separately. The output order across cycles is arbitrary here because a HashMap is
     * used.
     */
    private static class AnaCombiner extends Reducer<AnaKey, AnaVal, AnaKey, AnaVal>{
        protected void reduce(AnaKey key, Iterable<AnaVal> values, Context context) throws java.io.IOException ,InterruptedException {
            Map<Integer,AnaVal> valMap = new HashMap<Integer, AnaVal>();
            for (AnaVal val : values) {
                AnaVal combVal = valMap.get(val.cycle);
                if (combVal == null) {
                    // A fresh object is built for each cycle because Hadoop reuses val across
                    // iterations, so keeping a reference to val would be overwritten by the next
                    // value.
                    combVal = new AnaVal();
                    combVal.cycle = val.cycle;
                    valMap.put(combVal.cycle, combVal);
                }
                combVal.add(val);
            }
            for(AnaVal combVal : valMap.values()){
                context.write(key, combVal);
            }
        }
    }

    private static class AnaPartitioner extends Partitioner<AnaKey, AnaVal>{
        
        @Override
        public int getPartition(AnaKey key, AnaVal value, int numPartitions) {
            // Masking the sign bit keeps the modulo non-negative. For example, a hashCode of -7
            // masks to 2147483641, and 2147483641 % 4 = 1.
            return (key.site.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }

    }

    /**
     * Redoes the combiner's merge, since the combiner may run any number of times, including zero.
     * The TreeMap writes cycles in ascending order.
     */
    private static class AnaReducer extends Reducer<AnaKey, AnaVal, Text, Text>{
        protected void reduce(AnaKey key, Iterable<AnaVal> values, Context context) throws java.io.IOException ,InterruptedException {
            Map<Integer,AnaVal> valMap = new TreeMap<Integer,AnaVal>();
            for (AnaVal val : values) {
                AnaVal combVal = valMap.get(val.cycle);
                if (combVal == null) {
                    combVal = new AnaVal();
                    combVal.cycle = val.cycle;
                    valMap.put(combVal.cycle, combVal);
                }
                combVal.add(val);
            }
            
            // The pending values are summed separately, because add would keep only the latest
            // cycle's pending; the sum overwrites it after the loop.
            int total_pending = 0;
            AnaVal totalVal = new AnaVal();
            for(AnaVal combVal : valMap.values()){
                context.write(new Text(key.site), new Text(combVal.toString()));
                
                totalVal.add(combVal);
                total_pending += combVal.pending;
            }
            
            totalVal.pending = total_pending;
            // With a single cycle, the total line would repeat that cycle's line. The total line
            // shows cycle 0 and the latest time.
            if(valMap.size() > 1){
                context.write(new Text(key.site), new Text(totalVal.toString()));
            }
            
        }
    }
     
    @Override
    public int run(String[] args) throws Exception {
        Job job = new Job(this.getConf(), "SpiderLogAna");
        job.setJarByClass(this.getClass());
        
        job.setMapperClass(AnaMapper.class);
        job.setCombinerClass(AnaCombiner.class);
        job.setPartitionerClass(AnaPartitioner.class);
        job.setReducerClass(AnaReducer.class);
        
        // The map output types must be declared here because they differ from the reducer's Text
        // output.
        job.setMapOutputKeyClass(AnaKey.class);
        job.setMapOutputValueClass(AnaVal.class);
        
        job.setInputFormatClass(CatchExceptionTextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        
        // The return value is 0 when the job succeeded and 1 otherwise.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new SpiderLogAna();
        // ToolRunner applies the generic command-line options to the HBase-based configuration
        // before calling run, and its result becomes the process exit code.
        System.exit(ToolRunner.run(HBaseConfiguration.create(),tool, args));
    }

}
