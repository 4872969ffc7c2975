/*
 * Names the database tables the program works with, each constant carrying a readable label, and
 * maps a constant name back to its constant.
 */
package com.ats.resulthboss.enumeration;

public enum Entidade {

	CADUSUA("Tabela - Usuários"),
	
	COMPPROD("Tabela - Compra de produto"),
	
	DOCUREC("Tabela - Contas a Receber"),

	DOCUPAG("Tabela - Contas a Pagar"),
	
	FILIAIS("Tabela - Filiais"),
	
	LIBERAPEDIDO("Tabela - Liberação Remota"),
	
	AUTORIZACAOREMOTAC("Tabela - Autorização Remota"),
	
	SALDOST("Tabela - Saldo de caixa"),
	
	MOVIBAN("Tabela - Saldo de banco"),

	PEDIDOC("Tabela - Pedidos"),
	
	FECHACXAC("Tabela - Fechamento de caixa"),
	
	FECHAMENTOCXAECFC("Tabela - Fechamento de caixa ECF"),
	
	PRETERC("Tabela - Cheques recebidos"),

	PREDATA("Tabela - Cheques emitidos"),

	SINCRONIZACAOBOSS("Tabela - Registros de sincronização");
	
	private String label;
	
	private Entidade(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Matches the exact constant name, so "PEDIDOC" gives PEDIDOC; an unknown name returns null
	 * instead of letting valueOf's IllegalArgumentException escape, but a null value still throws
	 * NullPointerException.
	 */
	public static Entidade stringToEnum(String value) {
		Entidade entidade = null;
		try {
			entidade = valueOf(value);
		} catch (IllegalArgumentException e) {
			entidade = null;
		}
		return entidade;
	}
}
