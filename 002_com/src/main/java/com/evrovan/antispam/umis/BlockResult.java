/*
 * Holds the outcome of a blocking operation on one source record: a status plus the domain and
 * prefix records deleted and inserted, and any white-list records that conflict. Callers fill the
 * public lists and set the status after construction.
 */
package com.evrovan.antispam.umis;

import java.util.ArrayList;
import java.util.List;

public class BlockResult {
	public enum Status{
		SUCCESS, ERROR, IN_WHITE_LIST
	}
	/**
	 * Stays null until a caller assigns it, because the constructor never sets it; toString then
	 * prints "status = null".
	 */
	public Status status;
	public Object originRecord;
	public List<DomainRecord> deletedDomainRecords;
	public List<DomainRecord> insertedDomainRecords;
	public List<PrefixRecord> deletedPrefixRecords;
	public List<PrefixRecord> insertedPrefixRecords;
	public List<WhiteRecord> conflictingWhiteRecords;
	
	/**
	 * Every list starts empty rather than null, so callers can add to them directly without null
	 * checks.
	 */
	public BlockResult(Object originRecord){
		deletedDomainRecords = new ArrayList<DomainRecord>();
		insertedDomainRecords = new ArrayList<DomainRecord>();
		deletedPrefixRecords = new ArrayList<PrefixRecord>();
		insertedPrefixRecords = new ArrayList<PrefixRecord>();
		conflictingWhiteRecords = new ArrayList<WhiteRecord>();
		this.originRecord = originRecord;
	}
	
	/**
	 * Prints one "name = value" line per field, with status last and no trailing newline.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder();
		
		builder.append("conflictingWhiteRecords = ").append(conflictingWhiteRecords).append("\n");
		builder.append("deletedDomainRecords = ").append(deletedDomainRecords).append("\n");
		builder.append("deletedPrefixRecords = ").append(deletedPrefixRecords).append("\n");
		builder.append("insertedDomainRecords = ").append(insertedDomainRecords).append("\n");
		builder.append("insertedPrefixRecords = ").append(insertedPrefixRecords).append("\n");
		builder.append("originRecord = ").append(originRecord).append("\n");
		builder.append("status = ").append(status);
		
		return builder.toString();
	}
}
