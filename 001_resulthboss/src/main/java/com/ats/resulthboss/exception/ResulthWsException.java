/*
 * Unchecked exception whose constructors only forward their arguments to RuntimeException, so it
 * can be thrown without a throws clause.
 */
package com.ats.resulthboss.exception;

public class ResulthWsException extends RuntimeException{
	
	
	private static final long serialVersionUID = 7432126034309268466L;

	public ResulthWsException() {
	}

	public ResulthWsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Keeps the original failure as the cause, so its stack trace is reported with this one.
	 */
	public ResulthWsException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResulthWsException(String message) {
		super(message);
	}


	public ResulthWsException(Throwable cause) {
		super(cause);
	}
}
