/*
 * Describes each web-service operation as a path suffix plus the HTTP method used to call it;
 * WebServiceLink.getUrl appends the suffix to a resource path.
 */
package com.ats.resulthboss.enumeration;

public enum WebServiceAction {

	GET_FIND_REGISTER("", Method.GET),
	GET_ALL_REGISTER("", Method.GET),
	/**
	 * This suffix already opens a query string, so it has to be the last piece of the path.
	 */
	GET_ALL_REGISTER_ALL_EMPRESA("/buscatodosempresa?idEmpresa", Method.GET),
	GET_LAST_VERSION("/ultimoversion", Method.GET),
	POST_REGISTER("/grava", Method.POST),
	POST_REGISTER_ALL("/gravavarios", Method.POST),
	DELETE_REGISTER("/", Method.DELETE),
	DELETE_REGISTER_ALL("/excluivarios", Method.POST),
	TENDENCIA_CONFIGURACAO_METAS_FILIAIS("/configuracaometasfiliais", Method.GET),
	TENDENCIA_VENDAS("/tendenciavendas", Method.GET),
	ESTOQUE_MINIMO_NOTIFICACAO("/emitenotificacao", Method.POST),
	GET_AUTORIZACAO_TOKEN("/chaveautorizacao", Method.GET),
	LIMPA_CACHE("/limpacache", Method.POST);
	
	private String action;
	private Method method;
	
	private WebServiceAction(String action, Method method) {
		this.action = action;
		this.method = method;
	}
	
	public String getAction() {
		return action;
	}
	
	public Method getMethod() {
		return method;
	}
	
	/**
	 * Returns null for an unknown name; a null name throws NullPointerException from valueOf.
	 */
	public static WebServiceAction stringToEnum(String valor){
		WebServiceAction entidade = null;
		try {
			entidade = WebServiceAction.valueOf(valor);
		} catch (IllegalArgumentException e) {
			entidade = null;
		}
		
		return entidade;
	}
}
