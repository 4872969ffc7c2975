package com.ats.resulthboss;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

	@Test
	public void ajudaExibeAsCincoOpcoes() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, "UTF-8"));
		try {
			App.main(new String[] { "-help" });
		} finally {
			System.setOut(original);
		}
		String texto = saida.toString("UTF-8");
		assertTrue(texto, texto.contains("usage: java -jar ResulthBossSincronizador.jar"));
		for (String opcao : new String[] { "-autoconfig", "-config", "-headless", "-help", "-tray" }) {
			assertTrue(opcao, texto.contains(opcao));
		}
	}
}
