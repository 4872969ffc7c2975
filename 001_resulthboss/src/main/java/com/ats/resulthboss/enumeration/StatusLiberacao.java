/*
 * Lists the states a release request can be in: granted, refused, awaiting an answer, or
 * cancelled.
 */
package com.ats.resulthboss.enumeration;

public enum StatusLiberacao {
	LIBERADA, RECUSADA, AGUARDANDO_RESPOSTA, CANCELADA;
}
