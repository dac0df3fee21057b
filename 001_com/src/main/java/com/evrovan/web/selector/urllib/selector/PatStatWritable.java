/*
 * Gathers, per host and path pattern, property totals and a bounded selection of the heaviest URL
 * records, and serializes both as a Hadoop Writable. addRecord adds each record's properties to
 * allProp, to idxProp when it is indexed and to viewProp when it was viewed. It then keeps the
 * record in a min-heap capped at oldHeapMax, or in forceList when the ranker flags it. setBaseInfo
 * merges totals from another instance, and getBaseInfoStringForSelector renders them as one
 * tab-separated line. splitToMultiple breaks a large heap into several instances. write and
 * readFields must keep the same field order.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.HeapOnArrayList;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.UrlRecordV2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.Writable;

public class PatStatWritable implements Writable {
    private int id = 0;
    private String host = "__UNKNOWN__";
    String path = "/";
    /**
     * Capacity of minHeap. Below 1, addRecord keeps no record at all, forced or not.
     */
    long oldHeapMax = 0;
    long minHeapMax = 0;
    long newHeapMax = 0;
    double lv = 0;
    PropBase allProp = new PropBase();  ///记录该infoidx所有的URLRecord属性信息
    PropBase idxProp =  new PropBase(); ///记录入索引的属性信息
    PropBase viewProp = new PropBase(); ///最近七天或者一个月有访问的属性信息
    
    /**
     * Totals this stat was built from, used for its heap cap. Neither write nor readFields touches
     * it.
     */
    PropBase lastProp = null;
    
    private HeapOnArrayList minHeap = new HeapOnArrayList();
    public List<SampleRecordWritable> sampleList = new ArrayList<SampleRecordWritable>();
    public List<DeadRecordWritable> deadList = new ArrayList<DeadRecordWritable>();
    public Map<String, SelectRecordWritable> forceList = new TreeMap<String, SelectRecordWritable>();
    
    private int type = 0;

    
    /**
     * Not serialized. It only changes the trait field in getBaseInfoStringForSelector.
     */
    public boolean isLowNoNeed = false;
    
    /**
     * Covers bits 24 to 27, where getBaseInfoStringForSelector places the dead level.
     */
    public final static int TRAIT_DEAD_LEVEL_MASK = 0xf << 24;
    
    @Deprecated
    public PatStatWritable() { }
    
    public PatStatWritable(InfoEntry info_entry, PropBase prop, int type) {
    	this.type = type;
    	if (prop == null) {
    		prop = PropBase.DEFAULT;
    	}
    	lastProp = prop;
    	if (info_entry != null) {
    		setHost(info_entry.host);
    		path = info_entry.pat;
    		int dead_level = lastProp.getDeadLevel(); 
    		// The cap comes from the prop's dead level and the entry. With no entry, host, path
    		// and the cap keep their defaults, so the cap stays 0.
    		setOldHeapMax(prop.getOldHeapLimit(
    				info_entry, 0.0, dead_level,
    				PropBase.OLD_HEAP_DECRE1, PropBase.OLD_HEAP_DECRE2,
    				PropBase.OLD_HEAP_DECRE3, PropBase.OLD_HEAP_DECRE4));
    	}
    }

	@Override
	public void readFields(DataInput in) throws IOException {
		// Clears first because one instance may be read into many times. The list fields below are
		// reallocated instead.
		getMinHeap().clear();
		setId(in.readInt());
		setHost(in.readUTF());
		path = in.readUTF();
		setOldHeapMax(in.readLong());
		newHeapMax = in.readLong();
		lv = in.readDouble();
		
		int heap_size = in.readInt();
		ArrayList<SelectRecordWritable> min_heap_buff = new ArrayList<SelectRecordWritable>(heap_size);
		for (int i=0; i<heap_size; i++) {
			SelectRecordWritable srw = new SelectRecordWritable();
			srw.readFields(in);
			min_heap_buff.add(srw);
		}
		// Records are written in array order, which is heap order only once the heap has filled,
		// so the order is rebuilt here.
		getMinHeap().addAll(min_heap_buff);
		getMinHeap().make_heap(0, getMinHeap().size());
		
		allProp.readFields(in);
		idxProp.readFields(in);
		viewProp.readFields(in);
		setType(in.readInt());

		int sample_size = in.readInt();
		sampleList = new ArrayList<SampleRecordWritable>(sample_size);
		for (int i=0; i<sample_size; i++) {
			SampleRecordWritable srw = new SampleRecordWritable();
			srw.readFields(in);
			sampleList.add(srw);
		}
		
		int dead_size = in.readInt();
		deadList = new ArrayList<DeadRecordWritable>(dead_size);
		for (int i=0; i<dead_size; i++) {
			DeadRecordWritable drw = new DeadRecordWritable();
			drw.readFields(in);
			deadList.add(drw);
		}
		
		int force_size = in.readInt();
		forceList = new TreeMap<String, SelectRecordWritable>();
		// Counts distinct URLs rather than records read. This matches write only because write
		// emits the values of a map keyed by URL.
		while (forceList.size()<force_size) {
			SelectRecordWritable srw = new SelectRecordWritable();
			srw.readFields(in);
			forceList.put(srw.record.url, srw);
		}
	}
	
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(getId());
		out.writeUTF(getHost());
		out.writeUTF(path);
		out.writeLong(getOldHeapMax());
		out.writeLong(newHeapMax);
		out.writeDouble(lv);
		
		out.writeInt(getMinHeap().size());
		for (SelectRecordWritable srw : getMinHeap()) {
			srw.write(out);
		}
		
		allProp.write(out);
		idxProp.write(out);
		viewProp.write(out);
		
		out.writeInt(getType());
		out.writeInt(sampleList.size());
		for (SampleRecordWritable srw : sampleList) {
			srw.write(out);
		}
		
		out.writeInt(deadList.size());
		for (DeadRecordWritable drw : deadList) {
			drw.write(out);
		}
		
		out.writeInt(forceList.size());
		for (SelectRecordWritable srw : forceList.values()) {
			srw.write(out);
		}		
	}
	
	/**
	 * Adds all five property groups. The MATCH_NOT_EXACT bit of match_flags decides whether the
	 * record counts as an exact or a not-exact match.
	 */
	static public void AddStat(PropBase prop, UrlRecordV2 record, RankerParam rankerParam) {
		prop.addProperty(record.firstProperty);
		prop.addProperty(record.fetchProperty, record.fetchPropertyHistory, record.firstProperty);
		prop.addProperty(record.laProperty);
		prop.addProperty(record.userProperty);
		prop.addProperty(record.paProperty);
		
		if ((rankerParam.match_flags & InfoLibrary.MATCH_NOT_EXACT)==0) {
			prop.baseEntry.matchExact.incrementAndGet();
		} else {
			prop.baseEntry.matchNotExact.incrementAndGet();
		}		
	}
	
	public boolean addRecord(UrlRecordV2 record, RankerResult rr, RankerParam rankerParam) {
		// A null rankerParam skips all counting, which lets spawnOne move records without counting
		// them twice.
		if (rankerParam!=null) {
			AddStat(allProp, record, rankerParam);
			
			if (record.laProperty.isNormIndex()) {
				//真正入索引
				AddStat(idxProp, record, rankerParam);
			}
			
			if (record.userProperty1Month.getViewCnt()>0 ||  record.userProperty7Days.getViewCnt()>0) {
				AddStat(viewProp, record, rankerParam);
			}
		}

		// Records with no result or a weight below 0.5 are counted but never kept.
		if (rr==null || rr.weight < 0.5) {
			return false;
		}
		// These properties are already counted, so they are dropped before the record is stored.
		// This happens even if the heap then rejects the record.
		record.fetchPropertyHistory = null;
		record.userProperty1Month = null;
		record.userProperty3Months = null;
		record.userProperty7Days = null;
		record.laProperty = null;
		record.userProperty = null;
		record.paProperty = null;
		
		if (getOldHeapMax()<1) {
			return false;
		}
		
		// force-selected records bypass the heap
		if ((rr.flags & 0x100000000L) != 0) {
			synchronized(forceList) {
				forceList.put(record.url, new SelectRecordWritable(record, rr));
			}
			return true;
		}
		
		synchronized (getMinHeap()) {
			int heap_size = getMinHeap().size();
			// Example with oldHeapMax 3: the records added at sizes 0 and 1 are appended
			// unordered. The third fills the last slot and make_heap orders all three, so from
			// then on get(0) is the lightest.
			if (heap_size < getOldHeapMax()) {
				getMinHeap().add(new SelectRecordWritable(record, rr));
				if (heap_size +1 == getOldHeapMax()) {
					getMinHeap().make_heap(0, getMinHeap().size());
				}
				return true;

			} else if (getMinHeap().get(0).rr.weight > rr.weight) {
				// lighter than the current minimum
				return false;

			} else {
				// replace the current minimum
				getMinHeap().pop_heap(0, getMinHeap().size());
				// pop_heap moved the lightest record to the end, so overwriting the last slot and
				// calling push_heap swaps in the new record. An equal weight also replaces. The
				// method returns true only when the heap or forceList grew, so this branch ends at
				// the final false.
				SelectRecordWritable new_record = new SelectRecordWritable();
				new_record.record = record;
				new_record.rr = rr;
				getMinHeap().set(getMinHeap().size() - 1, new_record);
				getMinHeap().push_heap(0, getMinHeap().size());
			}
		}
		return false;
	}

	/**
	 * Sums allProp, idxProp and viewProp and also adds the other's oldSentCnt. It keeps the larger
	 * of each heap cap and takes lv, host, path and type from other. Heaps and lists are not
	 * merged.
	 */
	public void setBaseInfo(PatStatWritable other) {
		allProp.add(other.allProp);
		idxProp.add(other.idxProp);
		viewProp.add(other.viewProp);
		lv = other.lv;
		allProp.baseEntry.oldSentCnt.addAndGet(other.allProp.baseEntry.oldSentCnt.get());
		if (getOldHeapMax() < other.getOldHeapMax()) {
			setOldHeapMax(other.getOldHeapMax());
		}
		if (newHeapMax < other.newHeapMax) {
			newHeapMax = other.newHeapMax;
		}
		setHost(other.getHost());
		path = other.path;
		setType(other.getType());
	}
	
	/**
	 * Fields are tab-separated, ending in a tab: host, path, then the click, view, index and old
	 * success counts, then index value, lv, dead level shifted left 24, trait, oldHeapMax and
	 * newHeapMax. Example: dead level 2 prints 33554432. With isLowNoNeed unset, 1500 old
	 * successes, 3 indexed and index value 0.0005 give trait 61440.
	 */
	public String getBaseInfoStringForSelector() {
		int trait_dead_level = allProp.getDeadLevel();
		
		StringBuilder sb = new StringBuilder();
		sb.append(getHost());
		sb.append('\t');
		sb.append(path);
		sb.append('\t');
		sb.append(allProp.baseEntry.clickNum.get());
		sb.append('\t');
		sb.append(allProp.baseEntry.viewNum.get());
		sb.append('\t');
		sb.append(allProp.baseEntry.indexNum.get());
		sb.append('\t');
		sb.append(allProp.baseEntry.oldSuccNum.get());
		sb.append('\t');
		double final_iv = allProp.getIndexValue();
		if (getType()==32) {
			if (final_iv > 0.99) {
				final_iv = 0.99;
			}
		}
		
		sb.append(final_iv);
		sb.append('\t');
		sb.append(lv);
		sb.append('\t');
		sb.append((trait_dead_level << 24));
		sb.append('\t');
		
		long base_trait = 0;
		if (isLowNoNeed) {
			base_trait |= 0xE000L;
		} else {
			if (allProp.baseEntry.oldSuccNum.get() > 1000 &&
					allProp.baseEntry.indexNum.get() < 10 &&
					allProp.getIndexValue() < 0.001) {
				base_trait |= 0xF000L;
			}
		}
		sb.append(base_trait);
		sb.append('\t');
		sb.append(getOldHeapMax());
		sb.append('\t');
		sb.append(newHeapMax);
		sb.append('\t');
		
		return sb.toString();
	}
	
	/**
	 * Copies the scalar fields but not the PropBase totals or lists. It then moves records from
	 * the end of this heap's array, so the rest keeps its order. Moving stops once the copy holds
	 * 50001 records. If the copy's oldHeapMax is lower, later additions replace its minimum
	 * instead of growing it, and the loop runs until this heap is empty.
	 */
	public PatStatWritable spawnOne() {
		PatStatWritable result = new PatStatWritable();
		result.setId(getId());
		result.setHost(getHost());
		result.path = path;
		result.setOldHeapMax(getOldHeapMax());
		result.newHeapMax = newHeapMax;
		result.lv = lv;
		result.setType(getType());
												
		while (!getMinHeap().isEmpty() && result.getMinHeap().size() <= 50000) {
			SelectRecordWritable srw = this.getMinHeap().remove(this.getMinHeap().size()-1);
			result.addRecord(srw.record, srw.rr, null);
		}
		
		return result;
	}
	
	/**
	 * Example: 120000 records with oldHeapMax above 50000 give two spawned instances of 50001
	 * records each. This instance comes last with the remaining 19998.
	 */
	public List<PatStatWritable> splitToMultiple() {
		List<PatStatWritable> list = new ArrayList<PatStatWritable>();
		while (getMinHeap().size() > 50000) {
			list.add(spawnOne());
		}
		
		list.add(this);
		return list;
	}
	
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public HeapOnArrayList getMinHeap() {
		return minHeap;
	}

	public void setMinHeap(HeapOnArrayList minHeap) {
		this.minHeap = minHeap;
	}

	public long getOldHeapMax() {
		return oldHeapMax;
	}

	public void setOldHeapMax(long oldHeapMax) {
		this.oldHeapMax = oldHeapMax;
	}
	
	public PropBase getAllProp() {
    	return allProp;
    }

	public void setAllProp(PropBase prop) {
		allProp = prop;
	}
	
	public PropBase getLastProp() {
		return lastProp;
	}

	public void setLastProp(PropBase lastProp) {
		this.lastProp = lastProp;
	}

	public PropBase getIdxProp() {
    	return idxProp;
    }


	public void setIdxProp(PropBase idxProp) {
    	this.idxProp = idxProp;
    }

	public PropBase getViewProp() {
    	return viewProp;
    }


	public void setViewProp(PropBase viewProp) {
    	this.viewProp = viewProp;
    }


	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
