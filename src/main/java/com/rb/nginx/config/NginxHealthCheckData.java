/*
 * Captures a snapshot of the answering worker: its process id, JVM uptime and heap figures. All of
 * them are read once, in the constructor, so an answer shows the moment the object was built
 * rather than the moment it is sent. The setters overwrite that snapshot.
 */
package com.rb.nginx.config;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

/**
 * Health of the nginx worker that answers, read when it is built.
 */
public class NginxHealthCheckData implements NginxData, Serializable {

	private static final long serialVersionUID = -1630517846257914170L;
	private String workerId;
	private long uptime;
	private long freeMemory;
	private long totalMemory;
	private long maxMemory;

	/**
	 * Runtime figures are in bytes: totalMemory is the heap reserved now, freeMemory is the unused
	 * part of it, and maxMemory is the most the heap may grow to. So maxMemory is at least
	 * totalMemory, which HealthCheckHandlerTest checks.
	 */
	public NginxHealthCheckData() {
		Runtime rt = Runtime.getRuntime();
		workerId = ConfigUtil.workerId;
		// Milliseconds since this JVM started.
		uptime = ManagementFactory.getRuntimeMXBean().getUptime();
		freeMemory = rt.freeMemory();
		totalMemory = rt.totalMemory();
		maxMemory = rt.maxMemory();
	}

	public String getWorkerId() {
		return workerId;
	}
	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
	public long getUptime() {
		return uptime;
	}
	public void setUptime(long uptime) {
		this.uptime = uptime;
	}
	public long getFreeMemory() {
		return freeMemory;
	}
	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}
	public long getTotalMemory() {
		return totalMemory;
	}
	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}
	public long getMaxMemory() {
		return maxMemory;
	}
	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	@Override
	public String toString() {
		return "NginxHealthCheckData [workerId=" + workerId + ", uptime=" + uptime + ", freeMemory=" + freeMemory
				+ ", totalMemory=" + totalMemory + ", maxMemory=" + maxMemory + "]";
	}
}
