/*
 * A plain Serializable bean for one item line of a remote authorization: product, grade, price,
 * discount, quantity, release flag and user. Unlike the entities sent on their own, it does not
 * extend AbstractEntityGestor, so it has no id, ERP key, token or version of its own.
 */
package com.ats.resulthboss.model.entity;

import java.io.Serializable;

/**
 * Item of a remote authorization (AUTORIZACAOREMOTAI), under its header AutorizacaoRemotaC.
 */
public class AutorizacaoRemotaI implements Serializable {

	private static final long serialVersionUID = -5047362339171592046L;

	private String codLiberacao;
	/**
	 * The int and double fields are primitives, so a value that was never set reads as 0 or 0.0,
	 * never as null, and a caller can't tell unset from a real zero.
	 */
	private int idOcorrencia;
	private int ocorrencia;
	private String codProd;
	private String descricaoProduto;
	private String codGrade;
	/**
	 * Price, discount and quantity are binary doubles, so values such as 1.5 are kept as floating
	 * point; compare results with a tolerance, not with equals.
	 */
	private double preco;
	private double desconto;
	private double quantidade;
	/**
	 * The release flag is text, not a boolean, so the code stored by the caller is kept as it is.
	 */
	private String liberado;
	private String usuario;
	/**
	 * This item id is distinct from idOcorrencia and ocorrencia; all three are independent ints
	 * with no check linking them.
	 */
	private int idItem;
	private double precoOriginal;

	public String getCodLiberacao() {
		return codLiberacao;
	}

	public void setCodLiberacao(String codLiberacao) {
		this.codLiberacao = codLiberacao;
	}

	public int getIdOcorrencia() {
		return idOcorrencia;
	}

	public void setIdOcorrencia(int idOcorrencia) {
		this.idOcorrencia = idOcorrencia;
	}

	public int getOcorrencia() {
		return ocorrencia;
	}

	public void setOcorrencia(int ocorrencia) {
		this.ocorrencia = ocorrencia;
	}

	public String getCodProd() {
		return codProd;
	}

	public void setCodProd(String codProd) {
		this.codProd = codProd;
	}

	public String getDescricaoProduto() {
		return descricaoProduto;
	}

	public void setDescricaoProduto(String descricaoProduto) {
		this.descricaoProduto = descricaoProduto;
	}

	public String getCodGrade() {
		return codGrade;
	}

	public void setCodGrade(String codGrade) {
		this.codGrade = codGrade;
	}

	public double getPreco() {
		return preco;
	}

	public void setPreco(double preco) {
		this.preco = preco;
	}

	public double getDesconto() {
		return desconto;
	}

	public void setDesconto(double desconto) {
		this.desconto = desconto;
	}

	public double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(double quantidade) {
		this.quantidade = quantidade;
	}

	public String getLiberado() {
		return liberado;
	}

	public void setLiberado(String liberado) {
		this.liberado = liberado;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public int getIdItem() {
		return idItem;
	}

	public void setIdItem(int idItem) {
		this.idItem = idItem;
	}

	public double getPrecoOriginal() {
		return precoOriginal;
	}

	public void setPrecoOriginal(double precoOriginal) {
		this.precoOriginal = precoOriginal;
	}

}
