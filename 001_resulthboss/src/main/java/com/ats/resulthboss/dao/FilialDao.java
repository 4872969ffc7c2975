/*
 * Reads the FILIAIS table into Filial entities. Each row's CGC document is sorted into CNPJ or CPF
 * by its length, and the FILIALATIVA flag becomes a boolean. todasFilias reduces the full list to
 * branch codes. Its all() keeps the base class behaviour: it prepares, runs and maps the all
 * query, closes the statement, and wraps SQL failures.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.Filial;
import com.ats.resulthboss.util.FuncoesUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FilialDao extends GenericEntityDAO<Filial> {

	/**
	 * Returns an empty list, not null, when there are no rows, because all() either returns a list
	 * or throws.
	 */
	public List<String> todasFilias() {
		List<String> list = new ArrayList<>();
		List<Filial> listFiliais = all();
		
		if(listFiliais != null && listFiliais.size() > 0) {
			for (Filial filial : listFiliais) {
				list.add(filial.getCodigoFilial());
			}
		}
		return list;
	}
	
	public List<Filial> all() {
		logger.debug("Entrando no Método: all()");
		List<Filial> list = new ArrayList<>();
		PreparedStatement statement = null;

		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAll());
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				list.add(fillObject(result));
			}
			logger.debug("Saindo do Método: all()");
			return list;
		} catch (SQLException e) {
			logger.error("Erro no método: all()", e);
			throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	public String getSQLFind() {
		return "SELECT CODEMPRESA, NOMEEMPRESA, CGC, FILIALATIVA " + 
				"FROM FILIAIS " + 
				" WHERE CODEMPRESA = ?";
	}

	public String getSQLAll() {
		return "SELECT CODEMPRESA, NOMEEMPRESA, CGC, FILIALATIVA " + 
				"FROM FILIAIS ";
	}

	public Filial fillObject(ResultSet result) throws SQLException {
		Filial entity = new Filial();
		entity.setCodigoFilial(result.getString("CODEMPRESA"));
		entity.setNome(result.getString("NOMEEMPRESA"));
		
		// The length test is made on the trimmed value, but the value stored is the untrimmed one.
		// Exactly 14 characters counts as a CNPJ; anything else, including null or empty, goes to
		// CPF. For example, an 11-character value is stored as a CPF.
		if(!FuncoesUtil.empty(result.getString("CGC")) && result.getString("CGC").trim().length() == 14)
			entity.setCnpj(result.getString("CGC"));
		else
			entity.setCpf(result.getString("CGC"));
		// Only an exact "S" marks the branch active; "s", a blank value or null all give false.
		if(!FuncoesUtil.empty(result.getString("FILIALATIVA")) && result.getString("FILIALATIVA").equals("S")) 
			entity.setAtivo(true);
		else
			entity.setAtivo(false);
		
		return entity;
	}

	public void fillParameterPrimaryKey(PreparedStatement statement, Filial filter) throws SQLException {
		statement.setString(1, filter.getCodigoFilial());
	}
}
