/*
 * Gives each handler test a fresh temporary folder as its nginx home, set through the nginx.home
 * property that ConfigUtil reads on every file access. It also builds NginxJavaRequest objects the
 * way the runner does, makes one-worker topology bodies, and parses JSON answers.
 */
package com.rb.nginx.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import nginx.clojure.java.NginxJavaRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Builds requests as the runner does, in an nginx home of the test's own.
 */
public abstract class HandlerTestSupport {

	/**
	 * Passed as the nginx_version variable; ConfigHandlerTest expects it back as serverVersion.
	 */
	static final String NGINX_VERSION = "test-nginx";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Runs before each test, once the rule has made the folder. ConfigUtil resolves the home on
	 * each call, so the new value takes effect at once.
	 */
	@Before
	public void setNginxHome() {
		System.setProperty("nginx.home", home.getRoot().getPath());
	}

	static NginxJavaRequest request(String method, String uri, String queryString, Map<String, String> headers,
			String body) {
		// The variables map holds only nginx_version.
		return new NginxJavaRequest(method, uri, queryString, headers,
				new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
				Collections.singletonMap("nginx_version", NGINX_VERSION));
	}

	static NginxJavaRequest request(String method, String uri, String queryString, String body) {
		return request(method, uri, queryString, Collections.<String, String> emptyMap(), body);
	}

	/** A topology of one WORKER component on 127.0.0.1, as a request body */
	static String worker(String name, int port) {
		return "{\"entries\":[{\"componentName\":\"" + name + "\",\"componentType\":\"WORKER\",\"hostName\":\"127.0.0.1\","
				+ "\"port\":" + port + "}]}";
	}

	static JsonNode json(Object[] answer) throws IOException {
		// Expects answer[2] to be a JSON string; the cast fails for answers whose body is a File,
		// such as getFile.
		return new ObjectMapper().readTree((String) answer[2]);
	}

	String readHomeFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(home.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}
}
