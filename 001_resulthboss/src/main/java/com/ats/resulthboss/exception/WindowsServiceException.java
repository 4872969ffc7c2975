/*
 * Unchecked exception whose constructors forward unchanged to RuntimeException, so methods may
 * throw it without declaring it.
 */
package com.ats.resulthboss.exception;

public class WindowsServiceException extends RuntimeException {
	
	private static final long serialVersionUID = -8313219674405872947L;

	public WindowsServiceException() {
	}

	/**
	 * With enableSuppression false, addSuppressed has no effect; with writableStackTrace false, no
	 * stack trace is filled in.
	 */
	public WindowsServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public WindowsServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public WindowsServiceException(String message) {
		super(message);
	}


	public WindowsServiceException(Throwable cause) {
		super(cause);
	}
	
}
