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
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dtest.tmp.root=" + System.getProperty("test.tmp.root"),
                "-cp", conf.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"), tool.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(stdout)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) {
            throw new AssertionError(tool.getName() + " ended with exit code " + p.exitValue());
        }
        return new String(Files.readAllBytes(stdout.toPath()), StandardCharsets.UTF_8);
    }
}
