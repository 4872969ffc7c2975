/*
 * Base for the JDBC DAOs. A subclass supplies its SQL text, row mapping and key binding; the base
 * runs all() and find() with them and offers listaSQL and update for ad-hoc statements. Each call
 * prepares a statement on the connection from ConnectionFactory, turns any SQLException into a
 * RuntimeException and closes the statement in finally. The callback interfaces let a subclass
 * bind parameters and map rows without handling statements itself.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.AbstractEntityGestor;

import java.lang.reflect.ParameterizedType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class GenericEntityDAO<T extends AbstractEntityGestor> {

	protected Logger logger;
	private Class<T> clazz;

	public GenericEntityDAO() {
		// Reads the type argument of the direct superclass, so it only works when the subclass
		// extends GenericEntityDAO with a concrete type: AutorizacaoRemotaDao gives
		// AutorizacaoRemotaC.class. The logger is named after that entity class, not after the
		// DAO.
		this.clazz = (Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
		logger = Logger.getLogger(this.clazz);
	}

	public abstract String getSQLFind();

	public abstract String getSQLAll();

	public abstract T fillObject(ResultSet result) throws SQLException;

	/**
	 * Must bind every placeholder of getSQLFind in the order it appears there.
	 */
	public abstract void fillParameterPrimaryKey(PreparedStatement statement, T filter) throws SQLException;

	/**
	 * Skips a null or already closed statement. Closing the statement also closes its ResultSet
	 * under JDBC, which is why the callers never close result sets themselves. A failure to close
	 * is rethrown unchecked.
	 */
	public void closeStatement(PreparedStatement statement) {

		if (logger.isDebugEnabled()) {
			logger.debug("Entrando no Método: closeStatement(PreparedStatement statement)");
		}

		try {
			if (statement != null && !statement.isClosed()) {
				statement.close();
			}
		} catch (SQLException e) {
			logger.error("Erro no Método: closeStatement(PreparedStatement statement)", e);
			throw new RuntimeException("Erro ao tentar fechar a conexão.", e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Saindo do Método: closeStatement(PreparedStatement statement)");
		}

	}

	public List<T> all() {

		if (logger.isDebugEnabled()) {
			logger.debug("Entrando no Método: all()");
		}

		List<T> list = new ArrayList<T>();
		PreparedStatement statement = null;

		try {
			// getSQLAll must return a statement without placeholders, since nothing is bound
			// before execution.
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAll());

			ResultSet result = statement.executeQuery();

			while (result.next()) {
				list.add(fillObject(result));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Saindo do Método: all()");
			}

			return list;

		} catch (SQLException e) {
			logger.error("Erro no método: all()", e);
			throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
		} finally {
			// If closing throws here, that exception replaces any exception coming from the try
			// block.
			closeStatement(statement);
		}

	}

	public T find(T filter) {

		if (logger.isDebugEnabled()) {
			logger.debug("Entrando no Método: find(T filter)");
		}

		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());
			logger.debug("SQL FIND: " + getSQLFind());

			fillParameterPrimaryKey(statement, filter);

			ResultSet result = statement.executeQuery();

			if (logger.isDebugEnabled()) {
				logger.debug("Saindo do Método: find(T filter)");
			}

			// Only the first row is mapped; further rows are ignored, and null means no match.
			if (result.next()) {
				return fillObject(result);
			}

			return null;
		} catch (SQLException e) {
			logger.error("Erro no Método: find(T filter)", e);
			throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * For SQL with no placeholders: nothing is bound.
	 */
	protected <T2> List<T2> listaSQL(String sql, ResultSetTransformer<T2> transformer) {
		return listaSQL(sql, null /* modifier */, transformer);
	}

	protected <T2> List<T2> listaSQL(String sql, ResultSetModifierTransformer<T2> transformer) {
		// The same object serves as both binder and mapper.
		return listaSQL(sql, transformer, transformer);
	}

	protected <T2> List<T2> listaSQL(String sql, PreparedStatementModifier modifier, ResultSetTransformer<T2> transformer) {
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(sql);
			if (modifier != null) {
				modifier.modifica(statement);
			}
			ResultSet result = statement.executeQuery();
			List<T2> lista = new ArrayList<T2>();
			while (result.next()) {
				T2 t = transformer.transforma(result);
				// A transformer can return null to skip a row, so the list may hold fewer elements
				// than the rows read; with no rows it is empty, never null.
				if (t != null) {
					lista.add(t);
				}
			}
			return lista;
		} catch (SQLException e) {
			logger.error("Erro no listaSQL(" + sql + ", ...)", e);
			throw new RuntimeException("Erro ao tentar buscar registro no banco de dados: " + e.getMessage(), e);
		} finally {
			closeStatement(statement);
		}
	}

	protected void update(String sql, PreparedStatementModifier modifier) {
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(sql);
			if (modifier != null) {
				modifier.modifica(statement);
			}
			// The affected-row count is discarded, so an update that matches no row is not
			// reported.
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException("Erro ao atualizar dados: " + e.getMessage(), e);
		} finally {
			closeStatement(statement);
		}
	}

	protected interface PreparedStatementModifier {
		void modifica(PreparedStatement ps) throws SQLException;
	}

	protected interface ResultSetTransformer<T> {
		T transforma(ResultSet rs) throws SQLException;
	}

	/**
	 * Combines both callbacks so a single anonymous class can bind parameters and map rows, as
	 * listaItens does.
	 */
	protected interface ResultSetModifierTransformer<T> extends PreparedStatementModifier, ResultSetTransformer<T> {
	}

}
