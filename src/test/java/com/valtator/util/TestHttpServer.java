/*
 * Serves a set reply on a free local port and records the last request, so client tests can change
 * the reply and then check the method, query, body and Cookie header they sent; hits counts
 * requests.
 */
package com.valtator.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * A JDK HttpServer on 127.0.0.1 that records the last request it got and sends the reply set
 * in its fields.
 */
public class TestHttpServer implements AutoCloseable {
	public int status = 200;
	public String contentType;
	public String contentEncoding;
	public byte[] reply;
	public String method, query, body, cookie;
	public int hits;
	private final HttpServer server;

	public TestHttpServer(String contentType, String reply) throws IOException {
		this.contentType = contentType;
		this.reply = reply.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits++;
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			cookie = ex.getRequestHeaders().getFirst("Cookie");
			// Fields are read on every request, so a test may change the status, type, encoding or
			// reply between calls.
			ex.getResponseHeaders().set("Content-Type", this.contentType);
			if (contentEncoding != null)
				ex.getResponseHeaders().set("Content-Encoding", contentEncoding);
			// A length of -1 tells HttpServer that no body follows, so an empty reply sends no
			// body.
			ex.sendResponseHeaders(status, this.reply.length == 0 ? -1 : this.reply.length);
			ex.getResponseBody().write(this.reply);
			ex.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void close() {
		server.stop(0);
	}
}
