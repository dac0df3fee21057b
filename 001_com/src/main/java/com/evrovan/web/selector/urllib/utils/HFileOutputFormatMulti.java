package com.evrovan.web.selector.urllib.utils;

import java.io.IOException;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.mapreduce.Job;

/**
 * HFile output for a table with several column families: each reducer writes one HFile per family
 * it gets cells of, under {@code <output>/<family>/}, ready for LoadIncrementalHFiles. The jobs
 * write cells of several families of a row (url_lib's 0, 1, 2, 3, i) through one reducer.
 */
public class HFileOutputFormatMulti extends HFileOutputFormat2 {

    /**
     * Sets the job up for an incremental load into {@code table}: one reducer per region
     * (TotalOrderPartitioner over the region start keys), the table's per-family compression, bloom
     * filter, block size and encoding, KeyValue output, and this output format. A job whose map
     * output values are KeyValues gets the sorting reducer; other jobs keep their own.
     */
    public static void configureIncrementalLoad(Job job, HTable table) throws IOException {
        // The descriptor gives the per-family settings and the region locator the start keys the
        // partitioner splits on.
        HFileOutputFormat2.configureIncrementalLoad(job, table.getTableDescriptor(), table.getRegionLocator());
        // Set after the call, because configureIncrementalLoad sets plain HFileOutputFormat2 as
        // the output format.
        job.setOutputFormatClass(HFileOutputFormatMulti.class);
    }
}
