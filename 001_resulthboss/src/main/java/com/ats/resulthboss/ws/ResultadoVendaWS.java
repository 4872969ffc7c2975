/*
 * Binds GenericEntityWS's operations for ResultadoVenda to the RESULTADOVENDA link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.ResultadoVenda;

public class ResultadoVendaWS extends GenericEntityWS<ResultadoVenda> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.RESULTADOVENDA;
	}

}
