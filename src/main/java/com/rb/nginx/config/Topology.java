package com.rb.nginx.config;

import java.io.Serializable;
import java.util.Arrays;

public class Topology implements Serializable{

	private static final long serialVersionUID = 1L;

	private TopologyEntry[] entries;

	/**
	 * @return the topology entries, or an empty array if none are set
	 */
	public TopologyEntry[] getEntries() {
		// Callers never get null; the field itself may still be null, and toString then prints
		// "null".
		if(entries == null) {
			return new TopologyEntry[0];
		}
		return entries;
	}

	public void setEntries(TopologyEntry[] entries) {
		this.entries = entries;
	}

	@Override
	public String toString() {
		return "Topology [entries=" + Arrays.toString(entries) + "]";
	}
	
}
