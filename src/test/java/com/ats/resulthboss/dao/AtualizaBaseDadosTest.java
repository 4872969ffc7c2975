/*
 * Exercises AtualizaBaseDados on databases created by BancoTeste: the schema-current check, the
 * single-connection check, the check for the Resulth table, the full update run and the triggers
 * it installs. Each test starts from its own named base. The trigger test runs ERP inserts,
 * updates and deletes one after another and reads the newest SINCRONIZACAOBOSS row after each, so
 * later cases depend on rows left by earlier ones.
 */
package com.ats.resulthboss.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ats.resulthboss.BancoTeste;
import com.ats.resulthboss.model.entity.SincronizacaoBoss;
import com.ats.resulthboss.util.DateUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class AtualizaBaseDadosTest {

	@Test
	public void atualizaBaseNovaEmTodasAsVersoes() throws Exception {
		BancoTeste.novaBase("atualiza");
		AtualizaBaseDados atualiza = new AtualizaBaseDados();
		// On a fresh base the schema check fails, and with no other connection open the update is
		// allowed to run.
		assertFalse(atualiza.checaBaseDados());
		assertTrue(atualiza.checaConexao());
		atualiza.atualizaBaseDados();

		List<String> scripts = new ArrayList<>();
		try (Connection c = BancoTeste.conexaoErp();
				ResultSet rs = c.createStatement().executeQuery("SELECT SCRIPT FROM SCRIPTS WHERE SCRIPT LIKE 'ATUALIZANDO BOSS%'")) {
			while (rs.next()) {
				// Strips the prefix, e.g. 'ATUALIZANDO BOSS 22.04ad' becomes '22.04ad'.
				scripts.add(rs.getString(1).substring("ATUALIZANDO BOSS ".length()));
			}
		}
		// The expected list holds all twelve versions, from 01.00 to 23.12ce, in the order the
		// query returns them.
		assertEquals(Arrays.asList("01.00", "21.10dd", "21.11", "22.01", "22.01dc", "22.03dc", "22.04ad", "22.04bb", "22.08ce",
				"22.11bd", "22.11da", "23.12ce"), scripts);
		// A fresh instance makes the final check, so it reflects the database after the update.
		assertTrue(new AtualizaBaseDados().checaBaseDados());
	}

	/** The PRETERC trigger of script 21.11, in force until a later script replaces it, queues the entity by its name. */
	@Test
	public void gatilhoDoScript21_11EnfileiraChequeRecebido() throws Exception {
		BancoTeste.novaBase("script21_11");
		AtualizaBaseDados atualiza = new AtualizaBaseDados();
		// criaEstruturas and 21.10dd run first because 21.11 is applied on top of them; the later
		// scripts are not run.
		atualiza.criaEstruturas();
		atualiza.script21_10dd();
		atualiza.script21_11();
		BancoTeste.executa("INSERT INTO PRETERC VALUES ('01', '237', '0002', '54321', '000201', CURRENT_DATE, CURRENT_DATE, 90, 0, 'N')");
		// FIRST 1 with ORDER BY ID DESC reads the row that the insert has just queued.
		assertEquals("PRETERC", BancoTeste.consulta("SELECT FIRST 1 ENTIDADE FROM SINCRONIZACAOBOSS ORDER BY ID DESC"));
	}

	@Test
	public void recusaAtualizarComOutraConexaoAberta() throws Exception {
		BancoTeste.novaBase("conexao");
		// While this second connection is open the check has to fail; the try closes it, which
		// lets the next check pass.
		try (Connection outra = BancoTeste.conexaoErp()) {
			assertFalse(new AtualizaBaseDados().checaConexao());
		}
		assertTrue(new AtualizaBaseDados().checaConexao());
	}

	@Test
	public void exigeTabelaDoResulth() throws Exception {
		BancoTeste.novaBase("resulth");
		assertTrue(new AtualizaBaseDados().checaAtualizaBDResulth());
		// Dropping this one table is enough to make the Resulth check fail.
		BancoTeste.executa("DROP TABLE LIBERARESULTHGESTOR");
		assertFalse(new AtualizaBaseDados().checaAtualizaBDResulth());
	}

	@Test
	public void gatilhosEnfileiramAsAlteracoesDoErp() throws Exception {
		// baseAtualizada gives a base with all scripts applied, so the current set of triggers is
		// what gets tested.
		BancoTeste.baseAtualizada("gatilhos");
		// Date keys are expected in DateUtil.dataParaString form, e.g. the CHAVEERP of SALDOST is
		// '02' followed by today's string.
		String hoje = DateUtil.dataParaString(new Date());
		// DML of the ERP, then ENTIDADE, TIPO, CHAVEERP, CHAVE1..CHAVE6 of the newest queue row.
		String[][] casos = {
				{ "INSERT INTO FILIAIS VALUES ('03', 'FILIAL 3', '11111111000111', 'S')", "FILIAIS", "I", "03", "03" },
				{ "UPDATE FILIAIS SET NOMEEMPRESA = 'LOJA 3' WHERE CODEMPRESA = '03'", "FILIAIS", "A", "03", "03" },
				{ "DELETE FROM FILIAIS WHERE CODEMPRESA = '03'", "FILIAIS", "D", "03", "03" },
				{ "INSERT INTO CADUSUA VALUES ('NOVO', 'Novo', 'S1', '02', '1')", "CADUSUA", "I", "NOVO", "NOVO" },
				{ "UPDATE CADUSUA SET NOME = 'Outro' WHERE USUARIO = 'NOVO'", "CADUSUA", "A", "NOVO", "NOVO" },
				{ "DELETE FROM CADUSUA WHERE USUARIO = 'NOVO'", "CADUSUA", "D", "NOVO", "NOVO" },
				{ "INSERT INTO COMPPROD VALUES ('02', '000123', '0000', 1, 10)", "COMPPROD", "I", "000123020000", "000123", "02", "0000" },
				{ "UPDATE COMPPROD SET ESTOQUE = 2 WHERE CODEMPRESA = '02'", "COMPPROD", "A", "000123020000", "000123", "02", "0000" },
				{ "INSERT INTO DOCUREC VALUES ('01', '00000001', 'DP', '1002', CURRENT_DATE, CURRENT_DATE + 10, 50, NULL, 0, 0, 0, 1)",
						"DOCUREC", "I", "0100000001DP1002", "01", "00000001", "DP", "1002" },
				{ "UPDATE DOCUREC SET VALORDOCTO = 60 WHERE CODDOCTO = '1002'", "DOCUREC", "A", "0100000001DP1002", "01", "00000001", "DP", "1002" },
				{ "UPDATE DOCUREC SET SITUACAO = 2 WHERE CODDOCTO = '1002'", "DOCUREC", "D", "0100000001DP1002" },
				{ "DELETE FROM DOCUREC WHERE CODDOCTO = '1002'", "DOCUREC", "D", "0100000001DP1002" },
				{ "INSERT INTO DOCUPAG VALUES ('02', 'NF', '5002', '000011', CURRENT_DATE, CURRENT_DATE + 5, 70, 0, 0, 1)",
						"DOCUPAG", "I", "02NF5002000011", "02", "NF", "5002", "000011" },
				{ "UPDATE DOCUPAG SET VALORDOCTO = 80 WHERE CODDOCTO = '5002'", "DOCUPAG", "A", "02NF5002000011", "02", "NF", "5002", "000011" },
				{ "DELETE FROM DOCUPAG WHERE CODDOCTO = '5002'", "DOCUPAG", "D", "02NF5002000011" },
				{ "INSERT INTO LIBERAPEDIDO VALUES ('778', '01', '55', 9, 'VEND1', 'dados', NULL, NULL)", "LIBERAPEDIDO", "I", "7785501", "778", "55", "01" },
				{ "INSERT INTO AUTORIZACAOREMOTAC VALUES ('890', '02', CURRENT_TIMESTAMP, '9', 'OS', '001', 0, 'VEND1', '00000001', NULL, NULL)",
						"AUTORIZACAOREMOTAC", "I", "89002", "890", "02" },
				{ "UPDATE AUTORIZACAOREMOTAC SET STATUS = 1 WHERE CODLIBERACAO = '890'", "AUTORIZACAOREMOTAC", "A", "89002", "890", "02" },
				{ "INSERT INTO SALDOST VALUES ('02', CURRENT_DATE, 10)", "SALDOST", "I", "02" + hoje, "02", hoje },
				{ "UPDATE SALDOST SET SALDO = 20 WHERE CODEMPRESA = '02' AND DATASALDO = CURRENT_DATE", "SALDOST", "A", "02" + hoje, "02", hoje },
				{ "INSERT INTO MOVIBAN VALUES ('01', '341', '0001', '12345', 2, CURRENT_DATE, 5100)", "MOVIBAN", "I", "01341000112345", "01", "341", "0001",
						"12345", hoje, "2" },
				{ "UPDATE MOVIBAN SET VLRSALDO = 5200 WHERE NUMORD = 2", "MOVIBAN", "A", "01341000112345", "01", "341", "0001", "12345", hoje, "2" },
				{ "INSERT INTO FECHACXAC VALUES ('02', CURRENT_DATE, 'VEND1')", "FECHACXAC", "I", "02" + hoje + "VEND1", "02", hoje, "VEND1" },
				{ "DELETE FROM FECHACXAC WHERE CODEMPRESA = '02'", "FECHACXAC", "D", "02" + hoje + "VEND1" },
				{ "INSERT INTO FECHAMENTOCXAECFC VALUES ('02', CURRENT_DATE, 'VEND1', '2', '002', '002')", "FECHAMENTOCXAECFC", "I",
						"02" + hoje + "VEND12002002", "02", hoje, "VEND1", "2", "002", "002" },
				{ "DELETE FROM FECHAMENTOCXAECFC WHERE CODEMPRESA = '02'", "FECHAMENTOCXAECFC", "D", "02" + hoje + "VEND12002002" },
				{ "INSERT INTO PEDIDOC (CODEMPRESA, TIPOPEDIDO, CODPEDIDO, FATURADO, DATAFATURA, TOTALPEDIDO) VALUES ('01', '55', '124', 'S', CURRENT_DATE, 10)",
						"PEDIDOC", "I", "0155124", "01", "55", "124" },
				{ "UPDATE PEDIDOC SET TOTALPEDIDO = 20 WHERE CODPEDIDO = '124'", "PEDIDOC", "A", "0155124", "01", "55", "124" },
				{ "DELETE FROM PEDIDOC WHERE CODPEDIDO = '124'", "PEDIDOC", "D", "0155124" },
				{ "INSERT INTO PRETERC VALUES ('01', '237', '0002', '54321', '000201', CURRENT_DATE, CURRENT_DATE, 90, 0, 'N')", "PRETERC", "I",
						"01237000254321000201", "01", "237", "0002", "54321", "000201" },
				{ "UPDATE PRETERC SET LANCADO = 'S' WHERE NUMCHEQUE = '000201'", "PRETERC", "D", "01237000254321000201" },
				{ "INSERT INTO PREDATA VALUES ('01', '341', '0001', '12345', '000101', CURRENT_DATE, CURRENT_DATE, 90, 'N')", "PREDATA", "I",
						"01341000112345000101", "01", "341", "0001", "12345", "000101" },
				{ "DELETE FROM PREDATA WHERE NUMCHEQUE = '000101'", "PREDATA", "D", "01341000112345000101" } };

		// Cases run in order on the same rows: each UPDATE and DELETE acts on a row that an
		// earlier INSERT created.
		for (String[] caso : casos) {
			BancoTeste.executa(caso[0]);
			// Relies on all() listing the newest queue row first.
			SincronizacaoBoss sinc = new SincronizacaBossDao().all().get(0);
			// Held in CHAVE1..CHAVE6 order to match the case columns from index 4 onward.
			String[] chaves = { sinc.getChave1(), sinc.getChave2(), sinc.getChave3(), sinc.getChave4(), sinc.getChave5(), sinc.getChave6() };
			assertEquals(caso[0], caso[1], sinc.getEntidade().name());
			// Codes are I, A or D; some updates, such as DOCUREC SITUACAO = 2 or PRETERC LANCADO =
			// 'S', are expected as D.
			assertEquals(caso[0], caso[2], sinc.getTipo().getCodigo());
			// CHAVEERP joins the key columns, e.g. COMPPROD '000123' + '02' + '0000' gives
			// '000123020000', and LIBERAPEDIDO '778' + '55' + '01' gives '7785501'.
			assertEquals(caso[0], caso[3], sinc.getChaveERP());
			// Only the keys a case lists are compared; delete cases list none, so their key
			// columns are not checked.
			for (int i = 4; i < caso.length; i++) {
				assertEquals(caso[0], caso[i], chaves[i - 4]);
			}
		}
	}
}
