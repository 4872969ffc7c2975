/*
 * Remote release request whose fields fall into three stages: the request (justification, time,
 * requesting user, branch, title, data), the response (justification, time, responding user) and
 * the cancellation (time, cancelling user), with status marking the current stage. MessageSender
 * turns a request into a queue message. MessageReceiver builds new instances from incoming
 * approvals and cancellations, filling chaveERP, chaveFilial, the answering user and status before
 * passing them to LiberacaoRemotaDao. The class only stores values and does not check that the
 * filled fields match the status.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.enumeration.StatusLiberacao;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; MessageReceiver also creates instances with new, one per
 * incoming answer.
 */
@Component
public class LiberacaoRemota extends AbstractEntityGestor {

	private static final long serialVersionUID = -3915250448130256126L;
	/**
	 * Request-stage fields; MessageSender sends the title and data as given, but sends an empty
	 * string in place of this justification.
	 */
	private String justificativaSolicitacao;
	private Date dataHoraSolicitacao;
	private String chaveUsuarioSolicitacao;
	/**
	 * Response-stage fields; of these, MessageReceiver sets only chaveUsuarioResposta, on
	 * approval.
	 */
	private String justificativaResposta;
	private Date dataHoraResposta;
	private String chaveUsuarioResposta;
	private String chaveFilial;
	/**
	 * MessageReceiver sets this to CANCELADA or LIBERADA, while outgoing messages carry
	 * AGUARDANDO_RESPOSTA whatever this holds.
	 */
	private StatusLiberacao status;
	/**
	 * Cancellation-stage fields; of these, MessageReceiver sets only chaveUsuarioCancelamento.
	 */
	private Date dataHoraCancelamento;
	private String chaveUsuarioCancelamento;
	private String tituloLiberacao;
	private String dadosLiberacao;
	
	/**
	 * @return status
	 */
	public StatusLiberacao getStatus() {
		return status;
	}

	/**
	 * @param status
	 */
	public void setStatus(StatusLiberacao status) {
		this.status = status;
	}

	public LiberacaoRemota(){
		
	}
	
	/**
	 * @param chaveERP
	 */
	public LiberacaoRemota(String chaveERP) {

		// Only chaveERP is set; every other field, including status, stays null.
		this.setChaveERP(chaveERP);

	}

	/**
	 * @param chaveERP
	 * @param chaveUsuario - usuario que esta cancelando ou aprovando
	 * @param Aprovacao - true = aprovacao, false = cancelamento da solicitação
	 */
	public LiberacaoRemota(String chaveERP, String chaveUsuario, boolean Aprovacao) {

		this.setChaveERP(chaveERP);
		// Only one of the two user fields is filled and status is left null, so the caller must
		// set status itself, as MessageReceiver does.
		if (Aprovacao) {
			setChaveUsuarioResposta(chaveUsuario);
		} else {
			setChaveUsuarioCancelamento(chaveUsuario);
		}
	}

	/**
	 * @return justificativaSolicitacao
	 */
	public String getJustificativaSolicitacao() {
		return justificativaSolicitacao;
	}

	/**
	 * @return dataHoraSolicitacao
	 */
	public Date getDataHoraSolicitacao() {
		return dataHoraSolicitacao;
	}

	/**
	 * @return chaveUsuarioSolicitacao
	 */
	public String getChaveUsuarioSolicitacao() {
		return chaveUsuarioSolicitacao;
	}

	/**
	 * @return justificativaResposta
	 */
	public String getJustificativaResposta() {
		return justificativaResposta;
	}

	/**
	 * @return dataHoraResposta
	 */
	public Date getDataHoraResposta() {
		return dataHoraResposta;
	}

	/**
	 * @return chaveUsuarioResposta
	 */
	public String getChaveUsuarioResposta() {
		return chaveUsuarioResposta;
	}

	/**
	 * @return chaveFilial
	 */
	public String getChaveFilial() {
		return chaveFilial;
	}

	/**
	 * @return dataHoraCancelamento
	 */
	public Date getDataHoraCancelamento() {
		return dataHoraCancelamento;
	}

	/**
	 * @return chaveUsuarioCancelamento
	 */
	public String getChaveUsuarioCancelamento() {
		return chaveUsuarioCancelamento;
	}

	/**
	 * @param justificativaSolicitacao
	 */
	public void setJustificativaSolicitacao(String justificativaSolicitacao) {
		this.justificativaSolicitacao = justificativaSolicitacao;
	}

	/**
	 * @param dataHoraSolicitacao
	 */
	public void setDataHoraSolicitacao(Date dataHoraSolicitacao) {
		this.dataHoraSolicitacao = dataHoraSolicitacao;
	}

	/**
	 * @param chaveUsuarioSolicitacao
	 */
	public void setChaveUsuarioSolicitacao(String chaveUsuarioSolicitacao) {
		this.chaveUsuarioSolicitacao = chaveUsuarioSolicitacao;
	}

	/**
	 * @param justificativaResposta
	 */
	public void setJustificativaResposta(String justificativaResposta) {
		this.justificativaResposta = justificativaResposta;
	}

	/**
	 * @param dataHoraResposta
	 */
	public void setDataHoraResposta(Date dataHoraResposta) {
		this.dataHoraResposta = dataHoraResposta;
	}

	/**
	 * @param chaveUsuarioResposta
	 */
	public void setChaveUsuarioResposta(String chaveUsuarioResposta) {
		this.chaveUsuarioResposta = chaveUsuarioResposta;
	}

	/**
	 * @param chaveFilial
	 */
	public void setChaveFilial(String chaveFilial) {
		this.chaveFilial = chaveFilial;
	}

	/**
	 * @param dataHoraCancelamento
	 */
	public void setDataHoraCancelamento(Date dataHoraCancelamento) {
		this.dataHoraCancelamento = dataHoraCancelamento;
	}

	/**
	 * @param chaveUsuarioCancelamento
	 */
	public void setChaveUsuarioCancelamento(String chaveUsuarioCancelamento) {
		this.chaveUsuarioCancelamento = chaveUsuarioCancelamento;
	}

	/**
	 * @return the dadosLiberacao
	 */
	public String getDadosLiberacao() {
		return dadosLiberacao;
	}

	/**
	 * @param dadosLiberacao the dadosLiberacao to set
	 */
	public void setDadosLiberacao(String dadosLiberacao) {
		this.dadosLiberacao = dadosLiberacao;
	}

	/**
	 * @return the tituloLiberacao
	 */
	public String getTituloLiberacao() {
		return tituloLiberacao;
	}

	/**
	 * @param tituloLiberacao the tituloLiberacao to set
	 */
	public void setTituloLiberacao(String tituloLiberacao) {
		this.tituloLiberacao = tituloLiberacao;
	}

}
