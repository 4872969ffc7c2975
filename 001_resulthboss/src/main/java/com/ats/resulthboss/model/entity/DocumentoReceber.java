/*
 * Receivable document: a Documento tied to a customer code, plus a free-text document type stored
 * beside the inherited TipoDocumento.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.enumeration.TipoDocumento;

public class DocumentoReceber extends Documento {

	private static final long serialVersionUID = -7559642939377143014L;

	private String codCliente;
	private String tipoDocto;

	public DocumentoReceber() {

	}

	/**
	 * The argument order is branch, customer, tipoDocto, code, type; the first four are all
	 * strings and are matched only by position.
	 */
	public DocumentoReceber(String chaveFilialERP, String codCliente, String tipoDocto, String codigoDocumento, TipoDocumento tipoDocumento) {
		super(codigoDocumento, tipoDocumento, chaveFilialERP);
		this.codCliente = codCliente;
		this.tipoDocto = tipoDocto;
	}

	public String getCodCliente() {
		return codCliente;
	}

	public void setCodCliente(String codCliente) {
		this.codCliente = codCliente;
	}

	public String getTipoDocto() {
		return tipoDocto;
	}

	public void setTipoDocto(String tipoDocto) {
		this.tipoDocto = tipoDocto;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	
}
