/*
 * Stand-in for the remote REST service and the JMS broker host of the sync program, for local runs
 * and tests. It is not the real service: it holds what it is sent in memory.
 */
package standin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts the HTTP side (the program's endpoints under RemoteHandler.PREFIX and the admin
 * endpoints under /admin/) and the JMS broker, all bound to localhost.
 */
public final class StandInService {

	static final String USAGE = String.join("\n",
			"java -jar stand-in-service.jar --token COMPANY_TOKEN [options]",
			"  --token T      the company token (TOKENEMPRESA) the service knows; required",
			"  --port N       HTTP port on localhost (default 2020)",
			"  --jms-port N   JMS broker port on localhost (default 61616)",
			"  --queue Q      company queue for the admin JMS endpoints (default: none, give ?queue=Q)");

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	public static void main(String[] args) throws Exception {
		String token = null;
		String queue = null;
		int port = 2020;
		int jmsPort = 61616;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--token" -> token = value(args, ++i);
				case "--port" -> port = Integer.parseInt(value(args, ++i));
				case "--jms-port" -> jmsPort = Integer.parseInt(value(args, ++i));
				case "--queue" -> queue = value(args, ++i);
				default -> fail("unknown option " + args[i]);
			}
		}
		if (token == null || token.isBlank()) {
			fail("--token is required");
		}
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		BrokerService brokerService = Jms.startBroker(jmsPort);
		Store store = new Store(token);
		Jms jms = new Jms("tcp://localhost:" + jmsPort, queue);
		ExecutorService executor = Executors.newFixedThreadPool(4);
		server.createContext(RemoteHandler.PREFIX, new RemoteHandler(store));
		server.createContext(AdminHandler.PREFIX, new AdminHandler(store, jms));
		server.setExecutor(executor);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop(0);
			executor.shutdownNow();
			try {
				brokerService.stop();
			} catch (Exception e) {
				log("broker stop failed: " + e);
			}
		}));
		log("stand-in service on http://localhost:" + port + RemoteHandler.PREFIX + " for company token " + token
				+ "; broker on tcp://localhost:" + jmsPort
				+ (queue == null ? "" : "; default queue " + queue));
	}

	private static String value(String[] args, int i) {
		if (i >= args.length) {
			fail("option " + args[i - 1] + " needs a value");
		}
		return args[i];
	}

	private static void fail(String message) {
		System.err.println(message);
		System.err.println(USAGE);
		System.exit(2);
	}

	static synchronized void log(String line) {
		System.out.println(LocalTime.now().format(TIME) + " " + line);
	}

	/**
	 * A null or empty body is sent as no body at all (-1), which the program's client requires of
	 * every successful POST.
	 */
	static void respond(HttpExchange exchange, int status, String body, String contentType) throws IOException {
		if (body == null || body.isEmpty()) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private StandInService() {
	}
}
