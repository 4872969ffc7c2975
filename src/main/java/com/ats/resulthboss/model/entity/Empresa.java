package com.ats.resulthboss.model.entity;

/**
 * Company, as EmpresaWS names it.
 */
public class Empresa extends AbstractEntityGestor {

	private static final long serialVersionUID = 7120459347816262390L;

}
