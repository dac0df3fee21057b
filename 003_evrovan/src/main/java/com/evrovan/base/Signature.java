/*
 * Converts 16-digit hex signatures to and from 64-bit longs and takes a rule number, from 0 to 31,
 * from the low 5 bits of a signature.
 */
package com.evrovan.base;

public class Signature {

	public static int getSignatureRule(String sig) {
		return getSignatureRule(sigStringToLong(sig));
	}

	public static int getSignatureRule(long sig) {
		return (int) (sig & 0x1fL);
	}
	
	/**
	 * Any failure, such as null, fewer than 16 characters or a non-hex digit, returns 0L. Short
	 * strings are not zero-padded here, unlike in PageCharacter.character_string_to_long.
	 */
	public static long sigStringToLong(String str) {
		try {
			long l32bit = Long.parseLong(str.substring(0, 8), 16);
			long r32bit = Long.parseLong(str.substring(8, 16), 16);
			return (l32bit << 32) | (r32bit);
		}
		catch(Exception e) {
			return 0L;
		}
	}

	public static String sigLongToString(long l) {
		String result = Long.toHexString(l);
		
		while(result.length() < 16) result = "0" + result;
		return result;
	}
	
	public static void main(String args[]) {
		String sig = "b74f6655c8c7b543";
		System.out.println(Signature.getSignatureRule(sig));
	}
}
