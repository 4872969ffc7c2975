/*
 * Branch record with name, code, CNPJ, CPF and an active flag.
 */
package com.ats.resulthboss.model.entity;

public class Filial extends AbstractEntityGestor {

	private static final long serialVersionUID = 5963750846914735800L;

	private String nome;
	private String codigoFilial;
	private String cnpj;
	private String cpf;
	/**
	 * Boxed Boolean, so the active flag can be true, false, or null while unset.
	 */
	private Boolean ativo;

	public Filial() {

	}

	/**
	 * The code is also stored as the inherited chaveERP, so both identify the branch; a later
	 * setCodigoFilial changes only codigoFilial.
	 */
	public Filial(String codigoFilial) {
		this.codigoFilial = codigoFilial;
		this.setChaveERP(codigoFilial);

	}

	public String getNome() {
		return nome;
	}

	public String getCodigoFilial() {
		return codigoFilial;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getCpf() {
		return cpf;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setCodigoFilial(String codigoFilial) {
		this.codigoFilial = codigoFilial;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

}
