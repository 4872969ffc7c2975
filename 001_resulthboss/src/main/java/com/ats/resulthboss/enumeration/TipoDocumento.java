/*
 * Distinguishes receivable documents from payable ones.
 */
package com.ats.resulthboss.enumeration;

public enum TipoDocumento {

	RECEBER, PAGAR;
}
