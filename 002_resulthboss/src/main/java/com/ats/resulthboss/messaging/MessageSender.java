/*
 * Sends a remote release request as a JMS map message to the queue named by
 * MessagingConfiguration.ORDER_RESPONSE_QUEUE. Its keys, such as chaveERP, chaveFilial, origem and
 * token, match those MessageReceiver reads on replies. Each call builds a new configuration and
 * JmsTemplate, so the two fields hold only the objects from the latest call.
 */
package com.ats.resulthboss.messaging;

import com.ats.resulthboss.configuration.MessagingConfiguration;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.enumeration.OrigemLiberacao;
import com.ats.resulthboss.enumeration.StatusLiberacao;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.util.DateUtil;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component
public class MessageSender {
	
	JmsTemplate jmsTemplate;
	MessagingConfiguration messagingConfiguration;

	public void sendMessage(final LiberacaoRemota liberacao) {
		
		messagingConfiguration = new MessagingConfiguration();
		jmsTemplate = new JmsTemplate();
		jmsTemplate.setConnectionFactory(messagingConfiguration.connectionFactory());
		jmsTemplate.setDefaultDestinationName(MessagingConfiguration.ORDER_RESPONSE_QUEUE);
		// The receive timeout applies only to JmsTemplate receive calls, not to the send below.
		jmsTemplate.setReceiveTimeout(PropertyService.instance().jms().getTimeOut());
		
		
		// With no destination argument, send uses the default destination set above, and the
		// creator runs in the session JmsTemplate opens.
		jmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				
				MapMessage map = session.createMapMessage();
				// Origin is always LIBERACAO_REMOTA, status is always AGUARDANDO_RESPOSTA, and
				// justificativaSolicitacao is always empty, whatever the passed object holds.
				map.setBoolean("liberacaoRemota", true);
				map.setString("chaveERP", liberacao.getChaveERP());
				map.setString("origem", OrigemLiberacao.LIBERACAO_REMOTA.name());
				map.setString("justificativaSolicitacao", "");
				map.setString("dataHoraSolicitacao", DateUtil.dataHoraParaString(liberacao.getDataHoraSolicitacao()));
				map.setString("chaveUsuarioSolicitacao", liberacao.getChaveUsuarioSolicitacao());
				map.setString("chaveFilial", liberacao.getChaveFilial());
				map.setString("status", StatusLiberacao.AGUARDANDO_RESPOSTA.toString());
				map.setString("tituloLiberacao", liberacao.getTituloLiberacao());
				map.setString("dadosLiberacao", liberacao.getDadosLiberacao());
				map.setString("token", liberacao.getToken());
				return map;
			}
		});
		
	}

}
