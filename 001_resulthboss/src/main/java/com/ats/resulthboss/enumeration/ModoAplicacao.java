/*
 * Lists the application's run modes, each with the option text that selects it; NORMAL has none,
 * so getOpcao returns null for it.
 */
package com.ats.resulthboss.enumeration;

public enum ModoAplicacao {

	NORMAL, AJUDA("help"), CONFIGURACAO("config"), AUTO_CONFIGURACAO("autoconfig"), HEADLESS("headless"), BANDEJA("tray");
	
	final String opcao;
	
	private ModoAplicacao() {
		this(null);
	}
	
	private ModoAplicacao(String parametroLinhaComando) {
		this.opcao = parametroLinhaComando;
	}
	
	public String getOpcao() {
		return opcao;
	}
}
