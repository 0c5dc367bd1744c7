/*
 * Describes one component instance in the cluster topology: its name, its type, and the host and
 * port it listens on. ConfigUtil stores arrays of these in conf/topology.json. It removes an entry
 * only when the name (ignoring case), the host and the port all match.
 */
package com.rb.nginx.config;

import java.io.Serializable;

public class TopologyEntry implements Serializable {

	private static final long serialVersionUID = 6318940237815573468L;
	private String componentName;
	private String componentType;
	private String hostName;
	/**
	 * A primitive, so it reads as 0 when never set.
	 */
	private int port;

	public String getComponentName() {
		return componentName;
	}
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	public String getComponentType() {
		return componentType;
	}
	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return "TopologyEntry [componentName=" + componentName + ", componentType=" + componentType + ", hostName="
				+ hostName + ", port=" + port + "]";
	}
}
