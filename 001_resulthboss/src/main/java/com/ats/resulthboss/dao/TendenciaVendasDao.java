/*
 * Computes the current month's sales total for one branch and projects it to month end. getSQLFind
 * returns a single aggregate row, and fillParameterPrimaryKey binds the branch and a range from
 * the first of the month to today. fillObject then turns TOTAL into a TendenciaVendas with
 * business-day and calendar-day projections. retornaTendencia builds the same entity from
 * ResultadoVendaDao's figure instead of this SQL. Every date comes from hoje, fixed when the DAO
 * is constructed.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.model.entity.ResultadoVenda;
import com.ats.resulthboss.model.entity.TendenciaVendas;
import com.ats.resulthboss.util.DateUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class TendenciaVendasDao extends GenericEntityDAO<TendenciaVendas> {

    /**
     * Captured once at construction; an instance kept past midnight or month end keeps using the
     * old day for both the query range and the projections.
     */
    private final Date hoje = new Date();

    /**
     * Each invoiced order (FATURADO = 'S') whose operation is a sale or a return adds TOTALPEDIDO
     * when CODPEDIDOVENDA is null or empty, and subtracts it otherwise. NFSAIDC.TOTALNF is used
     * only when that result is NULL. Twice the return invoices (DEVVENDA = 'S') for the same
     * branch and range are then subtracted. An aggregate without GROUP BY yields exactly one row,
     * and the COALESCEs keep TOTAL non-null. Example: orders of 1000 and 300 (the second with
     * CODPEDIDOVENDA) plus 200 in returns give 1000 - 300 - 400 = 300.
     */
    @Override
    public String getSQLFind() {
        return "SELECT (COALESCE(SUM(COALESCE(                                               "
                + "								IIF((PEDIDOC.CODPEDIDOVENDA IS NULL OR 			 "
                + "									(PEDIDOC.CODPEDIDOVENDA IS NOT NULL  		 "
                + "									 AND PEDIDOC.CODPEDIDOVENDA = '')), 		 "
                + "									PEDIDOC.TOTALPEDIDO, 						 "
                + "									 	 - PEDIDOC.TOTALPEDIDO),                        "
                + "									NFSAIDC.TOTALNF)),0) -    		         "
                + "						         2*COALESCE((                                    "
                + "                                                                            "
                + "                                                                            "
                + "				            SELECT SUM(TOTALNF) FROM NFSAIDC                   "
                + "                                                                            "
                + "				             INNER JOIN CDOPERC ON CDOPERC.CODOPER = NFSAIDC.CODOPER"
                + "                                                                            "
                + "				             WHERE 1 = 1                                       "
                + "                                                                            "
                + "				             AND CDOPERC.DEVVENDA = 'S'                        "
                + "                                                                            "
                + "				             AND NFSAIDC.CODEMPRESA = ?                        "
                + "                                                                            "
                + "				             AND NFSAIDC.DT_EMISSAO BETWEEN  ?  AND  ? )       "
                + "								 , 0))             AS TOTAL                     "
                + "                                                                            "
                + "FROM PEDIDOC 				  											 "
                + "																			 "
                + " LEFT JOIN NFSAIDC 														 "
                + " ON NFSAIDC.CODPEDIDO = PEDIDOC.CODPEDIDO   				                 "
                + " AND NFSAIDC.TIPOPEDIDO = PEDIDOC.TIPOPEDIDO                               "
                + " AND NFSAIDC.CODEMPRESA = PEDIDOC.CODEMPRESA                               "
                + " LEFT JOIN CDOPERC                                                          "
                + " ON PEDIDOC.CODOPER = CDOPERC.CODOPER                                       "
                + "																			 "
                + "WHERE 1=1                                                                   "
                + "																			 "
                + "AND (PEDIDOC.DATAFATURA BETWEEN  ?  AND  ? )                               "
                + "																			 "
                + "AND (COALESCE(PEDIDOC.FATURADO, 'N') = 'S')                                "
                + "																			 "
                + "AND ((CDOPERC.MAPAVENDA = 'S') OR (CDOPERC.DEVVENDA = 'S'))                "
                + "AND (PEDIDOC.CODEMPRESA =  ? )                                             ";
    }

    @Override
    public String getSQLAll() {
        return null;
    }

    /**
     * Reads only TOTAL; the period, both versions and the projections all derive from hoje. The
     * projections are doubles wrapped with new BigDecimal(double), so they carry binary
     * floating-point digits.
     */
    @Override
    public TendenciaVendas fillObject(final ResultSet result) throws SQLException {
        TendenciaVendas entity = new TendenciaVendas();
        String periodo = DateUtil.mesAno(hoje);
        entity.setPeriodo(periodo);
        entity.setValorVendas(result.getBigDecimal("TOTAL"));
        entity.setValorTendencia(new BigDecimal(entity.projecaoDiasUteis(hoje, entity.getValorVendas().doubleValue())));
        entity.setValorTendenciaDiasCorridos(new BigDecimal(entity.projecaoDiasCorridos(hoje, entity.getValorVendas().doubleValue())));
        entity.setVersion(hoje);
        entity.setVersionERP(hoje);
        return entity;
    }

    /**
     * Builds the same entity as fillObject, but takes the sales value from
     * ResultadoVendaDao.resultadoVendas for the branch and hoje instead of running getSQLFind.
     */
    public TendenciaVendas retornaTendencia(final String codEmpresa) {
        ResultadoVendaDao resultadoDao = new ResultadoVendaDao();
        ResultadoVenda resultado = new ResultadoVenda();
        resultado = resultadoDao.resultadoVendas(codEmpresa, hoje);

        TendenciaVendas entity = new TendenciaVendas();
        entity.setPeriodo(DateUtil.mesAno(hoje));
        entity.setValorVendas(resultado.getValor());
        // getValor must return a non-null value here, since doubleValue is called on it.
        entity.setValorTendencia(new BigDecimal(entity.projecaoDiasUteis(hoje, entity.getValorVendas().doubleValue())));
        entity.setValorTendenciaDiasCorridos(new BigDecimal(entity.projecaoDiasCorridos(hoje, entity.getValorVendas().doubleValue())));
        entity.setVersion(hoje);
        entity.setVersionERP(hoje);
        return entity;
    }

    /**
     * Binds the six placeholders in SQL order: branch key for the return subquery, its date range,
     * the DATAFATURA range, then the outer branch key. Both ranges run from day 1 of the month of
     * hoje to hoje, with the time dropped, so on day 17 they cover days 1 to 17.
     */
    @Override
    public void fillParameterPrimaryKey(final PreparedStatement statement, final TendenciaVendas filter) throws SQLException {
        statement.setString(1, filter.getChaveFilialERP());
        statement.setDate(2, new java.sql.Date(DateUtil.somenteData(DateUtil.setDia(hoje, 1)).getTime()));
        statement.setDate(3, new java.sql.Date(DateUtil.somenteData(hoje).getTime()));
        statement.setDate(4, new java.sql.Date(DateUtil.somenteData(DateUtil.setDia(hoje, 1)).getTime()));
        statement.setDate(5, new java.sql.Date(DateUtil.somenteData(hoje).getTime()));
        statement.setString(6, filter.getChaveFilialERP());
    }
}
