/*
 * Signals a database connection failure as a kind of BancoDadosException, so handlers for that
 * type also catch it; constructors only forward their arguments.
 */
package com.ats.resulthboss.exception;

public class ConexaoBancoException extends BancoDadosException{	
	
	
	private static final long serialVersionUID = -41253496378859976L;

	/**
	 * Leaves message and cause null.
	 */
	public ConexaoBancoException() {
	}

	public ConexaoBancoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ConexaoBancoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConexaoBancoException(String message) {
		super(message);
	}


	public ConexaoBancoException(Throwable cause) {
		super(cause);
	}

	
}
