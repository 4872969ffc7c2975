/*
 * Binds GenericEntityWS's operations for SaldoBanco to the SALDOBANCO link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.SaldoBanco;

public class SaldoBancoWS extends GenericEntityWS<SaldoBanco> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.SALDOBANCO;
	}

}
