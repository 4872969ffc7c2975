/*
 * Binds GenericEntityWS's operations for SaldoCaixa to the SALDOCAIXA link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.SaldoCaixa;

public class SaldoCaixaWS extends GenericEntityWS<SaldoCaixa> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.SALDOCAIXA;
	}

}
