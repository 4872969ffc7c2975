package com.ats.resulthboss.configuration;

/**
 * Web service settings. The timeout is in milliseconds.
 */
public interface ParametroWS {

	/**
	 * Obtém a URL do servidor de Web Services.
	 */
	String getUrl();

	/**
	 * Tempo de comunicação com o servidor de web services em milisegundos
	 */
	long getTimeOut();

}
