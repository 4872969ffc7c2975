/*
 * Publishes a remote-release request to the order-response queue as a JMS map message built from a
 * LiberacaoRemota.
 */
package com.ats.resulthboss.messaging;

import com.ats.resulthboss.configuration.MessagingConfiguration;
import com.ats.resulthboss.configuration.PropertyService;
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

	public void sendMessage(LiberacaoRemota liberacao) {

		// Each call builds a fresh configuration and JmsTemplate and stores them in the fields,
		// replacing those from the previous call.
		messagingConfiguration = new MessagingConfiguration();
		jmsTemplate = new JmsTemplate();

		jmsTemplate.setConnectionFactory(messagingConfiguration.connectionFactory());
		// send below passes no destination, so the message goes to this default queue.
		jmsTemplate.setDefaultDestinationName(MessagingConfiguration.ORDER_RESPONSE_QUEUE);
		jmsTemplate.setReceiveTimeout(PropertyService.instance().jms().getTimeOut());
		// The anonymous creator reads the liberacao parameter when the template invokes it during
		// send.
		jmsTemplate.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				MapMessage map = session.createMapMessage();

				map.setBoolean("liberacaoRemota", true);
				map.setString("chaveERP", liberacao.getChaveERP());
				// The justification is always sent empty and the status always as
				// AGUARDANDO_RESPOSTA, whatever the entity holds. The other entries copy the
				// entity's fields, with the request time formatted by DateUtil.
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
