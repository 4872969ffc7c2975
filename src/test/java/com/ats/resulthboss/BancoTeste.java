package com.ats.resulthboss;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.dao.AtualizaBaseDados;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.firebirdsql.management.FBManager;

/**
 * Test support: a new copy of the stand-in ERP database (stubs/firebird) on the local Firebird
 * server, with the program's settings pointing at it.
 */
public final class BancoTeste {

	public static final String PASTA = "/var/lib/firebird/3.0/data/";
	public static final String STUBS = System.getProperty("basedir", "../..") + "/stubs/";

	static {
		try {
			Files.copy(Paths.get(STUBS + "resulthboss.properties"), Paths.get(System.getProperty("user.dir"), "resulthboss.properties"),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private BancoTeste() {
	}

	/** A fresh stand-in database, as stubs/firebird/start-db.sh creates it. */
	public static String novaBase(String nome) throws Exception {
		ConnectionFactory.getInstance().fechaConexaoAtual();
		String arquivo = PASTA + "teste-" + nome + ".fdb";
		if (new File(arquivo).exists()) {
			FBManager manager = new FBManager();
			manager.setServer("localhost");
			manager.start();
			manager.dropDatabase(arquivo, "SYSDBA", "masterkey");
			manager.stop();
		}
		Process p = new ProcessBuilder(STUBS + "firebird/start-db.sh", arquivo).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("start-db.sh falhou");
		}
		PropertyService.instance().banco().setUrl("localhost:" + arquivo);
		return arquivo;
	}

	/** A fresh stand-in database after the program's own database update. */
	public static String baseAtualizada(String nome) throws Exception {
		String arquivo = novaBase(nome);
		AtualizaBaseDados atualiza = new AtualizaBaseDados();
		atualiza.checaBaseDados();
		atualiza.atualizaBaseDados();
		return arquivo;
	}

	/** A connection of its own, as the ERP's users have. */
	public static Connection conexaoErp() throws SQLException {
		return DriverManager.getConnection("jdbc:firebirdsql://localhost/" + PropertyService.instance().banco().getUrl().substring("localhost:".length())
				+ "?encoding=ISO8859_1", "SYSDBA", "masterkey");
	}

	/** The first column of the first row, or null without rows. */
	public static String consulta(String sql) throws SQLException {
		try (Connection c = conexaoErp(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static void executa(String... sqls) throws SQLException {
		try (Connection c = conexaoErp(); Statement s = c.createStatement()) {
			for (String sql : sqls) {
				s.execute(sql);
			}
		}
	}
}
