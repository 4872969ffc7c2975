/*
 * Holds one remote authorization record. Its two-argument constructor sets the release and company
 * codes, and the setters fill in the document date and code, type, seller, customer, user, a
 * numeric status and two free-text notes. It extends AbstractEntityGestor for the shared identity
 * fields, and its toString lists only the fields declared in this class.
 */
package com.ats.resulthboss.model.entity;

import java.util.Date;

public class AutorizacaoRemotaC extends AbstractEntityGestor {
	
	private static final long serialVersionUID = -4409000585721785346L;
	
	private String codLiberacao;
	
	private String codEmpresa;
	
	private Date   dataDocto;

	private String codDocto;
	
	private String tipo;
	
	private String codVendedor;
	
	/**
	 * An Integer rather than int, so an unset status stays null instead of 0; unboxing it to int
	 * while null throws NullPointerException.
	 */
	private Integer status;
	
	private String usuario;
	
	private String codCliente;
	
	private String obsVendedor;
	
	private String obsLiberacao;

	
	/**
	 * Leaves every field null, for callers that fill the record through setters.
	 */
	public AutorizacaoRemotaC() {
	}
	
	/**
	 * Sets only the release and company codes; every other field, status included, starts as null.
	 */
	public AutorizacaoRemotaC(String codLiberacao, String codEmpresa) {
		this.codLiberacao = codLiberacao;
		this.codEmpresa = codEmpresa;
	}

	public String getCodLiberacao() {
		return codLiberacao;
	}

	public void setCodLiberacao(String codLiberacao) {
		this.codLiberacao = codLiberacao;
	}

	public String getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(String codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public Date getDataDocto() {
		return dataDocto;
	}

	public void setDataDocto(Date dataDocto) {
		this.dataDocto = dataDocto;
	}

	public String getCodDocto() {
		return codDocto;
	}

	public void setCodDocto(String codDocto) {
		this.codDocto = codDocto;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getCodVendedor() {
		return codVendedor;
	}

	public void setCodVendedor(String codVendedor) {
		this.codVendedor = codVendedor;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getCodCliente() {
		return codCliente;
	}

	public void setCodCliente(String codCliente) {
		this.codCliente = codCliente;
	}

	public String getObsVendedor() {
		return obsVendedor;
	}

	public void setObsVendedor(String obsVendedor) {
		this.obsVendedor = obsVendedor;
	}

	public String getObsLiberacao() {
		return obsLiberacao;
	}

	public void setObsLiberacao(String obsLiberacao) {
		this.obsLiberacao = obsLiberacao;
	}

	@Override
	public String toString() {
		// Inherited fields such as id and version are left out, unlike the toString of
		// LiberacaoRemotaDto.
		return "AutorizacaoRemotaC [codLiberacao=" + codLiberacao + ", codEmpresa=" + codEmpresa + ", dataDocto="
				+ dataDocto + ", codDocto=" + codDocto + ", tipo=" + tipo + ", codVendedor=" + codVendedor + ", status="
				+ status + ", usuario=" + usuario + ", codCliente=" + codCliente + ", obsVendedor=" + obsVendedor
				+ ", obsLiberacao=" + obsLiberacao + "]";
	}
}
