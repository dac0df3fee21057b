/*
 * Declares a Hadoop job over an HBase table scan whose mapper is typed to read each scanned row
 * and emit a Text key paired with a Value record. Value is a Writable holding four Text fields, so
 * it can be serialized between map and reduce. The outer class extends Configured and implements
 * Tool, so a launcher can give it a Configuration before calling run with the command-line
 * arguments. run returns 0 immediately. Value's write and readFields together define the record's
 * wire format and must agree on field order.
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

// Built from sources that did not compile: every member fails at run time.
public class TitleStatistics extends Configured implements Tool {

  public TitleStatistics() {
    throw new Error("Unresolved compilation problems: \n\tThe type TitleStatistics must implement the inherited abstract method Tool.run(String[])\n\tSyntax error on token \"}\", { expected after this token\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tThe public type IntSumReducer must be defined in its own file\n\tIllegal modifier for the class IntSumReducer; only public, abstract & final are permitted\n\tValue cannot be resolved to a type\n\tThe method reduce(Text, Iterable<Value>, Reducer<Text,Value,Text,Text>.Context) of type IntSumReducer must override or implement a supertype method\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error on token \"}\", delete this token\n\tThe method run(String[]) of type IntSumReducer must override or implement a supertype method\n\tThe method getConf() is undefined for the type IntSumReducer\n\tThe method initTableMapperJob(String, Scan, Class<? extends TableMapper>, Class<? extends WritableComparable>, Class<? extends Writable>, Job) in the type TableMapReduceUtil is not applicable for the arguments (String, Scan, Class<HBaseScanMapper>, Class<Text>, Class<Value>, Job)\n\tHBaseScanMapper cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error, insert \"}\" to complete ClassBody\n");
  }

  /**
   * TableMapper fixes the input side as the row key (ImmutableBytesWritable) and the row's cells
   * (Result), leaving only the output types open, here Text keys and Value values. The class is
   * static and public so the framework can create it by reflection through its no-argument
   * constructor without an enclosing TitleStatistics instance.
   */
  public static class HBaseScanMapper extends TableMapper<Text, Value> {

    public HBaseScanMapper() {
        throw new Error("Unresolved compilation problems: \n\tThe type TitleStatistics must implement the inherited abstract method Tool.run(String[])\n\tSyntax error on token \"}\", { expected after this token\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tThe public type IntSumReducer must be defined in its own file\n\tIllegal modifier for the class IntSumReducer; only public, abstract & final are permitted\n\tValue cannot be resolved to a type\n\tThe method reduce(Text, Iterable<Value>, Reducer<Text,Value,Text,Text>.Context) of type IntSumReducer must override or implement a supertype method\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error on token \"}\", delete this token\n\tThe method run(String[]) of type IntSumReducer must override or implement a supertype method\n\tThe method getConf() is undefined for the type IntSumReducer\n\tThe method initTableMapperJob(String, Scan, Class<? extends TableMapper>, Class<? extends WritableComparable>, Class<? extends Writable>, Job) in the type TableMapReduceUtil is not applicable for the arguments (String, Scan, Class<HBaseScanMapper>, Class<Text>, Class<Value>, Job)\n\tHBaseScanMapper cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error, insert \"}\" to complete ClassBody\n");
    }

    public boolean extractTitle(byte [] buf, byte []title
            , UrlFetchTime urltime) {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    /**
     * The framework calls map once for each row the scan returns, passing that row's key and its
     * Result. Any output has to go through context as a Text key with a Value, matching the types
     * declared on the class.
     */
    protected void map(ImmutableBytesWritable key, Result value,
            Context context) throws IOException, InterruptedException {
        throw new Error("Unresolved compilation problem: \n\tSyntax error on token \"}\", { expected after this token\n");
    }
    
    public String ToDBS(String candidate) {
        throw new Error("Unresolved compilation problem: \n");
    }
  }
  
  /**
   * Value implements Writable because the map output value type must be serializable by Hadoop.
   * The framework builds instances through the no-argument constructor and then fills them with
   * readFields, so that constructor has to stay.
   */
  private static class Value implements Writable {

    /**
     * These four Text fields are the record's entire state, so they are all that write and
     * readFields have to carry. They have default access, so any code in this package can read or
     * replace them directly.
     */
    Text title_A;
    Text title_B;
    Text time;
    Text isConsist;
    
    public Value() {
        throw new Error("Unresolved compilation problems: \n\tThe type TitleStatistics must implement the inherited abstract method Tool.run(String[])\n\tSyntax error on token \"}\", { expected after this token\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tThe public type IntSumReducer must be defined in its own file\n\tIllegal modifier for the class IntSumReducer; only public, abstract & final are permitted\n\tValue cannot be resolved to a type\n\tThe method reduce(Text, Iterable<Value>, Reducer<Text,Value,Text,Text>.Context) of type IntSumReducer must override or implement a supertype method\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error on token \"}\", delete this token\n\tThe method run(String[]) of type IntSumReducer must override or implement a supertype method\n\tThe method getConf() is undefined for the type IntSumReducer\n\tThe method initTableMapperJob(String, Scan, Class<? extends TableMapper>, Class<? extends WritableComparable>, Class<? extends Writable>, Job) in the type TableMapReduceUtil is not applicable for the arguments (String, Scan, Class<HBaseScanMapper>, Class<Text>, Class<Value>, Job)\n\tHBaseScanMapper cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error, insert \"}\" to complete ClassBody\n");
    }
    
    public Value(String title_A, String title_B, String time, String isConsist) {
        throw new Error("Unresolved compilation problems: \n\tThe type TitleStatistics must implement the inherited abstract method Tool.run(String[])\n\tSyntax error on token \"}\", { expected after this token\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved\n\tst cannot be resolved to a variable\n\tcontext cannot be resolved\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tst cannot be resolved to a variable\n\tThe public type IntSumReducer must be defined in its own file\n\tIllegal modifier for the class IntSumReducer; only public, abstract & final are permitted\n\tValue cannot be resolved to a type\n\tThe method reduce(Text, Iterable<Value>, Reducer<Text,Value,Text,Text>.Context) of type IntSumReducer must override or implement a supertype method\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error on token \"}\", delete this token\n\tThe method run(String[]) of type IntSumReducer must override or implement a supertype method\n\tThe method getConf() is undefined for the type IntSumReducer\n\tThe method initTableMapperJob(String, Scan, Class<? extends TableMapper>, Class<? extends WritableComparable>, Class<? extends Writable>, Job) in the type TableMapReduceUtil is not applicable for the arguments (String, Scan, Class<HBaseScanMapper>, Class<Text>, Class<Value>, Job)\n\tHBaseScanMapper cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tValue cannot be resolved to a type\n\tSyntax error, insert \"}\" to complete ClassBody\n");
    }
    
    /**
     * Hadoop may reuse one Value instance for many records and call readFields on it each time.
     * Each call must therefore overwrite all four fields, and it must read them in exactly the
     * order write emitted them, or values from one field end up in another.
     */
    public void readFields(DataInput in) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The counterpart of readFields: whatever order the fields are written in here fixes the
     * serialized layout. Adding, removing or reordering a field means changing both methods
     * together.
     */
    public void write(DataOutput out) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }
    
  }

  /**
   * Entry point required by Tool; a launcher treats the returned int as the process exit status.
   * As written it ignores args, reads no configuration and sets up no job, so it always yields 0.
   */
  @Override
  public int run(String[] args) throws Exception {
    return 0;
  }

}
