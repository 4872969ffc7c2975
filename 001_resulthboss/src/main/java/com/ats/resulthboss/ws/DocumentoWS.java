/*
 * Binds GenericEntityWS's operations for Documento to the DOCUMENTO link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Documento;

public class DocumentoWS extends GenericEntityWS<Documento> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.DOCUMENTO;
	}

}
