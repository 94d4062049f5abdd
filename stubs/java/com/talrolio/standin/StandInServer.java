// Stand-in for the app's servers (their hosts are placeholders that can't be reached here): one
// small HTTP server on 127.0.0.1. Set as the JVM's HTTP proxy it gets every request the app makes,
// whatever host the URL names, and answers from the services routed to it by path, or else from
// the files of the folder it is given.
package com.talrolio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

	/** One request as a service sees it. */
	public static class Request {
		public String method;
		/** The path, without the host and query. */
		public String path;
		/** The raw query, or "". */
		public String query;
		public String host;
		public Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body;

		public String bodyText() {
			try {
				return new String(body, "UTF-8");
			} catch (IOException e) {
				return "";
			}
		}
	}

	/** An answer: status, type and bytes (or a stream of a given length, sent as it comes). */
	public static class Response {
		public int status;
		public String contentType;
		public byte[] body;
		public InputStream stream;
		public long length;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public Response(int status, String contentType, InputStream stream, long length) {
			this(status, contentType, new byte[0]);
			this.stream = stream;
			this.length = length;
		}

		public static Response text(int status, String contentType, String text) {
			try {
				return new Response(status, contentType, text.getBytes("UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public static Response json(String json) {
			return text(200, "application/json; charset=utf-8", json);
		}
	}

	/** A service: answers the requests whose path starts with its prefix. */
	public interface Service {
		Response handle(Request request) throws IOException;
	}

	private final File root;
	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private HttpServer server;

	/** Serves the files under root (by the request's path) where no service answers. */
	public StandInServer(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	/** Routes the paths that start with prefix to the service; the longest prefix wins. */
	public synchronized StandInServer route(String prefix, Service service) {
		services.put(prefix, service);
		return this;
	}

	public StandInServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::exchange);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy at this server, so every http:// URL comes here. */
	public StandInServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return this;
	}

	public void stop() {
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		server.stop(0);
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = new Request();
			URI uri = exchange.getRequestURI();
			request.method = exchange.getRequestMethod();
			request.path = uri.getRawPath();
			request.query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			request.host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			for (String name : exchange.getRequestHeaders().keySet())
				request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
			request.body = readAll(exchange.getRequestBody());
			Service service = find(request.path);
			response = service != null ? service.handle(request) : file(request);
		} catch (Exception e) {
			response = Response.text(500, "text/plain", String.valueOf(e));
		}
		if (response.contentType != null)
			exchange.getResponseHeaders().set("Content-Type", response.contentType);
		OutputStream out;
		if (response.stream != null) {
			exchange.sendResponseHeaders(response.status, response.length);
			out = exchange.getResponseBody();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = response.stream.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				out.flush();
			}
			response.stream.close();
		} else {
			exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			out = exchange.getResponseBody();
			out.write(response.body);
		}
		out.close();
	}

	private synchronized Service find(String path) {
		String best = null;
		for (String prefix : services.keySet())
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		return best == null ? null : services.get(best);
	}

	private Response file(Request request) throws IOException {
		File file = new File(root, request.path);
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile())
			return Response.text(404, "text/plain", "not found");
		return new Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			data.write(buffer, 0, count);
		return data.toByteArray();
	}
}
