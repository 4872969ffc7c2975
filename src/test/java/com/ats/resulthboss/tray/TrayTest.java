/*
 * These tests start the sync service through the ServicoTeste harness, either headless or
 * installed as a service, then send tray commands and wait for the expected replies, log lines,
 * web-service calls and database state. The client test instead runs TrayClient in this JVM and
 * reads and invokes its private members by reflection. It also checks which menu entries and icon
 * image are shown. The helpers at the end all act on the static cliente, so they work only after
 * TrayClient.instance() has set it.
 */
package com.ats.resulthboss.tray;

import static com.ats.resulthboss.ServicoTeste.aguarda;
import static com.ats.resulthboss.tray.TrayClientMessage.Comando.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ats.resulthboss.App;
import com.ats.resulthboss.BancoTeste;
import com.ats.resulthboss.ServicoTeste;
import com.ats.resulthboss.configuration.WindowsService;

import java.awt.TrayIcon;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.ws.rs.client.Client;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Each tray menu command from the client to the service's listener, under a display with a system
 * tray (DISPLAY; Xvfb and trayer here), the service running as App -headless or as the service.
 */
public class TrayTest {

	/**
	 * Null until the client test assigns it; chama and campo pass it to reflective calls, so they
	 * depend on that assignment.
	 */
	private static TrayClient cliente;
	/**
	 * The JSON fragment of the four-entry menu the service publishes when it can sync, unlike the
	 * ATUALIZAR_BASE and FECHAR menu awaited in the update test.
	 */
	private static final String MENU_SINCRONIZA = "\"opcoesMenu\":[\"SINCRONIZACAO_MANUAL\",\"PARALISAR_SINCRONIZACAO\",\"LIMPAR_CACHE\",\"FECHAR\"]";

	@Test
	public void inicioClientPublicaOMenuDeNovo() throws Exception {
		try (ServicoTeste s = new ServicoTeste("inicio", true, 3600).inicia(true, "-headless")) {
			s.espera(MENU_SINCRONIZA);
			s.espera(MENU_SINCRONIZA);
			s.envia(INICIO_CLIENT);
			s.espera(MENU_SINCRONIZA);
		}
	}

	@Test
	public void atualizarBaseRecusaComOutraConexaoDepoisAtualizaEReiniciaOServico() throws Exception {
		try (ServicoTeste s = new ServicoTeste("atualizar", false, 3600).instala()) {
			new WindowsService().iniciaServico();
			s.conecta();
			s.espera("\"opcoesMenu\":[\"ATUALIZAR_BASE\",\"FECHAR\"]");
			// The open ERP connection makes the service refuse the update with the multiple-users
			// message; it closes at the end of this block, before the second attempt.
			try (Connection erp = BancoTeste.conexaoErp()) {
				s.envia(ATUALIZAR_BASE);
				s.espera("Existem múltiplos usuários conectados ao banco.");
			}
			String pid = s.pid();
			// The second send runs on its own thread, so the test thread goes on to watch for the
			// success message whether or not that call returns.
			new Thread(() -> s.envia(ATUALIZAR_BASE)).start();
			s.espera("Base da dados atualizada com sucesso!");
			// The service must first stop answering and then answer again; the different pid
			// checked next shows it is a new process.
			aguarda(() -> !ServicoTeste.responde(), 60);
			aguarda(ServicoTeste::responde, 60);
			assertNotEquals(pid, s.pid());
			s.conecta();
			s.espera(MENU_SINCRONIZA);
		}
	}

	@Test
	public void sincronizarAgoraRodaUmCicloNaHora() throws Exception {
		try (ServicoTeste s = new ServicoTeste("sincroniza", true, 3600).inicia(true, "-headless")) {
			// Waiting for the first scheduled cycle to finish keeps it from overlapping the manual
			// one.
			aguarda(() -> s.log().contains("Finalizada a sincroniza"), 60);
			s.envia(SINCRONIZACAO_MANUAL);
			s.espera("Iniciando a sincronização...");
			s.espera("Sincronização manual executada com sucesso.");
			assertTrue(s.log(), s.log().contains("manual] SincronizadorBo - Finalizada a sincroniza"));
		}
	}

	@Test
	public void limparCacheRecusadoEmSincronizacaoEPausadoLimpaESai() throws Exception {
		try (ServicoTeste s = new ServicoTeste("limpar", true, 3600).inicia(true, "-headless")) {
			aguarda(() -> s.log().contains("Finalizada a sincroniza"), 60);
			// Cache clearing is refused while sync runs; after the pause it is accepted.
			s.envia(LIMPAR_CACHE);
			s.espera("Paralize a sincronização e tente novamente.");
			s.envia(PARALISAR_SINCRONIZACAO);
			s.envia(LIMPAR_CACHE);
			s.espera("Limpando cache, aguarde...");
			s.espera("Cache limpa com sucesso, a aplicação será finalizada.");
			// The service must have posted the company token to the limpacache endpoint, emptied
			// its tables, reset the properties flag and exited with status 0.
			assertTrue(s.ws.toString(), s.ws.contains("POST /ResulthGestorWebService/configuracao/limpacache {\"tokenEmpresa\":\"TOKEN-EMPRESA-0001\"}"));
			assertEquals("0", BancoTeste.consulta("SELECT COUNT(*) FROM SINCRONIZACAOBOSS"));
			assertEquals("0", BancoTeste.consulta("SELECT COUNT(*) FROM PARADIV WHERE ID_DESCRICAO LIKE '%GESTOR%'"));
			assertEquals("0", BancoTeste.consulta("SELECT CAMPOINTEGER FROM PARADIV WHERE ID_DESCRICAO = 'LIMPACACHEBOSS'"));
			assertTrue(s.processo.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, s.processo.exitValue());
			assertTrue(Files.readAllLines(s.pasta.toPath().resolve("resulthboss.properties"), StandardCharsets.ISO_8859_1)
					.contains("resulthboss.dadosbase.sincronizou=false"));
		}
	}

	@Test
	public void listenerQueFalhaRespondePeloGenericExceptionMapper() throws Exception {
		try (ServicoTeste s = new ServicoTeste("mapper", true, 3600).inicia(true, "-headless")) {
			aguarda(() -> s.log().contains("Finalizada a sincroniza"), 60);
			String base = "localhost:" + s.banco;
			// gfix shuts the database down so the listener fails, and the reply must be a 500 in
			// plain text; the finally block brings the database back online so the other tests can
			// use it.
			ServicoTeste.executa("gfix", "-user", "SYSDBA", "-password", "masterkey", "-shut", "full", "-force", "0", base);
			try {
				String resposta = s.envia(INICIO_CLIENT);
				assertTrue(resposta, resposta.startsWith("500 text/plain "));
			} finally {
				ServicoTeste.executa("gfix", "-user", "SYSDBA", "-password", "masterkey", "-online", "normal", base);
			}
		}
	}

	/**
	 * The tray client, as App joins it: offline, it alerts; then it connects to the service and shows
	 * its menu; each click reaches the service: pause and continue flip the menu entry, the icon and
	 * the scheduled loop; Fechar ends the service and the client.
	 */
	@Test
	public void clienteConectaParalisaContinuaEFecha() throws Exception {
		// Waits until the port is free of any service left by an earlier test.
		ServicoTeste.aguardaPortaLivre();
		cliente = TrayClient.instance();
		List<Integer> saidas = new CopyOnWriteArrayList<>();
		// The third argument is 2 here instead of 3600, so scheduled cycles repeat quickly enough
		// to be counted within seconds.
		try (ServicoTeste s = new ServicoTeste("cliente", true, 2)) {
			aguarda(() -> mostra("imageErroConexao", "Fechar"), 60);
			assertTrue(((TrayIcon) campo("trayIcon")).getToolTip().contains("O serviço aparenta estar fora do ar."));
			s.inicia(false, "-headless");
			aguarda(() -> mostra("imagePlay", "Sincronizar agora", "Paralisar Sincronização", "Limpar cache", "Fechar"), 60);
			// A receive error, then a message received: the service's menu comes back.
			chama("menuOffline");
			assertTrue(mostra("imageOffline", "Fechar"));
			chama("menuConectado");
			assertTrue(mostra("imagePlay", "Sincronizar agora", "Paralisar Sincronização", "Limpar cache", "Fechar"));
			clica("Paralisar Sincronização");
			aguarda(() -> mostra("imageStop", "Sincronizar agora", "Continuar Sincronização", "Limpar cache", "Fechar"), 30);
			// The first sleep lets a cycle already under way end; the cycle count must then stay
			// the same across the next six seconds while paused.
			Thread.sleep(3000);
			int ciclos = ciclos(s);
			Thread.sleep(6000);
			assertEquals(ciclos, ciclos(s));
			clica("Continuar Sincronização");
			aguarda(() -> mostra("imagePlay", "Sincronizar agora", "Paralisar Sincronização", "Limpar cache", "Fechar") && ciclos(s) > ciclos, 30);

			// This manager records the status and throws instead of exiting, so Fechar cannot end
			// the test JVM. Its empty checkPermission allows everything else.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					saidas.add(status);
					throw new SecurityException("System.exit(" + status + ")");
				}
			});
			clica("Fechar");
			assertTrue(s.processo.waitFor(30, TimeUnit.SECONDS));
			aguarda(() -> saidas.contains(0), 30);
		} finally {
			// Removing the manager here applies even when an assertion fails.
			System.setSecurityManager(null);
			Logger.getLogger(TrayClient.class).setLevel(Level.OFF);
			((Client) campo("client")).close();
		}
	}

	/** With no system tray (no display), -tray starts no communication loop and ends. */
	@Test
	public void bandejaSemSystemTrayNaoFicaEmLacoETermina() throws Exception {
		File pasta = new File("sem-bandeja").getAbsoluteFile();
		pasta.mkdirs();
		File log = new File(pasta, "bandeja.log");
		ProcessBuilder app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				App.class.getName(), "-tray").directory(pasta).redirectErrorStream(true).redirectOutput(log);
		// Without DISPLAY there is no system tray, so -tray must log that the tray is unsupported
		// and end within 20 seconds.
		app.environment().remove("DISPLAY");
		Process processo = app.start();
		boolean terminou = processo.waitFor(20, TimeUnit.SECONDS);
		// Kills the process if it has not ended, before the log is read.
		processo.destroyForcibly();
		String texto;
		try (InputStream in = Files.newInputStream(log.toPath())) {
			// Reads at most 16384 bytes of the log.
			texto = new String(in.readNBytes(1 << 14), StandardCharsets.UTF_8);
		}
		assertTrue(texto, terminou && texto.contains("Tray icon não suportado."));
		assertFalse(texto, texto.contains("Erro durante a comunicação com o serviço."));
	}

	private static void chama(String metodo) throws Exception {
		// Looks up a method with no parameters, so chama works only on such methods.
		Method m = TrayClient.class.getDeclaredMethod(metodo);
		m.setAccessible(true);
		m.invoke(cliente);
	}

	private static int ciclos(ServicoTeste s) {
		// The -1 limit keeps a trailing empty piece, so the count is pieces minus one. For
		// example, a log that ends with the marker and contains it twice splits into 3 pieces,
		// giving 2.
		return s.log().split(">INICIANDO SINCRONIZA", -1).length - 1;
	}

	private static List<JMenuItem> menu() {
		return Arrays.stream(((JPopupMenu) campo("menu")).getComponents()).filter(c -> c instanceof JMenuItem).map(c -> (JMenuItem) c)
				.collect(Collectors.toList());
	}

	private static boolean mostra(String imagem, String... itens) {
		// The item texts must match exactly and in order. The icon image must be the same object
		// as the named image field, not merely an equal one.
		return menu().stream().map(JMenuItem::getText).collect(Collectors.toList()).equals(Arrays.asList(itens))
				&& ((TrayIcon) campo("trayIcon")).getImage() == campo(imagem);
	}

	private static void clica(String opcao) throws Exception {
		// The click runs on the Swing event thread, and the call waits for it to finish. If no
		// item has that text, get() throws NoSuchElementException.
		SwingUtilities.invokeAndWait(menu().stream().filter(i -> i.getText().equals(opcao)).findFirst().get()::doClick);
	}

	/**
	 * Reflection errors are rethrown as IllegalStateException, so the helpers can be called from
	 * lambdas that cannot throw checked exceptions.
	 */
	private static Object campo(String nome) {
		try {
			Field f = TrayClient.class.getDeclaredField(nome);
			f.setAccessible(true);
			return f.get(cliente);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
