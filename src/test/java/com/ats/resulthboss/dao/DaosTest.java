/*
 * Reads one fully updated base through each DAO and checks the counts, keys and values that the
 * seed data of BancoTeste.baseAtualizada should produce. The class setup builds the base once and
 * all tests share it, so no test here may change rows. Lists are turned into maps keyed by login
 * or ERP key, so specific rows can be checked without relying on list order.
 */
package com.ats.resulthboss.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ats.resulthboss.BancoTeste;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaC;
import com.ats.resulthboss.model.entity.Documento;
import com.ats.resulthboss.model.entity.FechamentoCaixa;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.model.entity.SaldoBanco;
import com.ats.resulthboss.model.entity.SaldoCaixa;
import com.ats.resulthboss.model.entity.Usuario;
import com.ats.resulthboss.util.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DaosTest {

	/**
	 * Company token passed to the pending-sync queries and expected back from
	 * SincronizacaBossDao.getToken.
	 */
	private static final String TOKEN = "TOKEN-EMPRESA-0001";

	@BeforeClass
	public static void base() throws Exception {
		// Runs once for the whole class; every test reads this same 'daos' base.
		BancoTeste.baseAtualizada("daos");
	}

	@Test
	public void cadastrosEFila() {
		assertEquals(2, new FilialDao().all().size());
		Map<String, Usuario> usuarios = new HashMap<>();
		for (Usuario u : new UsuarioDao().all()) {
			// Keyed by login, so a duplicate login would keep only the last user.
			usuarios.put(u.getLogin(), u);
		}
		// getIdFiliais prints as a list of branch codes: ADMIN has both branches, VEND1 only 01.
		assertEquals("[01, 02]", usuarios.get("ADMIN").getIdFiliais().toString());
		assertEquals("[01]", usuarios.get("VEND1").getIdFiliais().toString());
		SincronizacaBossDao sinc = new SincronizacaBossDao();
		assertEquals("LOJAEXEMPLO", sinc.getQueue());
		assertEquals(TOKEN, sinc.getToken());
		assertEquals(12, sinc.all().size());
	}

	@Test
	public void documentosEChequesPendentes() {
		Map<String, Documento> documentos = new HashMap<>();
		for (Documento d : new DocumentoPagarDao().listaPagarReceberPendentesSincronizacao(TOKEN)) {
			documentos.put(d.getChaveERP(), d);
		}
		assertEquals(3, documentos.size());
		// compareTo is used instead of equals, so 85.00 matches values stored with a different
		// scale.
		assertEquals(0, new BigDecimal("85.00").compareTo(documentos.get("0100000001DP1001").getValorLiquidoDocumento()));
		assertEquals("000100", new ChequeEmitidoDao().all().get(0).getCodigoCheque());
		assertEquals("000200", new ChequeRecebidoDao().all().get(0).getCodigoCheque());
	}

	@Test
	public void saldosResultadoEFechamentos() {
		Map<String, BigDecimal> caixa = new HashMap<>();
		for (SaldoCaixa s : new SaldoCaixaDao().listaSincronizacoesPendentes(TOKEN)) {
			// The key is the branch code plus the date string, e.g. '01' followed by today's
			// string; two rows with the same branch and date would overwrite each other.
			caixa.put(s.getChaveFilialERP() + DateUtil.dataParaString(s.getDataSaldo()), s.getValorSaldo());
		}
		Date hoje = new Date();
		assertEquals(0, new BigDecimal("1234.56").compareTo(caixa.get("01" + DateUtil.dataParaString(hoje))));
		assertEquals(0, new BigDecimal("800").compareTo(caixa.get("02" + DateUtil.dataParaString(DateUtil.decrementaDia(hoje)))));
		BigDecimal banco = null;
		for (SaldoBanco s : new SaldoBancoDao().listaSincronizacoesPendentes(TOKEN)) {
			// Dates are compared as DateUtil strings, so the time of day is ignored.
			if ("01".equals(s.getChaveFilialERP()) && DateUtil.dataParaString(hoje).equals(DateUtil.dataParaString(s.getDataSaldo()))) {
				banco = s.getValorSaldo();
			}
		}
		assertEquals(0, new BigDecimal("5000").compareTo(banco));
		assertEquals(0, new BigDecimal("1000").compareTo(new ResultadoVendaDao().resultadoVendas("01", hoje).getValor()));
		assertEquals(0, new BigDecimal("1000").compareTo(new TendenciaVendasDao().retornaTendencia("01").getValorVendas()));
		assertEquals(DateUtil.dataParaString(hoje), DateUtil.dataParaString(new FechamentoCaixaDao().last("01").getDataFechamento()));
		// find takes a key object built from the branch and yesterday's date.
		FechamentoCaixa ontem = new FechamentoCaixaDao().find(new FechamentoCaixa("01", DateUtil.decrementaDia(hoje)));
		assertEquals(1, ontem.getFormaPagamentos().size());
	}

	@Test
	public void estoqueMinimoLiberacaoEAutorizacao() {
		assertEquals("PARAFUSO 10MM", new EstoqueMinimoDao().busca("000123", "01").getDescricao());
		// An unknown product code gives null rather than an exception.
		assertNull(new EstoqueMinimoDao().busca("000124", "01"));
		assertEquals("VEND1", new LiberacaoRemotaDao().find(new LiberacaoRemota("777")).getChaveUsuarioSolicitacao());
		AutorizacaoRemotaDao autorizacoes = new AutorizacaoRemotaDao();
		AutorizacaoRemotaC autorizacao = autorizacoes.find(new AutorizacaoRemotaC("888", "01"));
		assertNotNull(autorizacao);
		assertEquals(2, autorizacoes.listaItens(autorizacao).size());
	}
}
