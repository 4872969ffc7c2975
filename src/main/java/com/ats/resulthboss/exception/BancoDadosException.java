/*
 * An unchecked exception for database failures, so callers up the stack need not declare it. Each
 * constructor passes its arguments unchanged to the matching RuntimeException constructor.
 */
package com.ats.resulthboss.exception;

/**
 * Database errors; ConexaoBancoException and AtualizacaoEstruturaException extend it.
 */
public class BancoDadosException extends RuntimeException {

	/**
	 * With a fixed serialVersionUID, serialized instances stay readable across builds that keep
	 * the class compatible.
	 */
	private static final long serialVersionUID = -6150822930742785187L;

	public BancoDadosException() {
	}

	public BancoDadosException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public BancoDadosException(String message, Throwable cause) {
		super(message, cause);
	}

	public BancoDadosException(String message) {
		super(message);
	}

	public BancoDadosException(Throwable cause) {
		super(cause);
	}

}
