/*
 * An unchecked exception for configuration problems; its constructors pass their arguments to
 * RuntimeException unchanged. The message reaches callers as it stands: the sync tests compare it
 * word for word.
 */
package com.ats.resulthboss.exception;

/**
 * Configuration errors: the settings file, or a sync gate that is closed.
 */
public class ConfiguracaoException extends RuntimeException {

	/**
	 * Fixing the serialVersionUID keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 3021467850216359341L;

	public ConfiguracaoException() {
	}

	public ConfiguracaoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ConfiguracaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfiguracaoException(String message) {
		super(message);
	}

	public ConfiguracaoException(Throwable cause) {
		super(cause);
	}

}
