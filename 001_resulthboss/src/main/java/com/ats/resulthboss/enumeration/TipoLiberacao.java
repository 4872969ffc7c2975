/*
 * Gives each kind of release a numeric code and a label, and looks a kind up by constant name or
 * by code, yielding null when nothing matches.
 */
package com.ats.resulthboss.enumeration;

public enum TipoLiberacao {

	LIBERACAO_01(1, "Liberação de rentabilidade a baixo"),
	LIBERACAO_02(2, "Liberação de cliente em débito PDV"),
	LIBERACAO_03(3, "Liberação de desconto no PDV"),
	LIBERACAO_04(4, "Liberação de cliente com débito"),
	LIBERACAO_06(6, "Liberação de cliente sem limite"),
	LIBERACAO_07(7, "Liberação de venda com preço 0"),
	LIBERACAO_09(9, "Liberação de limite ultrapassado no PDV"),
	LIBERACAO_10(10, "Liberação de percentual operacional"),
	LIBERACAO_11(11, "Liberação de percentual operacional");
	
	private Integer codigo;
	private String label;
	
	private TipoLiberacao(Integer codigo, String label) {
		this.codigo = codigo;
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public Integer getCodigo() {
		return codigo;
	}
	
	/**
	 * Name matching is exact; an unknown name gives null, while a null name throws
	 * NullPointerException from valueOf.
	 */
	public static TipoLiberacao stringToEnum(String valor){
		TipoLiberacao entidade = null;
		try {
			entidade = TipoLiberacao.valueOf(valor);
		} catch (IllegalArgumentException e) {
			entidade = null;
		}
		
		return entidade;
	}
	
	public static TipoLiberacao codigoToEnum(int valor){
		return codigoToEnum(String.valueOf(valor));
	}
	
	/**
	 * Text that Integer.parseInt rejects, null included, raises NumberFormatException, a subclass
	 * of IllegalArgumentException, so the result is null. Codes 5 and 8 have no constant and also
	 * give null, while "10" gives LIBERACAO_10.
	 */
	public static TipoLiberacao codigoToEnum(String valor){
		TipoLiberacao tipoLiberacao = null;
		try {
			for (TipoLiberacao tipo : TipoLiberacao.values()) {
				if(tipo.getCodigo() == Integer.parseInt(valor)){
					tipoLiberacao = tipo;
					break;
				}
			}
		} catch (IllegalArgumentException e) {
			tipoLiberacao = null;
		}
		
		return tipoLiberacao;
	}
}
