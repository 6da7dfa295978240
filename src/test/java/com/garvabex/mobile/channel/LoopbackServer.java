package com.garvabex.mobile.channel;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * A back end on 127.0.0.1 for the tests: records every request and answers
 * each with the status and reply set last.
 */
class LoopbackServer implements AutoCloseable {

	/**
	 * The body is decoded as ISO-8859-1, so each byte maps to one char. Binary multipart data
	 * therefore survives and length() equals the byte count.
	 */
	static class Request {
		String method;
		String path;
		String query;
		Headers headers;
		String body;
	}

	/**
	 * The handler thread adds to this list while the test thread reads it, hence the copy-on-write
	 * list.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/**
	 * Both fields are volatile, so values set by the test thread are seen by the server thread.
	 * Each request reads them, so a change affects only later requests.
	 */
	volatile int status = 200;
	volatile String reply = "{}";
	private final HttpServer server;

	LoopbackServer() throws IOException {
		// Port 0 lets the system choose a free port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().getPath();
			// The raw query keeps its percent-encoding; params() decodes it.
			request.query = exchange.getRequestURI().getRawQuery();
			request.headers = exchange.getRequestHeaders();
			request.body = new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.ISO_8859_1);
			requests.add(request);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// An empty reply gives length 0, which HttpServer treats as a chunked response with no
			// body bytes.
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Waits for the count-th request and returns it.
	 */
	Request await(int count) {
		// count is 1-based: await(2) waits until at least two requests have arrived and returns
		// index 1. Repeated calls return the same request.
		until(() -> requests.size() >= count);
		return requests.get(count - 1);
	}

	/**
	 * Runs the main looper, where loopj posts its callbacks, until done.
	 */
	static void until(BooleanSupplier done) {
		// Up to 500 rounds of a looper idle plus 10 ms sleep, roughly five seconds in all.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The condition is checked once more, so a timeout fails the test with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Decodes a query or form body: name=value pairs joined by one or more &.
	 */
	static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		// Pieces without '=' or with an empty name are skipped, including those from "&&". A
		// repeated name keeps the last value. Only values are URL-decoded, which also turns '+'
		// into a space.
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(pair.substring(0, equals),
						URLDecoder.decode(pair.substring(equals + 1), "utf-8"));
			}
		}
		return params;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once and frees its port.
		server.stop(0);
	}
}
