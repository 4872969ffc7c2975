/*
 * Tests App from the outside. The help test calls main in this JVM and captures standard output.
 * The other test starts App with no option as a separate process through ServicoTeste, waits for
 * its log lines, and closes it through the tray command endpoint.
 */
package com.ats.resulthboss;

import static com.ats.resulthboss.ServicoTeste.aguarda;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ats.resulthboss.tray.TrayClientMessage.Comando;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AppTest {

	@Test
	public void ajudaExibeAsCincoOpcoes() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Autoflush and UTF-8 make sure all of the help text lands in the buffer and is decoded
		// the same way it was written.
		System.setOut(new PrintStream(saida, true, "UTF-8"));
		try {
			App.main(new String[] { "-help" });
		} finally {
			// Restoring System.out in finally keeps later tests printing normally even if main
			// throws.
			System.setOut(original);
		}
		String texto = saida.toString("UTF-8");
		assertTrue(texto, texto.contains("usage: java -jar ResulthBossSincronizador.jar"));
		// Each of the five option names must appear somewhere in the usage text; the order is not
		// checked.
		for (String opcao : new String[] { "-autoconfig", "-config", "-headless", "-help", "-tray" }) {
			assertTrue(opcao, texto.contains(opcao));
		}
	}

	/** No option: the service side and the tray client in one process; the client connects and gets the full menu; Fechar ends it. */
	@Test
	public void semOpcaoServicoEBandejaNoMesmoProcessoEFecharEncerra() throws Exception {
		// inicia(false) starts no message reader thread; the wait checks the process log, for up
		// to 60 seconds, for both the connection line and the full menu.
		try (ServicoTeste s = new ServicoTeste("normal", true, 3600).inicia(false)) {
			aguarda(() -> s.log().contains("Obteve-se sucesso ao conectar ao servi")
					&& s.log().contains("Atualizando menu para [SINCRONIZACAO_MANUAL, PARALISAR_SINCRONIZACAO, LIMPAR_CACHE, FECHAR]"), 60);
			assertTrue(s.log(), s.log().contains("em modo normal"));
			s.envia(Comando.FECHAR);
			// waitFor returns false on timeout, which fails the assertion; exit code 0 shows that
			// FECHAR ended the process normally.
			assertTrue(s.log(), s.processo.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, s.processo.exitValue());
		}
	}
}
