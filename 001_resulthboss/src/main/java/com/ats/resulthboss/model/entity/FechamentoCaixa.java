/*
 * Cash-register closing for one branch and date, holding the list of FormaPagamentoFechamento
 * amounts that make it up; Jackson serializes the date through DataSerializableGestor.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.jaxrs.DataSerializableGestor;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class FechamentoCaixa extends AbstractEntityGestor {

	private static final long serialVersionUID = 5963750846914735800L;

	private String chaveFilialERP;
	private Date dataFechamento;
	/**
	 * This list is not created on demand and stays null until setFormaPagamentos is called.
	 */
	private List<FormaPagamentoFechamento> formaPagamentos;

	public FechamentoCaixa() {

	}

	/**
	 * Takes the branch and then the date; the payment list is left null.
	 */
	public FechamentoCaixa(String chaveFilialERP, Date dataFechamento) {
		this.dataFechamento = dataFechamento;
		this.setChaveFilialERP(chaveFilialERP);
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}

	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataFechamento() {
		return dataFechamento;
	}

	public void setDataFechamento(Date dataFechamento) {
		this.dataFechamento = dataFechamento;
	}

	public List<FormaPagamentoFechamento> getFormaPagamentos() {
		return formaPagamentos;
	}

	public void setFormaPagamentos(List<FormaPagamentoFechamento> formaPagamentos) {
		this.formaPagamentos = formaPagamentos;
	}

}
