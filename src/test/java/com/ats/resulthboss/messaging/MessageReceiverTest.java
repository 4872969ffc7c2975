/*
 * Starts the program's service side once for the class and drives it with JMS messages sent
 * through ServicoRemotoTeste. It then waits for the effects to show in the ERP database, the tray
 * queue or the records of the remote service. espera, esperaMensagem and esperaTendencias all poll
 * every 200 ms for up to 30 seconds and fail with what they were waiting for. broker rewrites the
 * JMS server in resulthboss.properties, so one test can start with no broker listening and bring
 * one up later; a finally block restores the default port.
 */
package com.ats.resulthboss.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ats.resulthboss.BancoTeste;
import com.ats.resulthboss.ServicoRemotoTeste;
import com.ats.resulthboss.ServicoTeste;
import com.ats.resulthboss.bo.SincronizadorBo;
import com.ats.resulthboss.configuration.AppConfig;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.tray.TrayMessage;
import com.ats.resulthboss.tray.TrayServer;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.ws.LimpaCacheWS;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Messages of the remote users, sent through the stand-in's broker to the program's listener. */
public class MessageReceiverTest {

	/**
	 * Shared by all tests and closed once after the class, so its listener keeps running between
	 * tests.
	 */
	private static AnnotationConfigApplicationContext contexto;

	/** As App starts the service side: the tray server, then the Spring context. */
	@BeforeClass
	public static void inicia() throws Exception {
		BancoTeste.baseAtualizada("jms");
		ServicoTeste.aguardaPortaLivre();
		TrayServer.instance();
		// Kept in a static field so encerra can close it after all tests.
		contexto = new AnnotationConfigApplicationContext(AppConfig.class);
	}

	@AfterClass
	public static void encerra() {
		contexto.close();
	}

	private static void espera(String sql, String valor) throws Exception {
		// Thread.sleep sits in the update part of the loop, so the first check runs at once and
		// each miss waits 200 ms.
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
			if (valor.equals(BancoTeste.consulta(sql))) {
				return;
			}
		}
		fail(sql + " <> " + valor);
	}

	/** Waits for the tray message holding the text, dropping the others. */
	private static void esperaMensagem(String trecho) throws Exception {
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
			// Drains the whole tray queue on each pass; messages without the text are dropped, so
			// a later wait cannot see them.
			while (!TrayServer.instance().isFilaVazia()) {
				TrayMessage mensagem = TrayServer.instance().getMensagem();
				// Messages with no text are skipped.
				if (mensagem.getTexto() != null && mensagem.getTexto().contains(trecho)) {
					return;
				}
			}
		}
		fail(trecho);
	}

	private static void esperaTendencias() throws Exception {
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(200)) {
			// Trend records are keyed by branch and month, e.g. '01|' followed by DateUtil.mesAno
			// of today.
			if (ServicoRemotoTeste.registros("tendencia").containsKey("01|" + DateUtil.mesAno(new Date()))) {
				return;
			}
		}
		fail("tendencia");
	}

	private static void broker(String url) throws Exception {
		Path arquivo = Paths.get(System.getProperty("user.dir"), "resulthboss.properties");
		Properties props = new Properties();
		// Read and written as ISO-8859-1, the encoding Properties.load(InputStream) assumes for
		// the file.
		try (Reader in = Files.newBufferedReader(arquivo, java.nio.charset.StandardCharsets.ISO_8859_1)) {
			props.load(in);
		}
		props.setProperty("resulthboss.jms.server", url);
		try (Writer out = Files.newBufferedWriter(arquivo, java.nio.charset.StandardCharsets.ISO_8859_1)) {
			// store rewrites the whole file in its own key order and adds its own header, so any
			// earlier comments are lost.
			props.store(out, null);
		}
		// Saving a key makes PropertyService read the file again.
		PropertyService.instance().banco().setUrl(PropertyService.instance().banco().getUrl());
	}

	@Test
	public void escutaAFilaDaEmpresaQuandoOBrokerVoltaAoAr() throws Exception {
		// Points the program at a port where nothing is listening yet, so the new context starts
		// without a broker.
		broker("tcp://localhost:61618");
		Process servico = null;
		// A second context built after the port change; the try closes it before the finally
		// restores the port.
		try (AnnotationConfigApplicationContext semBroker = new AnnotationConfigApplicationContext(AppConfig.class)) {
			PropertyService.instance().sincro().setSincronizouDadosBase(true);
			new SincronizadorBo().sincroniza();
			new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
			// The external process is started with its broker on 61618, the port the program was
			// just pointed at, and its web service on 2031.
			servico = new ProcessBuilder("java", "-jar", BancoTeste.STUBS + "webservice/target/stand-in-service.jar", "--token",
					"TOKEN-EMPRESA-0001", "--port", "2031", "--jms-port", "61618").inheritIO().start();
			// Gives the process time to open its ports and the program time to connect to the new
			// broker.
			Thread.sleep(4000);
			// Sent through the admin address of the process just started, whose broker the program
			// now uses.
			ServicoRemotoTeste.jms("http://localhost:2031/admin/", "liberaSincTendencia", "");
			esperaTendencias();
		} finally {
			// Restored even on failure, so later tests use the default broker again.
			broker("tcp://localhost:61616");
			if (servico != null) {
				servico.destroy();
			}
		}
	}

	@Test
	public void liberacaoDaSincronizacao() throws Exception {
		// The flag starts at 0, so the test can see the accepted request switch it on.
		BancoTeste.executa("UPDATE PARADIV SET CAMPOINTEGER = 0 WHERE ID_DESCRICAO = 'LIBERASINCGESTOR'");
		try {
			PropertyService.instance().sincro().setSincronizouDadosBase(false);
			// A token other than TOKEN-EMPRESA-0001 has to be rejected and leave the flag at 0.
			ServicoRemotoTeste.jms("liberouSync", "token=OUTRO-TOKEN");
			esperaMensagem("token não compativel");
			assertEquals("0", BancoTeste.consulta("SELECT CAMPOINTEGER FROM PARADIV WHERE ID_DESCRICAO = 'LIBERASINCGESTOR'"));

			new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
			ServicoRemotoTeste.jms("liberouSync", "");
			esperaMensagem("Sincronização finalizada.");
			// An accepted request sets LIBERASINCGESTOR to 1, marks the base as synced and sends
			// branch 02 to the remote service.
			assertEquals("1", BancoTeste.consulta("SELECT CAMPOINTEGER FROM PARADIV WHERE ID_DESCRICAO = 'LIBERASINCGESTOR'"));
			assertTrue(PropertyService.instance().sincro().isSincronizouDadosBase());
			assertTrue(ServicoRemotoTeste.registros("filial").containsKey("02"));
		} finally {
			// Puts back the value the other tests expect, whatever the outcome.
			BancoTeste.executa("UPDATE PARADIV SET CAMPOINTEGER = 1 WHERE ID_DESCRICAO = 'LIBERASINCGESTOR'");
		}
	}

	@Test
	public void pedidoDeTendencia() throws Exception {
		new LimpaCacheWS().limpaSincronizacaoWS("TOKEN-EMPRESA-0001");
		ServicoRemotoTeste.jms("liberaSincTendencia", "");
		esperaTendencias();
	}

	@Test
	public void aprovaERecusaLiberacoesEAutorizacoes() throws Exception {
		PropertyService.instance().sincro().setSincronizouDadosBase(true);
		// Two order releases and two remote authorizations, one of each per branch.
		BancoTeste.executa("INSERT INTO LIBERAPEDIDO VALUES ('780', '01', '55', 3, 'VEND1', 'dados', NULL, NULL)",
				"INSERT INTO LIBERAPEDIDO VALUES ('781', '02', '55', 3, 'VEND1', 'dados', NULL, NULL)",
				"INSERT INTO AUTORIZACAOREMOTAC VALUES ('892', '01', CURRENT_TIMESTAMP, '126', 'PV', '001', 0, 'VEND1', '00000001', NULL, NULL)",
				"INSERT INTO AUTORIZACAOREMOTAC VALUES ('893', '02', CURRENT_TIMESTAMP, '127', 'OS', '001', 0, 'VEND1', '00000001', NULL, NULL)");
		// Sends the queued rows before the approval messages that refer to them.
		new SincronizadorBo().sincroniza();

		ServicoRemotoTeste.jms("aprovaLiberacao", "chaveERP=780&usuario=GERENTE");
		// An approved release shows STATUS 'A' followed by the approving user, read together as
		// 'AGERENTE'.
		espera("SELECT STATUS || USUARIO FROM LIBERAPEDIDO WHERE CODLIBERACAO = '780'", "AGERENTE");
		esperaMensagem("Liberação remota 780 aprovada.");
		ServicoRemotoTeste.jms("cancelaLiberacao", "chaveERP=781&usuario=GERENTE");
		espera("SELECT STATUS FROM LIBERAPEDIDO WHERE CODLIBERACAO = '781'", "N");
		esperaMensagem("Liberação remota 781 cancelada.");
		// Authorizations are addressed by CODLIBERACAO plus branch, so '892' + '01' gives '89201';
		// the justification ends up in OBSLIBERACAO.
		ServicoRemotoTeste.jms("aprovaLiberacao", "chaveERP=89201&usuario=GERENTE&justificativa=pode");
		// For authorizations, STATUS 1 follows an approval and 2 a cancellation, with the
		// justification appended.
		espera("SELECT STATUS || OBSLIBERACAO FROM AUTORIZACAOREMOTAC WHERE CODLIBERACAO = '892'", "1pode");
		esperaMensagem("Liberação remota 892 aprovada.");
		ServicoRemotoTeste.jms("cancelaLiberacao", "chaveERP=89302&usuario=GERENTE&justificativa=nao");
		espera("SELECT STATUS || OBSLIBERACAO FROM AUTORIZACAOREMOTAC WHERE CODLIBERACAO = '893'", "2nao");
		esperaMensagem("Liberação remota 893 cancelada.");
	}
}
