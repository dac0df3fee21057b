package com.evrovan.web.selector.urllib.property;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

/**
 * What users did with a URL: clicks, views and meta hits with their mean result positions, clicks
 * on other engines and search-result counts. Versions: 0x10, 0x20, 0x30 (UserPropertyV1..V3).
 */
public abstract class UserProperty extends Property {

	/** The record class of a version, or null for an unknown one. */
	public static UserProperty createByVersion(byte version) {
		// Version bytes 0x10, 0x20 and 0x30 map to V1 through V3; any other byte gives null.
		switch (version) {
		case 0x10:
			return new UserPropertyV1();
		case 0x20:
			return new UserPropertyV2();
		case 0x30:
			return new UserPropertyV3();
		default:
			return null;
		}
	}

	public static UserProperty createLastVersion() {
		// New records are made as V3 (0x30).
		return new UserPropertyV3();
	}

	/** The record in b, or null for an unknown version. */
	public static UserProperty getFromBytes(byte[] b) {
		// b[0] is the version. An unknown one comes back as null here, but as an IOException from
		// getFromDataInput.
		return read(b, createByVersion(b[0]));
	}

	public static UserProperty getFromDataInput(DataInput in) throws IOException {
		// The version byte is read here; readRest then reads the rest of that version's fixed
		// size.
		byte version = in.readByte();
		return readRest(in, version, createByVersion(version));
	}

	public abstract int getClickCnt();

	public abstract byte getClickPos();

	public abstract int getViewCnt();

	public abstract byte getViewPos();

	public abstract int getMetaCnt();

	public abstract byte getMetaPos();

	public abstract int getSrCnt();

	public abstract int getSrDeadCnt();

	public abstract int getSrReferCnt();

	public abstract int getBaiduClkCnt();

	public abstract int getGoogleClkCnt();

	public abstract void setClickCnt(int clk);

	public abstract void setClickPos(byte clkpos);

	public abstract void setViewCnt(int vc);

	public abstract void setViewPos(byte vppos);

	public abstract void setMetaCnt(int mc);

	public abstract void setMetaPos(byte mppos);

	public abstract void setBaiduClkCnt(int bdclk);

	public abstract void setGoogleClkCnt(int ggclk);

	public abstract void setSrCnt(int srcnt);

	public abstract void setSrDeadCnt(int srdeadcnt);

	public abstract void setSrReferCnt(int srrefcnt);

	/** Sets this record to the merge of the others. */
	public abstract void mergeToSelf(List<? extends UserProperty> others);

	public abstract String toSampleString();
}
