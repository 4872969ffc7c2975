package com.ats.resulthboss.configuration;

/**
 * Messaging server settings. The timeout is in milliseconds.
 */
public interface ParametroJMS {

	/**
	 * Obtém a URL do servidor de JMS.
	 */
	String getUrl();

	/**
	 * Tempo de comunicação com o servidor de JMS em milisegundos
	 */
	long getTimeOut();

}
