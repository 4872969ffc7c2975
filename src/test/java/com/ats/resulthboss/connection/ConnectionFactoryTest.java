/*
 * Checks ConnectionFactory.testaConexao against a local Firebird database: correct credentials
 * connect without throwing, while a wrong password or a missing file raises ConexaoBancoException.
 */
package com.ats.resulthboss.connection;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ats.resulthboss.BancoTeste;
import com.ats.resulthboss.exception.ConexaoBancoException;

import org.junit.Test;

public class ConnectionFactoryTest {

	private static final String URL = "localhost:" + BancoTeste.PASTA + "resulthboss.fdb";

	@Test
	public void conectaComAsConfiguracoesDoSubstituto() {
		ConnectionFactory.getInstance().testaConexao(URL, "SYSDBA", "masterkey");
	}

	@Test
	public void recusaSenhaErradaECaminhoInexistente() {
		String[][] casos = { { URL, "errada" }, { "localhost:" + BancoTeste.PASTA + "nao-existe.fdb", "masterkey" } };
		for (String[] caso : casos) {
			try {
				ConnectionFactory.getInstance().testaConexao(caso[0], "SYSDBA", caso[1]);
				fail(caso[0] + " " + caso[1]);
			} catch (ConexaoBancoException e) {
				// The prefix shows that the factory builds the JDBC URL as jdbc:firebirdsql:
				// followed by the path as given, e.g. jdbc:firebirdsql:localhost: plus PASTA plus
				// nao-existe.fdb.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Erro ao tentar conectar no banco de dados Firebird em jdbc:firebirdsql:" + caso[0]));
			}
		}
	}
}
