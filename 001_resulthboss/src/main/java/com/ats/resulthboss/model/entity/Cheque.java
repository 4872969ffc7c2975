/*
 * Holds one cheque record linked to a branch through chaveFilialERP, with bank, agency, account,
 * number, type, issue and entry dates, and amount. The two constructors fill different identifying
 * subsets, and every other field stays null until its setter is called. Both date getters are
 * serialized by Jackson through DataSerializableGestor.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.enumeration.TipoCheque;
import com.ats.resulthboss.jaxrs.DataSerializableGestor;

import java.math.BigDecimal;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class Cheque extends AbstractEntityGestor {

	private static final long serialVersionUID = 5087587881451959410L;

	private String codigoCheque;
	private String codBanco;
	private String codAgencia;
	private String conta;
	private TipoCheque tipoCheque;
	private Date dataEmissao;
	private Date dataEntrada;
	/**
	 * Amount as BigDecimal with no default, so it is null until setValor is called.
	 */
	private BigDecimal valor;
	private String chaveFilialERP; // FK

	public Cheque() {

	}

	/**
	 * Full identifying constructor taking branch, bank, agency, account, cheque number and type;
	 * dates and valor stay null.
	 */
	public Cheque(String chaveFilialERP, String codBanco, String codAgencia, String conta, String codigoCheque, TipoCheque tipoCheque) {
		this.setChaveFilialERP(chaveFilialERP);
		this.codBanco = codBanco;
		this.codAgencia = codAgencia;
		this.conta = conta;
		this.codigoCheque = codigoCheque;
		this.tipoCheque = tipoCheque;
	}
	
	/**
	 * Shorter constructor with the argument order number, type, branch; bank, agency and account
	 * stay null.
	 */
	public Cheque(String codigoCheque, TipoCheque tipoCheque, String chaveFilialERP) {
		this.codigoCheque = codigoCheque;
		this.tipoCheque = tipoCheque;
		this.chaveFilialERP = chaveFilialERP;
	}

	public String getCodigoCheque() {
		return codigoCheque;
	}

	public TipoCheque getTipoCheque() {
		return tipoCheque;
	}

	/**
	 * Jackson writes this date through DataSerializableGestor instead of its default Date
	 * handling; getDataEntrada uses the same serializer.
	 */
	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataEmissao() {
		return dataEmissao;
	}

	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataEntrada() {
		return dataEntrada;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setCodigoCheque(String codigoCheque) {
		this.codigoCheque = codigoCheque;
	}

	public void setTipoCheque(TipoCheque tipoCheque) {
		this.tipoCheque = tipoCheque;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public void setDataEntrada(Date dataEntrada) {
		this.dataEntrada = dataEntrada;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}

	public String getCodBanco() {
		return codBanco;
	}

	public void setCodBanco(String codBanco) {
		this.codBanco = codBanco;
	}

	public String getCodAgencia() {
		return codAgencia;
	}

	public void setCodAgencia(String codAgencia) {
		this.codAgencia = codAgencia;
	}

	public String getConta() {
		return conta;
	}

	public void setConta(String conta) {
		this.conta = conta;
	}

	
}
