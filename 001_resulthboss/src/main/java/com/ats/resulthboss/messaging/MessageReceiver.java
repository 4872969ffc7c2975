/*
 * Listens for JMS map messages and turns each into one local action, chosen by boolean flags in
 * the map: a sync release carrying a token, a request to sync only PEDIDOC data, or the
 * cancellation or approval of a remote release. The flags are tested in a fixed order and only the
 * first true one is acted on, so a message that sets several flags triggers just one branch.
 * Release and sync work goes to SincronizacaBossDao and SincronizadorBo. Remote-release answers
 * are rebuilt as LiberacaoRemota objects for LiberacaoRemotaDao, and user feedback goes to the
 * TrayServer singleton.
 */
package com.ats.resulthboss.messaging;

import com.ats.resulthboss.bo.SincronizadorBo;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.dao.FilialDao;
import com.ats.resulthboss.dao.LiberacaoRemotaDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.enumeration.StatusLiberacao;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.tray.TrayMessage;
import com.ats.resulthboss.tray.TrayServer;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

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
	 * The DAOs are created with new rather than injected, and every message this listener handles
	 * shares them.
	 */
	SincronizacaBossDao sincDao = new SincronizacaBossDao();
	LiberacaoRemotaDao libDao = new LiberacaoRemotaDao();
	FilialDao filialDao = new FilialDao();

	@Override
	public void onMessage(Message message) {
		// Any exception, whether from reading the map or from the DAO and sync calls, is logged
		// and swallowed, so a failing message is never rethrown to the listener container.
		try {
			// Messages that are not MapMessage are ignored without logging.
			if (message instanceof MapMessage) {
				System.out.println(message.toString());
				MapMessage msg = (MapMessage) message;
				// A release whose token is null is not handled here; it falls through to the later
				// flag checks.
				if (msg.getBoolean("liberouSync") && msg.getString("token") != null) {
					logger.debug("Mensagem recebida: Sincronização Liberada.");

					sincDao.liberaSincronizacaoResulthBoss(msg.getString("token"));

					// If base data was already synchronized, only a notice is shown. Otherwise a
					// full synchronization runs on this listener thread, and the finished notice
					// is added only after it returns.
					if (PropertyService.instance().sincro().isSincronizouDadosBase()) {
						TrayServer.instance().add(TrayMessage.deInformacao("Recebida liberação de sincronização."));
					} else {
						TrayServer.instance()
								.add(TrayMessage.deInformacao("Recebida liberação de sincronização, iniciando sincronização."));
						new SincronizadorBo().sincroniza();
						TrayServer.instance().add(TrayMessage.deInformacao("Sincronização finalizada."));
					}
				} else if (msg.getBoolean("liberaSincTendencia")) {
					logger.debug("Mensagem recebida: Sincronização de Tendência requisitada.");
					// The request is dropped without any notice while the shared connection
					// reports a synchronization in progress.
					if(!ConnectionFactory.getInstance().isSincronizando())
						new SincronizadorBo().sincroniza(Entidade.PEDIDOC);
				}

				else if (msg.getBoolean("cancelaLiberacao")) {
					logger.debug("Mensagem recebida: liberação remota cancelada.");

					LiberacaoRemota cancelamento = new LiberacaoRemota();
					cancelamento.setChaveERP(msg.getString("chaveERP"));
					cancelamento.setChaveFilial(msg.getString("chaveFilial"));
					// The cancelling user's key is read from the chaveUsuarioResposta entry, the
					// same entry the approval branch reads.
					cancelamento.setChaveUsuarioCancelamento(msg.getString("chaveUsuarioResposta"));
					cancelamento.setStatus(StatusLiberacao.CANCELADA);

					libDao.RejeitaLiberacao(cancelamento);
				} else if (msg.getBoolean("aprovaLiberacao")) {
					logger.debug("Mensagem recebida: liberação remota aprovada.");

					LiberacaoRemota aprovacao = new LiberacaoRemota();
					aprovacao.setChaveERP(msg.getString("chaveERP"));
					aprovacao.setChaveFilial(msg.getString("chaveFilial"));
					aprovacao.setChaveUsuarioResposta(msg.getString("chaveUsuarioResposta"));
					aprovacao.setStatus(StatusLiberacao.LIBERADA);

					libDao.AprovaLiberacao(aprovacao);

				}
			}
		} catch (Exception e) {
			logger.error("Erro ao processar a mensagem", e);
		}
	}
}
