/*
 * Stand-in for nginx with the nginx-clojure module: serves HTTP on 127.0.0.1 at the port given as the argument and
 * hands each request to the handlers as an nginx.conf wiring them would. /config/ goes through
 * AuthenticationHandler (access phase) to ConfigHandler, /health to HealthCheckHandler. ConfigHandler is configured
 * once from the system properties is.secure.server and keep.alive.connections.
 */
package nginx.clojure;

import com.rb.nginx.handler.AuthenticationHandler;
import com.rb.nginx.handler.ConfigHandler;
import com.rb.nginx.handler.HealthCheckHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nginx.clojure.java.Constants;
import nginx.clojure.java.NginxJavaRequest;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class StandInServer {

	public static final String VERSION = "stand-in-1.0";
	private static final Logger logger = Logger.getLogger(StandInServer.class);

	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		final AuthenticationHandler authenticationHandler = new AuthenticationHandler();
		final ConfigHandler configHandler = new ConfigHandler();
		final HealthCheckHandler healthCheckHandler = new HealthCheckHandler();

		Map<String, String> properties = new HashMap<String, String>();
		for (String name : new String[] { "is.secure.server", "keep.alive.connections" }) {
			if (System.getProperty(name) != null) {
				properties.put(name, System.getProperty(name));
			}
		}
		configHandler.config(properties);

		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/config/", exchange -> {
			NginxJavaRequest request = toRequest(exchange);
			Object[] answer = authenticationHandler.invoke(request);
			send(exchange, answer == Constants.PHASE_DONE ? configHandler.invoke(request) : answer);
		});
		server.createContext("/health", exchange -> send(exchange, healthCheckHandler.invoke(toRequest(exchange))));
		server.start();
		logger.info("Listening on " + server.getAddress());
	}

	private static NginxJavaRequest toRequest(HttpExchange exchange) {
		Map<String, String> headers = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			headers.put(header.getKey(), header.getValue().get(0));
		}
		// Only the nginx_version variable is given, so getVariable answers null for any other name
		// here, unlike nginx, where variables such as remote_addr have values.
		return new NginxJavaRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), headers, exchange.getRequestBody(),
				Collections.singletonMap("nginx_version", VERSION));
	}

	private static void send(HttpExchange exchange, Object[] answer) throws IOException {
		for (Map.Entry<?, ?> header : ((Map<?, ?>) answer[1]).entrySet()) {
			exchange.getResponseHeaders().add(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
		}
		// Only a File body is sent as its bytes. Any other body is sent as its String.valueOf
		// text, so an InputStream body, which nginx-clojure would stream, comes out here as the
		// stream's toString.
		byte[] body = answer[2] instanceof File ? Files.readAllBytes(((File) answer[2]).toPath())
				: String.valueOf(answer[2]).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders((Integer) answer[0], body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
