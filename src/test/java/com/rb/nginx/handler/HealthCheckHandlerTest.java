/*
 * Checks that a GET to /health answers 200 with this JVM's worker id, uptime and memory figures,
 * and that another method gets a 500 with a fixed message and no error detail.
 */
package com.rb.nginx.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rb.nginx.config.ConfigUtil;

import nginx.clojure.MiniConstants;

import org.junit.Test;

public class HealthCheckHandlerTest extends HandlerTestSupport {

	private final HealthCheckHandler handler = new HealthCheckHandler();

	@Test
	public void getAnswersWorkerHealthOtherMethodsFail() throws Exception {
		Object[] answer = handler.invoke(request("GET", "/health", null, ""));
		assertEquals(MiniConstants.NGX_HTTP_OK, answer[0]);
		JsonNode data = json(answer).get("data");
		assertEquals(ConfigUtil.workerId, data.get("workerId").asText());
		// The heap's ceiling is never below the heap reserved now.
		assertTrue(data.get("maxMemory").asLong() >= data.get("totalMemory").asLong());
		// Uptime is in milliseconds, and the JVM has run for some time by now.
		assertTrue(data.get("uptime").asLong() > 0);

		answer = handler.invoke(request("POST", "/health", null, ""));
		assertEquals(MiniConstants.NGX_HTTP_INTERNAL_SERVER_ERROR, answer[0]);
		assertEquals("Failed during health check", json(answer).get("statusMessage").asText());
		assertTrue("no stack trace for an unauthenticated caller", json(answer).get("errorMessage").isNull());
	}
}
