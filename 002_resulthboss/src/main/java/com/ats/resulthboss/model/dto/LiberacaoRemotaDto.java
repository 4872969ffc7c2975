/*
 * Mirrors a remote release record as a plain data object. It holds the inherited identity fields
 * (id, ERP key and version, token, version) along with request, response and cancellation data,
 * each with a justification or timestamp and a user key, plus branch key, status, title and
 * release data. The static from method builds one from a LiberacaoRemota entity by copying each
 * field through its getter without conversion, and tags the result with a fixed origin. toString
 * prints every own and inherited value.
 */
package com.ats.resulthboss.model.dto;

import com.ats.resulthboss.enumeration.OrigemLiberacao;
import com.ats.resulthboss.enumeration.StatusLiberacao;
import com.ats.resulthboss.model.entity.AbstractEntityGestor;
import com.ats.resulthboss.model.entity.LiberacaoRemota;

import java.util.Date;

public class LiberacaoRemotaDto extends AbstractEntityGestor {

	private static final long serialVersionUID = 7490580351544670665L;

	/**
	 * Set by from to the constant LIBERACAO_REMOTA rather than copied from the entity, so any
	 * other origin can only come through setOrigem.
	 */
	private OrigemLiberacao origem;

	private String justificativaSolicitacao;
	private Date dataHoraSolicitacao;
	private String chaveUsuarioSolicitacao;

	/**
	 * Response fields are copied as-is by from, so null values in the entity pass through
	 * unchanged.
	 */
	private String justificativaResposta;
	private Date dataHoraResposta;
	private String chaveUsuarioResposta;

	private String chaveFilial;
	
	/**
	 * from copies status without checking it against which of the request, response or
	 * cancellation fields are filled.
	 */
	private StatusLiberacao status;

	/**
	 * Cancellation fields are copied the same way as the request and response groups, with no
	 * consistency check.
	 */
	private Date dataHoraCancelamento;
	private String chaveUsuarioCancelamento;
	
    private String tituloLiberacao;
    
   private String dadosLiberacao;
	
    public OrigemLiberacao getOrigem() {
		return origem;
	}

	public void setOrigem(OrigemLiberacao origem) {
    	this.origem = origem;
    }
	
	
	public String getJustificativaSolicitacao() {
		return justificativaSolicitacao;
	}

	public void setJustificativaSolicitacao(String justificativaSolicitacao) {
		this.justificativaSolicitacao = justificativaSolicitacao;
	}

	public Date getDataHoraSolicitacao() {
		return dataHoraSolicitacao;
	}

	public void setDataHoraSolicitacao(Date dataHoraSolicitacao) {
		this.dataHoraSolicitacao = dataHoraSolicitacao;
	}

	public String getChaveUsuarioSolicitacao() {
		return chaveUsuarioSolicitacao;
	}

	public void setChaveUsuarioSolicitacao(String chaveUsuarioSolicitacao) {
		this.chaveUsuarioSolicitacao = chaveUsuarioSolicitacao;
	}

	public String getJustificativaResposta() {
		return justificativaResposta;
	}

	public void setJustificativaResposta(String justificativaResposta) {
		this.justificativaResposta = justificativaResposta;
	}

	public Date getDataHoraResposta() {
		return dataHoraResposta;
	}

	public void setDataHoraResposta(Date dataHoraResposta) {
		this.dataHoraResposta = dataHoraResposta;
	}

	public String getChaveUsuarioResposta() {
		return chaveUsuarioResposta;
	}

	public void setChaveUsuarioResposta(String chaveUsuarioResposta) {
		this.chaveUsuarioResposta = chaveUsuarioResposta;
	}

	public String getChaveFilial() {
		return chaveFilial;
	}

	public void setChaveFilial(String chaveFilial) {
		this.chaveFilial = chaveFilial;
	}

	public StatusLiberacao getStatus() {
		return status;
	}

	public void setStatus(StatusLiberacao status) {
		this.status = status;
	}

	public Date getDataHoraCancelamento() {
		return dataHoraCancelamento;
	}

	public void setDataHoraCancelamento(Date dataHoraCancelamento) {
		this.dataHoraCancelamento = dataHoraCancelamento;
	}

	public String getChaveUsuarioCancelamento() {
		return chaveUsuarioCancelamento;
	}

	public void setChaveUsuarioCancelamento(String chaveUsuarioCancelamento) {
		this.chaveUsuarioCancelamento = chaveUsuarioCancelamento;
	}

	public String getTituloLiberacao() {
		return tituloLiberacao;
	}

	public void setTituloLiberacao(String tituloLiberacao) {
		this.tituloLiberacao = tituloLiberacao;
	}

	public String getDadosLiberacao() {
		return dadosLiberacao;
	}

	public void setDadosLiberacao(String dadosLiberacao) {
		this.dadosLiberacao = dadosLiberacao;
	}

	@Override
	public String toString() {
		// Fields from AbstractEntityGestor are not declared here, so they are reached through
		// getId, getChaveERP and the other getters; null values appear as the text null through
		// string concatenation.
		return "LiberacaoRemotaDto [origem=" + origem + ", justificativaSolicitacao=" + justificativaSolicitacao
				+ ", dataHoraSolicitacao=" + dataHoraSolicitacao + ", chaveUsuarioSolicitacao="
				+ chaveUsuarioSolicitacao + ", justificativaResposta=" + justificativaResposta + ", dataHoraResposta="
				+ dataHoraResposta + ", chaveUsuarioResposta=" + chaveUsuarioResposta + ", chaveFilial=" + chaveFilial
				+ ", status=" + status + ", dataHoraCancelamento=" + dataHoraCancelamento
				+ ", chaveUsuarioCancelamento=" + chaveUsuarioCancelamento + ", tituloLiberacao=" + tituloLiberacao
				+ ", dadosLiberacao=" + dadosLiberacao + ", getId()=" + getId() + ", getChaveERP()=" + getChaveERP()
				+ ", getVersionERP()=" + getVersionERP() + ", getToken()=" + getToken() + ", getVersion()="
				+ getVersion() + "]";
	}

	/**
	 * Creates a new DTO and fills it field by field from the entity's getters; a null entity
	 * throws NullPointerException at the first entidade.getId() call, after origin has already
	 * been set on the unreturned DTO.
	 */
	public static LiberacaoRemotaDto from(LiberacaoRemota entidade) {
		LiberacaoRemotaDto dto = new LiberacaoRemotaDto();
		// Fixed here for every DTO built by from, whatever the entity holds.
		dto.setOrigem(OrigemLiberacao.LIBERACAO_REMOTA);
		// Inherited identity and versioning fields are copied first, so the DTO's id, ERP key,
		// token and versions equal the entity's.
		dto.setId(entidade.getId());
		dto.setChaveERP(entidade.getChaveERP());
		dto.setVersionERP(entidade.getVersionERP());
		dto.setToken(entidade.getToken());
		dto.setVersion(entidade.getVersion());
		dto.setJustificativaSolicitacao(entidade.getJustificativaSolicitacao());
		dto.setDataHoraSolicitacao(entidade.getDataHoraSolicitacao());
		dto.setChaveUsuarioSolicitacao(entidade.getChaveUsuarioSolicitacao());
		dto.setJustificativaResposta(entidade.getJustificativaResposta());
		dto.setDataHoraResposta(entidade.getDataHoraResposta());
		dto.setChaveUsuarioResposta(entidade.getChaveUsuarioResposta());
		dto.setChaveFilial(entidade.getChaveFilial());
		dto.setStatus(entidade.getStatus());
		dto.setDataHoraCancelamento(entidade.getDataHoraCancelamento());
		dto.setChaveUsuarioCancelamento(entidade.getChaveUsuarioCancelamento());
        // Title and release data are copied last; no step in this method depends on that order.
        dto.setTituloLiberacao(entidade.getTituloLiberacao());
        dto.setDadosLiberacao(entidade.getDadosLiberacao());
	
		return dto;
	}

	
	
	
}
