/*
 * Computes a branch's sales result for one month from the order and invoice tables.
 * resultadoVendas is the direct path: it binds the company key and month bounds into getSQLSaldo,
 * builds a RegistroResultadoVenda per row, sums their TotalFinal values and truncates the sum to
 * two decimals. The inherited GenericEntityDAO path instead runs getSQLFind, through getSQLAll,
 * with six parameters bound by fillParameterPrimaryKey. It maps the single TOTAL column in
 * fillObject. The two queries compute the total in different ways, so they can return different
 * values for the same branch and month.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.RegistroResultadoVenda;
import com.ats.resulthboss.model.entity.ResultadoVenda;
import com.ats.resulthboss.util.DateUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultadoVendaDao extends GenericEntityDAO<ResultadoVenda> {
	/**
	 * The positional parameters are ordered as company, start and end date inside the returns
	 * subquery, then start and end date on DATAFATURA, then company again. fillParameterPrimaryKey
	 * must bind them in exactly this order.
	 */
	@Override
	public String getSQLFind() {
		// Each invoiced order counts +TOTALPEDIDO when CODPEDIDOVENDA is null or empty and
		// -TOTALPEDIDO otherwise. NFSAIDC.TOTALNF is used only when that expression is null.
		// Returns, meaning invoices whose operation has DEVVENDA = 'S', are then subtracted twice.
		// Example: orders summing 1000 and returns of 100 give 1000 - 2*100 = 800.
		return " SELECT (COALESCE(SUM(COALESCE(" +
					" IIF((PEDIDOC.CODPEDIDOVENDA IS NULL OR  " +
					" (PEDIDOC.CODPEDIDOVENDA IS NOT NULL  " +
					" AND PEDIDOC.CODPEDIDOVENDA = '')), " +
					" PEDIDOC.TOTALPEDIDO, " +
					" - PEDIDOC.TOTALPEDIDO), " +
					" NFSAIDC.TOTALNF)),0) - " + 
					"  2*COALESCE(( " +
					" SELECT SUM(TOTALNF) FROM NFSAIDC " + 
					" INNER JOIN CDOPERC ON CDOPERC.CODOPER = NFSAIDC.CODOPER " +
					" WHERE 1 = 1 " + 
					" AND CDOPERC.DEVVENDA = 'S' " +  
					" AND NFSAIDC.CODEMPRESA = ? " + 
					" AND NFSAIDC.DT_EMISSAO BETWEEN  ?  AND  ? ), 0)) " + 
					" AS TOTAL " + 
					" FROM PEDIDOC " + 
					" LEFT JOIN NFSAIDC " +
					" ON NFSAIDC.CODPEDIDO = PEDIDOC.CODPEDIDO " +
					" AND NFSAIDC.TIPOPEDIDO = PEDIDOC.TIPOPEDIDO " +
					" AND NFSAIDC.CODEMPRESA = PEDIDOC.CODEMPRESA " +
					" LEFT JOIN CDOPERC " +
					" ON PEDIDOC.CODOPER = CDOPERC.CODOPER " + 
					" WHERE 1=1 " +
					" AND (PEDIDOC.DATAFATURA BETWEEN  ?  AND  ? ) " +
					" AND (COALESCE(PEDIDOC.FATURADO, 'N') = 'S') " +
					" AND ((CDOPERC.MAPAVENDA = 'S') OR (CDOPERC.DEVVENDA = 'S')) " +
					" AND (PEDIDOC.CODEMPRESA =  ? )   "  +
					"   ";
	}

	/**
	 * Returns one row per invoiced order of type 51, 55, 56 or 65 for parameter 1 (company) and
	 * parameters 2 and 3 (DATAFATURA range). TotalFinal is the non-cancelled NFSAIDC total for
	 * type 51. For other types it is TotalDesc plus freight when TipoFrete is '2', plus
	 * OutrasDespesas for type 55 when positive, rounded to 2 places. The result is negated when
	 * DevVenda is 'S'.
	 */
	private String getSQLSaldo() {
		// TOTALDESC prefers the summed TOTALRATEADO. Otherwise it applies the percentage discount
		// and then the value discount to the summed item totals. Example: items 100.00,
		// DESCONTOPERC 10 and DESCONTOVLR 5 give 100 - TRUNC(ROUND(10.000,3),2) - 5 = 85.00.
		return "select			\n" +
				"    dado.*,	\n" +
				"    case when TipoPedido = '51' then (										\n" +
				"                select Sum(NFSaidC.TotalNF) from NFSaidC						\n" +
				"                where NFSaidC.CodEmpresa = dado.CodEmpresa						\n" +
				"                and   NFSaidC.TipoPedido = dado.TipoPedido						\n" +
				"                and   NFSaidC.CodPedido  = dado.CodPedido						\n" +
				"                and   (NFSaidC.Cancelado is Null or NFSaidC.Cancelado <> 'S'))	\n" +
				"            else Round(dado.TotalDesc +											\n" +
				"                Iif(dado.TipoFrete = '2', Coalesce(dado.Frete, 0), 0) +		\n" +
				"                Iif(dado.TipoPedido = '55' and dado.OutrasDespesas > 0, dado.OutrasDespesas, 0), 2)	\n" +
				"    end * Iif(dado.DevVenda = 'S', -1, 1) as TotalFinal						\n" +
				"from (																			\n" +
				"    SELECT																		\n" +
				"        PEDIDOC.CODEMPRESA,  PEDIDOC.TIPOPEDIDO,												\n" +
				"        PEDIDOC.CODPEDIDO,   PEDIDOC.DESCONTOVLR,												\n" +
				"        PEDIDOC.DATAFATURA,  PEDIDOC.DATAPEDIDO,												\n" +
				"        PEDIDOC.DESCCREDITO, PEDIDOC.CODPEDIDODEVOLUCAO,										\n" +
				"        PEDIDOC.CODVENDEDOR, PEDIDOC.TIPOPEDIDODEVOLUCAO,										\n" +
				"        PEDIDOC.CODOPER,     PEDIDOC.VEZESIMPRESSO,												\n" +
				"        PEDIDOC.DATAENTREGA, COALESCE(PEDIDOC.OUTRASDESPESAS, 0) OUTRASDESPESAS,				\n" +
				"        PEDIDOC.CODPRAZO,    PEDIDOC.VLRACRESCIMO,												\n" +
				"        PEDIDOC.TOTALPEDIDO, PEDIDOC.DESCONTOTROCA,												\n" +
				"        PEDIDOC.OBSERVACAO1, COALESCE(PEDIDOC.FRETE, 0) FRETE,									\n" +
				"        PEDIDOC.NUMCUPOM,    PEDIDOC.DESCONTOPERC,												\n" +
				"        PEDIDOC.CODCLIENTE,																		\n" +
				"        PEDIDOC.FATURADO,    PEDIDOC.OBSERVACAO,												\n" +
				"        PEDIDOC.ID_DAVPV,    COALESCE(PEDIDOC.TIPOFRETE, 0) TIPOFRETE,							\n" +
				"        COALESCE(CDOPERC.DEVVENDA,0) DEVVENDA,    CDOPERC.TPOPERACAO,								\n" +
				"        CDOPERC.NOP,         TIPOVENDA.DESCPERC,													\n" +
				"        VENDEND.NOME NOMEV,  CONDPAG.DESCRICAO,													\n" +
				"        CLIENTE.NOME NOMEC,  ENCEFAT.VLRCHEQUE,													\n" +
				"        ENCEFAT.VLRCARTAO,   ENCEFAT.VLRCONVENIO,												\n" +
				"        ENCEFAT.VLRTROCO,    ENCEFAT.VLRCHPREDATADO,												\n" +
				"        ENCEFAT.VLRRECEBER,  ENCEFAT.VLRDINHEIRO,												\n" +
				"        SUM(PEDIDOI.PESOTOTAL) PESOTOTAL,															\n" +
				"         CASE WHEN (SUM(PEDIDOI.TOTALRATEADO) <> 0) THEN												\n" +
				"                   (SUM(PEDIDOI.TOTALRATEADO))															\n" +
				"              WHEN (PEDIDOC.DESCONTOPERC <> 0 AND PEDIDOC.DESCONTOVLR <> 0) THEN						\n" +
				"                   (SUM(PEDIDOI.TOTALITEM) - TRUNC(ROUND((SUM(PEDIDOI.TOTALITEM)*						\n" +
				"                   (PEDIDOC.DESCONTOPERC/100)),3), 2)- (PEDIDOC.DESCONTOVLR))								\n" +
				"              WHEN  PEDIDOC.DESCONTOPERC <> 0 THEN															\n" +
				"                   (SUM(PEDIDOI.TOTALITEM) - TRUNC(ROUND((SUM(PEDIDOI.TOTALITEM)*						\n" +
				"                   (PEDIDOC.DESCONTOPERC/100)),3), 2))													\n" +
				"              WHEN  PEDIDOC.DESCONTOVLR <> 0 THEN															\n" +
				"                    TRUNC(ROUND((SUM(PEDIDOI.TOTALITEM)- (PEDIDOC.DESCONTOVLR)),3), 2)						\n" +
				"              ELSE (PEDIDOC.TOTALPEDIDO)																\n" +
				"          END AS TOTALDESC																		\n" +
				"    FROM PEDIDOC																					\n" +
				"    LEFT JOIN PEDIDOI																				\n" +
				"     ON PEDIDOC.CODPEDIDO   = PEDIDOI.CODPEDIDO													\n" +
				"    AND PEDIDOC.CODEMPRESA  = PEDIDOI.CODEMPRESA													\n" +
				"    AND PEDIDOC.CODCLIENTE  = PEDIDOI.CODCLIENTE													\n" +
				"    AND PEDIDOC.TIPOPEDIDO  = PEDIDOI.TIPOPEDIDO													\n" +
				"    AND COALESCE(PEDIDOI.CANCELADO, 'N') <> 'S'													\n" +
				"    LEFT JOIN CLIENTE																				\n" +
				"     ON PEDIDOC.CODCLIENTE  = CLIENTE.CODCLIENTE													\n" +
				"    LEFT JOIN VENDEND																				\n" +
				"     ON PEDIDOC.CODVENDEDOR = VENDEND.CODVENDEDOR													\n" +
				"    LEFT JOIN CDOPERC																				\n" +
				"     ON PEDIDOC.CODOPER     = CDOPERC.CODOPER														\n" +
				"    LEFT JOIN CONDPAG																				\n" +
				"     ON PEDIDOC.CODPRAZO    = CONDPAG.CODPRAZO														\n" +
				"    LEFT JOIN TIPOVENDA																			\n" +
				"     ON PEDIDOC.CODTVENDA   = TIPOVENDA.CODTVENDA													\n" +
				"    LEFT JOIN ENCEFAT																				\n" +
				"     ON ENCEFAT.CODEMPRESA  = PEDIDOC.CODEMPRESA													\n" +
				"    AND ENCEFAT.CODPEDIDO   = PEDIDOC.CODPEDIDO													\n" +
				"    AND ENCEFAT.TIPOPEDIDO  = PEDIDOC.TIPOPEDIDO													\n" +
				"    WHERE 1 = 1																					\n" +
				"    AND (PedidoC.CodEmpresa = ?)																	\n" +
				"    AND ((PedidoC.TipoPedido = '51') Or (PedidoC.TipoPedido = '55') Or (PedidoC.TipoPedido = '56') Or  (PedidoC.TipoPedido = '65') )	\n" +
				"    and (Coalesce(PedidoC.Faturado,'N') <> 'X')													\n" +
				"    AND (PedidoC.DataFatura BETWEEN ? AND ?)														\n" +
				"    AND (PEDIDOC.FATURADO = 'S')																	\n" +
				"    AND ((CdOperC.MapaVenda = 'S') Or (CdOperC.DevVenda = 'S'))									\n" +
				"    GROUP BY PEDIDOC.CODEMPRESA,  PEDIDOC.TIPOPEDIDO,												\n" +
				"          PEDIDOC.CODPEDIDO,   PEDIDOC.DESCONTOVLR,												\n" +
				"          PEDIDOC.DATAFATURA,  PEDIDOC.DATAPEDIDO,												\n" +
				"          PEDIDOC.DESCCREDITO, PEDIDOC.CODPEDIDODEVOLUCAO,										\n" +
				"          PEDIDOC.CODVENDEDOR, PEDIDOC.TIPOPEDIDODEVOLUCAO,									\n" +
				"          PEDIDOC.CODOPER,     PEDIDOC.VEZESIMPRESSO,												\n" +
				"          PEDIDOC.DATAENTREGA, PEDIDOC.OUTRASDESPESAS,												\n" +
				"          PEDIDOC.CODPRAZO,    PEDIDOC.VLRACRESCIMO,												\n" +
				"          PEDIDOC.TOTALPEDIDO, PEDIDOC.DESCONTOTROCA,												\n" +
				"          PEDIDOC.OBSERVACAO1, PEDIDOC.FRETE,														\n" +
				"          PEDIDOC.NUMCUPOM,    PEDIDOC.DESCONTOPERC,												\n" +
				"          PEDIDOC.CODCLIENTE,  PEDIDOC.DESCONTOVLR,												\n" +
				"          PEDIDOC.FATURADO,    PEDIDOC.OBSERVACAO,												\n" +
				"          PEDIDOC.ID_DAVPV,    PEDIDOC.TIPOFRETE,												\n" +
				"          CDOPERC.DEVVENDA,    CDOPERC.TPOPERACAO,												\n" +
				"          CDOPERC.NOP,         TIPOVENDA.DESCPERC,												\n" +
				"          VENDEND.NOME,  CONDPAG.DESCRICAO,														\n" +
				"          CLIENTE.NOME,  ENCEFAT.VLRCHEQUE,														\n" +
				"          ENCEFAT.VLRCARTAO,   ENCEFAT.VLRCONVENIO,												\n" +
				"          ENCEFAT.VLRTROCO,    ENCEFAT.VLRCHPREDATADO,												\n" +
				"          ENCEFAT.VLRRECEBER,  ENCEFAT.VLRDINHEIRO												\n" +
				") dado																							\n" +
				"ORDER BY dado.CODEMPRESA,  dado.DATAFATURA, dado.TIPOPEDIDO, dado.CODPEDIDO	\n"; 	
	}
	
	
	/**
	 * The result is built from getSQLSaldo rows, not from getSQLFind. The caller only needs to
	 * supply codFilial and any date inside the wanted month.
	 */
	public ResultadoVenda resultadoVendas(String codFilial, Date periodo) {
		PreparedStatement statement = null;
		ResultadoVenda resultado = new ResultadoVenda();
		// The value starts at zero, so a month with no matching orders yields 0.00 instead of
		// null.
		resultado.setValor(BigDecimal.ZERO);

		List<RegistroResultadoVenda> listaReg = new ArrayList<>();
		// The range runs from periodo with its day set to 1 to the getFinalMes date. Both bounds
		// go through somenteData before being bound as SQL dates.
		Date dataIni = DateUtil.somenteData(DateUtil.setDia(periodo, 1));
		Date dataFim = DateUtil.somenteData(DateUtil.getFinalMes(periodo)); 							
		
		try {
			// Only three parameters are bound here because getSQLSaldo has just three
			// placeholders.
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLSaldo());
			statement.setString(1, codFilial);
			statement.setDate(2, new java.sql.Date(dataIni.getTime()));
			statement.setDate(3, new java.sql.Date(dataFim.getTime()));
			
			ResultSet result = statement.executeQuery();
			// All rows are turned into RegistroResultadoVenda objects first; summing happens in a
			// separate pass.
			while (result.next()) {
				listaReg.add(new RegistroResultadoVenda(result));				
			}
			
			for (RegistroResultadoVenda reg : listaReg) {
				resultado.setValor(resultado.getValor().add(reg.getTotalFinal()));
			}
			// ROUND_DOWN truncates toward zero instead of rounding. For example, 1234.567 becomes
			// 1234.56 and -10.239 becomes -10.23.
			resultado.setValor(resultado.getValor().setScale(2, BigDecimal.ROUND_DOWN));
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is rethrown unchecked with the branch and the
			// original periodo in the message. The cause is kept attached.
			throw new IllegalStateException(MessageFormat.format(
					"Erro ao tentar buscar os resultados de venda da filial \"{0}\" no dia \"{1}\": {2}",
					codFilial, periodo,
					e.getLocalizedMessage()), e);
		} finally {
			// The statement is closed even when the query or the mapping throws.
			closeStatement(statement);
		}

		return resultado;
		
	}
	
       
	/**
	 * Listing all records uses the six-parameter find query, so fillParameterPrimaryKey's binding
	 * applies to it as well.
	 */
	@Override
	public String getSQLAll() {
		return getSQLFind();
	}

	/**
	 * Only the TOTAL column is read. Both version stamps are set to the current time at mapping,
	 * not taken from the database.
	 */
	@Override
	public ResultadoVenda fillObject(ResultSet result) throws SQLException {
		ResultadoVenda entity = new ResultadoVenda();
		entity.setValor(result.getBigDecimal("TOTAL"));
		entity.setVersion(new Date());
		entity.setVersionERP(new Date());
		return entity;
	}

	/**
	 * Both bounds come from filter.getData() through the same setDia, getFinalMes and somenteData
	 * steps as resultadoVendas.
	 */
	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, ResultadoVenda filter) throws SQLException {
		Date inicioMes = DateUtil.setDia(filter.getData(), 1); 
		Date finalMes = DateUtil.getFinalMes(filter.getData());
		inicioMes = DateUtil.somenteData(inicioMes);
		finalMes = DateUtil.somenteData(finalMes); 							
		
		statement.setString(1, filter.getChaveFilialERP());
		statement.setDate(2, new java.sql.Date(inicioMes.getTime()));
		statement.setDate(3, new java.sql.Date(finalMes.getTime()));
		// The month bounds are bound a second time for the DATAFATURA filter, after the returns
		// subquery has used positions 2 and 3.
		statement.setDate(4, new java.sql.Date(inicioMes.getTime()));
		statement.setDate(5, new java.sql.Date(finalMes.getTime()));
		// The company key is bound twice as well: once for the returns subquery and once for the
		// outer PEDIDOC filter.
		statement.setString(6, filter.getChaveFilialERP());
	}
}
