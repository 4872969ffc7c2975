package com.ats.resulthboss;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Test support: the admin endpoints of the stand-in remote service (stubs/webservice), started
 * on localhost:2020 as the README says.
 */
public final class ServicoRemotoTeste {

	private static final String ADMIN = "http://localhost:2020/admin/";

	private ServicoRemotoTeste() {
	}

	/** The records the stand-in holds for a resource, by key. */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, Object>> registros(String recurso) throws Exception {
		Map<String, Object> todos = new ObjectMapper().readValue(new URL(ADMIN + "records?resource=" + recurso), Map.class);
		Map<String, Map<String, Object>> doRecurso = (Map<String, Map<String, Object>>) todos.get(recurso);
		return doRecurso == null ? Collections.<String, Map<String, Object>> emptyMap() : doRecurso;
	}

	public static void responde412(boolean ligado) throws Exception {
		post("fail412?on=" + ligado, "");
	}

	/** Acts as a remote user: sends a JMS message to the company queue through the stand-in. */
	public static void jms(String acao, String parametros) throws Exception {
		jms(ADMIN, acao, parametros);
	}

	public static void jms(String admin, String acao, String parametros) throws Exception {
		post(admin, "jms/" + acao + "?queue=LOJAEXEMPLO", parametros);
	}

	private static void post(String caminho, String corpo) throws Exception {
		post(ADMIN, caminho, corpo);
	}

	private static void post(String admin, String caminho, String corpo) throws Exception {
		HttpURLConnection conexao = (HttpURLConnection) new URL(admin + caminho).openConnection();
		conexao.setRequestMethod("POST");
		conexao.setDoOutput(true);
		conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conexao.getOutputStream()) {
			out.write(corpo.getBytes(StandardCharsets.UTF_8));
		}
		if (conexao.getResponseCode() != 200) {
			throw new IllegalStateException(caminho + ": " + conexao.getResponseCode());
		}
	}
}
