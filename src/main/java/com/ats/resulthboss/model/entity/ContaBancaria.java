/*
 * A plain bean for a branch's bank account. It holds the bank, agency, account and branch codes as
 * strings, so leading zeros are kept. Id, ERP key, token and version come from
 * AbstractEntityGestor.
 */
package com.ats.resulthboss.model.entity;

/**
 * Bank account of a branch (CONTAS).
 */
public class ContaBancaria extends AbstractEntityGestor {

	private static final long serialVersionUID = -2931587013667384112L;

	/**
	 * None of the four codes is checked or trimmed here; a null stays null.
	 */
	private String codigoAgencia;
	private String codigoBanco;
	private String codigoFilial;
	private String conta;

	public String getCodigoAgencia() {
		return codigoAgencia;
	}

	public void setCodigoAgencia(String codigoAgencia) {
		this.codigoAgencia = codigoAgencia;
	}

	public String getCodigoBanco() {
		return codigoBanco;
	}

	public void setCodigoBanco(String codigoBanco) {
		this.codigoBanco = codigoBanco;
	}

	public String getCodigoFilial() {
		return codigoFilial;
	}

	public void setCodigoFilial(String codigoFilial) {
		this.codigoFilial = codigoFilial;
	}

	public String getConta() {
		return conta;
	}

	public void setConta(String conta) {
		this.conta = conta;
	}

}
