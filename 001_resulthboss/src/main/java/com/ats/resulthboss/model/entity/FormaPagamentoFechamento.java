/*
 * One payment-method line of a cash closing, holding a described amount, as collected in
 * FechamentoCaixa's list.
 */
package com.ats.resulthboss.model.entity;

import java.math.BigDecimal;

public class FormaPagamentoFechamento extends AbstractEntityGestor {

	private static final long serialVersionUID = 5963750846914735800L;

	/**
	 * Amount for this payment method as a BigDecimal; with the no-argument constructor, both
	 * fields start null.
	 */
	private BigDecimal valorFechamentoForma;
	private String descricao;


	public FormaPagamentoFechamento() {
		
	}
	
	public FormaPagamentoFechamento(BigDecimal valorFechamentoForma, String descricao) {
		this.valorFechamentoForma = valorFechamentoForma;
		this.descricao = descricao;
	}

	public BigDecimal getValorFechamentoForma() {
		return valorFechamentoForma;
	}

	public void setValorFechamentoForma(BigDecimal valorFechamentoForma) {
		this.valorFechamentoForma = valorFechamentoForma;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}


}
