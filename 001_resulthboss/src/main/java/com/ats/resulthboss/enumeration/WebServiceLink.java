/*
 * Holds the service-relative path of each web-service resource and builds request URLs by joining
 * a server address, that path and an action suffix.
 */
package com.ats.resulthboss.enumeration;

public enum WebServiceLink {

	LOGIN("ResulthGestorWebService/login"),
	CONFIGURACAO("ResulthGestorWebService/configuracao"),
	METAFILIAL("ResulthGestorWebService/metafilial"),
	SALDOBANCO("ResulthGestorWebService/saldobanco"),	
	USUARIO("ResulthGestorWebService/usuario"),	
	RESULTADOVENDA("ResulthGestorWebService/resultadovenda"),
	TENDENCIA("ResulthGestorWebService/tendencia"),
	EMPRESA("ResulthGestorWebService/empresa"),
	FILIAL("ResulthGestorWebService/filial"),
	LIBERACAOREMOTA("ResulthGestorWebService/liberacaoremota"),
	SALDOCAIXA("ResulthGestorWebService/saldocaixa"),
	DOCUMENTO("ResulthGestorWebService/documento"),
	ESTOQUEMINIMO("ResulthGestorWebService/estoqueminimo"),
	AUTORIZACAO("ResulthGestorWebService/autorizacao"),
	FECHAMENTOCAIXA("ResulthGestorWebService/fechamentocaixa"),
	CHEQUE("ResulthGestorWebService/cheque");
	
	private String url;
	
	private WebServiceLink(String url) {
		this.url = url;
	}
	
	/**
	 * Puts exactly one slash between server and path, so the server should not end in one. With
	 * server "S", LOGIN and POST_REGISTER this gives "S/ResulthGestorWebService/login/grava".
	 */
	public String getUrl(String server, WebServiceAction action) {
		
		return server+"/" +url + action.getAction();
	}
	
	/**
	 * Leaves out the server and the leading slash, giving a relative path such as
	 * "ResulthGestorWebService/cheque/grava".
	 */
	public String getUrl(WebServiceAction action) {
		
		return url + action.getAction();
	}
	
	public static WebServiceLink stringToEnum(String valor){
		WebServiceLink entidade = null;
		try {
			entidade = WebServiceLink.valueOf(valor);
		} catch (IllegalArgumentException e) {
			entidade = null;
		}
		
		return entidade;
	}
}
