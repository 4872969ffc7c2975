/*
 * Adds a notification post to the ESTOQUEMINIMO client; the other operations come from
 * GenericEntityWS. At most the last 15 items of the given list are sent.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.EstoqueMinimo;
import com.ats.resulthboss.util.ClientWSUtil;

import java.util.ArrayList;
import java.util.List;

public class EstoqueMinimoWS extends GenericEntityWS<EstoqueMinimo> {

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.ESTOQUEMINIMO;
	}

	public boolean emiteNotificacaoAll(List<EstoqueMinimo> list) {
		logger.debug("Entrando no Método: emiteNotificacaoAll(List<EstoqueMinimo> list)");
		List<EstoqueMinimo> listaFinal = new ArrayList<>();
		// Envia no máximo os 15 últimos itens
		if (list.size() > 15) {
			// E.g. 20 items copy indices 5 to 19 into a new list. With 15 or fewer, the caller's
			// own list is posted.
			listaFinal.addAll(list.subList(list.size() - 15, list.size()));
		} else {
			listaFinal = list;
		}

		return ClientWSUtil.postObject(listaFinal, EstoqueMinimo.class,
				getLink().getUrl(getServer(), WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO));
	}

}
