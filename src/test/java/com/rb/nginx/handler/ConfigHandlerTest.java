/*
 * Drives ConfigHandler's environment, files, systemcheck and topology requests against a temporary
 * nginx home and checks the JSON answers. The environment test starts a local HTTP server that the
 * cloud.metadata.url property points to. The topology test checks that settings passed to config()
 * show up in the written upstream and location files.
 */
package com.rb.nginx.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rb.nginx.config.ConfigUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import nginx.clojure.MiniConstants;

import org.junit.Test;

public class ConfigHandlerTest extends HandlerTestSupport {

	private final ConfigHandler handler = new ConfigHandler();

	private Object[] get(String uri, String queryString) throws Exception {
		return handler.invoke(request("get", uri, queryString, ""));
	}

	@Test
	public void environmentReportsNodeAndCloudInstance() throws Exception {
		// Port 0 lets the system pick a free port on loopback; a backlog of 0 means the system
		// default.
		HttpServer metadata = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		metadata.createContext("/", exchange -> {
			byte[] body = "m5.large".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		metadata.start();
		// The handler is expected to query this URL only when the request asks for
		// getCloudInstance=true.
		System.setProperty("cloud.metadata.url", "http://127.0.0.1:" + metadata.getAddress().getPort() + "/type");
		try {
			Object[] answer = get("/config/environment", null);
			assertEquals(MiniConstants.NGX_HTTP_OK, answer[0]);
			JsonNode data = json(answer).get("data");
			assertEquals(NGINX_VERSION, data.get("serverVersion").asText());
			// The reported javaVersion has text before the version number, so everything up to the
			// last space is stripped before comparing.
			assertEquals(System.getProperty("java.version"), data.get("javaVersion").asText().replaceAll(".* ", ""));
			assertTrue(data.get("ram").asLong() > 0);
			// Without getCloudInstance, cloudInstance is empty even though the metadata server is
			// running.
			assertEquals("", data.get("cloudInstance").asText());

			data = json(get("/config/environment", "getCloudInstance=true")).get("data");
			assertEquals("m5.large", data.get("cloudInstance").asText());
		} finally {
			// Stopping the server and clearing the property keeps later tests from reaching a
			// closed port.
			metadata.stop(0);
			System.clearProperty("cloud.metadata.url");
		}
	}

	@Test
	public void filesAreListedAndFetchedFromConfLibAndLogs() throws Exception {
		File logs = home.newFolder("logs");
		Files.write(new File(logs, "error.log").toPath(), "started\n".getBytes(StandardCharsets.UTF_8));
		home.newFolder("conf");

		JsonNode files = json(get("/config/files", "cmd=getAllFiles&dirName=logs")).get("data").get("files");
		assertEquals(1, files.size());
		assertEquals("error.log", files.get(0).get("fileName").asText());
		// "started\n" is 8 bytes in UTF-8.
		assertEquals(8, files.get(0).get("fileSize").asLong());
		assertEquals(0, json(get("/config/files", "cmd=getAllFiles&dirName=conf")).get("data").get("files").size());

		Object[] answer = get("/config/files", "cmd=getFile&fileName=error.log");
		assertEquals(MiniConstants.NGX_HTTP_OK, answer[0]);
		// getFile answers with the File itself in answer[2], not a JSON string, under a text/plain
		// content type.
		assertEquals("text/plain; charset=UTF-8", ((Map<?, ?>) answer[1]).get("content-type"));
		assertEquals("started\n", new String(Files.readAllBytes(((File) answer[2]).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void badFileRequestsAnswerErrors() throws Exception {
		home.newFolder("logs");
		// Places a file in the home root, outside conf, lib and logs; ConfigUtil.getFile matches
		// exact names inside those folders only, so "../secret.txt" is never found.
		Files.write(new File(home.getRoot(), "secret.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

		JsonNode response = json(get("/config/files", "cmd=getAllFiles&dirName=etc"));
		// An unknown folder name comes back as statusCode 1 in the JSON.
		assertEquals(1, response.get("statusCode").asInt());
		assertEquals("Invalid directory name", response.get("statusMessage").asText());
		// A missing file, a missing fileName and a path that leaves the folders all get the same
		// not-found message.
		for (String query : new String[] { "cmd=getFile&fileName=missing.log", "cmd=getFile",
				"cmd=getFile&fileName=../secret.txt" }) {
			assertEquals("<ERROR>File Not found</ERROR>", json(get("/config/files", query)).get("statusMessage").asText());
		}
		// An unknown cmd is answered with HTTP 500.
		Object[] answer = get("/config/files", "cmd=deleteFile&fileName=a");
		assertEquals(MiniConstants.NGX_HTTP_INTERNAL_SERVER_ERROR, answer[0]);
		assertEquals("Failed to get File details", json(answer).get("statusMessage").asText());

		answer = get("/config/other", null);
		assertEquals(MiniConstants.NGX_HTTP_INTERNAL_SERVER_ERROR, answer[0]);
		assertEquals("Request /config/other is not supported", json(answer).get("statusMessage").asText());
	}

	@Test
	public void systemCheckReportsBuildFromJarManifest() throws Exception {
		Package jar = ConfigUtil.class.getPackage();
		// Manifest versions exist only when the classes are loaded from a jar, so this test fails
		// when run from a classes folder.
		assertNotNull("the tests run on the packaged jar", jar.getImplementationVersion());
		// Build details read "<specification version> (<implementation version>)".
		assertEquals(jar.getSpecificationVersion() + " (" + jar.getImplementationVersion() + ")",
				json(get("/config/systemcheck", null)).get("data").get("buildDetails").asText());
	}

	@Test
	public void configSetsSchemeAndKeepAliveOfWrittenConfig() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("is.secure.server", "true");
		properties.put("keep.alive.connections", "32");
		// config() reads is.secure.server and keep.alive.connections; here they should give
		// "keepalive 32;" and an https proxy_pass.
		handler.config(properties);
		try {
			handler.invoke(request("put", "/config/topology", null, worker("Reports", 9004)));
			assertTrue(readHomeFile("conf/upstream.conf").contains("keepalive 32;"));
			assertTrue(readHomeFile("conf/location.conf").contains("proxy_pass https://reports;"));

			// Setting keep-alive to 0 first means the following config() with no properties must
			// itself restore 20, rather than leaving the old value in place.
			ConfigUtil.setKeepAliveConnections(0);
			handler.config(new HashMap<String, String>());
			handler.invoke(request("post", "/config/topology", null, worker("Reports", 9004)));
			assertTrue(readHomeFile("conf/upstream.conf").contains("keepalive 20;"));
			assertTrue(readHomeFile("conf/location.conf").contains("proxy_pass http://reports;"));
		} finally {
			// The secure flag is static and shared by every test in the JVM, so it is reset here,
			// or later tests would expect http and get https.
			ConfigUtil.setSecureServer(false);
		}
	}
}
