/*
 * Handles remote approval requests stored in LIBERAPEDIDO. Requests are looked up through the
 * generic find by their code alone. Approving or rejecting rewrites a request's STATUS and
 * USUARIO, matched by both code and company. The title shown for a request comes from
 * TipoLiberacao's label for the row's CODSENHA, with a fixed fallback when the code has no label.
 * Update failures are rethrown as RuntimeException without logging, and the statement is closed in
 * finally.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.TipoLiberacao;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.util.FuncoesUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class LiberacaoRemotaDao extends GenericEntityDAO<LiberacaoRemota>	{

	@Override
	public String getSQLFind() {
		// Selects every column so that fillObject can read each field by name.
		return "SELECT * " + 
		"FROM LIBERAPEDIDO " + 
		" WHERE CODLIBERACAO = ?";
	}

	@Override
	public String getSQLAll() {

		return null;
	}
	
	/**
	 * Placeholders in order: status, user, request code, company.
	 */
	public String getSQLUpdate() {
		return "UPDATE LIBERAPEDIDO SET STATUS = ?, " + 
				"								USUARIO = ? " + 
				" WHERE CODLIBERACAO = ? AND CODEMPRESA = ? ";

	}

	@Override
	public LiberacaoRemota fillObject(ResultSet result) throws SQLException {
		LiberacaoRemota entity = new LiberacaoRemota();
		// Falls back to "Liberação Remota" when the code has no TipoLiberacao label.
		String titulo = getTituloLiberacao(result.getString("CODSENHA")) != null ? getTituloLiberacao(result.getString("CODSENHA")) : "Liberação Remota";
		
		entity.setChaveERP(result.getString("CODLIBERACAO"));
		entity.setChaveFilial(result.getString("CODEMPRESA"));
		entity.setChaveUsuarioSolicitacao(result.getString("USUARIOREQUERENTE"));
		// Both dates are set to the time of reading; no timestamp is taken from the row.
		entity.setDataHoraSolicitacao(new Date());
		entity.setTituloLiberacao(titulo);
		entity.setDadosLiberacao(result.getString("DADOS"));
		entity.setVersionERP(new Date());
		return entity;
	}

	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, LiberacaoRemota filter) throws SQLException {
		statement.setString(1, filter.getChaveERP());
	}
	
	/**
	 * Writes "A" with the responding user. A match of zero rows passes silently, since the update
	 * count is not checked.
	 */
	public void AprovaLiberacao(LiberacaoRemota filter) {
		PreparedStatement statement = null;

		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLUpdate());
			
			statement.setString(1, "A");
			statement.setString(2, filter.getChaveUsuarioResposta());
			statement.setString(3, filter.getChaveERP());
			statement.setString(4, filter.getChaveFilial());
			
			statement.executeUpdate();
			
		} catch (SQLException e) {
			throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * Writes "N" with the cancelling user. As in AprovaLiberacao, the number of rows updated is
	 * not checked.
	 */
	public void RejeitaLiberacao(LiberacaoRemota filter) {
		PreparedStatement statement = null;

		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLUpdate());
			
			statement.setString(1, "N");
			statement.setString(2, filter.getChaveUsuarioCancelamento());
			statement.setString(3, filter.getChaveERP());
			statement.setString(4, filter.getChaveFilial());
			
			statement.executeUpdate();
			
		} catch (SQLException e) {
			throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * Returns the enum's label, or null when the code maps to nothing that FuncoesUtil.empty
	 * accepts.
	 */
	private String getTituloLiberacao(String codigo) {
		TipoLiberacao tipoLiberacao = TipoLiberacao.codigoToEnum(codigo);
		if (!FuncoesUtil.empty(tipoLiberacao)) {
			return tipoLiberacao.getLabel();
		}
		
		return null;
	}
}
