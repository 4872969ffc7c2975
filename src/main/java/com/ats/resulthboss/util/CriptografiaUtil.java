package com.ats.resulthboss.util;

/**
 * Turns the password the ERP stores for a user into the one sent to the web service.
 */
public final class CriptografiaUtil {

	private CriptografiaUtil() {
	}

	/**
	 * The stored password is sent as it is: nothing in the program tells of another form.
	 */
	public static String trocaCriptografia(String senha) {
		return senha;
	}

}
