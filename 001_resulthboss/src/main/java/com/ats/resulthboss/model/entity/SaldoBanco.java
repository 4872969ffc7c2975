/*
 * Holds a bank balance amount with its date and branch key as an AbstractEntityGestor subclass. It
 * has only the implicit no-argument constructor, so every field starts null and is filled through
 * setters.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.jaxrs.DataSerializableGestor;

import java.math.BigDecimal;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class SaldoBanco extends AbstractEntityGestor {

	private static final long serialVersionUID = 5027192040566343017L;
	private Date dataSaldo;
	private BigDecimal valorSaldo;
	private String chaveFilialERP;
	
	
	
	
	/**
	 * The balance date goes to JSON through DataSerializableGestor.
	 */
	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataSaldo() {
		return dataSaldo;
	}

	public BigDecimal getValorSaldo() {
		return valorSaldo;
	}	
	
	public void setDataSaldo(Date dataSaldo) {
		this.dataSaldo = dataSaldo;
	}

	public void setValorSaldo(BigDecimal valorSaldo) {
		this.valorSaldo = valorSaldo;
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}
	
}
