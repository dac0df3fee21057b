/*
 * Decodes little-endian integers from byte arrays. ReversEndian copies a slice and reverses it so
 * that ByteBuffer's big-endian reads yield the little-endian value. parseInt(buf, off) gets the
 * same result by shifting bytes, and readHeader applies it to eight bytes read from a stream.
 */
package com.evrovan.base;

import java.io.DataInputStream;
import java.nio.ByteBuffer;

public class Endian {

    /**
     * 复制len个字节, big为false时反转字节序
     */
    public static byte[] ReversEndian(byte[] str,int offset,int len,boolean big) {
        byte[] res = new byte[len];
        for(int i=0;i<len;i++){
            res[i]=str[i+offset];
        }
        if(!big) {
            for (int i = 0; i < len; i++) {
                byte b = str[i+offset];
                res[len - i - 1] = b;
            }
        }
        return res;
    }
    public static int parseInt(byte[] str) {
        // Reads only bytes 0 to 3: {1,0,0,0} reverses to {0,0,0,1} and gives 1; fewer than four
        // bytes throws ArrayIndexOutOfBoundsException.
        byte[]b = ReversEndian(str, 0, 4,false);
        ByteBuffer bb = ByteBuffer.wrap(b);
        return bb.getInt();
    }
    public static short parseShort(byte[] str) {
        byte[]b = ReversEndian(str, 0, 2,false);
        ByteBuffer bb = ByteBuffer.wrap(b);
        return bb.getShort();
    }
    public static long parseLong(byte[] str) {
        byte[]b = ReversEndian(str, 0, 8,false);
        ByteBuffer bb = ByteBuffer.wrap(b);
        return bb.getLong();
    }
    public static long parseLong(byte[] str,int offset) {
        byte[]b = ReversEndian(str, offset, 8,false);
        ByteBuffer bb = ByteBuffer.wrap(b);
        return bb.getLong();
    }
    
    public static int[] readHeader(DataInputStream dis) throws Exception{
        //parse header
        byte[] buf = new byte[8];
        // readByte throws EOFException if the stream ends before eight bytes.
        for (int i =0 ;i<buf.length;i++ ) 
            buf[i] = dis.readByte();
        
        return new int[]{parseInt(buf, 0), parseInt(buf, 4)};
    }

    public static int parseInt(byte[] buf, int off)
    {
	    // The result is signed, since byte off+3 lands in the sign bit: {0,0,0,0x80} gives
	    // Integer.MIN_VALUE.
	    int x = ((buf[off+3] & 0xff)<<24) +
                ((buf[off+2] & 0xff)<<16) +  
                ((buf[off+1] & 0xff)<<8) +  
                ((buf[off+0] & 0xff)<<0);
		return x;
    }
    
}
