/*
 * Builds BDE configuration bytes in memory with the fluent Cfg writer and checks that
 * BdeService.parse turns them into a nested map that getParametro and getParametroBancoDados can
 * walk. Cfg appends to one buffer, so the order of abre, variavel and fecha calls fixes the
 * nesting, and each abre needs a later fecha to close it. Cfg.banco is also used by
 * DialogFactoryTest to write a configuration file that holds only the database server.
 */
package com.ats.resulthboss.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class BdeServiceTest {

	/** Writes the layout BdeService.parse reads: 03 00 before each entry, 02 00 closing a container. */
	public static class Cfg {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Cfg abre(String nome) {
			// Writes 03 00 00, the name cell, then 01 00; the container stays open until a
			// matching fecha.
			out.write(3); out.write(0); out.write(0); celula(nome); out.write(1); out.write(0);
			return this;
		}

		public Cfg variavel(String nome, String valor) {
			// Unlike abre, the third marker byte is 1, and the value follows the name as a second
			// cell after a 04 byte.
			out.write(3); out.write(0); out.write(1); celula(nome); out.write(4); celula(valor);
			return this;
		}

		public Cfg fecha() {
			out.write(2); out.write(0);
			return this;
		}

		public byte[] bytes() {
			return out.toByteArray();
		}

		private void celula(String texto) {
			// ISO-8859-1 gives one byte per character; getBytes writes characters outside it as
			// '?'.
			out.write(0); out.writeBytes(texto.getBytes(StandardCharsets.ISO_8859_1)); out.write(0);
		}

		/** DATABASES > RESULTH > DB OPEN > SERVER NAME = servidor */
		public static byte[] banco(String servidor) {
			// The three fecha calls balance the three abre calls, closing DB OPEN, RESULTH and
			// DATABASES in that order.
			return new Cfg().abre("DATABASES").abre("RESULTH").abre("DB OPEN")
					.variavel("SERVER NAME", servidor).fecha().fecha().fecha().bytes();
		}
	}

	@Test
	public void parseLeContaineresAninhadosEVariaveis() throws Exception {
		// A sibling OUTRO container with its own SERVER NAME comes before RESULTH, so each lookup
		// has to follow the full path rather than take the first match.
		byte[] cfg = new Cfg()
				.abre("DATABASES")
					.abre("OUTRO").abre("DB OPEN").variavel("SERVER NAME", "outro:/b.fdb").fecha().fecha()
					.abre("RESULTH")
						.abre("DB INFO").variavel("TYPE", "INTRBASE").fecha()
						.abre("DB OPEN").variavel("SERVER NAME", "localhost:/dados/resulth.fdb")
							.variavel("USER NAME", "SYSDBA").variavel("OPEN MODE", "READ/WRITE")
				.fecha().fecha().fecha()
				.abre("SYSTEM").abre("INIT").variavel("LANGDRIVER", "DBWINWE0").fecha().fecha()
				.bytes();
		BdeService bde = new BdeService();
		Map<String, Object> raiz = bde.parse(new ByteArrayInputStream(cfg));

		assertEquals("localhost:/dados/resulth.fdb", bde.getParametroBancoDados(raiz).getUrl());
		assertEquals("SYSDBA", bde.getParametro(raiz, "DATABASES", "RESULTH", "DB OPEN", "USER NAME"));
		assertEquals("READ/WRITE", bde.getParametro(raiz, "DATABASES", "RESULTH", "DB OPEN", "OPEN MODE"));
		assertEquals("INTRBASE", bde.getParametro(raiz, "DATABASES", "RESULTH", "DB INFO", "TYPE"));
		assertEquals("outro:/b.fdb", bde.getParametro(raiz, "DATABASES", "OUTRO", "DB OPEN", "SERVER NAME"));
		assertEquals("DBWINWE0", bde.getParametro(raiz, "SYSTEM", "INIT", "LANGDRIVER"));
		// Only DATABASES and SYSTEM sit at the root, because the triple fecha above closed DB
		// OPEN, RESULTH and DATABASES before SYSTEM was opened.
		assertEquals(2, raiz.size());
		// A key missing from an existing container reads as null, not as an error.
		assertNull(bde.getParametro(raiz, "DATABASES", "RESULTH", "DB OPEN", "PASSWORD"));
	}
}
