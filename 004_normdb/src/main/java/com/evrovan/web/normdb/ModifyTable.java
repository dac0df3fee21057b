/*
 * Raises the normdb table's maximum store file size by disabling the table, rewriting its
 * descriptor and enabling it again.
 */
package com.evrovan.web.normdb;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ModifyTable extends Configured implements Tool {

    public int run(String[] args) throws Exception {
        HBaseAdmin admin = new HBaseAdmin(this.getConf());
        admin.disableTable(Meta.TN_NORMDB);
        HTableDescriptor tableDesc = admin.getTableDescriptor(Meta.TN_NORMDB
                .toBytes());

        // 1024^3 * 32 is 34,359,738,368 bytes (32 GiB); the long literal first keeps the product
        // from overflowing int.
        tableDesc.setMaxFileSize(1024L * 1024 * 1024 * 32);
        admin.modifyTable(Meta.TN_NORMDB, tableDesc);
        // Reached only if modifyTable returns normally; an exception leaves the table disabled.
        admin.enableTable(Meta.TN_NORMDB);
        admin.close();
        return 0;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new ModifyTable();
        ToolRunner.run(HBaseConfiguration.create(), tool, args);
    }

}
