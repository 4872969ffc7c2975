package com.ats.resulthboss.configuration;

import static com.ats.resulthboss.ServicoTeste.aguarda;
import static com.ats.resulthboss.configuration.WindowsService.StatusServico.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.ats.resulthboss.ServicoTeste;
import com.ats.resulthboss.exception.WindowsServiceException;

import org.junit.Test;

/** WindowsService against the stand-in Windows service tools of stubs/bin (first on the tests' PATH). */
public class WindowsServiceTest {

	@Test
	public void statusDoServicoNaoInstaladoParadoEmExecucaoEAsAcoesIniciaEReinicia() throws Exception {
		WindowsService servico = new WindowsService();
		try (ServicoTeste s = new ServicoTeste("servico", true, 3600)) {
			// sc's 1060 arrives here as 36 (8-bit exit codes): a failed sc call, not NAO_ENCONTRADO.
			assertThrows(WindowsServiceException.class, servico::statusServico);
			s.instala();
			assertEquals(PARADO, servico.statusServico());
			servico.iniciaServico();
			assertEquals(EM_EXECUCAO, servico.statusServico());
			aguarda(ServicoTeste::responde, 60);
			String pid = s.pid();
			servico.reiniciaServico();
			assertEquals(EM_EXECUCAO, servico.statusServico());
			assertNotEquals(pid, s.pid());
			aguarda(ServicoTeste::responde, 60);
		}
	}
}
