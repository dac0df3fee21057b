/*
 * Stores per-URL user counters under version byte 0x20, where click, view and meta each carry a
 * one-byte position next to the 4-byte count, followed by three 4-byte search-result counters.
 * fromBytes and toBytes walk the same interleaved order after the base UserProperty header and
 * return the offset past the 27 bytes they handle, which matches getToBytesLength. Getters and
 * setters map straight onto the fields, except the Baidu and Google counts, which read 0 and
 * ignore writes. toString, toSampleString and toHtmlTable each render the click, view and meta
 * counts with their positions; none of them shows the three search-result counters.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.util.List;

class UserPropertyV2 extends UserProperty {
    public int click = 0;
    /**
     * Each position byte sits directly after its count in the binary layout rather than being
     * grouped at the end.
     */
    public byte click_pos = 0;
    public int view = 0;
    public byte view_pos = 0;
    public int meta = 0;
    public byte meta_pos = 0;
    public int sr_count = 0;
    public int sr_dead = 0;
    public int sr_refer = 0;

    public UserPropertyV2() {
        this.version = (byte)0x20;
    }

    @Override
    int fromBytes(byte []bb,int pos){
        int point=pos;
        // Offsets after the base header: click at 0, click_pos at 4, view at 5, view_pos at 9,
        // meta at 10, meta_pos at 14, sr_count at 15, sr_dead at 19, sr_refer at 23, ending at 27.
        point=super.fromBytes(bb, point);
        this.click = UrlLibrary.toInt(bb, point);
        point += 4;
        this.click_pos = bb[point];
        point += 1;
        this.view = UrlLibrary.toInt(bb, point);
        point += 4;
        this.view_pos = bb[point];
        point += 1;
        this.meta = UrlLibrary.toInt(bb, point);
        point += 4;
        this.meta_pos = bb[point];
        point += 1;
        this.sr_count = UrlLibrary.toInt(bb, point);
        point += 4;
        this.sr_dead = UrlLibrary.toInt(bb, point);
        point += 4;
        this.sr_refer = UrlLibrary.toInt(bb, point);
        point += 4;
        return point;
    }
    @Override
    public int toBytes(byte[] bb,int pos){
    	int point=pos;
    	// Must mirror fromBytes byte for byte; positions are copied as raw bytes, so they
    	// round-trip exactly, negative byte values included.
    	point=super.toBytes(bb, point);
    	UrlLibrary.fromInt(bb, point, click); point += 4;
    	bb[point] = click_pos; point += 1;
    	UrlLibrary.fromInt(bb, point, view); point += 4;
    	bb[point] = view_pos; point += 1;
    	UrlLibrary.fromInt(bb, point, meta); point += 4;
    	bb[point] = meta_pos; point += 1;
    	UrlLibrary.fromInt(bb, point, sr_count); point += 4;
    	UrlLibrary.fromInt(bb, point, sr_dead); point += 4;
    	UrlLibrary.fromInt(bb, point, sr_refer); point += 4;
        return point;
    }

    @Override
    public int getToBytesLength(){
        return super.getToBytesLength()+ByteLength;
    }
    /**
     * Three 4-byte counts, each with a 1-byte position, make 15; three 4-byte search-result counts
     * add 12, for 27 in total.
     */
    public final static int ByteLength=27;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        // Counts are printed first, then positions; sr_count, sr_dead and sr_refer are left out.
        sb.append(new StringBuilder().append("click:")
                .append(getClickCnt()).append(";").toString());
        sb.append(new StringBuilder().append("view:")
                .append(getViewCnt()).append(";").toString());
        sb.append(new StringBuilder().append("meta:")
                .append(getMetaCnt()).append(";").toString());
        sb.append(new StringBuilder().append("click_pos:")
                .append(this.click_pos).append(";").toString());
        sb.append(new StringBuilder().append("view_pos:")
                .append(this.view_pos).append(";").toString());
        sb.append(new StringBuilder().append("meta_pos:")
                .append(this.meta_pos).append(";").toString());
        return sb.toString();
    }

    @Override
    public int getClickCnt() { return click; }
    @Override
    public byte getClickPos() { return click_pos;}


    @Override
    public int getViewCnt() { return view; }
    @Override
    public byte getViewPos() { return view_pos;}

    @Override
    public int getMetaCnt() { return meta; }
    @Override
    public byte getMetaPos() { return meta_pos;}

    @Override
    public int getSrCnt() { return sr_count;}
    @Override
    public int getSrDeadCnt() { return sr_dead; }
    @Override
    public int getSrReferCnt() {return sr_refer;}

    // number of bits needed to hold a positive value; 0 for 0
    int getLog2(int orig) {
        int res = 0;
        // Zero returns straight away; any other input, negative ones included, starts the count at
        // 1 before shifting.
        if(orig == 0) return res;
        else res++;
        orig = orig>>1;
        // Each shift drops one low bit, e.g. 5 (binary 101) counts 1, then 2 and 1 add one each,
        // giving 3. A negative input stays negative under the arithmetic shift, so the loop never
        // runs and the result is 1.
        while(orig > 0){
            res++;
            orig = orig>>1;
        }
        return res;
    }
    @Override
    public void mergeToSelf(List<? extends UserProperty> others) {
        // Merging always throws a RuntimeException, whatever the list holds.
        throw new RuntimeException("mergeToSelf not implemented for UserPropertyV2");
    }

    @Override public String toSampleString() {
        StringBuilder sb = new StringBuilder();
        // Emits short key=value pairs separated by tab characters (cc and cp for click, vc and vp
        // for view, mc and mp for meta), with no tab after the last pair.
        sb.append(new StringBuilder().append("cc=").append(getClickCnt()).append("\t").toString());
        sb.append(new StringBuilder().append("cp=").append(getClickPos()).append("\t").toString());
        sb.append(new StringBuilder().append("vc=").append(getViewCnt()).append("\t").toString());
        sb.append(new StringBuilder().append("vp=").append(getViewPos()).append("\t").toString());
        sb.append(new StringBuilder().append("mc=").append(getMetaCnt()).append("\t").toString());
        sb.append(new StringBuilder().append("mp=").append(getMetaPos()).toString());
        return sb.toString();
    }

    @Override public String toHtmlTable() {
        StringBuilder sb = new StringBuilder();
        // Builds a bordered table with one row each for click, view and meta, giving the count and
        // then the position.
        sb.append("<table border=\"1\">");
        sb.append("<th><td>Count</td><td>Pos</td></th>");
        sb.append(new StringBuilder("<tr><td>Click</td><td>").append(getClickCnt()).append("</td>")
                .append("<td>").append(getClickPos()).append("</td>")
                .append("</tr>").toString());
        sb.append(new StringBuilder("<tr><td>View</td><td>").append(getViewCnt()).append("</td>")
                .append("<td>").append(getViewPos()).append("</td>")
                .append("</tr>").toString());
        sb.append(new StringBuilder("<tr><td>Meta</td><td>").append(getMetaCnt()).append("</td>")
                .append("<td>").append(getMetaPos()).append("</td>")
                .append("</tr>").toString());
        sb.append("</table>");
        return sb.toString();
    }

    @Override
    public int getBaiduClkCnt()
    {
        // This layout keeps no per-engine click counts, so both getters report 0 and both matching
        // setters below discard their argument.
        return 0;
    }
    @Override
    public int getGoogleClkCnt()
    {
        return 0;
    }
    @Override
    public void setClickCnt(int clk)
    {
        this.click = clk;
    }
    @Override
    public void setClickPos(byte clkpos)
    {
        this.click_pos = clkpos;
    }
    @Override
    public void setViewCnt(int vc)
    {
        this.view = vc;
    }
    @Override
    public void setViewPos(byte vppos)
    {
        this.view_pos = vppos;
    }
    @Override
    public void setMetaCnt(int mc)
    {
        this.meta = mc;
    }
    @Override
    public void setMetaPos(byte mppos)
    {
        this.meta_pos = mppos;
    }
    @Override
    public void setBaiduClkCnt(int bdclpos)
    {
        return;
    }

    @Override
    public void setGoogleClkCnt(int ggclpos)
    {
        return;
    }

    @Override
    public void setSrCnt(int srcnt) {this.sr_count = srcnt;}
    @Override
    public void setSrDeadCnt(int srdeadcnt) {this.sr_dead = srdeadcnt;}
    @Override
    public void setSrReferCnt(int srrefcnt) {this.sr_refer = srrefcnt;}
}
