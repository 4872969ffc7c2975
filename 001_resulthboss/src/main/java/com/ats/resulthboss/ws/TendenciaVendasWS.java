/*
 * Fetches sales-trend data from the remote service bound to the TENDENCIA link. Each method builds
 * its action URL from getLink() and getServer(), passes its arguments to
 * ClientWSUtil.getListObjetReturn, and copies the untyped results into a typed list.
 */
package com.ats.resulthboss.ws;

import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.model.entity.Tendencia;
import com.ats.resulthboss.model.entity.TendenciaVendas;
import com.ats.resulthboss.util.ClientWSUtil;

import java.util.ArrayList;
import java.util.List;

public class TendenciaVendasWS extends GenericEntityWS<TendenciaVendas>{

	@Override
	public WebServiceLink getLink() {
		return WebServiceLink.TENDENCIA;
	}

	@SuppressWarnings("unchecked")
	public List<TendenciaVendas> allTendenciaVendas(String idEmpresa, String idFilial, String periodoAtual) {
		logger.debug("Entrando no Método: allTendenciaVendas(String idEmpresa, String idFilial, String periodoAtual)");
		
		List<TendenciaVendas> list = new ArrayList<TendenciaVendas>();
		
		List<Object> result = ClientWSUtil.getListObjetReturn(TendenciaVendas.class, getLink().getUrl(getServer(), WebServiceAction.TENDENCIA_VENDAS), idEmpresa, idFilial, periodoAtual);
		// A null or empty result yields an empty list rather than null, so callers can iterate
		// without checking.
		if(result != null && result.size() > 0){
			for(Object obj : result){
				// Any element that is not a TendenciaVendas throws ClassCastException here.
				list.add( (TendenciaVendas) obj);
			}
		}
		
		logger.debug("Saindo do Método: allTendenciaVendas(String idEmpresa, String idFilial, String periodoAtual)");
		
		return list;
	}

	public List<Tendencia> allTendenciaConfiguracao(String token) {
		logger.debug("Entrando no Método: allTendenciaConfiguracao(String token)");
		
		List<Tendencia> list = new ArrayList<Tendencia>();
		
		// Same pattern against the goal-configuration action, keyed by a token instead of company,
		// branch and period.
		List<Object> result = ClientWSUtil.getListObjetReturn(Tendencia.class, getLink().getUrl(getServer(), WebServiceAction.TENDENCIA_CONFIGURACAO_METAS_FILIAIS), token );
		if(result != null && result.size() > 0){
			for(Object obj : result){
				list.add( (Tendencia) obj);
			}
		}
		
		logger.debug("Saindo do Método: allTendenciaConfiguracao(String token)");
		
		return list;
	}


}
