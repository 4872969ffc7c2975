/*
 * States of a remote authorization: awaiting a reply, then approved or refused.
 */
package com.ats.resulthboss.enumeration;

public enum StatusAutorizacao {
	
	AGUARDANDO_RESPOSTA, LIBERADA, RECUSADA

}
