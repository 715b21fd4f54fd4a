import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

// us_pyra in an embedded Jetty, with the stand-in from stubs/ on free loopback ports.
// The templates of src/main/webapp and src/test/resources/pages are copied to a home folder.
class Pyra implements AutoCloseable {
	final Path home;
	final int wtsPort;
	WtsStandIn wts;
	final Server server = new Server();
	final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	// params: init parameter name and value pairs, over the defaults below
	Pyra(String... params) throws Exception {
		this(true, params);
	}

	Pyra(boolean bStandIn, String... params) throws Exception {
		home = Files.createTempDirectory("pyra");
		Files.createDirectories(home.resolve("images/tmp"));
		copy(Paths.get("src/main/webapp"));
		copy(Paths.get("src/test/resources/pages"));
		wtsPort = freePortPair();
		if (bStandIn) wts = new WtsStandIn("src/test/resources/wts.tsv", wtsPort, true);

		ServletHolder holder = new ServletHolder(new us_pyra());
		String[] defaults = { "host", "localhost", "port", "" + wtsPort, "engine", "1", "trycount", "2",
			"logdir", home.toString(), "logfilename", "us_pyra", "homedir", home + "/",
			"layoutdir", home.toString(), "imgdir", home + "/images/tmp", "dthost", "127.0.0.1" };
		for (int i = 0; i < defaults.length; i += 2) holder.setInitParameter(defaults[i], defaults[i + 1]);
		// Set after the defaults, so a caller's pair with the same name replaces the default.
		for (int i = 0; i < params.length; i += 2) holder.setInitParameter(params[i], params[i + 1]);
		context.addServlet(holder, "/servlet/us_pyra");
		server.setHandler(context);
		// X-Forwarded-For lets a test ask as another machine
		HttpConfiguration config = new HttpConfiguration();
		config.addCustomizer(new ForwardedRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.start();
	}

	void copy(Path from) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Both sources copy into the same home; Files.copy without options throws if the
				// second holds a file the first already copied.
				Path to = home.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(to);
				else Files.copy(f, to);
			}
		}
	}

	static int freePortPair() throws IOException {
		while (true) {
			// Returns a port p where p and p+1 could both be bound at that moment; both sockets
			// are closed again on return.
			try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) {
				return a.getLocalPort();
			} catch (IOException e) {
				// the next port is taken, try another pair
			}
		}
	}

	HttpResponse<String> request(String sQuery) throws Exception {
		return request(sQuery, "GET");
	}

	int port() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	// headers: name and value pairs
	HttpResponse<String> request(String sQuery, String sMethod, String... headers) throws Exception {
		URI uri = URI.create("http://127.0.0.1:" + port() + "/servlet/us_pyra?" + sQuery);
		// Every request claims a Windows Mozilla User-Agent, which is why PageTest uses a raw
		// socket to leave it out.
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri).header("User-Agent", "Mozilla/5.0 (Windows)");
		for (int i = 0; i < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
		// POST sends no body either, so parameters travel only in the query string.
		return client.send(builder.method(sMethod, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	String get(String sQuery) throws Exception {
		return request(sQuery).body();
	}

	// The query packets the stand-in received with this line
	long received(String sLine) {
		// The surrounding \r make the whole line match, so wts.COUNT=2 does not count a
		// wts.COUNT=20 line.
		return wts.packets().stream().filter(p -> p.contains("\r" + sLine + "\r")).count();
	}

	public void close() throws Exception {
		server.stop();
		if (wts != null) wts.stop();
		try (Stream<Path> files = Files.walk(home)) {
			// Reverse order deletes the files before their folders, so each folder is empty when
			// its turn comes.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
