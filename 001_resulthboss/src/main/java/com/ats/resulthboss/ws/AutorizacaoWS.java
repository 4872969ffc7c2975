/*
 * Fetches an Autorizacao by token. The base URL comes from PropertyService's ws settings, the
 * AUTORIZACAO link builds the GET_AUTORIZACAO_TOKEN path, and the token is sent as a query
 * parameter. It stands apart from GenericEntityWS, whose lookup takes a Long id.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Autorizacao;
import com.ats.resulthboss.util.ClientWSUtil;

import org.apache.log4j.Logger;

public class AutorizacaoWS {
	
	protected Logger logger = Logger.getLogger(AutorizacaoWS.class);

	public WebServiceLink getLink() {
		return WebServiceLink.AUTORIZACAO;
	}

	public String getServer() {
		logger.debug("Entrando no Método: AutorizacaoWS.getServer()");
		return PropertyService.instance().ws().getUrl();
	}

	public Autorizacao findRegister(String token) {
		logger.debug("Entrando no Método: AutorizacaoWS.findRegister(Long id)");
		Autorizacao entity = null;
		// The token is concatenated into the query string as it is, with no URL encoding.
		entity = (Autorizacao) ClientWSUtil.getObjetReturn(Autorizacao.class,
				getLink().getUrl(getServer(), WebServiceAction.GET_AUTORIZACAO_TOKEN)+"?token="+token);
		logger.debug("Saindo do Método: AutorizacaoWS.findRegister(Long id)");

		return entity;
	}
}
