/*
 * Hashes a string's bytes in the given charset with MD5 and returns the digest as lowercase hex,
 * cut to a requested length.
 */
package com.evrovan.base;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    
    public static String getMD5String(String input, int length)
    {
        // Encodes the input as UTF-8 before hashing.
        return getMD5String(input, length, "utf8");
    }
    
    public static String getMD5String(String input, int length, String charset)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5"); 
            md.reset();
            md.update(input.getBytes(charset));  
            
            byte[] b = new byte[16];
            md.digest(b, 0, 16);
            
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put(b, 0, 16);
            long value1 = bb.getLong(0);
            long value2 = bb.getLong(8);
            
            // The 16 digest bytes are read as two big-endian longs. %016x prints each as 16
            // zero-padded digits, negatives as their two's-complement bits, giving 32 digits in
            // byte order.
            String md5 = String.format("%016x%016x", value1, value2);
            int len = length;
            // A length above 32 gives the full digest and a negative one an empty string; length 8
            // keeps the first 8 hex digits.
            if (len > 32) {
                len = 32;
            }
            
            if (len < 0) {
                len = 0;
            }
                        
            return md5.substring(0, len);            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DigestException e) {
            e.printStackTrace();
        }
        
        // Reached only after a printed exception; a positive length gives that many zero digits.
        return String.format("%0" + length + "x", 0);
    }
    
    public static void main(String[] args) {
        System.out.println(MD5Util.getMD5String("http://www.sohu.com/", 32));
        System.out.println(MD5Util.getMD5String("拜仁慕尼黑＿百度贴吧", 32));
    }
}
