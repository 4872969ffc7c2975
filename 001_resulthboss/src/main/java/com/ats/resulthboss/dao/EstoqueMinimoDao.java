/*
 * Maps product rows, each joined to its description, into EstoqueMinimo entities for the generic
 * find and all paths. A lookup matches on company, product and grade, and the grade is always the
 * fixed default value, never one taken from the filter.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.model.entity.EstoqueMinimo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EstoqueMinimoDao extends GenericEntityDAO<EstoqueMinimo> {
	
	/**
	 * Bound as the third find parameter, so find can only match rows stored under this grade.
	 */
	private final String GRADE_PADRAO = "0000";
	
	public String getSQLFind() {
		return  "SELECT COMPPROD.CODEMPRESA, " +
				"       COMPPROD.CODPROD, " +
				"       COMPPROD.CODGRADE, " +
				"       PRODUTO.DESCRICAO " +
				"  FROM COMPPROD " +
				" INNER JOIN PRODUTO ON PRODUTO.CODPROD = COMPPROD.CODPROD " +
				" WHERE COMPPROD.CODEMPRESA = ? " +
				"   AND COMPPROD.CODPROD = ? " +
				"   AND COMPPROD.CODGRADE = ? ";
	}
	
	public String getSQLAll() {
		return  "SELECT COMPPROD.CODEMPRESA, " +
				"       COMPPROD.CODPROD, " +
				"       COMPPROD.CODGRADE, " +
				"       PRODUTO.DESCRICAO " +
				"  FROM COMPPROD " +
				" INNER JOIN PRODUTO ON PRODUTO.CODPROD = COMPPROD.CODPROD " ;
	}
	
	/**
	 * Only the product code and description are copied; the company and grade columns that both
	 * queries select are not read.
	 */
	public EstoqueMinimo fillObject(ResultSet result) throws SQLException {
		EstoqueMinimo entity = new EstoqueMinimo();
		entity.setCodigoProduto(result.getString("CODPROD"));
		entity.setDescricao(result.getString("DESCRICAO"));
		return entity;
	}

	public void fillParameterPrimaryKey(PreparedStatement statement,EstoqueMinimo filter) throws SQLException {
		statement.setString(1, filter.getChaveFilialERP());
		statement.setString(2, filter.getCodigoProduto());
		statement.setString(3, GRADE_PADRAO);
	}
}
