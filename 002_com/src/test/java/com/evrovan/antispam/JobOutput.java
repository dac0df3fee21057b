/*
 * Test helpers around local Hadoop jobs. lines gathers output lines from a folder in file-name
 * order, and text joins them with a trailing newline each. stdout captures what a runnable prints,
 * and write creates an input file together with its parent folders. Files ending in .lzo are read
 * through LzopCodec, and .crc checksum files are passed over.
 */
package com.evrovan.antispam;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

import com.hadoop.compression.lzo.LzopCodec;

/** Reads what a job wrote: the lines of every file in a folder whose name starts with a prefix (.lzo inflated). */
public class JobOutput {
    public static List<String> lines(File dir, String prefix) throws IOException {
        return lines(dir, prefix, StandardCharsets.UTF_8);
    }

    public static List<String> lines(File dir, String prefix, Charset cs) throws IOException {
        List<String> lines = new ArrayList<String>();
        File[] files = dir.listFiles();
        // Sorting by name puts part-r-00000 before part-r-00001, so lines come back in reducer
        // order.
        Arrays.sort(files);
        for (File f : files) {
            // Checksum files are skipped even when their names start with the prefix.
            if (!f.getName().startsWith(prefix) || f.getName().endsWith(".crc")) {
                continue;
            }
            InputStream in = new FileInputStream(f);
            // The codec wraps the raw file stream, so the reader below sees decompressed text; it
            // is given a fresh Configuration before creating the stream.
            if (f.getName().endsWith(".lzo")) {
                LzopCodec codec = new LzopCodec();
                codec.setConf(new Configuration());
                in = codec.createInputStream(in);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, cs));
            for (String line; (line = reader.readLine()) != null;) {
                lines.add(line);
            }
            reader.close();
        }
        return lines;
    }

    public static String text(File dir, String prefix) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : lines(dir, prefix)) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public interface Main {
        void run() throws Exception;
    }

    /** What a command-line tool prints to System.out. */
    public static String stdout(Main main) throws Exception {
        // The old System.out is put back in finally, so a main that throws does not leave later
        // tests printing into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is used both here and in toString below, so the returned text
        // matches what was printed.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    public static File write(File file, String text) throws IOException {
        return write(file, text, StandardCharsets.UTF_8);
    }

    public static File write(File file, String text, Charset cs) throws IOException {
        // Missing parent folders are created first, so callers can name nested paths such as
        // kind_out/p directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(cs));
        return file;
    }
}
