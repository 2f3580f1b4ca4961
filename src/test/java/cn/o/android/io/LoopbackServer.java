package cn.o.android.io;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: an HTTP server on a free loopback port that answers every request alike. */
public final class LoopbackServer implements AutoCloseable {

	/** One request as it arrived: method, path and query, headers, and the body as ISO-8859-1 text. */
	public static final class Request {
		public String method, uri, cookie, contentType, body;
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final HttpServer server;

	/** headers: name, value, name, value ... added to every reply */
	public LoopbackServer(final int status, final String contentType, final byte[] body, final String... headers)
			throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			Request r = new Request();
			r.method = ex.getRequestMethod();
			r.uri = ex.getRequestURI().toString();
			r.cookie = ex.getRequestHeaders().getFirst("Cookie");
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			InputStream is = ex.getRequestBody();
			for (int b; (b = is.read()) != -1;)
				in.write(b);
			r.body = new String(in.toByteArray(), "ISO-8859-1");
			requests.add(r);
			ex.getResponseHeaders().set("Content-Type", contentType);
			for (int i = 0; i + 1 < headers.length; i += 2)
				ex.getResponseHeaders().add(headers[i], headers[i + 1]);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
