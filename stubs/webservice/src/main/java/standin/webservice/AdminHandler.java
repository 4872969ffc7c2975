/*
 * Stand-in for the remote REST service and the JMS broker host of the sync program, for local runs
 * and tests. It is not the real service: it holds what it is sent in memory.
 */
package standin.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service's own endpoints under /admin/, for tests and for acting as the remote users do.
 * Parameters come from the query string or a form body; no Authorization is needed.
 * <ul>
 * <li>GET /admin/records[?resource=R]: the held records, resource → key → record</li>
 * <li>POST /admin/fail412?on=true|false: set the 412 switch</li>
 * <li>POST /admin/jms/liberouSync[?token=T]: release the company's sync (token defaults to the company token)</li>
 * <li>POST /admin/jms/liberaSincTendencia: ask for a trend sync</li>
 * <li>POST /admin/jms/aprovaLiberacao|cancelaLiberacao?chaveERP=K&usuario=U[&justificativa=J][&origem=O]:
 * answer a held liberacaoremota record</li>
 * </ul>
 * The jms endpoints take ?queue=Q, else the --queue one.
 */
final class AdminHandler implements HttpHandler {

	static final String PREFIX = "/admin/";

	private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
	private final Store store;
	private final Jms jms;

	AdminHandler(Store store, Jms jms) {
		this.store = store;
		this.jms = jms;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		String call = "admin " + method + " " + path;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery(), body);
			switch (method + " " + path) {
				case "GET records" -> answer(exchange, call, 200, store.snapshot(mapper, params.get("resource")), "held records");
				case "POST fail412" -> {
					store.setFail412(Boolean.parseBoolean(params.get("on")));
					answer(exchange, call, 200, fail412(), "412 switch is now " + (store.isFail412() ? "on" : "off"));
				}
				case "POST jms/liberouSync" -> {
					Map<String, Object> message = new LinkedHashMap<>();
					message.put("liberouSync", true);
					message.put("token", params.getOrDefault("token", store.companyToken()));
					send(exchange, call, params, message);
				}
				case "POST jms/liberaSincTendencia" -> send(exchange, call, params, Map.<String, Object>of("liberaSincTendencia", true));
				case "POST jms/aprovaLiberacao", "POST jms/cancelaLiberacao" -> reply(exchange, call, params, path.substring(4));
				default -> fail(exchange, call, 404, "no such admin endpoint: " + method + " " + PREFIX + path);
			}
		} catch (Exception e) {
			fail(exchange, call, 500, String.valueOf(e));
		}
	}

	/** aprovaLiberacao or cancelaLiberacao for the one held liberacaoremota record with chaveERP (and origem). */
	private void reply(HttpExchange exchange, String call, Map<String, String> params, String flag) throws Exception {
		String chaveERP = params.getOrDefault("chaveERP", "");
		String usuario = params.getOrDefault("usuario", "");
		if (chaveERP.isBlank() || usuario.isBlank()) {
			fail(exchange, call, 400, "chaveERP and usuario are required");
			return;
		}
		List<ObjectNode> found = store.findReleases(chaveERP, params.get("origem"));
		if (found.size() != 1) {
			fail(exchange, call, found.isEmpty() ? 404 : 409, found.isEmpty() ? "no held liberacaoremota record with chaveERP " + chaveERP
					: found.size() + " held liberacaoremota records with chaveERP " + chaveERP + ": give origem");
			return;
		}
		ObjectNode release = found.get(0);
		Map<String, Object> message = new LinkedHashMap<>();
		message.put(flag, true);
		message.put("origem", raw(release, "origem"));
		message.put("chaveERP", raw(release, "chaveERP"));
		message.put("chaveFilial", raw(release, "chaveFilial"));
		message.put("chaveUsuarioResposta", usuario);
		message.put("justificativaResposta", params.getOrDefault("justificativa", ""));
		send(exchange, call, params, message);
	}

	private void send(HttpExchange exchange, String call, Map<String, String> params, Map<String, Object> message) throws Exception {
		String queue = jms.queue(params.get("queue"));
		if (queue == null) {
			fail(exchange, call, 400, "no queue: give ?queue=Q or start the service with --queue Q");
			return;
		}
		jms.send(queue, message);
		ObjectNode sent = mapper.createObjectNode().put("queue", queue);
		sent.set("message", mapper.valueToTree(message));
		answer(exchange, call, 200, sent, "sent to queue " + queue + " " + mapper.writer().without(SerializationFeature.INDENT_OUTPUT).writeValueAsString(message));
	}

	private ObjectNode fail412() {
		return mapper.createObjectNode().put("fail412", store.isFail412());
	}

	private static String raw(JsonNode record, String field) {
		JsonNode value = record.get(field);
		return value == null || value.isNull() ? null : value.asText();
	}

	/** Query string and form body parameters, form-decoded; the body's win. */
	private static Map<String, String> params(String query, String body) {
		Map<String, String> params = new HashMap<>();
		for (String source : new String[] {query, body}) {
			if (source == null || source.isBlank()) {
				continue;
			}
			for (String pair : source.trim().split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void answer(HttpExchange exchange, String call, int status, JsonNode body, String note) throws IOException {
		StandInService.log(call + " -> " + status + ": " + note);
		StandInService.respond(exchange, status, mapper.writeValueAsString(body) + "\n", "application/json");
	}

	private static void fail(HttpExchange exchange, String call, int status, String reason) throws IOException {
		StandInService.log(call + " -> " + status + ": " + reason);
		StandInService.respond(exchange, status, reason + "\n", "text/plain");
	}
}
