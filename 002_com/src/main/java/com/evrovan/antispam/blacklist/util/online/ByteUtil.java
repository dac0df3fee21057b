package com.evrovan.antispam.blacklist.util.online;

/**
 * The online StringCache's name for the same conversions as blacklist.util.ByteUtil.
 */
public class ByteUtil extends com.evrovan.antispam.blacklist.util.ByteUtil {
}
