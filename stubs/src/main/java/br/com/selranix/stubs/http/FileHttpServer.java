// Stand-in for the outside HTTP servers the SDK downloads from (a CA's CRL distribution point, the ICP-Brasil
// repository of LPAs and signature policies): serves a folder over HTTP GET on 127.0.0.1.
package br.com.selranix.stubs.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves the files of a folder on http://127.0.0.1:&lt;port&gt;/&lt;relative path&gt;. */
public final class FileHttpServer {

	private static final Logger logger = LoggerFactory.getLogger(FileHttpServer.class);

	private final HttpServer server;
	private final Path root;

	private FileHttpServer(HttpServer server, Path root) {
		this.server = server;
		this.root = root;
	}

	/** Starts serving folder on 127.0.0.1:port (0 = any free port, see {@link #getPort()}). */
	public static FileHttpServer start(int port, File folder) throws IOException {
		Path root = folder.toPath().toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		FileHttpServer fs = new FileHttpServer(server, root);
		server.createContext("/", fs::handle);
		server.start();
		logger.info("Serving {} on http://127.0.0.1:{}/", root, fs.getPort());
		return fs;
	}

	/** The port served. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL, "http://127.0.0.1:&lt;port&gt;/". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
			int status;
			byte[] body;
			if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
				status = 405;
				body = new byte[0];
			} else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				status = 404;
				body = new byte[0];
			} else {
				status = 200;
				body = Files.readAllBytes(file);
				ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
			}
			logger.debug("{} {} -> {}", ex.getRequestMethod(), path, status);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
			if (!head && body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} finally {
			ex.close();
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".crl")) {
			return "application/pkix-crl";
		}
		if (n.endsWith(".xml")) {
			return "application/xml";
		}
		return "application/octet-stream";
	}

	/** Runs the server until the JVM is stopped: arguments port and folder. */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: FileHttpServer <port> <folder>");
			System.exit(2);
		}
		FileHttpServer fs = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on " + fs.getBaseUrl());
	}
}
