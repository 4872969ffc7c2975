/*
 * Carries one sales result value for a period and date, tied to a branch key, as a serialisable
 * entity built on AbstractEntityGestor with plain accessors.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.jaxrs.DataSerializableGestor;

import java.math.BigDecimal;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ResultadoVenda extends AbstractEntityGestor {
	
	private static final long serialVersionUID = -38248812517709005L;
	private BigDecimal valor;
	private String periodo;
	private Date data;
	private String chaveFilialERP;
	
	public ResultadoVenda() {
		
	}
	
	/**
	 * Sets only the date and the branch key; valor and periodo stay null until they are set.
	 */
	public ResultadoVenda(Date data, String chaveFilialERP) {
		this.data = data;
		this.chaveFilialERP = chaveFilialERP;
	}
	
	public BigDecimal getValor() {
		return valor;
	}
	
	public String getPeriodo() {
		return periodo;
	}
	
	/**
	 * Dates are written to JSON through DataSerializableGestor instead of Jackson's default date
	 * form.
	 */
	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getData() {
		return data;
	}
	
	public void setData(Date data) {
		this.data = data;
	}
	
	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}
	
	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}
}
