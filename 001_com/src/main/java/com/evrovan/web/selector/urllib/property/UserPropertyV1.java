/*
 * Stores six per-URL user counters as consecutive 4-byte ints after the base UserProperty header,
 * tagged with version byte 0x10. fromBytes and toBytes share one field order (click, view, meta,
 * sr, sr_dead, sr_refer) and each returns the offset just past the 24 bytes it handled;
 * getToBytesLength reports that same 24 on top of the base length. The layout has no position or
 * search-engine fields, so those getters return fixed values and those setters discard their
 * input.
 */
package com.evrovan.web.selector.urllib.property;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.util.List;

class UserPropertyV1 extends UserProperty {
    public int click = 0;
    public int view = 0;
    public int meta = 0;
    public int sr = 0;
    public int sr_dead = 0;
    public int sr_refer = 0;
    public UserPropertyV1(){
        // 0x10 identifies this 24-byte layout; UserPropertyV2 uses 0x20 for its own.
        this.version = (byte)0x10;
    }
    @Override
    int fromBytes(byte []bb,int pos){
        int point=pos;
        // The base header is read first and its return value is where click starts, so for a base
        // length of n the counters occupy pos+n through pos+n+23.
        point=super.fromBytes(bb, point);
        this.click = UrlLibrary.toInt(bb, point);
        point += 4;
        this.view = UrlLibrary.toInt(bb, point);
        point += 4;
        this.meta = UrlLibrary.toInt(bb, point);
        point += 4;
        this.sr = UrlLibrary.toInt(bb, point);
        point += 4;
        this.sr_dead = UrlLibrary.toInt(bb, point);
        point += 4;
        this.sr_refer = UrlLibrary.toInt(bb, point);
        point += 4;
        return point;
    }
    @Override
    public int toBytes(byte[] bb,int pos){
        int point = pos;
        // Writes follow the same order as fromBytes, and point is moved on by 4 by hand after each
        // fromInt call.
        point=super.toBytes(bb, point);
        UrlLibrary.fromInt(bb, point, click);
        point += 4;
        UrlLibrary.fromInt(bb, point, view);
        point += 4;
        UrlLibrary.fromInt(bb, point, meta);
        point += 4;
        UrlLibrary.fromInt(bb, point, sr);
        point += 4;
        UrlLibrary.fromInt(bb, point, sr_dead);
        point += 4;
        UrlLibrary.fromInt(bb, point, sr_refer);
        point += 4;
        return point;
    }
    @Override
    public int getToBytesLength(){
        return super.getToBytesLength()+ByteLength;
    }
    /**
     * Six ints at 4 bytes each.
     */
    public final static int ByteLength=24;
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder().append("click:")
                .append(click).append(";").toString());
        sb.append(new StringBuilder().append("view:")
                .append(view).append(";").toString());
        sb.append(new StringBuilder().append("meta:")
                .append(meta).append(";").toString());
        sb.append(new StringBuilder().append("sr:")
                .append(sr).append(";").toString());
        // sr_refer is printed before sr_dead, which differs from the byte order, so the output
        // reads click, view, meta, sr, sr_refer, sr_dead.
        sb.append(new StringBuilder().append("sr_refer:").append(sr_refer).append(";").toString());
        sb.append(new StringBuilder().append("sr_dead:").append(sr_dead).append(";").toString());
        return sb.toString();
    }

    @Override
    public int getClickCnt() { return click; }
    @Override
    public byte getClickPos() { return (byte)0x1;}

    @Override
    public int getViewCnt() { return view; }
    @Override
    public byte getViewPos() { return (byte)0x1;}

    @Override
    public int getMetaCnt() { return meta; }
    @Override
    public byte getMetaPos() { return (byte)0x1;}

    @Override
    public int getSrCnt() { return sr; }
    @Override
    public int getSrDeadCnt() { return sr_dead; }
    @Override
    public int getSrReferCnt() { return sr_refer; }

    @Override
    public void mergeToSelf(List<? extends UserProperty> others) {
        // Merging is refused outright: any list, including an empty one, produces a
        // RuntimeException.
        throw new RuntimeException("mergeToSelf not implemented for UserPropertyV1");
    }

    @Override public String toSampleString() {
        return "NOT_IMPLEMENTED";
    }

    @Override
    public String toHtmlTable() {
        return "NOT IMPLEMENTED V1";
    }
    @Override
    public int getBaiduClkCnt() { return 0; }
    @Override
    public int getGoogleClkCnt() { return 0; }
    @Override
    public void setClickCnt(int clk) {
        this.click = clk;
    }
    /**
     * The position, Baidu and Google setters do nothing because the layout has nowhere to keep
     * those values; a later position get still returns 1.
     */
    @Override
    public void setClickPos(byte clkpos) {
        return;
    }
    @Override
    public void setViewCnt(int vc) {
        this.view = vc;
    }
    @Override
    public void setViewPos(byte vppos) {
        return;
    }
    @Override
    public void setMetaCnt(int mc) {
        this.meta = mc;
    }
    @Override
    public void setMetaPos(byte mppos) {
        return;
    }
    @Override
    public void setBaiduClkCnt(int bdclpos) {
        return;
    }
    @Override
    public void setGoogleClkCnt(int ggclpos) {
        return;
    }
    @Override
    public void setSrCnt(int srcnt) {this.sr = srcnt;}
    @Override
    public void setSrDeadCnt(int srdeadcnt) {this.sr_dead = srdeadcnt;}
    @Override
    public void setSrReferCnt(int srrefcnt) {this.sr_refer = srrefcnt;}
}
