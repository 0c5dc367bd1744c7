package com.rb.nginx.config;

import com.github.odiszapc.nginxparser.NgxBlock;
import com.github.odiszapc.nginxparser.NgxConfig;
import com.github.odiszapc.nginxparser.NgxEntry;
import com.github.odiszapc.nginxparser.NgxParam;
import com.github.odiszapc.nginxparser.NgxToken;

import java.util.Collection;
import java.util.Iterator;

public class LocationConfig {

	/**
	 * Every block added by this instance lands here and nothing clears it, so a second call to
	 * constructLocationConfig appends a second set of blocks.
	 */
	NgxConfig conf = new NgxConfig();

	/**
	 * Create nginx config using the upstream and topology
	 * @param upstreamConfig
	 * @param topology
	 * @throws Exception 
	 */
	public LocationConfig(NgxConfig upstreamConfig, Topology topology) throws Exception {
		constructLocationConfig(upstreamConfig, topology);
		
	}
	
	public void constructLocationConfig(NgxConfig upstreamConfig, Topology topology) throws Exception {
		
		Collection<NgxEntry> entries = upstreamConfig.getEntries();
		Iterator<NgxEntry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			// Expects every top-level entry of upstreamConfig to be a block, such as the upstream
			// blocks UpstreamConfig builds; an entry of any other type throws ClassCastException
			// here.
			NgxBlock upstreamBlock = (NgxBlock) iterator.next();
			String upstreamName = upstreamBlock.getValue();
			// Null when no topology entry has this name; null fails both type checks below, so
			// such an upstream gets only the plain location in the else branch.
			String compType = getComponentType(topology, upstreamName);
			if("MASTER".equalsIgnoreCase(compType) ||
					"PROD".equalsIgnoreCase(compType)) {
				// For upstream "Prod1" this adds location "~ /prod1/(.+\.(png|...|ttf))$" with
				// alias static/$1, where $1 is the first capture, so /prod1/img/logo.png is served
				// from static/img/logo.png.
				addStaticLocationBlock(upstreamName, "(.+\\.(png|gif|ico|jpg|jpe?g|svg|css|js|map|woff|woff2|ttf))$", "static/$1");				
			}
			if("MASTER".equalsIgnoreCase(compType)) {
				addLocationBlock("MASTER", upstreamName);
				addLocationBlock("*.jsp", upstreamName);
			} else {
				addLocationBlock(upstreamName, upstreamName);
			}
		}
	}

	/**
	 * Get the nginx configuration object
	 * @return the nginx configuration
	 */
	public NgxConfig getNginxConfig() {
		return conf;
	}
	
	
	/**
	 * Add location block to the nginx config object
	 * @param locationName
	 * @param upstreamName
	 */
	public void addLocationBlock(String locationName, String upstreamName) {
		// A null or empty name or upstream adds nothing and leaves conf unchanged.
		if(ConfigUtil.isNullOrEmpty(locationName) || ConfigUtil.isNullOrEmpty(upstreamName)) {
			return;
		}
		NgxBlock block = new NgxBlock();
		
		block.addValue(new NgxToken("location"));
		block.addValue("/" + locationName.toLowerCase());		
		block.addEntry(constructEntry(upstreamName.toLowerCase()));
		
		conf.addEntry(block);
	}
	
	/**
	 * Add a regex location block serving static files to the nginx config object
	 * @param locationName
	 * @param regExp
	 * @param folderName
	 */
	public void addStaticLocationBlock(String locationName, String regExp, String folderName) {
		// folderName is not checked, so only locationName and regExp decide whether a block is
		// added.
		if(ConfigUtil.isNullOrEmpty(locationName) || ConfigUtil.isNullOrEmpty(regExp)) {
			return;
		}
		StringBuilder buff = new StringBuilder("~");		
		buff.append(" ").append("/").append(locationName.toLowerCase()).append("/").append(regExp);

		NgxBlock block = new NgxBlock();
		
		block.addValue(new NgxToken("location"));
		block.addValue(buff.toString());
		block.addEntry(constructStaticEntry(folderName));
		
		conf.addEntry(block);
	}

	
	/**
	 * @param upstreamName
	 * @return the proxy_pass entry
	 */
	private NgxParam constructEntry(String upstreamName) {
		NgxParam entry = new NgxParam();
		NgxToken proxyPass = new NgxToken("proxy_pass");
		// The scheme of every proxy_pass follows ConfigUtil.isSecureServer() at the time each
		// block is built.
		String httpScheme = ConfigUtil.isSecureServer() ? "https://" : "http://";
		NgxToken uri = new NgxToken(httpScheme + upstreamName);

		entry.addValue(proxyPass);
		entry.addValue(uri);
		return entry;
	}
	
	/**
	 * @param folderName
	 * @return the alias entry
	 */
	private NgxParam constructStaticEntry(String folderName) {
		NgxParam entry = new NgxParam();
		NgxToken alias = new NgxToken("alias");
		NgxToken folder = new NgxToken(folderName);
				
		entry.addValue(alias);
		entry.addValue(folder);
		return entry;
	}
	
	/**
	 * Returns the type of the first entry whose name matches case-insensitively, or null when none
	 * matches.
	 */
	private String getComponentType(Topology topology, String compName) {
		TopologyEntry[] entries = topology.getEntries();
		if(entries != null && entries.length > 0) {
			for (TopologyEntry entry : entries) {
				if(entry.getComponentName().equalsIgnoreCase(compName)) {
					return entry.getComponentType();
				}
			}
		}
		return null;
		
	}


}
