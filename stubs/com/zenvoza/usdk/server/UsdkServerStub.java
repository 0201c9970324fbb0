// Stand-in for the USDK server (a sign-in service that can't be had here): it verifies a login that
// carries a uid with a fresh token and refuses one without. It serves the address in usdk.properties.
package com.zenvoza.usdk.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

public class UsdkServerStub {

	public static HttpServer start() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = UsdkServerStub.class.getClassLoader().getResourceAsStream("usdk.properties")) {
			settings.load(in);
		}
		URI address = URI.create(settings.getProperty("usdk.server.url"));
		HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext(address.getPath(), exchange -> {
			String query = exchange.getRequestURI().getQuery();
			boolean hasUid = query != null && query.matches("(.*&)?uid=[^&]+.*");
			String reply = hasUid
					? "{\"success\":true,\"uSdkToken\":\"" + UUID.randomUUID() + "\",\"respMsg\":\"ok\"}"
					: "{\"success\":false,\"respMsg\":\"no uid to verify\"}";
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start();
		System.out.println("USDK server stand-in listening on " + server.getAddress());
	}
}
