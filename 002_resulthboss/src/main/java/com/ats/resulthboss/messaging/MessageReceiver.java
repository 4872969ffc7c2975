/*
 * Listens for JMS map messages and acts on boolean flags checked in a fixed order: a sync release
 * carrying a token, a trend sync request, a release cancellation, then a release approval. Sync
 * messages record the release and may run a full synchronization or only the orders table.
 * Cancellations and approvals update either the remote authorization records or the remote release
 * records, chosen by the message's origin field. Outcomes and any exception are shown in the tray.
 * The DAOs are created once per receiver and reused for every message.
 */
package com.ats.resulthboss.messaging;

import com.ats.resulthboss.bo.SincronizadorBo;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.dao.AutorizacaoRemotaDao;
import com.ats.resulthboss.dao.FilialDao;
import com.ats.resulthboss.dao.LiberacaoRemotaDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.enumeration.OrigemLiberacao;
import com.ats.resulthboss.enumeration.StatusAutorizacao;
import com.ats.resulthboss.enumeration.StatusLiberacao;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.tray.TrayMessage;
import com.ats.resulthboss.tray.TrayServer;

import java.text.MessageFormat;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.stereotype.Component;

@Component
public class MessageReceiver implements MessageListener {
	
	protected Logger logger = Logger.getLogger(MessageReceiver.class);
	@Autowired
	MessageConverter messageConverter;
	
	/**
	 * Built directly when the receiver is created, not injected, and shared by all messages this
	 * instance handles.
	 */
	SincronizacaBossDao  	sincDao 	= new SincronizacaBossDao();
	LiberacaoRemotaDao 		libDao 		= new LiberacaoRemotaDao();
	AutorizacaoRemotaDao	autorizDao	= new AutorizacaoRemotaDao();
	FilialDao				filialDao	= new FilialDao();

	@Override
	public void onMessage(Message message) {

		try {
			
			// Messages of any other type are skipped without logging.
			if (message instanceof MapMessage) {
				
				System.out.println(message.toString());
				MapMessage msg = (MapMessage) message;
				
				// Only the first flag that is true is handled; a liberouSync message without a
				// token falls through to the later checks.
				if(msg.getBoolean("liberouSync") && msg.getString("token") != null) {
					
					logger.info("Mensagem recebida: Sincronização Liberada.");
					
					sincDao.liberaSincronizacaoResulthBoss(msg.getString("token"));
					
					// If base data was already synchronized, only a notice is shown; otherwise the
					// full synchronization runs on this listener thread, and the finished notice
					// appears only after it returns.
					if(PropertyService.instance().sincro().isSincronizouDadosBase()){

						TrayServer.instance().add(TrayMessage.deInformacao("Recebida liberação de sincronização."));

					} else {
						
						TrayServer.instance().add(TrayMessage.deInformacao("Recebida liberação de sincronização, iniciando sincronização."));
						
						new SincronizadorBo().sincroniza();
						
						TrayServer.instance().add(TrayMessage.deInformacao("Sincronização finalizada."));
					}
				
				} else if(msg.getBoolean("liberaSincTendencia")){
					
					logger.info("Mensagem recebida: Sincronização de Tendência requisitada.");
					
					// While another synchronization is running, the orders-only sync is skipped
					// and the request is dropped, not queued.
					if(!ConnectionFactory.getInstance().isSincronizando()){
						
						new SincronizadorBo().sincroniza(Entidade.PEDIDOC);
					}
					
				} else if (msg.getBoolean("cancelaLiberacao")) {
					
					logger.info("Mensagem recebida: liberação remota cancelada.");
					// A blank or missing origin gives null and takes the remote-release branch; an
					// unknown origin name makes valueOf throw, which ends in the catch below.
					OrigemLiberacao origem = getOrigem(msg);
					String chaveERP = msg.getString("chaveERP");
					if (origem == OrigemLiberacao.AUTORIZACAO_REMOTA) {
						// The authorization key packs two codes, so chaveERP "4567" splits into
						// company "67" and release "45".
						String codEmpresa = getCodEmpresaAutorizacao(chaveERP);
						String codLiberacao = getCodLiberacaoAutorizacao(chaveERP);
						String justificativaResposta = msg.getString("justificativaResposta");
						autorizDao.atualizaStatus(codLiberacao, codEmpresa, justificativaResposta, StatusAutorizacao.RECUSADA);
						exibeMensagemNaBandeja("Liberação remota {0} cancelada.", codLiberacao);
					} else {
						// Remote releases are identified by the full ERP key plus branch, and the
						// responding user is stored as the cancelling user.
						LiberacaoRemota cancelamento = new LiberacaoRemota();
						cancelamento.setChaveERP(chaveERP);
						cancelamento.setChaveFilial(msg.getString("chaveFilial"));
						cancelamento.setChaveUsuarioCancelamento(msg.getString("chaveUsuarioResposta"));
						cancelamento.setStatus(StatusLiberacao.CANCELADA);
						libDao.rejeitaLiberacao(cancelamento);
						exibeMensagemNaBandeja("Liberação remota {0} cancelada.", chaveERP);
					}
				} else if (msg.getBoolean("aprovaLiberacao")) {
					
					logger.info("Mensagem recebida: liberação remota aprovada.");
					OrigemLiberacao origem = getOrigem(msg);
					String chaveERP = msg.getString("chaveERP");
					if (origem == OrigemLiberacao.AUTORIZACAO_REMOTA) {
						String codEmpresa = getCodEmpresaAutorizacao(chaveERP);
						String codLiberacao = getCodLiberacaoAutorizacao(chaveERP);
						String justificativaResposta = msg.getString("justificativaResposta");
						autorizDao.atualizaStatus(codLiberacao, codEmpresa, justificativaResposta, StatusAutorizacao.LIBERADA);
						exibeMensagemNaBandeja("Liberação remota {0} aprovada.", codLiberacao);
					} else {
						// Unlike cancellation, the responder is stored as the responding user and
						// the DAO's approval path is used.
						LiberacaoRemota aprovacao = new LiberacaoRemota();
						aprovacao.setChaveERP(chaveERP);
						aprovacao.setChaveFilial(msg.getString("chaveFilial"));
						aprovacao.setChaveUsuarioResposta(msg.getString("chaveUsuarioResposta"));
						aprovacao.setStatus(StatusLiberacao.LIBERADA);
						libDao.aprovaLiberacao(aprovacao);
						exibeMensagemNaBandeja("Liberação remota {0} aprovada.", chaveERP);
					}
				}
			}
			
		} catch (Exception e) {
			
			// Errors from reading the message, the DAOs or synchronization are logged and shown as
			// a tray alert; the exception is not rethrown.
			logger.error("Erro ao processar a mensagem do Boss", e);
			exibeAlertaNaBandeja("Erro ao processar a mensagem do Boss: {0}", e.getMessage());
		}
	}
	
	private void exibeMensagemNaBandeja(String formato, Object... argumentos) {
		// MessageFormat fills {0} in the pattern with the first argument.
		TrayServer.instance().add(TrayMessage.deInformacao(MessageFormat.format(formato, argumentos)));
	}
	
	private void exibeAlertaNaBandeja(String formato, Object... argumentos) {
		TrayServer.instance().add(TrayMessage.deAlerta(MessageFormat.format(formato, argumentos)));
	}
	
	private OrigemLiberacao getOrigem(MapMessage msg) throws JMSException {
		// Reads the value written by MessageSender as an OrigemLiberacao name.
		String textoOrigem = msg.getString("origem");
		return StringUtils.isBlank(textoOrigem) ? null : OrigemLiberacao.valueOf(textoOrigem);
	}
	
	// Os dois últimos caracteres da chave ERP são o código da empresa
	private String getCodEmpresaAutorizacao(String chaveERP) {
		return StringUtils.right(chaveERP, 2);
	}
	
	private String getCodLiberacaoAutorizacao(String chaveERP) {
		// Keeps everything but the last two characters; a key shorter than two characters throws
		// StringIndexOutOfBoundsException, which onMessage catches.
		return chaveERP.substring(0, chaveERP.length() - 2);
	}
}
