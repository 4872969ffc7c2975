package com.ats.resulthboss;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.tray.TrayClientMessage.Comando;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test support: the program's service side as a user runs it, on a new stand-in database (App
 * -headless, or with no option, in a process of its own, or the service through stubs/bin), its
 * tray messages read as the tray client reads them (GET /mensagem), and a local web service that
 * records each request.
 */
public final class ServicoTeste implements AutoCloseable {

	public static final File SERVICO = new File(System.getenv().getOrDefault("RESULTHBOSS_SERVICE_DIR", "/var/lib/resulthboss-service"));
	public final File pasta;
	public final String banco;
	public final List<String> ws = new CopyOnWriteArrayList<>(), recebidas = new CopyOnWriteArrayList<>();
	public Process processo;
	private final BlockingQueue<String> fila = new LinkedBlockingQueue<>();
	private final HttpServer servidorWs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
	private boolean instalado;

	public ServicoTeste(String nome, boolean baseAtualizada, int intervalo) throws Exception {
		banco = baseAtualizada ? BancoTeste.baseAtualizada(nome) : BancoTeste.novaBase(nome);
		ConnectionFactory.getInstance().fechaConexaoAtual();
		BancoTeste.executa("UPDATE LIBERARESULTHGESTOR SET TOKENSEGURANCA = 'TOKEN-SEGURANCA'");
		servidorWs.createContext("/", t -> {
			ws.add(t.getRequestMethod() + " " + t.getRequestURI() + " " + new String(t.getRequestBody().readAllBytes(), UTF_8));
			boolean get = "GET".equals(t.getRequestMethod());
			t.sendResponseHeaders(get ? 200 : 204, get ? 2 : -1);
			t.getResponseBody().write(get ? "[]".getBytes(UTF_8) : new byte[0]);
			t.close();
		});
		servidorWs.start();
		pasta = new File("servico-" + nome).getAbsoluteFile();
		pasta.mkdirs();
		try (ServerSocket jms = new ServerSocket(0)) {
			Files.write(new File(pasta, "resulthboss.properties").toPath(), Arrays.asList("resulthboss.database.caminho=localhost:" + banco,
					"resulthboss.webservice.server=http://localhost:" + servidorWs.getAddress().getPort(),
					"resulthboss.jms.server=tcp://localhost:" + jms.getLocalPort(), "resulthboss.intervalo=" + intervalo));
		}
	}

	/** App with the options (-headless, or none) with this test's display and PATH; the tray messages read from then on, if asked. */
	public ServicoTeste inicia(boolean leMensagens, String... opcoes) throws Exception {
		aguardaPortaLivre();
		ProcessBuilder app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				App.class.getName());
		app.command().addAll(Arrays.asList(opcoes));
		processo = app.directory(pasta).redirectErrorStream(true).redirectOutput(new File(pasta, "servico.log")).start();
		aguarda(() -> log().contains("Iniciando aplica"), 60);
		if (leMensagens) {
			conecta();
		}
		return this;
	}

	/** Marks the service installed, with this working directory and the tests' class path. */
	public ServicoTeste instala() throws Exception {
		aguardaPortaLivre();
		instalado = true;
		new File(SERVICO, "ResulthBossSincronizador.log").delete();
		executa("ResulthBossSincronizador.exe", "install", pasta.getPath(), System.getProperty("java.class.path"));
		return this;
	}

	/** Once the service answers, reads its tray messages as the tray client does. */
	public void conecta() throws Exception {
		aguarda(ServicoTeste::responde, 60);
		Thread leitor = new Thread(() -> {
			try {
				while (true) {
					String mensagem = pede("GET", null);
					recebidas.add(mensagem);
					fila.add(mensagem);
				}
			} catch (IOException fimDoServico) {
			}
		});
		leitor.setDaemon(true);
		leitor.start();
	}

	/** The next tray message holding the text, the ones before it passed over. */
	public String espera(String trecho) throws Exception {
		long fim = System.currentTimeMillis() + 60_000;
		for (String m; (m = fila.poll(fim - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (m.contains(trecho)) {
				return m;
			}
		}
		throw new AssertionError("Sem \"" + trecho + "\"; recebidas: " + recebidas + "\n" + log());
	}

	/** Posts the command as the tray client's menu does: "status content-type body". */
	public String envia(Comando comando) {
		try {
			return pede("POST", "{\"tipo\":\"COMANDO\",\"comando\":\"" + comando + "\"}");
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static String pede(String metodo, String corpo) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:4759/mensagem").openConnection();
		c.setRequestMethod(metodo);
		c.setRequestProperty("Accept", "application/json");
		if (corpo != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(corpo.getBytes(UTF_8));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String texto = in == null ? "" : new String(in.readAllBytes(), UTF_8);
		return corpo == null ? texto : c.getResponseCode() + " " + c.getContentType() + " " + texto;
	}

	public String log() {
		return ler(instalado ? new File(SERVICO, "ResulthBossSincronizador.log") : new File(pasta, "servico.log"));
	}

	public String pid() {
		return ler(new File(SERVICO, "ResulthBossSincronizador.pid")).trim();
	}

	private static String ler(File f) {
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws Exception {
		if (processo != null) {
			processo.destroy();
			processo.waitFor(30, TimeUnit.SECONDS);
		}
		if (instalado) {
			executa("ResulthBossSincronizador.exe", "stop");
			executa("ResulthBossSincronizador.exe", "delete");
		}
		servidorWs.stop(0);
	}

	public static int executa(String... comando) throws Exception {
		return new ProcessBuilder(comando).inheritIO().start().waitFor();
	}

	public static boolean responde() {
		try {
			return ((HttpURLConnection) new URL("http://localhost:4759/").openConnection()).getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	/** Port 4759 is shared on a developer's machine: waits while another program holds it. */
	public static void aguardaPortaLivre() throws Exception {
		aguarda(() -> {
			try (ServerSocket s = new ServerSocket(4759, 1, InetAddress.getByName("localhost"))) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 300);
	}

	public static void aguarda(BooleanSupplier condicao, int segundos) throws InterruptedException {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (!condicao.getAsBoolean()) {
			if (System.currentTimeMillis() > fim) {
				throw new AssertionError("Tempo esgotado");
			}
			Thread.sleep(200);
		}
	}
}
