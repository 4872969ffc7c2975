/*
 * GenericEntityWS client for Empresa on the EMPRESA link, with allEmpresa disabled.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Empresa;

import java.util.List;

public class EmpresaWS extends GenericEntityWS<Empresa> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.EMPRESA;
	}

	@Override
	@Deprecated
	public List<Empresa> allEmpresa(Long idEmpresa) {
		// Logs the call and then always throws UnsupportedOperationException.
		logger.debug("Entrando no Método: allEmpresa(Long idEmpresa)");
		throw new UnsupportedOperationException("Operação não suportada.");
	}

}
