/*
 * Drives the configuration dialogs of DialogFactory through real Swing windows: fill in the
 * fields, click a button, then check resulthboss.properties in the working folder and the alerts
 * shown. The test thread opens dialogs and clicks while the event thread runs them, so every step
 * waits by polling with espera rather than sleeping for a fixed time. Components are found by
 * walking each showing window's tree: the settings dialog by its title, alerts as JOptionPane
 * instances. All windows are disposed and the properties file deleted before and after each test,
 * so every test starts with no saved settings.
 */
package com.ats.resulthboss.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ats.resulthboss.configuration.BdeServiceTest;
import com.ats.resulthboss.configuration.PropertyService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs a display (DISPLAY, e.g. Xvfb), ProgramFiles pointing at a writable folder for the BDE
 * configuration and, for the connection tests, the stand-in database on localhost.
 */
public class DialogFactoryTest {

	/**
	 * Database path in host:path form, the same form both the dialog and the BDE configuration
	 * hold.
	 */
	private static final String BANCO = "localhost:/var/lib/firebird/3.0/data/resulthboss.fdb";
	/**
	 * Title that tells the settings dialog apart from alert windows.
	 */
	private static final String TITULO = "Configuração Resulth Boss";

	private final Path propriedades = Paths.get(System.getProperty("user.dir"), "resulthboss.properties");

	@Before
	@After
	public void limpa() throws Exception {
		for (Window janela : Window.getWindows()) {
			// Disposed on the event thread and waited for, so no dialog from one test is still
			// showing in the next.
			SwingUtilities.invokeAndWait(janela::dispose);
		}
		Files.deleteIfExists(propriedades);
	}

	@Test
	public void salvarGravaAsTresChavesECancelarNaoMexeNoArquivo() throws Exception {
		JDialog dialogo = abreConfiguracao();
		preenche(dialogo, "localhost:/dados/teste.fdb", "USUARIO", "segredo");
		clica(dialogo, "Salvar");
		// Salvar closes the dialog after writing the file.
		assertFalse(dialogo.isShowing());
		Properties lidas = le();
		assertEquals("localhost:/dados/teste.fdb", lidas.getProperty("resulthboss.database.caminho"));
		assertEquals("USUARIO", lidas.getProperty("resulthboss.database.login"));
		assertEquals("segredo", lidas.getProperty("resulthboss.database.senha"));

		// Saved bytes, compared after Cancelar to show the file was not rewritten.
		byte[] antes = Files.readAllBytes(propriedades);
		dialogo = abreConfiguracao();
		// Reopening loads the saved path back into the first text field.
		assertEquals("localhost:/dados/teste.fdb", campos(dialogo, JTextField.class).get(0).getText());
		preenche(dialogo, "outro:/x.fdb", "OUTRO", "outra");
		clica(dialogo, "Cancelar");
		assertFalse(dialogo.isShowing());
		assertArrayEquals(antes, Files.readAllBytes(propriedades));
	}

	@Test
	public void testarConectaAoBancoEMostraOErroComSenhaErrada() throws Exception {
		JDialog dialogo = abreConfiguracao();
		preenche(dialogo, BANCO, "SYSDBA", "masterkey");
		clica(dialogo, "Testar");
		assertEquals("Conexão ao banco foi bem sucedida.", fechaMensagem());

		preenche(dialogo, BANCO, "SYSDBA", "errada");
		clica(dialogo, "Testar");
		String erro = fechaMensagem();
		assertTrue(erro, erro.startsWith("Erro ao testar a conexão ao banco.\nErro ao tentar conectar"));
		// Testing a connection, whether it succeeds or fails, writes no settings file.
		assertFalse(Files.exists(propriedades));
	}

	@Test
	public void autoConfiguracaoGravaOsParametrosDoBdeETestaAConexao() throws Exception {
		Path cfg = arquivoBde();
		Files.createDirectories(cfg.getParent());
		// BDE configuration with only DATABASES > RESULTH > DB OPEN > SERVER NAME set to BANCO.
		Files.write(cfg, BdeServiceTest.Cfg.banco(BANCO));
		// Login and password are the application's settings, here a user of its own.
		try (Connection c = DriverManager.getConnection("jdbc:firebirdsql://localhost/" + BANCO.substring("localhost:".length()), "SYSDBA", "masterkey")) {
			c.createStatement().execute("CREATE OR ALTER USER RBTESTE PASSWORD 'rbteste'");
		}
		// Set before the automatic configuration runs, which takes only the database path from the
		// BDE file.
		PropertyService.instance().banco().setLogin("RBTESTE");
		PropertyService.instance().banco().setSenha("rbteste");

		DialogFactory.instance().exibeDialogoConfiguracaoAutomatica();
		// Any alert means failure; success comes when no window is showing any more.
		espera(() -> {
			JOptionPane alerta = mensagem();
			if (alerta != null) {
				fail(String.valueOf(alerta.getMessage()));
			}
			// Boolean.TRUE is only a non-null marker that ends espera.
			return janelas().isEmpty() ? Boolean.TRUE : null;
		});
		Properties lidas = le();
		assertEquals(BANCO, lidas.getProperty("resulthboss.database.caminho"));
		assertEquals("RBTESTE", lidas.getProperty("resulthboss.database.login"));
		assertEquals("rbteste", lidas.getProperty("resulthboss.database.senha"));
	}

	@Test
	public void autoConfiguracaoSemOBancoNoBdeAlertaEAbreAConfiguracaoManual() throws Exception {
		// A file with one unrelated key, which both failures must leave unchanged byte for byte.
		byte[] antes = "resulthboss.intervalo=30\n".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(propriedades, antes);
		Path cfg = arquivoBde();
		// First case: there is no BDE file at all.
		Files.deleteIfExists(cfg);
		falhaEAbreAConfiguracaoManual();

		Files.createDirectories(cfg.getParent());
		// Second case: a file whose DATABASES holds only an empty OUTRO, so there is no RESULTH
		// entry.
		Files.write(cfg, new BdeServiceTest.Cfg().abre("DATABASES").abre("OUTRO").fecha().fecha().bytes());
		falhaEAbreAConfiguracaoManual();
		assertArrayEquals(antes, Files.readAllBytes(propriedades));
	}

	private static void falhaEAbreAConfiguracaoManual() throws Exception {
		DialogFactory.instance().exibeDialogoConfiguracaoAutomatica();
		String alerta = fechaMensagem();
		assertTrue(alerta, alerta.startsWith("Falhou-se em efetuar a configuração automática:"));
		// The manual dialog is recognised by its Salvar button; botao returns null while janela()
		// is still null.
		JDialog manual = espera(() -> botao(janela(), "Salvar") != null ? janela() : null);
		clica(manual, "Cancelar");
		// Waits for all windows to close before the next case opens the dialog again.
		espera(() -> janelas().isEmpty() ? Boolean.TRUE : null);
	}

	private static Path arquivoBde() {
		String programFiles = System.getenv("ProgramFiles");
		// Fails with this message when the variable is unset, instead of building a path from
		// null.
		assertNotNull("ProgramFiles não definida", programFiles);
		return Paths.get(programFiles, "Borland/Common Files/BDE/IDAPI32.CFG");
	}

	private Properties le() throws Exception {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(propriedades)) {
			// load(InputStream) reads the file as ISO-8859-1.
			props.load(in);
		}
		return props;
	}

	private static JDialog abreConfiguracao() throws Exception {
		// No settings dialog may be showing already, or espera could return that old one.
		assertNull(janela());
		DialogFactory.instance().exibeDialogoConfiguracao();
		return espera(DialogFactoryTest::janela);
	}

	private static void preenche(JDialog dialogo, String caminho, String usuario, String senha) throws Exception {
		// Runs on the event thread, where Swing components have to be changed.
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> textos = campos(dialogo, JTextField.class);
			// JPasswordField is a JTextField, so it is removed to leave the path first and the
			// user second, in component-tree order.
			textos.removeIf(c -> c instanceof JPasswordField);
			textos.get(0).setText(caminho);
			textos.get(1).setText(usuario);
			campos(dialogo, JPasswordField.class).get(0).setText(senha);
		});
	}

	/** Clicks on the event thread without waiting, since the button may open a modal alert. */
	private static void clica(JDialog dialogo, String texto) throws Exception {
		JButton botao = botao(dialogo, texto);
		assertNotNull(texto, botao);
		SwingUtilities.invokeLater(botao::doClick);
		// Returns once the events queued before it are dispatched; a modal alert keeps pumping the
		// queue, so this does not block until the alert closes.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Waits for a JOptionPane, closes its window and returns its message. */
	private static String fechaMensagem() throws Exception {
		JOptionPane painel = espera(DialogFactoryTest::mensagem);
		// Disposing the alert's window ends the modal call that showed it, which lets the button
		// handler continue.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(painel).dispose());
		// String.valueOf gives 'null' instead of throwing when the pane has no message.
		return String.valueOf(painel.getMessage());
	}

	private static JOptionPane mensagem() {
		// Returns the first JOptionPane found in any showing window, in the order
		// Window.getWindows gives.
		for (Window janela : janelas()) {
			List<JOptionPane> paineis = campos(janela, JOptionPane.class);
			if (!paineis.isEmpty()) {
				return paineis.get(0);
			}
		}
		return null;
	}

	/** The showing settings dialog (not an alert), or null. */
	private static JDialog janela() {
		for (Window janela : janelas()) {
			if (janela instanceof JDialog && TITULO.equals(((JDialog) janela).getTitle())) {
				return (JDialog) janela;
			}
		}
		return null;
	}

	private static List<Window> janelas() {
		List<Window> visiveis = new ArrayList<>();
		for (Window janela : Window.getWindows()) {
			// getWindows also returns hidden and disposed windows, so only the showing ones are
			// kept.
			if (janela.isShowing()) {
				visiveis.add(janela);
			}
		}
		return visiveis;
	}

	private static JButton botao(Container raiz, String texto) {
		// A null root gives null, so callers can pass janela() before the dialog exists.
		if (raiz == null) {
			return null;
		}
		for (JButton botao : campos(raiz, JButton.class)) {
			if (texto.equals(botao.getText())) {
				return botao;
			}
		}
		return null;
	}

	private static <T> List<T> campos(Container raiz, Class<T> tipo) {
		List<T> achados = new ArrayList<>();
		// Depth-first: a match is added before its own children, and nested containers are
		// searched as well.
		for (Component filho : raiz.getComponents()) {
			if (tipo.isInstance(filho)) {
				achados.add(tipo.cast(filho));
			}
			if (filho instanceof Container) {
				achados.addAll(campos((Container) filho, tipo));
			}
		}
		return achados;
	}

	/**
	 * Polls every 100 ms for up to 20 seconds; null means not yet, and any other value is
	 * returned.
	 */
	private static <T> T espera(Supplier<T> condicao) throws Exception {
		long limite = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < limite) {
			T valor = condicao.get();
			if (valor != null) {
				return valor;
			}
			Thread.sleep(100);
		}
		// AssertionError turns a timeout into a test failure.
		throw new AssertionError("Tempo esgotado.");
	}
}
