/*
 * Defines a scan job that tags each offsum page by the Unicode blocks of its text. ScanMapper
 * parses the page cell of a row, runs every processor added in setup (only AntiForeign) and emits
 * the tags under the page url; ScanReducer unions the tags of all rows sharing a url and writes
 * one tab-separated line. ScanValue carries the tags between the two as a sorted set.
 */
package com.evrovan.web.selector.offsum.antilowq;

import com.evrovan.web.selector.offsum.OffsumPageWritableV2;
import com.evrovan.web.selector.urllib.MetaConst;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class OffsumScanToAntiLowQ extends Configured implements Tool{
	
	private static class ScanReducer extends Reducer<Text,ScanValue,Text,Text>{

		@Override
		protected void reduce(Text key, Iterable<ScanValue> values,
				Context context) throws IOException, InterruptedException {
			ScanValue finalValue = new ScanValue();
			for(ScanValue value:values){
				finalValue.tags.addAll(value.tags);
			}
			// With tags {A:1, B:2} the key is "0", a tab, then the url, and the value is "1", tab,
			// "0", tab, "A:1", tab, "B:2"; TreeSet order keeps the tag columns sorted.
			context.write(new Text("0\t"+key.toString()),new Text(finalValue.toStringAntispamOutput()));
		}
		
	}
	
	private static class ScanMapper extends TableMapper<Text,ScanValue>{
		
		ArrayList<IAntiLowQ> antiLowqProcessors = new ArrayList<IAntiLowQ>();
		
		protected void setup(Context context)throws IOException, InterruptedException {
			antiLowqProcessors.add(new AntiForeign());
		}

		@Override
		protected void map(ImmutableBytesWritable key, Result value,
				Context context) throws IOException, InterruptedException {
			byte[] b_page = value.getValue(MetaConst.CF_OFFSUM_C, MetaConst.QF_OFFSUM_C_PAGE);
			OffsumPageWritableV2 opw = new OffsumPageWritableV2();
			// A nonzero code is only counted; the row is still processed with whatever was parsed.
			int rc = opw.buildFromBytes(b_page, false);
			if(rc!=0) context.getCounter("ERROR", "ParseError:"+rc).increment(1);
			ScanValue scanValue = new ScanValue();
			for(IAntiLowQ antiLowQ:antiLowqProcessors)
			{
				Set<String> antiResult = antiLowQ.process(key.copyBytes(), opw);
				// AntiForeign returns null for undecodable or invalid pages, so such rows are
				// written with no tags.
				if(antiResult!=null&&antiResult.size()>0){
					scanValue.tags.addAll(antiResult);
				}
			}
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
			tags.clear();
			int size = in.readInt();
			// Tags are written from a set, so they are distinct and the loop ends after exactly
			// size reads.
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
			// The first column is 1 when any tag exists, else 0; the second is always 0.
			sb.append(tags.size()>0?1:0).append('\t');
			sb.append(0).append('\t');
			for(String tag:tags){
				sb.append(tag).append('\t');
			}
			// Drops the trailing tab; with no tags "0", tab, "0", tab becomes just "0", tab, "0".
			return sb.substring(0, sb.length()-1);
		}
		
	}

	static final boolean USE_SNAPSHOT = true;
	@Override
	public int run(String[] argv) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tTN_OFFSUM_TEST cannot be resolved or is not a field\n\tTN_OFFSUM_TEST cannot be resolved or is not a field\n");
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new OffsumScanToAntiLowQ();
		ToolRunner.run(HBaseConfiguration.create(), tool, args);
	}

}
