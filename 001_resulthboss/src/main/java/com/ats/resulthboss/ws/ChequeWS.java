/*
 * Binds GenericEntityWS's operations for Cheque to the CHEQUE link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Cheque;

public class ChequeWS extends GenericEntityWS<Cheque> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.CHEQUE;
	}

}
