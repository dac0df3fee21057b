/*
 * Parses runtime lines of the form "key<TAB>properties". The key is split on "||" into a reversed
 * host, an infoidx and a type, and the type must pass InfolibUtility.isRuntimeType. The HBase row
 * key then comes from getKeyForHBase with one MD5 digest shared at class level, and the rest of
 * the line becomes a PropBase. main runs each stdin line through this and prints the hex row key
 * and the runtime string.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.apache.hadoop.io.WritableComparable;

public class RuntimeHandler {
    
    /**
     * Sorts by host, then infoidx, then type.
     */
    public static class RuntimeKey implements WritableComparable<RuntimeKey> {

        public String host = null;
        
        public long infoidx = 0;

        public int type = 0;
        
        @Override
        public void readFields(DataInput in) throws IOException {
            this.host = in.readUTF();
            this.infoidx = in.readLong();
            this.type = in.readInt();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(host);
            out.writeLong(infoidx);
            out.writeInt(type);
        }

        @Override
        public int compareTo(RuntimeKey o) {
            int comp = host.compareTo(o.host);
            if(comp != 0) {
                return comp;
            }
            if(infoidx != o.infoidx) {
                return infoidx < o.infoidx ? -1 : 1;
            }
            comp = type - o.type;
            return comp;
        }

    }
    
    public static class HandleResult {
        byte[] key = null;
        public RuntimeKey runKey = new RuntimeKey();
        public PropBase prop = new PropBase();
    }
    
    static Pattern pat = Pattern.compile("\\|\\|");
    static Pattern pat_tab = Pattern.compile("\t");
    
    /**
     * Created once at class load and passed to every getKeyForHBase call; if MD5 is unavailable it
     * stays null after the stack trace.
     */
    static MessageDigest md = null;
    
    static {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns -1 unless there are exactly three fields and the infoidx and type are numbers.
     */
    public static int handleRuntimeKey(String line, RuntimeKey runKey) {
        // Pattern.split drops trailing empty strings, so "moc.a||1||" yields two fields and is
        // rejected.
        String[] key_split = pat.split(line);

        if (key_split.length != 3) {
            return -1;
        }
        // The host is stored un-reversed: "moc.elpmaxe||12||3" gives host "example.com", infoidx
        // 12, type 3.
        runKey.host = new StringBuilder(key_split[0]).reverse().toString();
        try {
            runKey.infoidx = Long.parseLong(key_split[1]);
            runKey.type = Integer.parseInt(key_split[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
        return 0;
    }
    
    public static int handleRuntime(String line, HandleResult handleResult) {
        int idx = line.indexOf("\t");
        // Rejects a line with no tab (-1) and a line whose key is empty because it starts with a
        // tab (0).
        if(idx <= 0) {
            return -1;
        }

        String key_text = line.substring(0, idx);
        int rc = handleRuntimeKey(key_text, handleResult.runKey);
        if(rc < 0) {
            return rc;
        }
        
        if(! InfolibUtility.isRuntimeType(handleResult.runKey.type)) {
            // Keys that parse but whose type is not a runtime type return -2.
            return -2;
        }

        // key and prop change only on success; after a failure they keep the previous line's
        // values, while runKey may already be partly overwritten.
        handleResult.key = InfolibUtility.getKeyForHBase(md, handleResult.runKey.host, handleResult.runKey.infoidx, handleResult.runKey.type);
        handleResult.prop = PropBase.buildFromLine(line.substring(idx + 1));
        return 0;
    }
    
    public static void main(String[] args) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        HandleResult handleResult = new HandleResult();
        while((line = br.readLine()) != null) {
            RuntimeHandler.handleRuntime(line, handleResult);
            // One output line per input line: the hex key, a tab, then PropBase's runtime string.
            System.out.println(new StringBuilder(String.valueOf(UrlLibrary.ToHexString(handleResult.key))).append("\t").append(handleResult.prop.toRuntimeString()).toString());
        }
    }
    
}
