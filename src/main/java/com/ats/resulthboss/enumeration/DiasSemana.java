package com.ats.resulthboss.enumeration;

/**
 * Days of the week, Sunday first as in Calendar.
 */
public enum DiasSemana {
	DOMINGO, SEGUNDA, TERCA, QUARTA, QUINTA, SEXTA, SABADO
}
