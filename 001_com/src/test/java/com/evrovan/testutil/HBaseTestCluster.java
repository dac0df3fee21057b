package com.evrovan.testutil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * One HBase minicluster per test JVM, started on first use and shared by every HBase test of a part;
 * each test uses its own table names.
 */
public final class HBaseTestCluster {
    private static HBaseTestingUtility util;

    private HBaseTestCluster() {
    }

    public static synchronized HBaseTestingUtility get() throws Exception {
        if (util == null) {
            HBaseTestingUtility u = new HBaseTestingUtility();
            u.startMiniCluster();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    u.shutdownMiniCluster();
                } catch (Exception e) {
                    // the JVM is ending anyway
                }
            }));
            util = u;
        }
        return util;
    }

    /** A copy of the cluster's configuration, for a tool's ToolRunner.run or main. */
    public static Configuration conf() throws Exception {
        return new Configuration(get().getConfiguration());
    }
}
