/*
 * Declares the fetch record's accessors and picks its concrete layout by version byte. The
 * factories map 0x10 to FetchPropertyV1. getFromBytes hands the array and that instance to
 * Property.read. getFromDataInput reads the version byte first, then lets readRest read the
 * remaining fixed-size bytes.
 */
package com.evrovan.web.selector.urllib.property;

import java.io.DataInput;
import java.io.IOException;

/**
 * What the last fetch of a URL found: times, sizes, page digest and the failure state. Versions:
 * 0x10 (FetchPropertyV1).
 */
public abstract class FetchProperty extends Property {

	public static FetchProperty createByVersion(byte version) {
		// Only 0x10 is known; any other byte yields null, which getFromBytes returns as is and
		// getFromDataInput turns into an IOException.
		return version == 0x10 ? new FetchPropertyV1() : null;
	}

	public static FetchProperty createLastestVersion() {
		return new FetchPropertyV1();
	}

	/** The record in b, or null for an unknown version. */
	public static FetchProperty getFromBytes(byte[] b) {
		// The version comes from b[0], so an empty array throws ArrayIndexOutOfBoundsException.
		return read(b, createByVersion(b[0]));
	}

	public static FetchProperty getFromDataInput(DataInput in) throws IOException {
		byte version = in.readByte();
		return readRest(in, version, createByVersion(version));
	}

	public abstract int getLastFetchTime();

	public abstract int getLastModifiedTime();

	public abstract int getContentLength();

	public abstract int getPageSize();

	public abstract int getPageDigest();

	public abstract int getFailureFirstTime();

	public abstract short getFailureReasonCode();

	public abstract byte getFailureReasonGroup();

	public abstract byte getFailureRetryCount();

	public abstract int getFlags();

	public abstract void setLastFetchTime(int lastFetchTime);

	public abstract void setLastModifiedTime(int lastModifiedTime);

	public abstract void setContentLength(int contentLength);

	public abstract void setPageSize(int pageSize);

	public abstract void setPageDigest(int pageDigest);

	public abstract void setFailureFirstTime(int failureFirstTime);

	public abstract void setFailureReasonCode(short failureReasonCode);

	public abstract void setFailureReasonGroup(byte failureReasonGroup);

	public abstract void setFailureRetryCount(byte failureRetryCount);

	public abstract void setFlags(int flags);

	public abstract void addFlags(int flags);

	public abstract boolean isError();

	public abstract String toSampleString();
}
