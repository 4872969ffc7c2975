/*
 * Loads bank accounts (bank, agency, account and branch codes) from CONTAS joined with BANCOS and
 * AGENCIA, turning each row into a ContaBancaria through fillObject. all() runs getSQLAll, which
 * reuses getSQLFind and keeps only accounts whose company has an active row in FILIAIS.
 * contasBancarias instead picks one of two branch-filtered queries, depending on whether the given
 * code equals FILIAL_PRINCIPAL. Both read methods prepare statements on the connection from
 * ConnectionFactory, close only the statement in finally, and wrap any SQLException in a
 * RuntimeException.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.ContaBancaria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContaBancariaDao extends GenericEntityDAO<ContaBancaria> {

    /**
     * Compared against the branch code in contasBancarias; an equal code switches to the query
     * that also appends the accounts of branch 'ZZ'.
     */
    private final String FILIAL_PRINCIPAL = "";

    /**
     * Returns the accounts of one branch, ordered by bank code. Both candidate queries have
     * exactly one placeholder, so the single setString after the branch choice fits either one.
     */
    public List<ContaBancaria> contasBancarias(String codigoFilial) {
        logger.debug("Entrando no Método: contasBancarias(String codigoFilial)");
        List<ContaBancaria> list = new ArrayList<>();
        PreparedStatement statement = null;
        try {
            // The null check comes first because equals is called on codigoFilial itself. A null
            // code takes the else branch and binds SQL NULL, which the equality in the WHERE
            // clause never matches, so the list comes back empty.
            if (codigoFilial != null && codigoFilial.equals(FILIAL_PRINCIPAL)) {
                logger.debug("## debug: será considerado ZZ");
                statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFindFilialPrincipal());
            } else {
                statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFindFilial());
            }
            statement.setString(1, codigoFilial);

            ResultSet result = statement.executeQuery();
            // Each row becomes one ContaBancaria; with no rows the method returns an empty list,
            // not null.
            while (result.next()) {
                logger.debug("Entrou no resultado, será listado");
                list.add(fillObject(result));
            }
            logger.debug("Saindo do Método: contasBancarias(String codigoFilial)");
            return list;

        } catch (SQLException e) {
            logger.error("Erro no Método: contasBancarias(String codigoFilial).", e);
            throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
        } finally {
            // Runs on both success and failure so the statement is released; the connection itself
            // is not closed here.
            closeStatement(statement);
        }
    }

    @Override
    public List<ContaBancaria> all() {
        logger.debug("Entrando no Método: all()");
        List<ContaBancaria> list = new ArrayList<>();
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
            logger.error("Erro no Método: all().", e);
            throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
        } finally {
            closeStatement(statement);
        }
    }

    @Override
    public String getSQLFind() {
        logger.debug("Entrando no Método: getSQLFind()");
        return "SELECT CONTAS.CODBANCO,  CONTAS.CODAGEN, "
                + "               CONTAS.CONTA,     CONTAS.CODEMPRESA  "
                + "FROM CONTAS                                       "
                + "INNER JOIN BANCOS ON                                "
                + "(BANCOS.CODBANCO  = CONTAS.CODBANCO)        "
                + "INNER JOIN AGENCIA ON                               "
                + "(AGENCIA.CODBANCO = CONTAS.CODBANCO) AND        "
                + "(AGENCIA.CODAGEN  = CONTAS.CODAGEN)         "
                + "INNER JOIN FILIAIS ON                               "
                + "(FILIAIS.CODEMPRESA = CONTAS.CODEMPRESA)    AND (FILIAIS.FILIALATIVA = 'S')           "
                + "   ORDER BY CONTAS.CODBANCO                   ";
    }

    /**
     * Uses the same columns and joins as getSQLFind, but filters on CONTAS.CODEMPRESA = ? instead
     * of joining FILIAIS, so branch activity is not checked.
     */
    public String getSQLFindFilial() {
        logger.debug("Entrando no Método: getSQLFindFilial()");
        return "SELECT CONTAS.CODBANCO,  CONTAS.CODAGEN, "
                + "               CONTAS.CONTA,     CONTAS.CODEMPRESA  "
                + "FROM CONTAS                                       "
                + "INNER JOIN BANCOS ON                                "
                + "(BANCOS.CODBANCO  = CONTAS.CODBANCO)        "
                + "INNER JOIN AGENCIA ON                               "
                + "(AGENCIA.CODBANCO = CONTAS.CODBANCO) AND        "
                + "(AGENCIA.CODAGEN  = CONTAS.CODAGEN)         "
                + "WHERE CONTAS.CODEMPRESA = ?                 "
                + "  ORDER BY CONTAS.CODBANCO                   ";

    }

    /**
     * Wraps two copies of the branch query in a derived table: the first takes the bound code and
     * the second is fixed to 'ZZ'. UNION ALL keeps duplicates, so a bound code of 'ZZ' lists each
     * of its accounts twice. The outer ORDER BY sorts the merged rows by bank code.
     */
    public String getSQLFindFilialPrincipal() {
        logger.debug("Entrando no Método: getSQLFindFilial() filial principal");
        return " SELECT conta.CODBANCO,  conta.CODAGEN,       "
                + "         conta.CONTA,     conta.CODEMPRESA       "
                + "FROM 								     "
                + "(SELECT CONTAS.CODBANCO,  CONTAS.CODAGEN, "
                + "               CONTAS.CONTA,     CONTAS.CODEMPRESA  "
                + "FROM CONTAS                                       "
                + "INNER JOIN BANCOS ON                                "
                + "(BANCOS.CODBANCO  = CONTAS.CODBANCO)        "
                + "INNER JOIN AGENCIA ON                               "
                + "(AGENCIA.CODBANCO = CONTAS.CODBANCO) AND        "
                + "(AGENCIA.CODAGEN  = CONTAS.CODAGEN)         "
                + "WHERE CONTAS.CODEMPRESA = ?                   "
                + "UNION ALL 					 "
                + "SELECT CONTAS.CODBANCO,  CONTAS.CODAGEN, "
                + "               CONTAS.CONTA,     CONTAS.CODEMPRESA  "
                + "FROM CONTAS                                       "
                + "INNER JOIN BANCOS ON                                "
                + "(BANCOS.CODBANCO  = CONTAS.CODBANCO)        "
                + "INNER JOIN AGENCIA ON                               "
                + "(AGENCIA.CODBANCO = CONTAS.CODBANCO) AND        "
                + "(AGENCIA.CODAGEN  = CONTAS.CODAGEN)         "
                + "WHERE CONTAS.CODEMPRESA = 'ZZ') as conta        "
                + "ORDER BY conta.CODBANCO 				        ";

    }

    @Override
    public String getSQLAll() {
        logger.debug("Entrando no Método: getSQLAll()");
        return getSQLFind();
    }

    @Override
    public ContaBancaria fillObject(ResultSet result) throws SQLException {
        logger.debug("Entrando no Método: fillObject(ResultSet result)");
        ContaBancaria entity = new ContaBancaria();

        entity.setCodigoAgencia(result.getString("CODAGEN"));
        entity.setCodigoBanco(result.getString("CODBANCO"));
        entity.setCodigoFilial(result.getString("CODEMPRESA"));
        entity.setConta(result.getString("CONTA"));

        logger.debug("Saindo do Método: fillObject(ResultSet result)");
        return entity;
    }

    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, ContaBancaria filter) throws SQLException {
        logger.debug("Entrando no Método: fillParameterPrimaryKey(PreparedStatement statement, ContaBancaria filter)");
        statement.setString(1, filter.getCodigoFilial());
        logger.debug("Saindo do Método: fillParameterPrimaryKey(PreparedStatement statement, ContaBancaria filter)");
    }

}
