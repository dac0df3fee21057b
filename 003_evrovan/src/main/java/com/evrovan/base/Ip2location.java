/*
 * Maps an IPv4 address to a region using two sources read at construction: a binary file of
 * address ranges, each tagged with a value that IpInfo turns into a code, and a GBK table from
 * code to place name. getLocation converts the dotted address to a number, binary-searches the
 * ranges and decodes the matching code. For codes starting with CN it looks up province, city and
 * town names. getCode, getProvince, getCity and getTown build on the same lookups, and each
 * failure yields unknown.
 */
package com.evrovan.base;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Ip2location {
    /**
     * Range records in file order; the binary search needs them sorted by left, with no overlaps.
     */
    ArrayList<IpInfo> ipInfoList = new ArrayList<IpInfo>();
    /**
     * Place names keyed by code, filled from the location file.
     */
    HashMap<String,String> code2Location = new HashMap<String,String>();
    public static void main(String[] args) {
        try {
            // Paths and the address come from the arguments when given: <debug out> <ip data> <location codes> <ip>
            System.setOut(new PrintStream(args.length > 0 ? args[0] : "/search/user/debugip"));
            Ip2location iptools = new Ip2location(
                    args.length > 1 ? args[1] : "/search/user/data/ip2location.dat",
                    args.length > 2 ? args[2] : "/search/user/stdcode_t_space_final.txt");
            System.err.println(iptools.getLocation(args.length > 3 ? args[3] : "203.0.113.253"));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads a 12-byte header, then 12-byte records of three little-endian unsigned 32-bit values
     * until a read returns nothing. Errors are printed, leaving the tables partly filled, and on a
     * bad signature the location file is not read.
     */
    public void readData(InputStream ipFileStream,InputStream locationFileStream) {
        
        byte[] buf = new byte [4];
        byte[] version = new byte [4];
        byte[] range_length = new byte [4];
        try {
            ipFileStream.read(buf);
            ipFileStream.read(version);
            ipFileStream.read(range_length);
            // The first four bytes must match a fixed signature.
            if (buf[0] != 0x49 || buf[1] != 0x50 || buf[2] != 0x4C || buf[3] != 0x43)
            {
                ipFileStream.close();
                System.out.println("data file format error!!!");
                return;
            }
            
            byte[] left = new byte [4];
            byte[] right = new byte [4];
            byte[] value = new byte [4];
            while(ipFileStream.read(left) > 0 &&
                  ipFileStream.read(right) > 0 &&
                  ipFileStream.read(value) > 0)
            {
                long left_long = byte2long(left);
                long right_long = byte2long(right);
                long value_long = byte2long(value);
                IpInfo ipInfo = new IpInfo(left_long,right_long,value_long);
                ipInfoList.add(ipInfo);
            }
        
            ipFileStream.close();
            InputStreamReader isr = new InputStreamReader(locationFileStream,"gbk"); 
            BufferedReader br = new BufferedReader(isr); 
            String line = null;
            while((line = br.readLine()) != null) {
                int splitPos = line.indexOf("\t");
                // Each line is split at its first tab. A line with no tab, or one starting with a
                // tab, is skipped, and a repeated code keeps the last name.
                if (splitPos > 0) {
                    String code = line.substring(0,splitPos);
                    String location = line.substring(splitPos+1);
                    code2Location.put(code, location);
                }

            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
    }
    public Ip2location() {
        
    }
    public Ip2location(String ipFile,String locationFile) {
        
        try {
            FileInputStream ipStream = new FileInputStream(ipFile);
            FileInputStream locationStream = new FileInputStream(locationFile);
            this.readData(ipStream, locationStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
    }
    
    private long getLongFromIp(final String ip) {
        String[] items = ip.split("\\.");
        if (items.length != 4) {
            return -1;
        } else {
            int[] buf = new int [4];
            buf[3] = Integer.parseInt(items[0]);
            buf[2] = Integer.parseInt(items[1]);
            buf[1] = Integer.parseInt(items[2]);
            buf[0] = Integer.parseInt(items[3]);
            
            long x = ((buf[3] & 0xffL)<<24) +
                    ((buf[2] & 0xffL)<<16) +  
                    ((buf[1] & 0xffL)<<8) +  
                    ((buf[0] & 0xffL)<<0);
            return x;
        }
    }
    
    public String getCode(final String ip) {
        long ip_long = getLongFromIp(ip);
        if (ip_long < 0) {
            return "unknown";
        } 
        IpInfo ipinfo = getLocationFromIp(ip_long);
        if (ipinfo == null) {
            return "unknown";
        } else {
            String code = ipinfo.IPLC_Decode();
            // Keeps CN plus the next four characters; any other code, including GUOWAI, gives
            // unknown.
            if (code.startsWith("CN")) {
                return code.substring(0,6);
            } else {
                return "unknown";
            }
        }
    }
    
    public String getLocation(final String ip) {
        long ip_long = getLongFromIp(ip);
        if (ip_long < 0) {
            return "unknown";
        } 
        IpInfo ipinfo = getLocationFromIp(ip_long);
        if (ipinfo == null) {
            return "unknown";
        } else {
            String code = ipinfo.IPLC_Decode();
            if (code.startsWith("CN")) {
                // Example: CN110105 leaves 110105, looked up as province 110000, city 110100 and
                // town 110105; a missing name appears as the text null.
                code = code.substring(2);
                if (code.length() != 6) {
                    return "unknown";
                }
                String province = code2Location.get(code.substring(0, 2) + "0000");
                String city = code2Location.get(code.substring(0, 4) + "00");
                String town = code2Location.get(code);
                province = province == null ? "null" : province;
                city = city == null ? "null" : city;
                town = town == null ? "null" : town;
                return String.format("%s\t%s\t%s",province,city,town);
                
            } else if (code.equals("GUOWAI")) {
                return "GUOWAI";
            } else {
                return "unknown";
            }
        }
    }
    
    public String getProvince(final String ip) {
        String location = getLocation(ip);
        String[] items = location.split("\t");
        // unknown and GUOWAI contain no tabs, so they give unknown here.
        if (items.length != 3) {
            return "unknown";
        } else {
            return items[0];
        }
    }
    
    public String getCity(final String ip) {
        String location = getLocation(ip);
        String[] items = location.split("\t");
        if (items.length != 3) {
            return "unknown";
        } else {
            return items[1];
        }
    }
    
    public String getTown(final String ip) {
        String location = getLocation(ip);
        String[] items = location.split("\t");
        if (items.length != 3) {
            return "unknown";
        } else {
            return items[2];
        }
    }
    
    /**
     * Reads four bytes lowest-order first as an unsigned value: {4,3,2,1} gives 0x01020304.
     */
    private static long byte2long(byte[] buf) {
        long x = ((buf[3] & 0xffL)<<24) +
                ((buf[2] & 0xffL)<<16) +  
                ((buf[1] & 0xffL)<<8) +  
                ((buf[0] & 0xffL)<<0);
        return x;
    }   
    
    /**
     * Binary search on left: a range containing ip is returned, otherwise the search moves below
     * or above mid. Returns null when the list is empty or no range contains ip.
     */
    private IpInfo getLocationFromIp(Long ip) {
        if (ipInfoList.isEmpty()) {
            return null;
        }

        int low = 0; 
        int mid= 0;  
        int high = ipInfoList.size() - 1;
        // binary search  
        while (low <= high) {   
            mid = low + (high-low)/2;  
            IpInfo info = ipInfoList.get(mid);
            if (info.left <= ip && info.right >= ip)
            {
                return info;
            }
            else if (info.left > ip) {  
                high = mid -1;  
            }   
            else { 
                low = mid + 1;  
            }  
        }
        if (ipInfoList.get(mid).left <= ip && ipInfoList.get(mid).right >= ip) {
            return ipInfoList.get(mid);
        }
        
        return null;
    }
}
