/*
 * Specializes GenericEntityWS for LiberacaoRemotaDto, whose getLink returns the LIBERACAOREMOTA
 * web-service link.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.dto.LiberacaoRemotaDto;

public class LiberacaoRemotaWS extends GenericEntityWS<LiberacaoRemotaDto> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.LIBERACAOREMOTA;
	}
}
