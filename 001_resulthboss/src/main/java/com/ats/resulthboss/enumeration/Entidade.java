/*
 * Maps each table identifier to a readable label and turns a constant name back into its constant,
 * giving null rather than failing on an unknown name.
 */
package com.ats.resulthboss.enumeration;

public enum Entidade {
	
	CADUSUA("Tabela - Usuários"),
	COMPPROD("Tabela - Compra de produto"),
	DOCUREC("Tabela - Contas a Receber"),
	DOCUPAG("Tabela - Contas a Pagar"),
	FILIAIS("Tabela - Filiais"),
	LIBERAPEDIDO("Tabela - Liberação Remota"),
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
	
	/**
	 * Constants are single shared instances, so a new label is seen by every caller for the rest
	 * of the run.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	public static Entidade stringToEnum(String valor){
		Entidade entidade = null;
		try {
			entidade = Entidade.valueOf(valor);
		} catch (IllegalArgumentException e) {
			entidade = null;
		}
		
		return entidade;
	}
}
