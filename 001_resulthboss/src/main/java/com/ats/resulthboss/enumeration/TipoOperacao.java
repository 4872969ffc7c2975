/*
 * Pairs each record operation with a one-letter code and a label, and resolves a constant from its
 * name or from its code.
 */
package com.ats.resulthboss.enumeration;

public enum TipoOperacao {

	INCLUSAO("I", "Inclusão"), 
	ALTERACAO("A", "Alteração"),
	EXCLUSAO("D", "Delete");
	
	private String codigo;
	private String label;
	
	private TipoOperacao(String codigo, String label) {
		this.codigo = codigo;
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getCodigo() {
		return codigo;
	}
	
	public static TipoOperacao stringToEnum(String valor){
		TipoOperacao entidade = null;
		try {
			entidade = TipoOperacao.valueOf(valor);
		} catch (IllegalArgumentException e) {
			entidade = null;
		}
		
		return entidade;
	}
	
	/**
	 * Comparison is exact and case-sensitive, so "D" gives EXCLUSAO but "d" or null gives null.
	 * The codes are distinct, so at most one constant matches.
	 */
	public static TipoOperacao codigoToEnum(String codigo){
		TipoOperacao retorno = null;
		
		for (TipoOperacao tipoOperacao : TipoOperacao.values()) {
			if(tipoOperacao.getCodigo().equals(codigo)){
				retorno = tipoOperacao;
			}
		}
		
		return retorno;
	}
}
