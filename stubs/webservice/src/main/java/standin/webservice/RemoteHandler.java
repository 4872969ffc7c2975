/*
 * Stand-in for the remote REST service and the JMS broker host of the sync program, for local runs
 * and tests. It is not the real service: it holds what it is sent in memory.
 */
package standin.webservice;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The endpoints the program calls, under /ResulthGestorWebService/. Every call but
 * autorizacao/chaveautorizacao needs "Authorization: Basic Base64(issued token)", else 403; while
 * the 412 switch is on they answer 412 and keep nothing. A POST that is taken answers 200 with no
 * body, the only answer the program counts as success.
 */
final class RemoteHandler implements HttpHandler {

	static final String PREFIX = "/ResulthGestorWebService/";

	private static final Set<String> GRAVA_VARIOS = Set.of("filial", "usuario", "documento", "cheque", "saldocaixa",
			"saldobanco", "tendencia", "resultadovenda", "fechamentocaixa");
	private static final Set<String> EXCLUI_VARIOS = Set.of("filial", "usuario", "documento", "cheque", "fechamentocaixa");
	private static final int SHOWN_KEYS = 20;

	private final ObjectMapper mapper = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
			.configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
	private final Store store;

	RemoteHandler(Store store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		String call = method + " " + path;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String[] parts = path.split("/", 3);
			String resource = parts[0];
			String action = parts.length > 1 ? parts[1] : "";
			String expected = expectedMethod(resource, action, parts.length);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (expected == null) {
				answer(exchange, call, 404, "", "no such endpoint");
			} else if (!expected.equals(method)) {
				answer(exchange, call, 405, "", "use " + expected);
			} else if (action.equals("chaveautorizacao")) {
				issueToken(exchange, call);
			} else if (!store.isAuthorized(authorization)) {
				answer(exchange, call, 403, "", authorization == null ? "no Authorization header"
						: "\"" + authorization + "\" is not an authorization the service issued");
			} else if (store.isFail412()) {
				answer(exchange, call, 412, "Precondition failed: the stand-in is switched to answer 412.",
						"412 switch is on; nothing kept");
			} else {
				switch (action) {
					case "gravavarios", "emitenotificacao" -> keep(exchange, call, resource, records(body, true));
					case "grava" -> keep(exchange, call, resource, records(body, false));
					case "excluivarios" -> drop(exchange, call, resource, records(body, true));
					case "limpacache" -> clearCache(exchange, call, body);
					case "configuracaometasfiliais" -> branchTargets(exchange, call, parts[2]);
				}
			}
		} catch (BadRequest e) {
			answer(exchange, call, 400, e.getMessage(), e.getMessage());
		} catch (Exception e) {
			StandInService.log(call + " failed: " + e);
			answer(exchange, call, 500, String.valueOf(e), "error");
		}
	}

	/** The method an endpoint takes, or null if there is no such endpoint. */
	private static String expectedMethod(String resource, String action, int parts) {
		if (parts == 3) {
			return resource.equals("tendencia") && action.equals("configuracaometasfiliais") ? "GET" : null;
		}
		return switch (action) {
			case "chaveautorizacao" -> resource.equals("autorizacao") ? "GET" : null;
			case "gravavarios" -> GRAVA_VARIOS.contains(resource) ? "POST" : null;
			case "excluivarios" -> EXCLUI_VARIOS.contains(resource) ? "POST" : null;
			case "grava" -> resource.equals("liberacaoremota") ? "POST" : null;
			case "emitenotificacao" -> resource.equals("estoqueminimo") ? "POST" : null;
			case "limpacache" -> resource.equals("configuracao") ? "POST" : null;
			default -> null;
		};
	}

	/** ?token=company token → {"token": new security token}; any other token → 204 with no body. */
	private void issueToken(HttpExchange exchange, String call) throws IOException {
		String company = queryValue(exchange.getRequestURI().getQuery(), "token");
		String token = store.issueToken(company);
		if (token == null) {
			answer(exchange, call, 204, "", "unknown company token \"" + company + "\"");
		} else {
			ObjectNode answer = mapper.createObjectNode().put("token", token);
			answer(exchange, call, 200, mapper.writeValueAsString(answer), "issued token " + token + " to company " + company);
		}
	}

	private void keep(HttpExchange exchange, String call, String resource, List<ObjectNode> items) throws IOException {
		List<String> keys = store.put(resource, items);
		answer(exchange, call, 200, "", items.size() + " record(s) " + shown(keys) + "; " + holds(resource));
	}

	private void drop(HttpExchange exchange, String call, String resource, List<ObjectNode> items) throws IOException {
		List<String> removed = store.remove(resource, items);
		answer(exchange, call, 200, "", items.size() + " record(s), " + removed.size() + " removed " + shown(removed)
				+ "; " + holds(resource));
	}

	/** Forgets every record when the body's tokenEmpresa is the company token; 404 for another token. */
	private void clearCache(HttpExchange exchange, String call, byte[] body) throws IOException {
		String company = Store.text(records(body, false).get(0), "tokenEmpresa");
		if (company.equals(store.companyToken())) {
			store.clear();
			answer(exchange, call, 200, "", "forgot every record of company " + company);
		} else {
			answer(exchange, call, 404, "", "unknown company token \"" + company + "\"");
		}
	}

	/** [{"meta": target, "idFilial": branch number}, …] from the bundled metas-filiais.properties, for the company token only. */
	private void branchTargets(HttpExchange exchange, String call, String company) throws IOException {
		if (!company.equals(store.companyToken())) {
			answer(exchange, call, 404, "", "unknown company token \"" + company + "\"");
			return;
		}
		Map<Long, Double> byBranch = new TreeMap<>();
		loadTargets().forEach((branch, target) -> byBranch.put(Long.parseLong(branch.toString().trim()), Double.parseDouble(target.toString().trim())));
		ArrayNode answer = mapper.createArrayNode();
		byBranch.forEach((branch, target) -> answer.addObject().put("meta", target).put("idFilial", branch));
		answer(exchange, call, 200, mapper.writeValueAsString(answer), byBranch.size() + " branch target(s) " + byBranch);
	}

	private Properties loadTargets() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/metas-filiais.properties");
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	/** The body as a list of JSON objects: an array of them (many) or one object (!many). */
	private List<ObjectNode> records(byte[] body, boolean many) {
		JsonNode json;
		try {
			json = mapper.readTree(body);
		} catch (IOException e) {
			throw new BadRequest("body is not JSON: " + e.getMessage());
		}
		List<ObjectNode> items = new ArrayList<>();
		if (!many && json instanceof ObjectNode object) {
			items.add(object);
		} else if (many && json instanceof ArrayNode array) {
			for (JsonNode item : array) {
				if (!(item instanceof ObjectNode object)) {
					throw new BadRequest("array holds a non-object: " + item);
				}
				items.add(object);
			}
		} else {
			throw new BadRequest("body must be " + (many ? "a JSON array of objects" : "one JSON object"));
		}
		return items;
	}

	private String holds(String resource) {
		List<String> keys = store.keys(resource);
		return resource + " holds " + keys.size() + " " + shown(keys);
	}

	private static String shown(List<String> keys) {
		if (keys.size() <= SHOWN_KEYS) {
			return keys.toString();
		}
		return keys.subList(0, SHOWN_KEYS).toString().replace("]", ", … +" + (keys.size() - SHOWN_KEYS) + " more]");
	}

	/** The value of name in a decoded query string ("" if absent); '+' stays '+', as the program sends it raw. */
	private static String queryValue(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0 && pair.substring(0, equals).equals(name)) {
					return pair.substring(equals + 1);
				}
			}
		}
		return "";
	}

	/** Logs the call and answers it; a body is JSON on 200 and a plain-text reason otherwise. */
	private static void answer(HttpExchange exchange, String call, int status, String body, String note) throws IOException {
		StandInService.log(call + " -> " + status + ": " + note);
		StandInService.respond(exchange, status, body, status == 200 ? "application/json" : "text/plain");
	}

	static final class BadRequest extends RuntimeException {
		BadRequest(String message) {
			super(message);
		}
	}
}
