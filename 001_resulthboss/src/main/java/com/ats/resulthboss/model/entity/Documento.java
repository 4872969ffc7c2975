/*
 * Base record for a branch's financial document, extended by DocumentoPagar and DocumentoReceber,
 * holding a code, a TipoDocumento, issue and due dates, and three amounts. The class only stores
 * values and derives no amount from another, so the caller must set the original, net and paid
 * values separately. Both dates are serialized by Jackson through DataSerializableGestor.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.enumeration.TipoDocumento;
import com.ats.resulthboss.jaxrs.DataSerializableGestor;

import java.math.BigDecimal;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class Documento extends AbstractEntityGestor {

	private static final long serialVersionUID = -7559642939377143014L;

	private String codigoDocumento;
	private TipoDocumento tipoDocumento;
	private Date dataEmissao;
	private Date dataVencimento;
	/**
	 * The original, net and paid amounts are independent BigDecimals, all null until set.
	 */
	private BigDecimal valorOriginal;
	private BigDecimal valorLiquidoDocumento;
	private BigDecimal valorPago;
	private String chaveFilialERP; // FK


	public Documento() {

	}

	/**
	 * Both subclasses reach this constructor through super, passing code, type and branch in that
	 * order.
	 */
	public Documento(String codigoDocumento, TipoDocumento tipoDocumento, String chaveFilialERP) {
		this.codigoDocumento = codigoDocumento;
		this.tipoDocumento = tipoDocumento;
		this.chaveFilialERP = chaveFilialERP;
	}

	public String getCodigoDocumento() {
		return codigoDocumento;
	}

	public TipoDocumento getTipoDocumento() {
		return tipoDocumento;
	}

	/**
	 * Serialized through DataSerializableGestor, the same custom serializer used for
	 * getDataVencimento.
	 */
	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataEmissao() {
		return dataEmissao;
	}

	@JsonSerialize(using = DataSerializableGestor.class)
	public Date getDataVencimento() {
		return dataVencimento;
	}

	public BigDecimal getValorOriginal() {
		return valorOriginal;
	}

	public BigDecimal getValorLiquidoDocumento() {
		return valorLiquidoDocumento;
	}

	public BigDecimal getValorPago() {
		return valorPago;
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setCodigoDocumento(String codigoDocumento) {
		this.codigoDocumento = codigoDocumento;
	}

	public void setTipoDocumento(TipoDocumento tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public void setDataVencimento(Date dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	public void setValorOriginal(BigDecimal valorOriginal) {
		this.valorOriginal = valorOriginal;
	}

	public void setValorLiquidoDocumento(BigDecimal valorLiquidoDocumento) {
		this.valorLiquidoDocumento = valorLiquidoDocumento;
	}

	public void setValorPago(BigDecimal valorPago) {
		this.valorPago = valorPago;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}

}
