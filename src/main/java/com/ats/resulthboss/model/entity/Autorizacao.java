/*
 * Jackson reads the token response into this bean, and ignoreUnknown lets it skip extra fields
 * without failing.
 */
package com.ats.resulthboss.model.entity;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Security token issued by autorizacao/chaveautorizacao.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Autorizacao implements Serializable {

	private static final long serialVersionUID = 2207618364530128771L;

	private String token;

	/**
	 * Jackson needs the no-argument constructor to create the instance before it calls setToken.
	 */
	public Autorizacao() {

	}

	public Autorizacao(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
