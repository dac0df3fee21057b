/*
 * Accepts every feature map, so no instance is ever filtered out.
 */
package com.evrovan.antispam.dayflow.tools;

import java.util.Map;

public class InstanceFilter {

	public boolean accept(Map<String, String> features){
		return true;
	}
}
