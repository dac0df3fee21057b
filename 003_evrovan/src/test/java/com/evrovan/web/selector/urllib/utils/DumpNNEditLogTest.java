/*
 * Checks that DumpNNEditLog.main prints one line for each operation in a binary NameNode edit log.
 * The test writes a three-record log in XML form: a segment start, one mkdir, then a segment end.
 * OfflineEditsViewer, run through ToolRunner, turns that XML into a binary edits file. main then
 * reads that file while System.out is redirected into a buffer.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.tools.offlineEditsViewer.OfflineEditsViewer;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpNNEditLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one RECORD element. Any op-specific XML in data goes inside DATA, after TXID.
     */
    private static String record(String op, int txid, String data) {
        return "<RECORD><OPCODE>" + op + "</OPCODE><DATA><TXID>" + txid + "</TXID>" + data + "</DATA></RECORD>";
    }

    @Test
    public void printsEachOperationOfTheEditLog() throws Exception {
        // the binary edit log is made from its XML form by Hadoop's offline edits viewer
        File xml = tmp.newFile("edits.xml");
        // The mkdir carries MODE 493, which is octal 0755 (7·64 + 5·8 + 5), so the dump shows
        // rwxr-xr-x.
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><EDITS><EDITS_VERSION>-63</EDITS_VERSION>"
                + record("OP_START_LOG_SEGMENT", 1, "")
                + record("OP_MKDIR", 2, "<LENGTH>0</LENGTH><INODEID>16386</INODEID><PATH>/user/a</PATH>"
                        + "<TIMESTAMP>1000</TIMESTAMP><PERMISSION_STATUS><USERNAME>root</USERNAME>"
                        + "<GROUPNAME>supergroup</GROUPNAME><MODE>493</MODE></PERMISSION_STATUS>")
                + record("OP_END_LOG_SEGMENT", 3, "") + "</EDITS>").getBytes(StandardCharsets.UTF_8));
        File edits = new File(tmp.getRoot(), "edits");
        // "-p binary" selects the binary processor, so the viewer writes an edits file rather than
        // XML. A nonzero return fails the test before main runs.
        assertEquals(0, ToolRunner.run(new Configuration(), new OfflineEditsViewer(),
                new String[] {"-p", "binary", "-i", xml.getPath(), "-o", edits.getPath()}));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            DumpNNEditLog.main(new String[] {edits.getPath()});
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString("UTF-8").split("\n");
        // split drops the trailing empty string after the last newline, so three operations give
        // exactly three elements.
        assertEquals(3, lines.length);
        assertEquals("LogSegmentOp [opCode=OP_START_LOG_SEGMENT, txid=1]", lines[0]);
        // Only a prefix is compared, because the MkdirOp text goes on past the permissions.
        assertTrue(lines[1], lines[1].startsWith("MkdirOp [length=0, inodeId=16386, path=/user/a, timestamp=1000, "
                + "permissions=root:supergroup:rwxr-xr-x,"));
        assertEquals("LogSegmentOp [opCode=OP_END_LOG_SEGMENT, txid=3]", lines[2]);
    }
}
