/*
 * Checks that AuthenticationHandler lets a request through (PHASE_DONE) only with a token that
 * decrypts, under the token.key property, to this request's host name followed by a recent
 * epoch-millis time. The token may come from the T header or the t query parameter. Any other
 * request gets a 401 with a reason. Each test sets the key first and builds its tokens with the
 * same cipher that ConfigUtil.decrypt undoes.
 */
package com.rb.nginx.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rb.nginx.config.ConfigUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nginx.clojure.MiniConstants;
import nginx.clojure.java.Constants;

import org.junit.Before;
import org.junit.Test;

public class AuthenticationHandlerTest extends HandlerTestSupport {

	/**
	 * Hex of a 16-byte AES key, written to the token.key system property before each test.
	 */
	private static final String KEY = "7c3e91a45f0b28d6e1a9c47b30f25d8e";

	private final AuthenticationHandler handler = new AuthenticationHandler();

	@Before
	public void setTokenKey() {
		System.setProperty("token.key", KEY);
	}

	/** Makes a token as the callers do: hex of AES/ECB/PKCS5Padding under the shared key */
	static String token(String plainText) throws Exception {
		// Parses KEY's 32 hex digits, two at a time, into 16 bytes, as ConfigUtil does, which
		// gives an AES-128 key.
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8))) {
			// Writes two lowercase hex digits per byte; Integer.parseInt with radix 16 accepts
			// them when the handler decodes the token.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private Object[] invoke(String tokenHeader, String queryString) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		// The host carries a port, so the handler must match the token's name against
		// "node1.example.com" without ":8080".
		headers.put("Host", "node1.example.com:8080");
		if (tokenHeader != null) {
			headers.put("T", tokenHeader);
		}
		return handler.invoke(request("get", "/config/environment", queryString, headers, ""));
	}

	private void assertRefused(String reason, Object[] answer) throws Exception {
		assertEquals(MiniConstants.NGX_HTTP_UNAUTHORIZED, answer[0]);
		assertEquals(reason, json(answer).get("statusMessage").asText());
	}

	@Test
	public void currentTokenForThisHostPassesInHeaderOrQuery() throws Exception {
		String token = token("node1.example.com" + System.currentTimeMillis());
		assertSame(Constants.PHASE_DONE, invoke(token, null));
		assertSame(Constants.PHASE_DONE, invoke(null, "cmd=x&t=" + token));
	}

	@Test
	public void missingForeignBrokenOrOldTokensAreRefused() throws Exception {
		long now = System.currentTimeMillis();
		assertRefused("Cannot verify internal communications link", invoke(null, "cmd=x"));
		// "0123abcd" is 4 bytes, not a whole 16-byte AES block, so decryption fails, decrypt
		// returns null and the token counts as invalid.
		assertRefused("Invalid internal communications link", invoke(token("node2.example.com" + now), null));
		assertRefused("Invalid internal communications link", invoke("0123abcd", null));
		// Together with the next line, a token 21 minutes old is refused and one 19 minutes old
		// passes, so the allowed age lies between them.
		assertRefused("Link is no longer valid. Please make sure all cluster servers have synchronized system clocks.",
				invoke(token("node1.example.com" + (now - 21 * ConfigUtil.MILLS_IN_MINUTE)), null));
		assertSame(Constants.PHASE_DONE, invoke(token("node1.example.com" + (now - 19 * ConfigUtil.MILLS_IN_MINUTE)), null));

		// The short overload sends no headers, so there is no Host to compare against; the answer
		// is the generic failure, with no error detail.
		Object[] answer = handler.invoke(request("get", "/config/environment", "t=" + token("node1" + now), ""));
		assertRefused("Failed while authenticating the request.", answer);
		assertTrue("no stack trace for a request without Host", json(answer).get("errorMessage").isNull());

		// Without the key property, fromHex gets null and throws inside decrypt, which returns
		// null, so even a well-formed token is refused.
		System.clearProperty("token.key");
		assertRefused("Invalid internal communications link", invoke(token("node1.example.com" + now), null));
	}

}
