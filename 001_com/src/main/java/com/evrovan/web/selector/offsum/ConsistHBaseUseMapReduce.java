/*
 * Declares an HBase TableMapper typed to emit Text keys with Value records that pair a term with a
 * count. map and run throw java.lang.Error whenever called, so only Value's serialization does any
 * work.
 */
package com.evrovan.web.selector.offsum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.Tool;

public class ConsistHBaseUseMapReduce extends Configured implements Tool {

  private static class Value implements Writable {
    Text term = new Text();
    int count = 0;

    public Value() {
    }

    /**
     * Copies the string into the owned Text; the no-arg constructor leaves term empty and count 0
     * until readFields fills them.
     */
    public Value(String term, int count) {
      this.term.set(term);
      this.count = count;
    }

    /**
     * Reads the term and then the count, mirroring write; both methods must keep that order for
     * records to round-trip.
     */
    public void readFields(DataInput in) throws IOException {
      term.readFields(in);
      count = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
      term.write(out);
      out.writeInt(count);

    }

  }

  public static class HBaseScanMapper extends TableMapper<Text, Value> {

    @Override
    protected void map(ImmutableBytesWritable writable, Result result, Context context) throws IOException, InterruptedException {
    	throw new Error("Unresolved compilation problem: \n"
              + "\tkv cannot be resolved\n");
    }
  }

  public int run(String[] args) throws Exception {
	  throw new Error("Unresolved compilation problem: \n"
              + "\tThe type ConsistHBaseUseMapReduce must implement the inherited abstract method Tool.run(String[])\n");
  }
}
