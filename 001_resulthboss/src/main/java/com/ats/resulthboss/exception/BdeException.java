/*
 * Unchecked exception, so callers need not declare it; its constructors only forward their
 * arguments to RuntimeException.
 */
package com.ats.resulthboss.exception;

public class BdeException extends RuntimeException {
	
	private static final long serialVersionUID = -8313219674405872947L;

	public BdeException() {
	}

	/**
	 * Passing false for writableStackTrace skips capturing the stack trace.
	 */
	public BdeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public BdeException(String message, Throwable cause) {
		super(message, cause);
	}

	public BdeException(String message) {
		super(message);
	}


	public BdeException(Throwable cause) {
		super(cause);
	}
	
}
