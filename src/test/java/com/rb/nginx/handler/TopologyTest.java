/*
 * Sends PUT, POST, DELETE and GET to /config/topology and compares conf/upstream.conf,
 * conf/location.conf and conf/topology.json in the test's nginx home as exact text. PUT adds
 * entries to those already stored. POST replaces them, or with cmd=REMOVE_COMPONENTS removes the
 * matching ones. DELETE clears them. Each change rewrites both conf files and sends HUP to the pid
 * in logs/nginx.pid, if there is one. Keep-alive is reset to 20 before each test because it is
 * static state that other tests change.
 */
package com.rb.nginx.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rb.nginx.config.ConfigUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import nginx.clojure.MiniConstants;

import org.junit.Before;
import org.junit.Test;

/**
 * /config/topology requests through ConfigHandler, and the nginx configuration they leave in the nginx home
 */
public class TopologyTest extends HandlerTestSupport {

	/**
	 * One master, PROD1 on two ports and one worker; the two PROD1 entries must end up as two
	 * servers in one upstream.
	 */
	private static final String CLUSTER = "{\"entries\":["
			+ "{\"componentName\":\"MASTER\",\"componentType\":\"MASTER\",\"hostName\":\"127.0.0.1\",\"port\":9001},"
			+ "{\"componentName\":\"PROD1\",\"componentType\":\"PROD\",\"hostName\":\"127.0.0.1\",\"port\":9002},"
			+ "{\"componentName\":\"PROD1\",\"componentType\":\"PROD\",\"hostName\":\"127.0.0.1\",\"port\":9003},"
			+ "{\"componentName\":\"Reports\",\"componentType\":\"WORKER\",\"hostName\":\"127.0.0.1\",\"port\":9004}]}";

	/**
	 * The static-file pattern that location.conf places under MASTER and PROD paths.
	 */
	private static final String STATIC_FILES = "(.+\\.(png|gif|ico|jpg|jpe?g|svg|css|js|map|woff|woff2|ttf))$";

	private final ConfigHandler handler = new ConfigHandler();

	@Before
	public void defaultKeepAlive() {
		ConfigUtil.setKeepAliveConnections(20);
	}

	private JsonNode send(String method, String queryString, String body) throws Exception {
		Object[] answer = handler.invoke(request(method, "/config/topology", queryString, body));
		JsonNode response = json(answer);
		// A statusCode of 0 must come with HTTP 200 and any other code with 500; every call checks
		// this.
		assertEquals(response.get("statusCode").asInt() == 0 ? MiniConstants.NGX_HTTP_OK
				: MiniConstants.NGX_HTTP_INTERNAL_SERVER_ERROR, answer[0]);
		return response;
	}

	private void assertSuccess(String method, String queryString, String body) throws Exception {
		assertEquals("SUCCESS", send(method, queryString, body).get("statusMessage").asText());
	}

	@Test
	public void putWritesUpstreamAndLocationBlocks() throws Exception {
		assertSuccess("put", null, CLUSTER);
		// Upstream names are the lower-cased component names, and keepalive is printed after the
		// first server of each upstream.
		assertEquals("upstream master {\n  server 127.0.0.1:9001;\n  keepalive 20;\n}\n"
				+ "upstream prod1 {\n  server 127.0.0.1:9002;\n  keepalive 20;\n  server 127.0.0.1:9003;\n}\n"
				+ "upstream reports {\n  server 127.0.0.1:9004;\n  keepalive 20;\n}\n", readHomeFile("conf/upstream.conf"));
		assertEquals("location ~ /master/" + STATIC_FILES + " {\n  alias static/$1;\n}\n"
				+ "location /master {\n  proxy_pass http://master;\n}\n"
				+ "location /*.jsp {\n  proxy_pass http://master;\n}\n"
				+ "location ~ /prod1/" + STATIC_FILES + " {\n  alias static/$1;\n}\n"
				+ "location /prod1 {\n  proxy_pass http://prod1;\n}\n"
				+ "location /reports {\n  proxy_pass http://reports;\n}\n", readHomeFile("conf/location.conf"));

		assertSuccess("post", null, worker("Main", 9001).replace("WORKER", "MASTER"));
		assertTrue(readHomeFile("conf/location.conf").contains("location /master {\n  proxy_pass http://main;\n}\n"
				+ "location /*.jsp {\n  proxy_pass http://main;\n}\n"));
	}

	@Test
	public void putAddsPostReplacesOrRemovesAndDeleteClears() throws Exception {
		// An empty pid file makes the reload a logged no-op, so changes succeed with no nginx
		// running.
		assertTrue("the empty pid file nginx -t leaves", new File(home.newFolder("logs"), "nginx.pid").createNewFile());
		assertSuccess("put", null, CLUSTER);
		assertSuccess("put", null, worker("Audit", 9005));
		String upstream = readHomeFile("conf/upstream.conf");
		assertTrue(upstream.contains("upstream reports {") && upstream.contains("upstream audit {\n  server 127.0.0.1:9005;"));

		// "prod1" removes PROD1 on 9002 because names match ignoring case; the Reports entry with
		// port 1 matches nothing, so reports stays.
		assertSuccess("post", "cmd=REMOVE_COMPONENTS", "{\"entries\":["
				+ "{\"componentName\":\"prod1\",\"hostName\":\"127.0.0.1\",\"port\":9002},"
				+ "{\"componentName\":\"Reports\",\"hostName\":\"127.0.0.1\",\"port\":1}]}");
		upstream = readHomeFile("conf/upstream.conf");
		assertTrue(upstream.contains("upstream prod1 {\n  server 127.0.0.1:9003;\n  keepalive 20;\n}"));
		assertTrue(upstream.contains("upstream reports {") && upstream.contains("upstream master {"));

		// A POST without cmd replaces everything, leaving only audit on 9006.
		assertSuccess("post", null, worker("Audit", 9006));
		assertEquals("upstream audit {\n  server 127.0.0.1:9006;\n  keepalive 20;\n}\n", readHomeFile("conf/upstream.conf"));
		assertEquals("location /audit {\n  proxy_pass http://audit;\n}\n", readHomeFile("conf/location.conf"));

		assertSuccess("delete", null, "");
		assertEquals("", readHomeFile("conf/upstream.conf"));
		assertEquals("", readHomeFile("conf/location.conf"));
		// An empty topology is still stored as an empty entries array.
		assertEquals("{\"entries\":[]}", readHomeFile("conf/topology.json"));
	}

	@Test
	public void getChangesNothingOtherMethodsAndBadBodiesFail() throws Exception {
		assertSuccess("put", null, CLUSTER);
		String topology = readHomeFile("conf/topology.json");
		assertSuccess("get", null, "");
		// An unsupported PATCH, a body that is not JSON and an empty body each fail with the same
		// message and an error detail, and the stored topology stays unchanged.
		for (String[] request : new String[][] { { "patch", CLUSTER }, { "put", "not json" }, { "post", "" } }) {
			JsonNode response = send(request[0], null, request[1]);
			assertEquals("Failed to update topology", response.get("statusMessage").asText());
			assertTrue(response.get("errorMessage").asText().length() > 0);
		}
		assertEquals(topology, readHomeFile("conf/topology.json"));
	}

	@Test
	public void changeSendsHupToNginxInPidFile() throws Exception {
		File logs = home.newFolder("logs");
		File hup = new File(logs, "hup");
		// A shell process writes its own pid and renames the file into place, so the file appears
		// only once it holds the whole pid; on HUP it creates the hup file and exits with 0.
		Process nginx = new ProcessBuilder("sh", "-c", "echo $$ > pid; mv pid nginx.pid; trap 'touch hup; exit 0' HUP; "
				+ "while true; do sleep 0.1; done").directory(logs).start();
		try {
			// Polls for up to 50 × 100 ms = 5 s for the pid file to appear.
			for (int i = 0; i < 50 && !new File(logs, "nginx.pid").exists(); i++) {
				Thread.sleep(100);
			}
			assertSuccess("put", null, worker("Audit", 9005));
			// The process exits only through its HUP trap, so its exit within 10 s shows the
			// signal arrived.
			assertTrue(nginx.waitFor(10, TimeUnit.SECONDS));
			assertTrue(hup.exists());
		} finally {
			// Kills the process if it never got the signal.
			nginx.destroy();
		}
	}
}
