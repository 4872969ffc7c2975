/*
 * Runs SincronizadorBo.sincroniza against a freshly built ERP database and the remote service's
 * admin endpoints. Afterwards it checks which keys the remote holds for each resource and how many
 * SINCRONIZACAOBOSS rows are still unsent. Each test builds its own named database, but the remote
 * records and the PropertyService settings are shared, so the helpers clear the company's remote
 * cache and reset the base-data flag before a cycle. Most tests change ERP rows with SQL, run one
 * or two cycles, then compare keys.
 */
package com.ats.resulthboss.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ats.resulthboss.BancoTeste;
import com.ats.resulthboss.ServicoRemotoTeste;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.exception.ConfiguracaoException;
import com.ats.resulthboss.exception.ResulthWsException;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.ws.LimpaCacheWS;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The sync cycle as App runs it, against the stand-in database and remote service. */
public class SincronizadorBoTest {

	/**
	 * HOJE is fixed when the class loads, so a run that crosses midnight compares against the
	 * previous day.
	 */
	private static final String HOJE = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * A new stand-in database, updated, whose base data was sent; the stand-in holds only that. The
	 * second cycle sends the queue rows of the update that the base data stood for.
	 */
	private static void baseSincronizada(String nome) throws Exception {
		// The order matters: the database is built and updated first, the remote records for the
		// company token are cleared, and the flag is reset so the next cycle sends base data
		// instead of only queue rows.
		BancoTeste.baseAtualizada(nome);
		new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
		PropertyService.instance().sincro().setSincronizouDadosBase(false);
		new SincronizadorBo().sincroniza();
	}

	private static void baseSincronizadaSemPendentes(String nome) throws Exception {
		// The second cycle sends the queue rows the update created, leaving none pending.
		baseSincronizada(nome);
		new SincronizadorBo().sincroniza();
	}

	private static int pendentes() throws Exception {
		// consulta returns text, so the count is parsed; zero means every queue row was sent.
		return Integer.parseInt(BancoTeste.consulta("SELECT COUNT(*) FROM SINCRONIZACAOBOSS WHERE SINCRONIZADO = 0"));
	}

	private static void contem(String recurso, String... chaves) throws Exception {
		// registros is called twice, once to build the failure message, so it shows the keys
		// actually held; containsAll allows extra keys.
		assertTrue(recurso + ServicoRemotoTeste.registros(recurso).keySet(), ServicoRemotoTeste.registros(recurso).keySet().containsAll(Arrays.asList(chaves)));
	}

	@Test
	public void primeiroCicloEnviaOsDadosBase() throws Exception {
		baseSincronizada("sinc-base");
		// The token stored in the database is replaced during the cycle; its length of at least
		// ten shows that a real value was written back.
		assertTrue(BancoTeste.consulta("SELECT TOKENSEGURANCA FROM LIBERARESULTHGESTOR").length() >= 10);
		assertTrue(PropertyService.instance().sincro().isSincronizouDadosBase());
		// Branch 02's cash balance and branch 01's second closing are keyed by yesterday's date.
		String ontem = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.decrementaDia(new Date()));
		contem("filial", "01", "02");
		contem("usuario", "ADMIN", "VEND1");
		contem("documento", "RECEBER|0100000001DP1001", "RECEBER|0200000001DP2001", "PAGAR|01NF5001000010");
		contem("cheque", "EMITIDO|01341000112345000100", "RECEBIDO|01237000254321000200");
		contem("saldocaixa", "01|" + HOJE, "02|" + ontem);
		contem("saldobanco", "01|" + HOJE);
		contem("resultadovenda", "01|" + DateUtil.mesAno(new Date()), "02|" + DateUtil.mesAno(new Date()));
		contem("fechamentocaixa", "01|" + HOJE, "01|" + ontem);
		// A second cycle sends the queue rows the update created, so none remain pending.
		new SincronizadorBo().sincroniza();
		assertEquals(0, pendentes());
	}

	/**
	 * Base data that fails to build (a column renamed) is built again next cycle; the latest
	 * closing holds only its own day, when the other closing table's latest day is older.
	 */
	@Test
	public void dadosBaseQueFalhamSaoRefeitosEFechamentoSoDoUltimoDia() throws Exception {
		BancoTeste.baseAtualizada("sinc-base-falha");
		// Branch 02 gets a closing in FECHACXA three days ago and one in FECHAMENTOCXAECF two days
		// ago. All queue rows are marked sent, so only base data covers them, and renaming NOME
		// breaks the user query.
		BancoTeste.executa("INSERT INTO FECHACXAC VALUES ('02', CURRENT_DATE - 3, 'VEND1')",
				"INSERT INTO FECHACXAI VALUES ('02', CURRENT_DATE - 3, 'VEND1', '001', 40, 0)",
				"INSERT INTO FECHAMENTOCXAECFC VALUES ('02', CURRENT_DATE - 2, 'VEND1', '1', '001', '001')",
				"INSERT INTO FECHAMENTOCXAECFI VALUES ('02', CURRENT_DATE - 2, 'VEND1', '1', '001', '001', '01', 25)",
				"UPDATE SINCRONIZACAOBOSS SET SINCRONIZADO = 1", "ALTER TABLE CADUSUA ALTER COLUMN NOME TO NOME_X");
		new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
		PropertyService.instance().sincro().setSincronizouDadosBase(false);
		new SincronizadorBo().sincroniza();
		// A failed base-data build leaves the flag false, so the next cycle tries again.
		assertFalse(PropertyService.instance().sincro().isSincronizouDadosBase());
		BancoTeste.executa("ALTER TABLE CADUSUA ALTER COLUMN NOME_X TO NOME");
		new SincronizadorBo().sincroniza();
		assertTrue(PropertyService.instance().sincro().isSincronizouDadosBase());
		contem("usuario", "ADMIN", "VEND1");
		// Two days back is the newer of the two closings, so its record holds only that day's
		// single form of payment.
		String anteontem = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.decrementaDia(DateUtil.decrementaDia(new Date())));
		List<?> formas = (List<?>) ServicoRemotoTeste.registros("fechamentocaixa").get("02|" + anteontem).get("formaPagamentos");
		assertEquals(1, formas.size());
		assertEquals("Dinheiro", ((Map<?, ?>) formas.get(0)).get("descricao"));
	}

	/** A sales-order change in one branch: that branch's result comes from its queue row, and every branch gets its result. */
	@Test
	public void pedidoDeUmaFilialMontaOResultadoDeTodas() throws Exception {
		baseSincronizadaSemPendentes("sinc-pedido");
		new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
		// Setting TOTALPEDIDO to itself changes no data but still queues a PEDIDOC row for branch
		// 01; its id is read next.
		BancoTeste.executa("UPDATE PEDIDOC SET TOTALPEDIDO = TOTALPEDIDO WHERE CODEMPRESA = '01'");
		String id = BancoTeste.consulta("SELECT MAX(ID) FROM SINCRONIZACAOBOSS WHERE ENTIDADE = 'PEDIDOC'");
		new SincronizadorBo().sincroniza();
		contem("resultadovenda", "01|" + DateUtil.mesAno(new Date()), "02|" + DateUtil.mesAno(new Date()));
		// The id is a JSON number in the record, so both sides are compared as strings.
		assertEquals(id, String.valueOf(ServicoRemotoTeste.registros("resultadovenda").get("01|" + DateUtil.mesAno(new Date())).get("id")));
	}

	@Test
	public void tokenRecusadoEBuscadoDeNovo() throws Exception {
		baseSincronizada("sinc-token");
		// The stored token is replaced by one the remote refuses, and branch 05 is added. The
		// first cycle must fetch and store a new token; the second must send 05.
		BancoTeste.executa("UPDATE LIBERARESULTHGESTOR SET TOKENSEGURANCA = 'dG9rZW4tcmVjdXNhZG8='",
				"INSERT INTO FILIAIS VALUES ('05', 'FILIAL 5', '11111111000105', 'S')");
		new SincronizadorBo().sincroniza();
		assertNotEquals("dG9rZW4tcmVjdXNhZG8=", BancoTeste.consulta("SELECT TOKENSEGURANCA FROM LIBERARESULTHGESTOR"));
		new SincronizadorBo().sincroniza();
		contem("filial", "05");
	}

	@Test
	public void alteracoesDoErpChegamNoCicloSeguinte() throws Exception {
		baseSincronizadaSemPendentes("sinc-alteracoes");
		// One new row in each table, all for the new branch 03, so each resource can be checked by
		// key.
		BancoTeste.executa("INSERT INTO FILIAIS VALUES ('03', 'FILIAL 3', '11111111000111', 'S')",
				"INSERT INTO CADUSUA VALUES ('NOVO', 'Novo', 'S1', '03', '1')",
				"INSERT INTO DOCUREC VALUES ('03', '00000001', 'DP', '3001', CURRENT_DATE, CURRENT_DATE + 10, 50, 50, 0, 0, 0, 1)",
				"INSERT INTO PRETERC VALUES ('03', '237', '0002', '54321', '000301', CURRENT_DATE, CURRENT_DATE, 90, 0, 'N')",
				"INSERT INTO FECHACXAC VALUES ('03', CURRENT_DATE, 'NOVO')",
				"INSERT INTO FECHACXAI VALUES ('03', CURRENT_DATE, 'NOVO', '001', 70, 0)",
				"INSERT INTO MOVIBAN VALUES ('03', '341', '0001', '99999', 1, CURRENT_DATE, 700)",
				"INSERT INTO PEDIDOC (CODEMPRESA, TIPOPEDIDO, CODPEDIDO, CODCLIENTE, CODOPER, FATURADO, DATAFATURA, TOTALPEDIDO, TIPOFRETE) "
						+ "VALUES ('03', '55', '300', '00000001', '5102', 'S', CURRENT_DATE, 400, '1')");
		new SincronizadorBo().sincroniza();
		contem("filial", "03");
		contem("usuario", "NOVO");
		contem("documento", "RECEBER|0300000001DP3001");
		// The cheque key joins the PRETERC columns in order: "03"+"237"+"0002"+"54321"+"000301"
		// gives "03237000254321000301".
		contem("cheque", "RECEBIDO|03237000254321000301");
		contem("fechamentocaixa", "03|" + HOJE);
		contem("saldobanco", "03|" + HOJE);
		// The sales result for 03 equals the order total 400; the value goes through Number
		// because JSON can return an Integer or a Double.
		assertEquals(400.0, ((Number) ServicoRemotoTeste.registros("resultadovenda").get("03|" + DateUtil.mesAno(new Date())).get("valor")).doubleValue(), 0.001);
		assertEquals(0, pendentes());

		// The user is renamed and the other rows of branch 03 are deleted; the next cycle must
		// send the rename and remove the deleted records on the remote.
		BancoTeste.executa("UPDATE CADUSUA SET NOME = 'Novo Nome' WHERE USUARIO = 'NOVO'",
				"DELETE FROM DOCUREC WHERE CODDOCTO = '3001'", "DELETE FROM PRETERC WHERE NUMCHEQUE = '000301'",
				"DELETE FROM FECHACXAI WHERE CODEMPRESA = '03'", "DELETE FROM FECHACXAC WHERE CODEMPRESA = '03'",
				"DELETE FROM PEDIDOC WHERE CODPEDIDO = '300'", "DELETE FROM FILIAIS WHERE CODEMPRESA = '03'");
		new SincronizadorBo().sincroniza();
		assertEquals("Novo Nome", ServicoRemotoTeste.registros("usuario").get("NOVO").get("nome"));
		Map<String, Map<String, Object>> documentos = ServicoRemotoTeste.registros("documento");
		assertFalse(documentos.containsKey("RECEBER|0300000001DP3001"));
		assertFalse(ServicoRemotoTeste.registros("cheque").containsKey("RECEBIDO|03237000254321000301"));
		assertFalse(ServicoRemotoTeste.registros("fechamentocaixa").containsKey("03|" + HOJE));
		assertFalse(ServicoRemotoTeste.registros("filial").containsKey("03"));
		assertEquals(0, pendentes());
	}

	@Test
	public void estoqueAbaixoDoMinimoNotifica() throws Exception {
		baseSincronizada("sinc-estoque");
		// A stock of 4 puts product 000123 under its minimum, so the cycle posts a notice whose
		// key starts with that product code.
		BancoTeste.executa("UPDATE COMPPROD SET ESTOQUE = 4 WHERE CODPROD = '000123'");
		new SincronizadorBo().sincroniza();
		contem("estoqueminimo", "000123010000");
	}

	@Test
	public void tendenciaPorFilial() throws Exception {
		baseSincronizada("sinc-tendencia");
		new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
		// Passing Entidade.PEDIDOC limits the cycle to that entity; the trend must still be built
		// for both branches.
		new SincronizadorBo().sincroniza(Entidade.PEDIDOC);
		contem("tendencia", "01|" + DateUtil.mesAno(new Date()), "02|" + DateUtil.mesAno(new Date()));
	}

	@Test
	public void liberacaoEAutorizacaoRemotas() throws Exception {
		baseSincronizadaSemPendentes("sinc-liberacao");
		// Inserts one order release, 779, and one remote authorization, 891, with one item line;
		// their keys in liberacaoremota start with those codes.
		BancoTeste.executa("INSERT INTO LIBERAPEDIDO VALUES ('779', '01', '55', 3, 'VEND1', 'Pedido 124 desconto 20%', NULL, NULL)",
				"INSERT INTO AUTORIZACAOREMOTAC VALUES ('891', '01', CURRENT_TIMESTAMP, '125', 'PV', '001', 0, 'VEND1', '00000001', 'urgente', NULL)",
				"INSERT INTO AUTORIZACAOREMOTAI VALUES ('891', 1, 5, '000123', '0000', 10, 1.5, 2, 10, 'N', 'VEND1', 1)");
		new SincronizadorBo().sincroniza();
		Map<String, Map<String, Object>> liberacoes = ServicoRemotoTeste.registros("liberacaoremota");
		assertEquals("Pedido 124 desconto 20%", liberacoes.get("LIBERACAO_REMOTA|779").get("dadosLiberacao"));
		assertTrue(String.valueOf(liberacoes.get("AUTORIZACAO_REMOTA|89101").get("dadosLiberacao")).contains("Itens a autorizar:"));
		assertEquals(0, pendentes());
	}

	@Test
	public void portaoFechadoNaoEnviaNada() throws Exception {
		baseSincronizada("sinc-portao");
		// CAMPOINTEGER set to 0 closes the sync gate, and branch 06 is added to show that nothing
		// is sent while it is closed.
		BancoTeste.executa("UPDATE PARADIV SET CAMPOINTEGER = 0 WHERE ID_DESCRICAO = 'LIBERASINCGESTOR'",
				"INSERT INTO FILIAIS VALUES ('06', 'FILIAL 6', '11111111000106', 'S')");
		try {
			new SincronizadorBo().sincroniza();
			// fail() makes the test fail if sincroniza returns instead of throwing.
			fail();
		} catch (ConfiguracaoException e) {
			assertEquals("No aplicativo, escaneie o QRCode ou use a senha temporária!", e.getMessage());
		}
		assertFalse(ServicoRemotoTeste.registros("filial").containsKey("06"));
	}

	@Test
	public void resposta412AbortaEOCicloSeguinteReenvia() throws Exception {
		baseSincronizadaSemPendentes("sinc-412");
		BancoTeste.executa("INSERT INTO FILIAIS VALUES ('07', 'FILIAL 7', '11111111000107', 'S')");
		// While the remote answers 412, the cycle throws ResulthWsException and the new branch's
		// queue row stays pending. The finally block turns 412 off even if the assertion fails, so
		// later tests are not affected.
		ServicoRemotoTeste.responde412(true);
		try {
			new SincronizadorBo().sincroniza();
			fail();
		} catch (ResulthWsException e) {
			assertEquals(1, pendentes());
		} finally {
			ServicoRemotoTeste.responde412(false);
		}
		// With 412 off, the next cycle sends branch 07 and leaves no rows pending.
		new SincronizadorBo().sincroniza();
		contem("filial", "07");
		assertEquals(0, pendentes());
	}
}
