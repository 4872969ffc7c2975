/*
 * Binds GenericEntityWS's operations for Filial to the FILIAL link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Filial;

public class FilialWS extends GenericEntityWS<Filial> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.FILIAL;
	}

}
