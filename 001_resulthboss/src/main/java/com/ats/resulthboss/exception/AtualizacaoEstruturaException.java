/*
 * Exception for a failed database structure update, a narrower kind of BancoDadosException; every
 * constructor only passes its arguments to the superclass.
 */
package com.ats.resulthboss.exception;

public class AtualizacaoEstruturaException extends BancoDadosException{
		
	private static final long serialVersionUID = 2119347567602868427L;

	/**
	 * Leaves message and cause unset.
	 */
	public AtualizacaoEstruturaException() {
	}

	public AtualizacaoEstruturaException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public AtualizacaoEstruturaException(String message, Throwable cause) {
		super(message, cause);
	}

	public AtualizacaoEstruturaException(String message) {
		super(message);
	}


	public AtualizacaoEstruturaException(Throwable cause) {
		super(cause);
	}

	
}
