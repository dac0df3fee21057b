package com.evrovan.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Table;

import com.evrovan.web.selector.urllib.MetaConst;

/**
 * One HBase minicluster per test JVM, started on first use and shared by every HBase test of a part;
 * each test uses its own table names.
 */
public final class HBaseTestCluster {
    private static HBaseTestingUtility util;

    private HBaseTestCluster() {
    }

    /**
     * Synchronized so that tests running in parallel in one JVM start only one cluster.
     */
    public static synchronized HBaseTestingUtility get() throws Exception {
        if (util == null) {
            HBaseTestingUtility u = new HBaseTestingUtility();
            u.startMiniCluster();
            // The cluster outlives each test class and stops only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    u.shutdownMiniCluster();
                } catch (Exception e) {
                    // the JVM is ending anyway
                }
            }));
            // util is set only after the start succeeds, so a failed start is tried again on the
            // next call.
            util = u;
            pointToolsAtCluster(u);
        }
        return util;
    }

    /**
     * Tools that make their own configuration (HBaseConfiguration.create()) reach this cluster too: its
     * ZooKeeper port as a final default resource of this JVM, in the part's target/test-classes.
     */
    private static void pointToolsAtCluster(HBaseTestingUtility u) throws Exception {
        File site = new File("target/test-classes/minicluster-zk.xml");
        // final makes this port win over a value that any later resource sets.
        String xml = "<configuration><property><name>hbase.zookeeper.property.clientPort</name><value>"
                + u.getZkCluster().getClientPort() + "</value><final>true</final></property></configuration>";
        Files.write(site.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Deleted when the JVM exits, so a later run does not find the port of a cluster that has
        // ended.
        site.deleteOnExit();
        // Taken as a class path name, so every Configuration made after this call loads it. That
        // is why the file lives in target/test-classes.
        Configuration.addDefaultResource(site.getName());
    }

    /**
     * url_lib as the URL library tests share it: made when missing, every family keeping 3 versions; a family
     * it lacks (another test made it with fewer) is added.
     */
    public static Table urlLib() throws Exception {
        HBaseTestingUtility u = get();
        TableName name = TableName.valueOf("url_lib");
        byte[][] families = {MetaConst.CF_URL_LIB_0, MetaConst.CF_URL_LIB_1, MetaConst.CF_URL_LIB_2, MetaConst.CF_URL_LIB_3,
                MetaConst.CF_URL_LIB_I, MetaConst.CF_URL_LIB_IO, MetaConst.CF_V};
        if (!u.getHBaseAdmin().tableExists(name)) {
            // A new table gets every family with 3 versions.
            return u.createTable(name, families, 3);
        }
        HTableDescriptor d = u.getHBaseAdmin().getTableDescriptor(name);
        for (byte[] family : families) {
            // Families that already exist keep their own version count; only the absent ones are
            // added, with 3 versions.
            if (!d.hasFamily(family)) {
                u.getHBaseAdmin().addColumn(name, new HColumnDescriptor(family).setMaxVersions(3));
            }
        }
        return u.getConnection().getTable(name);
    }

    /** A copy of the cluster's configuration, for a tool's ToolRunner.run or main. */
    public static Configuration conf() throws Exception {
        // A copy, so a tool's settings do not leak into the shared cluster's configuration.
        return new Configuration(get().getConfiguration());
    }

    /**
     * Runs a tool whose main makes its own HBase configuration, as ./run does: in a child JVM started in
     * the folder {@code dir}, with an hbase-site.xml that names this cluster first on its class path.
     * Returns what it wrote to standard output; fails unless it ends with exit code 0.
     */
    public static String runMain(File dir, Class<?> tool, String... args) throws Exception {
        File conf = new File(dir, "hbase-conf");
        conf.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(conf, "hbase-site.xml"))) {
            conf().writeXml(out);
        }
        File stdout = new File(dir, "hbase-conf/stdout");
        // The child uses this JVM's java binary and class path, with the conf folder first so its
        // hbase-site.xml is found before any other.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dtest.tmp.root=" + System.getProperty("test.tmp.root"),
                "-cp", conf.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"), tool.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error goes to this JVM's, so a failing tool's trace shows up in the test log.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(stdout)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits with no time limit.
        if (p.waitFor() != 0) {
            throw new AssertionError(tool.getName() + " ended with exit code " + p.exitValue());
        }
        return new String(Files.readAllBytes(stdout.toPath()), StandardCharsets.UTF_8);
    }
}
