/*
 * Shared base for the DAOs. Each subclass supplies a find query, an all query, a row mapper and a
 * key binder. The base runs them on the connection from ConnectionFactory.getInstance(). Every
 * query method follows the same path: it prepares a statement, binds parameters if there are any,
 * executes, maps rows and closes the statement in finally. Only the statement is closed here; the
 * connection is left open. SQLExceptions are logged and rethrown as RuntimeException, so callers
 * see unchecked failures.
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

	/**
	 * The entity class is read from the type argument of the direct superclass. A subclass must
	 * therefore extend GenericEntityDAO<Entity> directly; a subclass of a concrete DAO would get a
	 * plain Class here, and the cast would throw. The logger is named after the entity class, not
	 * the DAO.
	 */
	@SuppressWarnings("unchecked")
	public GenericEntityDAO() {
		ParameterizedType genericType = (ParameterizedType) getClass().getGenericSuperclass();
		clazz = (Class<T>) genericType.getActualTypeArguments()[0];

		logger = Logger.getLogger(clazz);
	}

	public abstract String getSQLFind();

	public abstract String getSQLAll();

	public abstract T fillObject(ResultSet result) throws SQLException;

	public abstract void fillParameterPrimaryKey(PreparedStatement statement, T filter) throws SQLException;

	/**
	 * A null or already closed statement is ignored. A close failure is rethrown, and when this
	 * runs in finally that exception replaces any exception thrown from the try block.
	 */
	public void closeStatement(PreparedStatement statement) {
		logger.debug("Entrando no Método: closeStatement(PreparedStatement statement)");
		try {
			if (statement != null && !statement.isClosed()) {
				statement.close();
			}
		} catch (SQLException e) {
			logger.error("Erro no Método: closeStatement(PreparedStatement statement)", e);
			throw new RuntimeException("Erro ao tentar fechar a conexão.", e);
		}
		logger.debug("Saindo do Método: closeStatement(PreparedStatement statement)");
	}
	
	/**
	 * Returns an empty list when no rows match.
	 */
	public List<T> all() {
		logger.debug("Entrando no Método: all()");
		List<T> list = new ArrayList<>();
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

	/**
	 * Only the first row is mapped, and no row gives null. The ResultSet is not closed directly;
	 * JDBC closes it together with its statement.
	 */
	public T find(T filter) {
		logger.debug("Entrando no Método: find(T filter)");
		PreparedStatement statement = null;

		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());
			
			// Only the SQL text is logged, without the bound values.
			logger.debug("SQL FIND: " + getSQLFind());
			
			fillParameterPrimaryKey(statement, filter);
			ResultSet result = statement.executeQuery();
			logger.debug("Saindo do Método: find(T filter)");
			if(!result.next()) {
				return  null;
			}
			return fillObject(result);
		} catch (SQLException e) {
			logger.error("Erro no Método: find(T filter)", e);
			throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * Runs SQL that has no placeholders and keeps each non-null result of the transformer, so a
	 * transformer can skip a row by returning null.
	 */
	protected <T2> List<T2> listaSQL(String sql, ResultSetTransformer<T2> transformer) {
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(sql);
			
			ResultSet result = statement.executeQuery();
			
			List<T2> lista = new ArrayList<T2>();
			
			while (result.next()) {
				T2 t = transformer.transforma(result);
				if (t != null) lista.add(t);
			}
			
			return lista;
			
		} catch (SQLException e) {
			logger.error("Erro no listaSQL(" + sql + ", ...)", e);
			throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * Maps the current row of a ResultSet; returning null drops that row in listaSQL.
	 */
	protected static interface ResultSetTransformer<T> {
		T transforma(ResultSet result) throws SQLException;
	}
	
}
