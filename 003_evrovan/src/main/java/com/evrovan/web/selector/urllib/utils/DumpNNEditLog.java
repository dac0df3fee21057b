/*
 * Prints each operation read from one HDFS NameNode edit-log file to standard output, one toString
 * line per operation, until readOp returns null. The path is the first argument left after
 * ToolRunner has parsed the generic Hadoop options.
 */
package com.evrovan.web.selector.urllib.utils;

import java.io.File;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hdfs.server.namenode.EditLogFileInputStream;
import org.apache.hadoop.hdfs.server.namenode.FSEditLogOp;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DumpNNEditLog extends Configured implements Tool {
    public int run(String[] args) throws Exception {
        EditLogFileInputStream fis = new EditLogFileInputStream(new File(
            args[0]), -12345, -12345, false);
        FSEditLogOp op = null;
        while ((op = fis.readOp()) != null) {
            System.out.println(op.toString());
        }
        fis.close();
        return 0;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new DumpNNEditLog();
        ToolRunner.run(tool, args);
    }
}
