package com.evrovan.web.selector.urllib.property;

import java.io.DataInput;
import java.io.IOException;

/**
 * When and how a URL was first seen and how often it was fetched and found modified. Versions:
 * 0x10 (FirstPropertyV1).
 */
public abstract class FirstProperty extends Property {

	public static FirstProperty createByVersion(byte version) {
		// Only 0x10 is known. Other bytes give null, and getFromDataInput then throws IOException.
		return version == 0x10 ? new FirstPropertyV1() : null;
	}

	public static FirstProperty createLastestVersion() {
		// New records are always made as V1 (version 0x10).
		return new FirstPropertyV1();
	}

	/** The record in b, or null for an unknown version. */
	public static FirstProperty getFromBytes(byte[] b) {
		// b must hold at least the version byte.
		return read(b, createByVersion(b[0]));
	}

	public static FirstProperty getFromDataInput(DataInput in) throws IOException {
		byte version = in.readByte();
		return readRest(in, version, createByVersion(version));
	}

	public abstract byte getOrigin();

	public abstract short getFetchCount();

	public abstract short getModifiedCount();

	public abstract int getFirstFetchTime();

	public abstract int getSendTime();

	/** The first failure time; the V1 layout keeps none, so 0. */
	public int getFirstFailureTime() {
		return 0;
	}

	public abstract void setOrigin(byte origin);

	public abstract void setFetchCount(short fetchCount);

	public abstract void setModifedCount(short modifiedCount);

	public abstract void setFirstFetchTime(int firstFetchTime);

	public abstract void setSendTime(int sendTime);

	public abstract String toSampleString();
}
