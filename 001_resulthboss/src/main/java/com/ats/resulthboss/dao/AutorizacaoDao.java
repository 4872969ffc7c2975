/*
 * Reads and writes the authorization token kept in LIBERARESULTHGESTOR, using the calling thread's
 * connection from ConnectionFactory. find maps the first row through fillObject, which discards
 * tokens shorter than 10 characters. update writes a token that fillParameterPrimaryKey
 * Base64-encodes first, and ConnectionFactory.getTokenAuth combines the two to reuse or refresh
 * the token. Each method prepares its own statement and closes it in a finally block, leaving the
 * shared connection open.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.Autorizacao;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.apache.log4j.Logger;

public class AutorizacaoDao {

    protected Logger logger = Logger.getLogger(AutorizacaoDao.class);

    /**
     * Busca a autorização no banco.
     *
     * @return A autorização, ou null se não houver registro.
     */
    public Autorizacao find() {
        logger.debug("Entrando no Método: find(Autorizacao filter)");
        PreparedStatement statement = null;
        try {
            // The connection is not closed here because it belongs to this thread's
            // ConnectionFactory cache; closing the statement also releases the ResultSet.
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());
            ResultSet result = statement.executeQuery();
            logger.debug("Saindo do Método: find(T filter)");
            if (result.next()) {
                return fillObject(result);
            }
            // An empty table gives null, which getTokenAuth treats the same as an absent token.
            return null;

        } catch (final SQLException e) {
            logger.error("Erro no Método: find(T filter)", e);
            throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Atualiza o token de autorização no banco.
     *
     * @param filter A autorização com o token.
     */
    public void update(final Autorizacao filter) {
        logger.debug("Entrando no Método: update(Autorizacao filter)");
        PreparedStatement statement = null;
        try {
            // The UPDATE has no WHERE clause, so every row receives the token; with an empty table
            // nothing is stored and no error is raised.
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLUpdate());
            fillParameterPrimaryKey(statement, filter);
            statement.executeUpdate();
            logger.debug("Saindo do Método: update(Autorizacao filter)");

        } catch (final SQLException e) {
            logger.error("Erro no Método: update(Autorizacao filter)", e);
            throw new RuntimeException("Erro ao tentar atualizar registros no banco de dados.", e);
        } finally {
            closeStatement(statement);
        }
    }

    public String getSQLFind() {
        // FIRST 1 is Firebird's row limit, so only one row is read even if the table holds
        // several.
        return "SELECT FIRST 1 TOKENSEGURANCA FROM LIBERARESULTHGESTOR";
    }

    public String getSQLUpdate() {
        return "UPDATE LIBERARESULTHGESTOR SET TOKENSEGURANCA = ?";
    }

    public String getSQLAll() {
        return this.getSQLFind();
    }

    public Autorizacao fillObject(final ResultSet result) throws SQLException {
        Autorizacao entity = new Autorizacao();
        entity.setToken(result.getString("TOKENSEGURANCA") == null ? null : result.getString("TOKENSEGURANCA"));

        // A token of fewer than 10 characters, including an empty string, is treated as absent so
        // that the caller requests a new one.
        if (entity.getToken() != null && entity.getToken().length() < 10) {
            entity.setToken(null);
        }

        return entity;
    }

    public void fillParameterPrimaryKey(final PreparedStatement statement, final Autorizacao filter) throws SQLException {
        try {
            // A null filter or null token is rejected before any SQL runs, with the unchecked
            // InvalidParameterException.
            if (filter == null) {
                throw new InvalidParameterException("Autorização não informada.");
            }
            if (filter.getToken() == null) {
                throw new InvalidParameterException("Token não informado.");
            }
            // The token is stored as Base64 of its UTF-8 bytes; for example "abc" is written as
            // "YWJj".
            statement.setString(1, Base64.getEncoder().encodeToString(filter.getToken().getBytes("UTF-8")));
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException("Erro de codificação.", e);
        }
    }

    public void closeStatement(PreparedStatement statement) {
        logger.debug("Entrando no Método: closeStatement(PreparedStatement statement)");

        try {
            if (statement != null && !statement.isClosed()) {
                statement.close();
            }
        } catch (final SQLException e) {
            logger.error("Erro no Método: closeStatement(PreparedStatement statement)", e);
            // Unlike ConnectionFactory's connection close, a statement close failure is rethrown
            // unchecked instead of only being logged.
            throw new RuntimeException("Erro ao tentar fechar a conexão.", e);
        }

        logger.debug("Saindo do Método: closeStatement(PreparedStatement statement)");
    }

}
