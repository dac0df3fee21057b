/*
 * Reads tab-separated lines from standard input and stores each one in the HBase table
 * "recommend". The text before the first tab is parsed by MR_Merge_Infoidx.MergeKeyExhaust into
 * the row key, and the rest becomes the cell value. The value goes under the
 * CF_RECOMMEND_PAT_EXHAUST family with the QF_RECOMMEND_PAT_URL qualifier. main sets an HBase
 * configuration on the tool and runs it through ToolRunner.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.urllib.MetaConst;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Merged_to_HBase_Exhaust extends Configured implements Tool {
    public int run(String[] args) throws Exception {
        HTable table = new HTable(getConf(), "recommend");
        
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        long progress = 0;
        while((line = br.readLine()) != null) {
            int pos_tab = line.indexOf('\t');
            // Lines with no tab, or with an empty key because the tab sits at index 0, are
            // skipped.
            if (pos_tab <= 0)
                continue;

            MR_Merge_Infoidx.MergeKeyExhaust key = new MR_Merge_Infoidx.MergeKeyExhaust(line.substring(0, pos_tab));
            byte[] row = key.toBytes();
            Put put = new Put(row);
            put.add(MetaConst.CF_RECOMMEND_PAT_EXHAUST, MetaConst.QF_RECOMMEND_PAT_URL, Bytes.toBytes(line.substring(pos_tab + 1)));
            table.put(put);

            ++progress;
            // Reports the count of stored rows on standard error once every 10,000 rows.
            if (progress%10000 == 0)
                System.err.println("Progress: "+progress);
        }

        // Pushes any puts still held in the client write buffer.
        table.flushCommits();

        return 0;
    }

    public static void main(String[] args) throws Exception {
        Merged_to_HBase_Exhaust merge = new Merged_to_HBase_Exhaust();
        merge.setConf(HBaseConfiguration.create());

        ToolRunner.run(merge, args);
    }
}
