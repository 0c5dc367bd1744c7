package com.rb.nginx.config;

import com.github.odiszapc.nginxparser.NgxBlock;
import com.github.odiszapc.nginxparser.NgxConfig;
import com.github.odiszapc.nginxparser.NgxEntry;
import com.github.odiszapc.nginxparser.NgxParam;
import com.github.odiszapc.nginxparser.NgxToken;

import java.util.Iterator;
import java.util.List;

/**
 * Builds one upstream block per component name, gathering every host of that name into it.
 */
public class UpstreamConfig {

	private NgxConfig conf = new NgxConfig();

	/**
	 * Create nginx config using the topology
	 * @param topology
	 * @throws Exception
	 */
	public UpstreamConfig(Topology topology) throws Exception {
		constructUpstreamConfig(topology);
	}
	
	/**
	 * Get the nginx configuration object
	 * @return the nginx configuration
	 */
	public NgxConfig getNginxConfig() {
		return conf;
	}

	/**
	 * Construct nginx config using the topology object
	 * @param topology
	 * @throws Exception
	 */
	public void constructUpstreamConfig(Topology topology) throws Exception {
		if(topology == null) return;
		TopologyEntry[] entries = topology.getEntries();
		if (entries != null && entries.length > 0) {
			// Entries are processed in order, so servers appear in topology order, and the first
			// entry of a name creates the block.
			for (int index = 0; index < entries.length; index++) {
				TopologyEntry topologyEntry = entries[index];
				NgxBlock upstream = getUpstream(topologyEntry.getComponentName());
				if (upstream == null) {
					// If addUpstream skips this entry for an empty name or host, a later entry
					// with the same name creates the block instead.
					addUpstream(topologyEntry.getComponentName(), topologyEntry.getHostName(), topologyEntry.getPort());
				} else {
					addComponentToUpstream(upstream, topologyEntry.getHostName(), topologyEntry.getPort());
				}
			}
		}

	}

	/**
	 * Create a upstream block based on the name, hostName and port
	 * 
	 * @param name
	 * @param hostName
	 * @param port
	 */
	public void addUpstream(String name, String hostName, int port) {
		if (ConfigUtil.isNullOrEmpty(name) || ConfigUtil.isNullOrEmpty(hostName))
			return;

		NgxBlock block = new NgxBlock();

		block.addValue(new NgxToken("upstream")); // Will create "upstream" block
		block.addValue(name.toLowerCase());
		block.addEntry(constructEntry(hostName, port));
		// keepalive is added once, when the block is created; servers merged later are appended
		// after it.
		block.addEntry(constructKeepAliveEntry(ConfigUtil.getKeepAliveConnections()));

		conf.addEntry(block);
	}

	/**
	 * Add a server entry for the given host and port to an existing upstream block
	 * 
	 * @param upstream
	 * @param hostName
	 * @param port
	 * @throws Exception if the upstream is null
	 */
	public void addComponentToUpstream(NgxBlock upstream, String hostName, int port) throws Exception {
		if (upstream != null) {
			upstream.addEntry(constructEntry(hostName, port));
		} else {
			throw new Exception("Upstream should not be null");
		}
	}

	private NgxParam constructEntry(String hostName, int port) {
		NgxParam entry = new NgxParam();
		NgxToken server = new NgxToken("server");		
		// A port of zero or less is omitted, for example ("app1", 8080) gives "server app1:8080"
		// and ("app1", 0) gives "server app1".
		String ipAddressTokenString =  port > 0 ? hostName + ":" + port : hostName;
		NgxToken ipAddressPort = new NgxToken(ipAddressTokenString);
		entry.addValue(server);
		entry.addValue(ipAddressPort);
		return entry;
	}

	private NgxParam constructKeepAliveEntry(int keepAliveConnections) {
		NgxParam entry = new NgxParam();
		entry.addValue(new NgxToken("keepalive"));
		entry.addValue(new NgxToken(String.valueOf(keepAliveConnections)));
		return entry;
	}

	/* Find a specific upstream using a name */
	private NgxBlock getUpstream(String upstreamName) {
		// Only top-level upstream blocks are searched.
		List<NgxEntry> upstreams = conf.findAll(NgxBlock.class, "upstream");
		if (upstreams != null) {
			for (Iterator<NgxEntry> iterator = upstreams.iterator(); iterator.hasNext();) {
				NgxBlock next = (NgxBlock) iterator.next();
				// Case-insensitive, since block names are stored lowercased.
				if (next.getValue().equalsIgnoreCase(upstreamName)) {
					return next;
				}
			}
		}
		return null;
	}

}
