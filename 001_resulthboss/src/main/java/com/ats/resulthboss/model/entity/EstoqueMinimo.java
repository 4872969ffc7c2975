/*
 * Minimum-stock entry for a product in a branch, with a description and a map from string keys to
 * string sets held in gradeFiliais. The map is created lazily, so callers can add entries through
 * getGradeFiliais without setting it first.
 */
package com.ats.resulthboss.model.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EstoqueMinimo extends AbstractEntityGestor {

	private static final long serialVersionUID = -5478197813936004159L;

	@SuppressWarnings("unused")
	private final String titulo = "Estoque Mínimo";

	private String codigoProduto; // PK
	private String descricao;
	private String chaveFilialERP;

	/**
	 * Null until it is first read through getGradeFiliais or assigned through setGradeFiliais.
	 */
	private Map<String, Set<String>> gradeFiliais;

	public EstoqueMinimo(String codigoProduto, String chaveFilialERP) {
		this.codigoProduto = codigoProduto;
		this.chaveFilialERP = chaveFilialERP;
	}
	
	public EstoqueMinimo() {
		
	}
	
	
	public String getChaveFilialERP() {
		return this.chaveFilialERP;
	}
	
	/**
	 * @param chaveFilialERP
	 */
	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getCodigoProduto() {
		return codigoProduto;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setCodigoProduto(String codigoProduto) {
		this.codigoProduto = codigoProduto;
	}
	/**
	 * @param descricao
	 */
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * @return grade das filiais, criada como LinkedHashMap quando ainda nula
	 */
	public Map<String, Set<String>> getGradeFiliais() {
		// A null map, including one passed to setGradeFiliais, is replaced on the next read by an
		// empty LinkedHashMap, which keeps keys in insertion order.
		if (gradeFiliais == null) {
			gradeFiliais = new LinkedHashMap<>();
		}
		return gradeFiliais;
	}
	/**
	 * @param gradeFiliais
	 */
	public void setGradeFiliais(Map<String, Set<String>> gradeFiliais) {
		this.gradeFiliais = gradeFiliais;
	}
	
}
