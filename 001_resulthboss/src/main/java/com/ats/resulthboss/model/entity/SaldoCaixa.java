/*
 * Holds a cash balance with its date and branch key. The constructors let a caller fix the branch
 * and date up front, optionally with the inherited token, and leave the amount to be set later.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.jaxrs.DataSerializableGestor;

import java.math.BigDecimal;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class SaldoCaixa extends AbstractEntityGestor {

	private static final long serialVersionUID = 3378446003357577086L;
	private Date dataSaldo;
	private BigDecimal valorSaldo;
	private String chaveFilialERP;
	
	
	
	public SaldoCaixa() {
	}

	/**
	 * Goes through the setters, including the inherited setToken, so any logic in them also
	 * applies here.
	 */
	public SaldoCaixa(String chaveFilialERP, Date dataSaldo, String token) {
		setChaveFilialERP(chaveFilialERP);
		setDataSaldo(dataSaldo);
		setToken(token);
	}	

	public SaldoCaixa(String chaveFilialERP, Date dataSaldo) {
		setChaveFilialERP(chaveFilialERP);
		setDataSaldo(dataSaldo);
	}	
	
	/**
	 * Serialised to JSON with DataSerializableGestor.
	 */
	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataSaldo() {
		return dataSaldo;
	}

	public BigDecimal getValorSaldo() {
		return valorSaldo;
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setDataSaldo(Date dataSaldo) {
		this.dataSaldo = dataSaldo;
	}

	public void setValorSaldo(BigDecimal valorSaldo) {
		this.valorSaldo = valorSaldo;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}
	
	
	
}
