/*
 * Gathers facts about the host and the JVM once, at construction: the Java VM name and version,
 * the OS name and version through the platform MXBean, the CPU name and core counts plus total
 * physical memory through OSHI, JVM heap sizes, and the product release string. When requested, it
 * also fetches a cloud instance type over HTTP. Afterwards the values are plain properties that
 * any setter can overwrite.
 */
package com.rb.nginx.config;

import com.rb.util.core.ReleaseNumber;
import com.rb.util.system.BuildDetails;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;

public class NginxNodeConfig implements Serializable, NginxData{

	private static final long serialVersionUID = 1L;
    private String javaVersion;
    private String osName;
    private String osVersion;
    private String processorName;
    private String processorCores;
    private long ram;
    private long totalMemory;
    private long freeMemory;
    private String serverVersion;
    private String rbVersion;
    /**
     * Stays empty unless the constructor is asked to fetch it.
     */
    private String cloudInstance = "";

    public NginxNodeConfig(boolean getCloudInstance) {
    	initialize(getCloudInstance);
    }
    
	private void initialize(boolean getCloudInstance) {
		// VM name and version joined by one space, both read from standard system properties.
		this.javaVersion = System.getProperty("java.vm.name") + " " + System.getProperty("java.version");
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        this.osName = osBean.getName();
        this.osVersion = osBean.getVersion();
        SystemInfo si = new SystemInfo();
        
        CentralProcessor p = si.getHardware().getProcessor();
        this.processorName = p.getName();
        // Physical count, then logical count in parentheses: four physical cores with eight
        // hardware threads give "4(8)".
        this.processorCores = p.getPhysicalProcessorCount() + "(" + p.getLogicalProcessorCount() + ")";

        HardwareAbstractionLayer hal = si.getHardware();
        
        GlobalMemory memory = hal.getMemory();
        
        // Total physical memory reported by OSHI, as opposed to the JVM heap figures below.
        this.ram = memory.getTotal();                  

        Runtime rt = Runtime.getRuntime();
        // Runtime heap figures are a snapshot at construction: totalMemory is the heap currently
        // reserved by the JVM, and freeMemory is the unused part of it, so neither updates later.
        setTotalMemory(rt.totalMemory());
        setFreeMemory(rt.freeMemory());

        // Same "<release> (<Implementation-Version>)" form that NginxBuild uses.
        rbVersion = ReleaseNumber.getReleaseNumber() + " (" + BuildDetails.getBuildDetailValue("Implementation-Version") + ")";
        
        //Get the cloud instance type from the AWS instance metadata service
        if(getCloudInstance) {
	        // The cloud.metadata.url system property replaces the default URL, and the call blocks
	        // the constructor until ConfigUtil.sendHTTPGet returns.
	        cloudInstance = ConfigUtil.sendHTTPGet(System.getProperty("cloud.metadata.url", "http://169.254.169.254/latest/meta-data/instance-type"), 5000, 5000);
        }
		
	}

	/**
	 * initialize never sets serverVersion, so it stays null until setServerVersion is called.
	 */
	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getProcessorName() {
		return processorName;
	}

	public void setProcessorName(String processorName) {
		this.processorName = processorName;
	}

	public String getProcessorCores() {
		return processorCores;
	}

	public void setProcessorCores(String processorCores) {
		this.processorCores = processorCores;
	}

	public long getRam() {
		return ram;
	}

	public void setRam(long ram) {
		this.ram = ram;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}
	
	public String getRbVersion() {
		return rbVersion;
	}

	public void setRbVersion(String rbVersion) {
		this.rbVersion = rbVersion;
	}

	public String getCloudInstance() {
		return cloudInstance;
	}

	public void setCloudInstance(String cloudInstance) {
		this.cloudInstance = cloudInstance;
	}

	@Override
	public String toString() {
		return "NginxNodeConfig [javaVersion=" + javaVersion + ", osName=" + osName + ", osVersion=" + osVersion
				+ ", processorName=" + processorName + ", processorCores=" + processorCores + ", ram=" + ram
				+ ", totalMemory=" + totalMemory + ", freeMemory=" + freeMemory + ", serverVersion=" + serverVersion
				+ ", rbVersion=" + rbVersion + ", cloudInstance=" + cloudInstance + "]";
	}
}
