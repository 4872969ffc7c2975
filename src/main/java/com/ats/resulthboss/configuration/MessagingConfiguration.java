/*
 * Registers the JMS beans as Spring beans. One ActiveMQ connection factory is built from the
 * configured broker URL, and a simple message converter is also registered. A listener container
 * takes the queue name from SincronizacaBossDao and hands each message it receives to
 * MessageReceiver. Spring passes the connection factory bean and the receiver into
 * listenerContainer, so the container and the rest of the context share that one factory.
 */
package com.ats.resulthboss.configuration;

import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.messaging.MessageReceiver;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;

/**
 * JMS with the ActiveMQ broker of resulthboss.jms.server: MessageReceiver listens on the company
 * queue. The container keeps retrying in the background while no broker answers.
 */
@Configuration
public class MessagingConfiguration {

	public static final String ORDER_RESPONSE_QUEUE = "liberacao.remota.request";

	@Bean
	public ConnectionFactory connectionFactory() {
		return new ActiveMQConnectionFactory(PropertyService.instance().jms().getUrl());
	}

	@Bean
	public MessageConverter messageConverter() {
		return new SimpleMessageConverter();
	}

	@Bean
	public DefaultMessageListenerContainer listenerContainer(ConnectionFactory connectionFactory, MessageReceiver messageReceiver) {
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory(connectionFactory);
		container.setDestinationName(SincronizacaBossDao.instance().getQueue());
		container.setMessageListener(messageReceiver);
		// Spring reads the receive timeout in milliseconds: it bounds how long each poll blocks,
		// and so how soon the container sees a stop request.
		container.setReceiveTimeout(PropertyService.instance().jms().getTimeOut());
		return container;
	}

}
