/*
 * Installs the service, starts it with the service host tool, checks that it answers and syncs,
 * then stops it and checks that the JVM is gone.
 */
package com.ats.resulthboss;

import static com.ats.resulthboss.ServicoTeste.aguarda;
import static com.ats.resulthboss.ServicoTeste.executa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** DaemonApp under jsvc, through the stand-in service host stubs/bin/ResulthBossSincronizador.exe. */
public class DaemonAppTest {

	@Test
	public void jsvcIniciaOServicoQueSincronizaEParaEncerraOProcesso() throws Exception {
		try (ServicoTeste s = new ServicoTeste("daemon", true, 3600).instala()) {
			assertEquals(0, executa("ResulthBossSincronizador.exe", "start"));
			// The service writes the pid to a file in its own directory; it is read right after
			// start so the exit check can follow that process.
			long pid = Long.parseLong(s.pid());
			aguarda(ServicoTeste::responde, 60);
			// A POST to filial/gravavarios on the local web service shows that at least one sync
			// cycle ran.
			aguarda(() -> s.ws.stream().anyMatch(r -> r.startsWith("POST /ResulthGestorWebService/filial/gravavarios")), 60);
			assertTrue(s.log(), s.log().contains("Windows] App - Iniciando a aplica"));

			assertEquals(0, executa("ResulthBossSincronizador.exe", "stop"));
			// Waiting for the process handle to disappear shows that stop ended the JVM, not only
			// the sync work.
			aguarda(() -> !ProcessHandle.of(pid).isPresent(), 30);
			assertFalse(ServicoTeste.responde());
			assertTrue(s.log(), s.log().contains("DaemonApp - Paralisando o servi"));
		}
	}
}
