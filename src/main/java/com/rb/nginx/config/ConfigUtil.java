package com.rb.nginx.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.odiszapc.nginxparser.NgxConfig;
import com.github.odiszapc.nginxparser.NgxDumper;
import com.rb.util.core.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Shared state and helpers of the handlers: settings, nginx files, tokens and the topology.
 */
public class ConfigUtil {

	static final Logger logger = Logger.getLogger(ConfigUtil.class);
	/**
	 * Shared by every caller in this JVM; Jackson's ObjectMapper may be used from several threads
	 * once it is set up.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * 60 × 1000 milliseconds; tests age tokens by multiples of it.
	 */
	public static final long MILLS_IN_MINUTE = 60000L;

	/** The process id of this nginx worker, whose JVM runs the handlers */
	public static String workerId = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

	/** System property holding the 128-bit AES key of the internal communications token, in hex */
	private static final String TOKEN_KEY = "token.key";

	private static final String[] NGINX_DIRS = { "conf", "lib", "logs" };

	/**
	 * Static, so both outlive a request and are shared by every handler in this JVM; they start as
	 * false and 0 until the setters run.
	 */
	private static boolean secureServer;
	private static int keepAliveConnections;

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isSecureServer() {
		return secureServer;
	}

	/**
	 * @param isSecureServer
	 * @return true when the value changed
	 */
	public static boolean setSecureServer(boolean isSecureServer) {
		boolean isChanged = secureServer != isSecureServer;
		secureServer = isSecureServer;
		return isChanged;
	}

	public static int getKeepAliveConnections() {
		return keepAliveConnections;
	}

	public static void setKeepAliveConnections(int connections) {
		keepAliveConnections = connections;
	}

	/**
	 * @return the nginx home: the system property nginx.home, else the working directory
	 */
	private static File getNginxHome() {
		// Read on every call, so a changed nginx.home takes effect at once, which the tests rely
		// on.
		return new File(System.getProperty("nginx.home", System.getProperty("user.dir")));
	}

	private static List<File> listFiles(String dirName) {
		List<File> list = new ArrayList<File>();
		// listFiles gives null when the folder is missing or is not a folder, and that yields an
		// empty list; subfolders are skipped.
		File[] files = new File(getNginxHome(), dirName).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					list.add(file);
				}
			}
		}
		return list;
	}

	/**
	 * @param dirName a folder of the nginx home
	 * @return its regular files
	 */
	public static List<NginxFile> getAllFiles(String dirName) {
		List<NginxFile> nginxFiles = new ArrayList<NginxFile>();
		for (File file : listFiles(dirName)) {
			nginxFiles.add(new NginxFile(file));
		}
		return nginxFiles;
	}

	/**
	 * @param fileName
	 * @return the file of that name in the conf, lib or logs folder, or null if there is none
	 */
	public static File getFile(String fileName) {
		// Folders are searched in the order conf, lib, logs, so a name found in two of them gives
		// the conf one. Only names of files directly inside match, so a name with a path such as
		// ../x gives null.
		for (String dirName : NGINX_DIRS) {
			for (File file : listFiles(dirName)) {
				if (file.getName().equals(fileName)) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * @return the body of the GET answer, or "" if the call fails
	 */
	public static String sendHTTPGet(String url, int connectTimeout, int readTimeout) {
		try {
			// Timeouts are in milliseconds, and 0 waits forever. A status of 400 or more makes
			// getInputStream throw, which also gives "".
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			try (InputStream is = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = is.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				// Decoded as UTF-8 whatever charset the answer names.
				return new String(body.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			logger.error("[" + workerId + "] HTTP GET " + url + " failed: " + e);
			return "";
		}
	}

	private static byte[] fromHex(String hex) {
		// Two hex digits make one byte, e.g. "0a1f" gives {0x0a, 0x1f}. An odd last digit is
		// dropped, and a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * @param token hex of "<server name><epoch millis>" encrypted with AES/ECB/PKCS5Padding under the key in TOKEN_KEY
	 * @return the plain text, or null if the token does not decrypt
	 */
	public static String decrypt(String token) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// An unset key makes fromHex throw on null, so every token then gives null. 32 hex
			// digits give a 16-byte AES-128 key; a length AES rejects also ends in null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(System.getProperty(TOKEN_KEY)), "AES"));
			// A wrong key or an altered token almost always fails the padding check and gives
			// null; callers cannot tell the causes apart.
			return new String(cipher.doFinal(fromHex(token)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static File getConfFile(String fileName) {
		return new File(new File(getNginxHome(), "conf"), fileName);
	}

	/**
	 * The topology lasts in conf/topology.json, as every nginx worker has its own JVM
	 * @return the stored topology entries
	 */
	private static List<TopologyEntry> readTopologyEntries() throws IOException {
		File file = getConfFile("topology.json");
		List<TopologyEntry> entries = new ArrayList<TopologyEntry>();
		// No file yet means no entries, so the first add starts from empty.
		if (file.exists()) {
			// Copied into an ArrayList because Arrays.asList is fixed-size and deleteTopology
			// removes from the result.
			entries.addAll(Arrays.asList(mapper.readValue(file, Topology.class).getEntries()));
		}
		return entries;
	}

	/**
	 * Appends without checking for duplicates, so adding a stored entry again keeps both.
	 * synchronized orders only the threads of this JVM, not other workers writing the same file.
	 */
	public static synchronized void addTopology(Topology topology) throws Exception {
		List<TopologyEntry> entries = readTopologyEntries();
		entries.addAll(Arrays.asList(topology.getEntries()));
		saveTopology(entries);
	}

	/**
	 * Replaces every stored entry with the given ones.
	 */
	public static synchronized void updateTopology(Topology topology) throws Exception {
		saveTopology(Arrays.asList(topology.getEntries()));
	}

	/**
	 * An entry goes when its component name matches ignoring case and its host (null matching
	 * null) and port match exactly; the type is not compared. Every match goes, duplicates too,
	 * and a removal that matches nothing is no error.
	 */
	public static synchronized void deleteTopology(Topology topology) throws Exception {
		List<TopologyEntry> entries = readTopologyEntries();
		for (TopologyEntry removed : topology.getEntries()) {
			for (Iterator<TopologyEntry> iterator = entries.iterator(); iterator.hasNext();) {
				TopologyEntry entry = iterator.next();
				if (entry.getComponentName().equalsIgnoreCase(removed.getComponentName())
						&& CommonUtil.equals(entry.getHostName(), removed.getHostName()) && entry.getPort() == removed.getPort()) {
					iterator.remove();
				}
			}
		}
		saveTopology(entries);
	}

	public static synchronized void clearTopology() throws Exception {
		saveTopology(new ArrayList<TopologyEntry>());
	}

	/**
	 * Stores the topology, writes conf/upstream.conf and conf/location.conf from it and reloads nginx
	 */
	private static void saveTopology(List<TopologyEntry> entries) throws Exception {
		Topology topology = new Topology();
		topology.setEntries(entries.toArray(new TopologyEntry[0]));
		// A fresh home may lack conf, and FileOutputStream does not create folders.
		new File(getNginxHome(), "conf").mkdirs();
		// topology.json is written first, so if a later write or the reload fails it already holds
		// the new entries.
		mapper.writeValue(getConfFile("topology.json"), topology);

		UpstreamConfig upstreamConfig = new UpstreamConfig(topology);
		// Built from the upstream config, so that one must be built first.
		LocationConfig locationConfig = new LocationConfig(upstreamConfig.getNginxConfig(), topology);
		writeConfig(upstreamConfig.getNginxConfig(), getConfFile("upstream.conf"));
		writeConfig(locationConfig.getNginxConfig(), getConfFile("location.conf"));
		reloadNginx();
	}

	private static void writeConfig(NgxConfig config, File file) throws IOException {
		try (OutputStream os = new FileOutputStream(file)) {
			new NgxDumper(config).dump(os);
		}
	}

	/**
	 * Sends HUP, nginx's reload signal, to the pid in logs/nginx.pid
	 */
	private static void reloadNginx() throws Exception {
		File pidFile = new File(new File(getNginxHome(), "logs"), "nginx.pid");
		// A missing or empty pid file, as nginx -t leaves, skips the reload without error.
		if (!pidFile.exists() || pidFile.length() == 0) {
			logger.info("[" + workerId + "] No pid in " + pidFile + ": there is no nginx to reload");
			return;
		}
		String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
		// waitFor blocks until kill exits. A nonzero exit, as for a pid with no process, throws
		// after the files are already written.
		if (new ProcessBuilder("kill", "-HUP", pid).inheritIO().start().waitFor() != 0) {
			throw new Exception("Failed to reload nginx with pid " + pid);
		}
		logger.info("[" + workerId + "] Reloaded nginx with pid " + pid);
	}
}
