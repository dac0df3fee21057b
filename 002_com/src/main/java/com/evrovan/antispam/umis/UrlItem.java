/*
 * Holds a set of user ids parsed from a count-prefixed, pipe-separated string and measures how
 * many of another item's ids it shares.
 */
package com.evrovan.antispam.umis;

import java.util.HashSet;

public class UrlItem {
	public String url;
	public int user_count;
	public HashSet<String> users_id;
	
	public UrlItem() {
		users_id = new HashSet<String>();
		url = "";
		user_count = 0;
	}
	
	/**
	 * Expects count|id1|id2...; for 2|a|b the count is 2 and the loop reads a then b, the last id
	 * running to the end of the string. Null or empty input leaves the item unchanged, and input
	 * without a pipe makes substring throw.
	 */
	public void formatToString(String data) {
		if(data == null || data.length() == 0) {
			return;
		}
		else {
			
			int beginIndex = 0;
			int endIndex = data.indexOf("|", beginIndex);
			
			user_count = Integer.parseInt(data.substring(beginIndex, endIndex));
			
			for(int i = 0; i < user_count; i++) {
				beginIndex = endIndex + 1;
				endIndex = data.indexOf("|", beginIndex);
				// 如果是最后一个，或者就一个的情况
				if(endIndex <= 0) {
					endIndex = data.length();
				}
				// Ids beyond 100000 distinct entries are ignored, while user_count still holds the
				// declared count.
				if(users_id.size() < 100000) {
					users_id.add(data.substring(beginIndex, endIndex));
				}
			}

		} // end of else
	}
	
	/**
	 * 计算两者的相似度
	 * @param otherItem 另一个条目
	 * @return 共同用户数与本条目用户数之比
	 */
	public float computerSimilar(UrlItem otherItem) {
		float simNum = 0;
		HashSet<String> other_users_id = otherItem.users_id;
		for(String user_id : other_users_id) {
			if(users_id.contains(user_id)) {
				simNum ++;
			}
		}
		// Divides by this item's declared count, not its set size; in main, 2 shared ids over a
		// count of 4 give 0.5.
		return simNum / user_count;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getUser_count() {
		return user_count;
	}

	public void setUser_count(int user_count) {
		this.user_count = user_count;
	}

	public HashSet<String> getUsers_id() {
		return users_id;
	}

	public void setUsers_id(HashSet<String> users_id) {
		this.users_id = users_id;
	}


    public static void main(String[] args) {
	String data = "4|5B726F3D371FB66CCD5DF1D96AFE8157|5B726F3D371FB66CCD5DF1D96AFE8158|5B726F3D371FB66CCD5DF1D96AFE8168|5B726F3D371FB66CCD5DF1D96AFE8178";
	UrlItem item1 = new UrlItem();
	item1.formatToString(data);
	System.out.println(item1.user_count);
	
	for(String id : item1.users_id) {
		System.out.println(id);
	}
	
	data = "3|5B726F3D371FB66CCD5DF1D96AFE8157|5B726F3D371FB66CCD5DF1D96AFE8158|5B726F3D371FB66CCD5DF1D96AFE8159";
	
	UrlItem item2 = new UrlItem();
	item2.formatToString(data);
	
	System.out.println(item1.computerSimilar(item2));
    }
}
