package com.ats.resulthboss.model.entity;

import java.math.BigDecimal;

/**
 * Total for one payment form within a FechamentoCaixa.
 */
public class FormaPagamentoFechamento extends AbstractEntityGestor {

	private static final long serialVersionUID = 5963750846914735800L;

	private BigDecimal valorFechamentoForma;
	private String descricao;


	public FormaPagamentoFechamento() {
		
	}
	
	/**
	 * Despite its name, valorFechamentoCaixa holds this form's total, not the whole closing.
	 */
	public FormaPagamentoFechamento(BigDecimal valorFechamentoCaixa, String descricao) {
		this.valorFechamentoForma = valorFechamentoCaixa;
		this.descricao = descricao;
	}

	public BigDecimal getValorFechamentoForma() {
		return valorFechamentoForma;
	}

	public void setValorFechamentoForma(BigDecimal valorFechamentoCaixa) {
		this.valorFechamentoForma = valorFechamentoCaixa;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}


}
