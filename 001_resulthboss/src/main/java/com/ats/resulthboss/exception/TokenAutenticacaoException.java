/*
 * Unchecked exception for authentication-token problems; constructors pass message, cause and
 * flags straight to RuntimeException.
 */
package com.ats.resulthboss.exception;

public class TokenAutenticacaoException extends RuntimeException{
	
	
	private static final long serialVersionUID = 7432126034309268466L;

	public TokenAutenticacaoException() {
	}

	public TokenAutenticacaoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Wrap the underlying failure here to keep its stack trace in the chained report.
	 */
	public TokenAutenticacaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public TokenAutenticacaoException(String message) {
		super(message);
	}


	public TokenAutenticacaoException(Throwable cause) {
		super(cause);
	}
}
