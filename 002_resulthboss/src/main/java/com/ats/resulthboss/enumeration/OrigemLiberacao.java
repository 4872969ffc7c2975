/*
 * Source of a release request, carried in messages by its constant name.
 */
package com.ats.resulthboss.enumeration;

public enum OrigemLiberacao {
	
	LIBERACAO_REMOTA, AUTORIZACAO_REMOTA;

}
