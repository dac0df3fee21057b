package com.evrovan.web.selector.urllib.property;

import java.io.DataInput;
import java.io.IOException;

/**
 * Link-analysis ranks of a URL and its index flags. Versions: 0x10, 0x20, 0x30 (LaPropertyV1..V3).
 */
public abstract class LaProperty extends Property {

	/**
	 * These are bits of one flags byte and can combine: 0x03 is norm select plus norm index.
	 */
	public static final byte FLAG_NORM_SELECT = 0x01;
	public static final byte FLAG_NORM_INDEX = 0x02;
	public static final byte FLAG_FAST_INDEX = 0x04;

	/** The record class of a version, or null for an unknown one. */
	public static LaProperty createByVersion(byte version) {
		// Version bytes 0x10, 0x20 and 0x30 map to V1 through V3; any other byte gives null, which
		// getFromDataInput turns into an IOException.
		switch (version) {
		case 0x10:
			return new LaPropertyV1();
		case 0x20:
			return new LaPropertyV2();
		case 0x30:
			return new LaPropertyV3();
		default:
			return null;
		}
	}

	public static LaProperty createLastVersion() {
		// New records are made as V3 (0x30).
		return new LaPropertyV3();
	}

	/** The record in b, or null for an unknown version. */
	public static LaProperty getFromBytes(byte[] b) {
		return read(b, createByVersion(b[0]));
	}

	public static LaProperty getFromDataInput(DataInput in) throws IOException {
		byte version = in.readByte();
		return readRest(in, version, createByVersion(version));
	}

	public abstract int getPageRank();

	public abstract int getUserRank();

	public abstract double getBrowserRank();

	public abstract double getInvalidRank();

	public abstract boolean isNormIndex();

	public abstract boolean isNormSelect();

	public abstract boolean isFastIndex();

	public abstract void setPageRank(int pr);

	public abstract void setUserRank(int ur);

	public abstract void setBrowserRank(double br);

	public abstract void setInvalidRank(double ir);

	public abstract void setFlags(byte flags);

	public abstract String toSampleString();
}
