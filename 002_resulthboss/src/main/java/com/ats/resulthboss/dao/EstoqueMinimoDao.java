/*
 * Checks whether one product in one company is at or below its minimum stock and gathers the
 * grades that are. Only busca is usable; the generic find, all and key-binding hooks throw
 * UnsupportedOperationException. busca prepares its own statement, folds every matching row into a
 * single EstoqueMinimo keyed by grade, and closes its resources through DbUtil.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.EstoqueMinimo;
import com.ats.resulthboss.util.DbUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

public class EstoqueMinimoDao extends GenericEntityDAO<EstoqueMinimo> {

    private final String GRADE_PADRAO = "0000";

    public EstoqueMinimoDao() {

    }

    @Override
    public String getSQLFind() {
        throw new UnsupportedOperationException("EstoqueMinimoDao.getSQLFind() não implementado.");
    }

    @Override
    public String getSQLAll() {
        throw new UnsupportedOperationException("EstoqueMinimoDao.getSQLAll() não implementado.");
    }

    @Override
    public EstoqueMinimo fillObject(ResultSet result) throws SQLException {
        EstoqueMinimo entity = new EstoqueMinimo();
        entity.setCodigoProduto(result.getString("CODPROD"));
        entity.setDescricao(result.getString("DESCRICAO"));
        return entity;
    }

    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, EstoqueMinimo filter) throws SQLException {
        throw new UnsupportedOperationException("EstoqueMinimoDao.fillParameterPrimaryKey(statement, filter) não implementado.");
    }

    /**
     * Returns null when no row qualifies, that is when the product has no positive ESTMINIMO or
     * every grade's stock is above its minimum in that company.
     */
    public EstoqueMinimo busca(final String codProd, final String codEmpresa) {
        if (logger.isDebugEnabled()) {
            logger.debug("Entrando em busca(" + codProd + ", " + codEmpresa + ")");
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The query filters on one CODEMPRESA, so each grade's set ends up with that single
            // company code. Example: grades "0001" and "0002" both at minimum in company "01" give
            // the map {"0001": {"01"}, "0002": {"01"}}.
            stmt = ConnectionFactory.getInstance().getConnection().prepareStatement(""
                    + "SELECT COMPPROD.CODEMPRESA, COMPPROD.CODPROD, COMPPROD.CODGRADE, PRODUTO.DESCRICAO\t\n"
                    + "FROM COMPPROD\t\n"
                    + "INNER JOIN PRODUTO ON PRODUTO.CODPROD = COMPPROD.CODPROD\t\t\t\t\t\n"
                    + "WHERE COMPPROD.CODEMPRESA = ? AND COMPPROD.CODPROD = ?\t\t\t\t\t\t\n"
                    + "AND   COMPPROD.ESTMINIMO > 0  AND COMPPROD.ESTOQUE <= COMPPROD.ESTMINIMO\t\n"
                    + "ORDER BY COMPPROD.CODEMPRESA, COMPPROD.CODPROD, COMPPROD.CODGRADE \n"
            );
            stmt.setString(1, codEmpresa);
            stmt.setString(2, codProd);
            rs = stmt.executeQuery();
            EstoqueMinimo retorno = null;
            while (rs.next()) {
                // Every row belongs to the same product, so only the first row fills code and
                // description; later rows just add grades.
                if (retorno == null) {
                    retorno = fillObject(rs);
                }
                final String codEmpresaRs = rs.getString("CODEMPRESA");
                final String codGrade = rs.getString("CODGRADE");
                // Relies on getGradeFiliais returning a map that can be modified in place; the set
                // is created lazily on a grade's first row.
                Set<String> filiais = retorno.getGradeFiliais().get(codGrade);
                if (filiais == null) {
                    filiais = new LinkedHashSet<String>();
                    retorno.getGradeFiliais().put(codGrade, filiais);
                }
                // LinkedHashSet keeps insertion order and drops a repeated company code.
                filiais.add(codEmpresaRs);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Saindo de busca(" + codProd + ", " + codEmpresa + ")");
            }
            return retorno;
        } catch (SQLException e) {
            String msg = MessageFormat.format("Erro ao tentar buscar estoque mínimo do produto \"{0}\" na filial \"{1}\".", codProd, codEmpresa);
            logger.error(msg, e);
            // The SQLException is logged and rethrown unchecked with the product and company in
            // the message, so callers do not declare it.
            throw new IllegalStateException(msg, e);
        } finally {
            // Runs on both the return and the exception path, closing the result set and
            // statement.
            DbUtil.fecha(rs, stmt);
        }
    }

}
