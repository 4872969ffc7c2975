/*
 * Binds the generic entity web-service client for Usuario to the USUARIO service link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Usuario;

public class UsuarioWS extends GenericEntityWS<Usuario>{

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.USUARIO;
	}

}
