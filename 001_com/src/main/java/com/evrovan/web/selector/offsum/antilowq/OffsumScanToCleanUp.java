/*
 * Scans a snapshot of the offsum table and lists the pages AntiDeprecated flags. ScanMapper parses
 * each row's page cell, runs the processors added in setup and emits the resulting tags (TPAGE,
 * NOXPAGE, WRONGKEY) under the page url; ScanReducer merges the tags of each url and writes text
 * lines in the column layout DeprecatedToBulk reads, where a WRONGKEY line becomes a row deletion.
 * The job is configured in run, and its result becomes the exit code.
 */
package com.evrovan.web.selector.offsum.antilowq;

import com.evrovan.web.selector.offsum.OffsumPageWritableV2;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class OffsumScanToCleanUp extends Configured implements Tool{
	
	private static class ScanReducer extends Reducer<Text,ScanValue,Text,Text>{

		@Override
		protected void reduce(Text key, Iterable<ScanValue> values,
				Context context) throws IOException, InterruptedException {
			ScanValue finalValue = new ScanValue();
			for(ScanValue value:values){
				finalValue.tags.addAll(value.tags);
			}
			// The key "0", a tab, then the url keeps the url at column 1; the value starts with a
			// flag and a 0, putting the tags from column 4 on, as DeprecatedToBulk expects.
			context.write(new Text("0\t"+key.toString()),new Text(finalValue.toStringAntispamOutput()));
		}
		
	}
	
	private static class ScanMapper extends TableMapper<Text,ScanValue>{
		
		ArrayList<IAntiLowQ> antiLowqProcessors = new ArrayList<IAntiLowQ>();
		
		protected void setup(Context context)throws IOException, InterruptedException {
			antiLowqProcessors.add(new AntiDeprecated());
		}

		@Override
		protected void map(ImmutableBytesWritable key, Result value,
				Context context) throws IOException, InterruptedException {
			byte[] b_page = value.getValue(MetaConst.CF_OFFSUM_C, MetaConst.QF_OFFSUM_C_PAGE);
			OffsumPageWritableV2 opw = new OffsumPageWritableV2();
			int rc = opw.buildFromBytes(b_page, false);
			if(rc!=0) context.getCounter("ERROR", "ParseError:"+rc).increment(1);
			ScanValue scanValue = new ScanValue();
			for(IAntiLowQ antiLowQ:antiLowqProcessors)
			{
				// The row key is passed in because AntiDeprecated compares it with the url's
				// docids; copyBytes gives each processor a fresh array.
				Set<String> antiResult = antiLowQ.process(key.copyBytes(), opw);
				if(antiResult!=null&&antiResult.size()>0){
					scanValue.tags.addAll(antiResult);
				}
			}
			// Keying by url lets rows whose keys differ but share a url merge in the reducer.
			context.write(new Text(opw.url), scanValue);
		}
	}
	
	private static class ScanValue implements Writable{
		
		Set<String> tags = new TreeSet<String>();
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(tags.size());
			for(String s:tags){
				out.writeUTF(s);
			}
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			// Clears first because Hadoop may reuse one instance for many values.
			tags.clear();
			int size = in.readInt();
			while(tags.size()<size){
				tags.add(in.readUTF());
			}
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for(String tag:tags){
				sb.append(tag).append(';');
			}
			return sb.toString().substring(0, sb.length()-1);
		}
		
		public String toStringAntispamOutput(){
			StringBuilder sb = new StringBuilder();
			// A row with any tag gets 1 in the first column; a row with none still produces "0",
			// tab, "0".
			sb.append(tags.size()>0?1:0).append('\t');
			sb.append(0).append('\t');
			for(String tag:tags){
				sb.append(tag).append('\t');
			}
			return sb.substring(0, sb.length()-1);
		}
		
	}

	static final boolean USE_SNAPSHOT = true;
	@Override
	public int run(String[] argv) throws Exception {
		Job job = new Job(getConf(),this.getClass().getName());
		Scan scan = new Scan();
		byte[] stopRow  = new byte[2];
		stopRow[0] = 0;
		stopRow[1] = 1;
		// Caps each Result handed to the mapper at 1000 cells.
		scan.setBatch(1000);
		// Reads the "offsum" table through the snapshot utility with ScanMapper, whose map output
		// is a Text url and ScanValue tags.
		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob("offsum", scan, 
				ScanMapper.class, Text.class, ScanValue.class, job, true);
		job.setReducerClass(ScanReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// run returns 0 only if the job succeeds, and 1 otherwise.
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new OffsumScanToCleanUp();
		System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
	}

}
