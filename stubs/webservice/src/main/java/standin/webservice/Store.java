/*
 * Stand-in for the remote REST service and the JMS broker host of the sync program, for local runs
 * and tests. It is not the real service: it holds what it is sent in memory.
 */
package standin.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * What the service knows of its one company: the security tokens it issued, the records it was
 * sent (per resource, by key) and whether it is switched to answer 412.
 */
final class Store {

	/** Fields that tell apart records of one resource sharing a chaveERP (documents, cheques, releases). */
	private static final List<String> KIND_FIELDS = List.of("origem", "tipoDocumento", "tipoCheque");
	/** The key of records sent without a chaveERP (balances, trends, sales results, closings). */
	private static final List<String> NATURAL_FIELDS = List.of("chaveFilialERP", "periodo", "dataSaldo", "dataFechamento");

	private final String companyToken;
	private final Set<String> authorizations = new HashSet<>();
	private final Map<String, Map<String, ObjectNode>> records = new TreeMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean fail412;

	Store(String companyToken) {
		this.companyToken = companyToken;
	}

	String companyToken() {
		return companyToken;
	}

	/**
	 * Issues a new random token (24 URL-safe characters) for the company token, or null for any
	 * other. Every token issued stays valid; the program sends it as "Basic " + Base64(token).
	 */
	synchronized String issueToken(String company) {
		if (!companyToken.equals(company)) {
			return null;
		}
		byte[] bytes = new byte[18];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		authorizations.add("Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		return token;
	}

	synchronized boolean isAuthorized(String header) {
		return header != null && authorizations.contains(header);
	}

	boolean isFail412() {
		return fail412;
	}

	void setFail412(boolean fail412) {
		this.fail412 = fail412;
	}

	/** Keeps each record under its key, replacing one held under the same key; returns the keys. */
	synchronized List<String> put(String resource, List<ObjectNode> items) {
		List<String> keys = new ArrayList<>();
		for (ObjectNode item : items) {
			String key = keyOf(item);
			records.computeIfAbsent(resource, r -> new LinkedHashMap<>()).put(key, item);
			keys.add(key);
		}
		return keys;
	}

	/** Drops the records held under the keys of the items; returns the keys that were held. */
	synchronized List<String> remove(String resource, List<ObjectNode> items) {
		Map<String, ObjectNode> held = records.getOrDefault(resource, new LinkedHashMap<>());
		List<String> removed = new ArrayList<>();
		for (ObjectNode item : items) {
			String key = resource.equals("fechamentocaixa") ? closingKey(text(item, "chaveERP")) : keyOf(item);
			if (held.remove(key) != null) {
				removed.add(key);
			}
		}
		if (held.isEmpty()) {
			records.remove(resource);
		}
		return removed;
	}

	synchronized List<String> keys(String resource) {
		return new ArrayList<>(records.getOrDefault(resource, Map.of()).keySet());
	}

	synchronized void clear() {
		records.clear();
	}

	/** The held liberacaoremota records whose chaveERP (trimmed) is chaveERP and, if given, whose origem is origem. */
	synchronized List<ObjectNode> findReleases(String chaveERP, String origem) {
		List<ObjectNode> found = new ArrayList<>();
		for (ObjectNode record : records.getOrDefault("liberacaoremota", Map.of()).values()) {
			if (text(record, "chaveERP").equals(chaveERP.trim())
					&& (origem == null || origem.isBlank() || text(record, "origem").equals(origem.trim()))) {
				found.add(record.deepCopy());
			}
		}
		return found;
	}

	/** resource → key → record, for all resources or only the one given. */
	synchronized ObjectNode snapshot(ObjectMapper mapper, String resource) {
		ObjectNode all = mapper.createObjectNode();
		records.forEach((name, held) -> {
			if (resource == null || resource.equals(name)) {
				ObjectNode byKey = all.putObject(name);
				held.forEach((key, record) -> byKey.set(key, record.deepCopy()));
			}
		});
		return all;
	}

	/**
	 * chaveERP, preceded by origem/tipoDocumento/tipoCheque when present (e.g. "RECEBER|0100012");
	 * without a chaveERP, chaveFilialERP|periodo|dataSaldo|dataFechamento as present (e.g. "01|12/2026").
	 */
	static String keyOf(JsonNode record) {
		String chaveERP = text(record, "chaveERP");
		List<String> parts = new ArrayList<>();
		for (String field : chaveERP.isEmpty() ? NATURAL_FIELDS : KIND_FIELDS) {
			if (!text(record, field).isEmpty()) {
				parts.add(text(record, field));
			}
		}
		if (!chaveERP.isEmpty()) {
			parts.add(chaveERP);
		}
		return parts.isEmpty() ? "(no key)" : String.join("|", parts);
	}

	/**
	 * A deleted closing is sent with the ERP's key only: branch, dd/MM/yyyy and user, e.g.
	 * "0117/12/2026VEND1"; it names the closing held under "01|2026-12-17".
	 */
	static String closingKey(String chaveERP) {
		String data = chaveERP.substring(2, 12);
		return chaveERP.substring(0, 2) + "|" + data.substring(6) + "-" + data.substring(3, 5) + "-" + data.substring(0, 2);
	}

	static String text(JsonNode record, String field) {
		JsonNode value = record.get(field);
		return value == null || value.isNull() ? "" : value.asText().trim();
	}
}
