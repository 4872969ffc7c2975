/*
 * Binds GenericEntityWS's operations for FechamentoCaixa to the FECHAMENTOCAIXA link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.FechamentoCaixa;

public class FechamentoCaixaWS extends GenericEntityWS<FechamentoCaixa>{

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.FECHAMENTOCAIXA;
	}

}
