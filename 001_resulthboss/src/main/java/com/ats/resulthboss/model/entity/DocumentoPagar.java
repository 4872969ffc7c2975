/*
 * Payable document: a Documento tied to a supplier code, plus a free-text document type kept
 * beside the inherited TipoDocumento enum.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.enumeration.TipoDocumento;

public class DocumentoPagar extends Documento {

	private static final long serialVersionUID = -7559642939377143014L;

	private String codFornec;
	private String tipoDocto;

	public DocumentoPagar() {

	}

	/**
	 * The argument order is branch, tipoDocto, code, supplier, type, which differs from
	 * DocumentoReceber, so these strings are easy to swap.
	 */
	public DocumentoPagar(String chaveFilialERP, String tipoDocto, String codigoDocumento, String codFornec, TipoDocumento tipoDocumento) {
		super(codigoDocumento, tipoDocumento, chaveFilialERP);
		this.codFornec = codFornec;
		this.tipoDocto = tipoDocto;
	}

	public String getCodFornec() {
		return codFornec;
	}

	public void setCodFornec(String codFornec) {
		this.codFornec = codFornec;
	}

	public String getTipoDocto() {
		return tipoDocto;
	}

	public void setTipoDocto(String tipoDocto) {
		this.tipoDocto = tipoDocto;
	}

}
