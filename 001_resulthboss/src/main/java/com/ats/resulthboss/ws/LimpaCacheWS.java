package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Documento;
import com.ats.resulthboss.util.ClientWSUtil;

/**
 * Asks the service to clear cached synchronization data for one company token by posting a
 * LimpaCacheRequest to the LIMPA_CACHE action of the CONFIGURACAO link. It extends GenericEntityWS
 * only for getServer and the logger; Documento just fills the type argument.
 */
public class LimpaCacheWS extends GenericEntityWS<Documento>  {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.CONFIGURACAO;
	}

	public boolean limpaSincronizacaoWS(String tokenEmpresa) {
		logger.debug("Entrando no Método: emiteNotificacaoAll(List<EstoqueMinimo> list)");

		return ClientWSUtil.postObject(new LimpaCacheRequest(tokenEmpresa), Object.class,
				getLink().getUrl(getServer(), WebServiceAction.LIMPA_CACHE));
	}

	/**
	 * A non-static inner class that wraps the token; the getter and setter expose tokenEmpresa as
	 * a bean property.
	 */
	class LimpaCacheRequest {

		private String tokenEmpresa;

		public LimpaCacheRequest() {
		}

		public LimpaCacheRequest(String tokenEmpresa) {
			this.tokenEmpresa = tokenEmpresa;
		}

		public String getTokenEmpresa() {
			return tokenEmpresa;
		}

		public void setTokenEmpresa(String tokenEmpresa) {
			this.tokenEmpresa = tokenEmpresa;
		}

	}

}
