/*
 * Computes a monthly sales result for one company from the ERP order and note tables.
 * resultadoVendas runs the order query from getSQLSaldo over a date range derived from periodo. It
 * then adjusts each order total in Java and sums the signed values. For type 51 orders it first
 * subtracts incoming return notes, which getValorNotasDevolucao finds through getSQLNfSaidc and
 * then getSQLNfEntrc. A second path, used by GenericEntityDAO, runs the SQL aggregate of
 * getSQLFind: fillParameterPrimaryKey binds its six placeholders, and fillObject turns the single
 * TOTAL column into a ResultadoVenda.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Overrides the GenericEntityDAO hooks getSQLFind, getSQLAll, fillObject and
 * fillParameterPrimaryKey. resultadoVendas is a separate entry point that prepares and closes its
 * own statements instead of going through those hooks.
 */
public class ResultadoVendaDao extends GenericEntityDAO<ResultadoVenda> {

		/**
		 * Returns a one-row aggregate. For each joined row the amount is TOTALPEDIDO when
		 * CODPEDIDOVENDA is null or empty and minus TOTALPEDIDO otherwise; NFSAIDC.TOTALNF is used
		 * only when that expression is null. From the sum, defaulted to 0, it subtracts twice the
		 * total of return-operation notes (DEVVENDA = 'S') emitted in the range. For example, sum
		 * 1000 and returns 50 give 1000 - 100 = 900.
		 */
		@Override
		public String getSQLFind() {
			// Placeholder order is company, start and end for the subquery, then start, end and
			// company for the outer filter. The WHERE test on MAPAVENDA or DEVVENDA drops orders
			// with no matching CDOPERC row, even though that table is left joined. Both COALESCE
			// calls mean TOTAL is never null.
			return " SELECT (COALESCE(SUM(COALESCE(                                               "
					+ "							IIF((PEDIDOC.CODPEDIDOVENDA IS NULL OR 			  "
					+ "							(PEDIDOC.CODPEDIDOVENDA IS NOT NULL 				  "
					+ "							AND PEDIDOC.CODPEDIDOVENDA = '')), 				  "
					+ "							PEDIDOC.TOTALPEDIDO, 								  "
					+ "							- PEDIDOC.TOTALPEDIDO), 							 "
					+ "							NFSAIDC.TOTALNF)),0) -     							 "
					+ " 						 2*COALESCE((                                             "
					+ "																			     "
					+ "				      SELECT SUM(TOTALNF) FROM NFSAIDC                               "
					+ "  							 INNER JOIN CDOPERC ON CDOPERC.CODOPER = NFSAIDC.CODOPER  "
					+ "						WHERE 1 = 1                                                 "
					+ " 						AND CDOPERC.DEVVENDA = 'S'                                  "
					+ " 						AND NFSAIDC.CODEMPRESA = ?                                  "
					+ " 						AND NFSAIDC.DT_EMISSAO BETWEEN  ?  AND  ? ), 0))            "
					+ "							AS TOTAL                                                "
					+ "							FROM PEDIDOC                                            "
					+ "							LEFT JOIN NFSAIDC                                         "
					+ "						    ON NFSAIDC.CODPEDIDO = PEDIDOC.CODPEDIDO                "
					+ "							AND NFSAIDC.TIPOPEDIDO = PEDIDOC.TIPOPEDIDO                "
					+ "						    AND NFSAIDC.CODEMPRESA = PEDIDOC.CODEMPRESA                "
					+ "							LEFT JOIN CDOPERC                                         "
					+ "							ON PEDIDOC.CODOPER = CDOPERC.CODOPER                      "
					+ " 						WHERE 1=1                                               "
					+ "							AND (PEDIDOC.DATAFATURA BETWEEN  ?  AND  ? )            "
					+ " 						AND (COALESCE(PEDIDOC.FATURADO, 'N') = 'S')             "
					+ "							AND ((CDOPERC.MAPAVENDA = 'S') OR (CDOPERC.DEVVENDA = 'S'))  "
					+ "							AND (PEDIDOC.CODEMPRESA =  ? )                          "
					+ "                                    ";
			
		}

		/**
		 * Lists one row per invoiced order of types 51, 55, 56 or 65 for a company whose
		 * DataFatura falls in the range, with item sums attached. Placeholders are company, range
		 * start and range end. The GROUP BY repeats every non-aggregated column so the item sums
		 * collapse to one row per order, ordered by company, invoice date, type and order number.
		 */
		private String getSQLSaldo() {
			// TOTALDESC is the TOTALRATEADO sum when that sum is nonzero. Otherwise it applies the
			// percentage discount, rounded to 3 places and truncated to 2, and the value discount
			// to the item sum, falling back to TOTALPEDIDO. For example, items 200.00 with 10
			// percent and a 5.00 discount give 200 - 20.00 - 5 = 175. Cancelled items are excluded
			// in the ON clause, so an order whose items are all cancelled still appears, with null
			// sums.
			return " SELECT PEDIDOC.CODEMPRESA,  PEDIDOC.TIPOPEDIDO,                                                                                              " + 
				" 	       PEDIDOC.CODPEDIDO,   PEDIDOC.DESCONTOVLR,                                                                                             " + 
				" 	       PEDIDOC.DATAFATURA,  PEDIDOC.DATAPEDIDO,                                                                                              " + 
				" 	       PEDIDOC.DESCCREDITO, PEDIDOC.CODPEDIDODEVOLUCAO,                                                                                      " + 
				" 	       PEDIDOC.CODVENDEDOR, PEDIDOC.TIPOPEDIDODEVOLUCAO,                                                                                     " + 
				" 	       PEDIDOC.CODOPER,     PEDIDOC.VEZESIMPRESSO,                                                                                           " + 
				" 	       PEDIDOC.DATAENTREGA, COALESCE(PEDIDOC.OUTRASDESPESAS, 0) OUTRASDESPESAS,                                                              " + 
				" 	       PEDIDOC.CODPRAZO,    PEDIDOC.VLRACRESCIMO,                                                                                            " + 
				" 	       PEDIDOC.TOTALPEDIDO, PEDIDOC.DESCONTOTROCA,                                                                                           " + 
				" 	       PEDIDOC.OBSERVACAO1, COALESCE(PEDIDOC.FRETE, 0) FRETE,                                                                                " + 
				" 	       PEDIDOC.NUMCUPOM,    PEDIDOC.DESCONTOPERC,                                                                                            " + 
				" 	       PEDIDOC.CODCLIENTE,  PEDIDOC.DESCONTOVLR,                                                                                             " + 
				" 	       PEDIDOC.FATURADO,    PEDIDOC.OBSERVACAO,                                                                                              " + 
				" 	       PEDIDOC.ID_DAVPV,    COALESCE(PEDIDOC.TIPOFRETE, 0) TIPOFRETE,                                                                        " + 
				" 	       COALESCE(CDOPERC.DEVVENDA,0) DEVVENDA,    CDOPERC.TPOPERACAO,                                                                         " + 
				" 	       CDOPERC.NOP,         TIPOVENDA.DESCPERC,                                                                                              " + 
				" 	       VENDEND.NOME NOMEV,  CONDPAG.DESCRICAO,                                                                                               " + 
				" 	       CLIENTE.NOME NOMEC,  ENCEFAT.VLRCHEQUE,                                                                                               " + 
				" 	       ENCEFAT.VLRCARTAO,   ENCEFAT.VLRCONVENIO,                                                                                             " + 
				" 	       ENCEFAT.VLRTROCO,    ENCEFAT.VLRCHPREDATADO,                                                                                          " + 
				" 	       ENCEFAT.VLRRECEBER,  ENCEFAT.VLRDINHEIRO,                                                                                             " + 
				" 	       SUM(PEDIDOI.PESOTOTAL) PESOTOTAL,                                                                                             " + 
				" 	 	     CASE WHEN (SUM(PEDIDOI.TOTALRATEADO) <> 0) THEN                                                                               " + 
				" 	               (SUM(PEDIDOI.TOTALRATEADO))                                                                                         " + 
				" 	          WHEN (PEDIDOC.DESCONTOPERC <> 0 AND PEDIDOC.DESCONTOVLR <> 0) THEN                                                       " + 
				" 	               (SUM(PEDIDOI.TOTALITEM) - TRUNC(ROUND((SUM(PEDIDOI.TOTALITEM)*                                                      " + 
				" 	               (PEDIDOC.DESCONTOPERC/100)),3), 2)- (PEDIDOC.DESCONTOVLR))                                                          " + 
				" 	          WHEN  PEDIDOC.DESCONTOPERC <> 0 THEN                                                                                     " + 
				" 	               (SUM(PEDIDOI.TOTALITEM) - TRUNC(ROUND((SUM(PEDIDOI.TOTALITEM)*                                                      " + 
				" 	               (PEDIDOC.DESCONTOPERC/100)),3), 2))                                                                                 " + 
				" 	          WHEN  PEDIDOC.DESCONTOVLR <> 0 THEN                                                                                      " + 
				" 	                TRUNC(ROUND((SUM(PEDIDOI.TOTALITEM)- (PEDIDOC.DESCONTOVLR)),3), 2)                                                 " + 
				" 	          ELSE (PEDIDOC.TOTALPEDIDO)                                                                                               " + 
				" 	      END AS TOTALDESC                                                                                                                " + 
				" 	FROM PEDIDOC                                                                                                                          " + 
				" 	  LEFT JOIN PEDIDOI                                                                                                                       " + 
				" 	    ON PEDIDOC.CODPEDIDO   = PEDIDOI.CODPEDIDO                                                                                           " + 
				" 	   AND PEDIDOC.CODEMPRESA  = PEDIDOI.CODEMPRESA                                                                                          " + 
				" 	   AND PEDIDOC.CODCLIENTE  = PEDIDOI.CODCLIENTE                                                                                          " + 
				" 	   AND PEDIDOC.TIPOPEDIDO  = PEDIDOI.TIPOPEDIDO                                                                                          " + 
				" 	   AND COALESCE(PEDIDOI.CANCELADO, 'N') <> 'S'                                                                                          " + 
				" 	  LEFT JOIN CLIENTE                                                                                                                       " + 
				" 	    ON PEDIDOC.CODCLIENTE  = CLIENTE.CODCLIENTE                                                                                         " + 
				" 	  LEFT JOIN VENDEND                                                                                                                       " + 
				" 	    ON PEDIDOC.CODVENDEDOR = VENDEND.CODVENDEDOR                                                                                        " + 
				" 	  LEFT JOIN CDOPERC                                                                                                                       " + 
				" 	    ON PEDIDOC.CODOPER     = CDOPERC.CODOPER                                                                                            " + 
				" 	  LEFT JOIN CONDPAG                                                                                                                       " + 
				" 	    ON PEDIDOC.CODPRAZO    = CONDPAG.CODPRAZO                                                                                           " + 
				" 	  LEFT JOIN TIPOVENDA                                                                                                                     " + 
				" 	    ON PEDIDOC.CODTVENDA   = TIPOVENDA.CODTVENDA                                                                                        " + 
				" 	  LEFT JOIN ENCEFAT                                                                                                                       " + 
				" 	    ON ENCEFAT.CODEMPRESA  = PEDIDOC.CODEMPRESA                                                                                          " + 
				" 	  AND ENCEFAT.CODPEDIDO   = PEDIDOC.CODPEDIDO                                                                                           " + 
				" 	  AND ENCEFAT.TIPOPEDIDO  = PEDIDOC.TIPOPEDIDO                                                                                       " + 
				" 	WHERE 1 = 1                                                                                                                           " + 
				" 	  AND (PedidoC.CodEmpresa = ?)                                                                                                          " + 
				" 	  AND ((PedidoC.TipoPedido = '51') Or (PedidoC.TipoPedido = '55') Or (PedidoC.TipoPedido = '56') Or  (PedidoC.TipoPedido = '65') )       " + 
				" 	  and (Coalesce(PedidoC.Faturado,'N') <> 'X')                                                                                          " + 
				" 	  AND (PedidoC.DataFatura BETWEEN ? AND ?)                                                                                              " + 
				" 	  AND (PEDIDOC.FATURADO = 'S')                                                                                                          " + 
				" 	  AND ((CdOperC.MapaVenda = 'S') Or (CdOperC.DevVenda = 'S'))                                                                           " + 
				" 	GROUP BY PEDIDOC.CODEMPRESA,  PEDIDOC.TIPOPEDIDO,                                                                                              " + 
				" 	       PEDIDOC.CODPEDIDO,   PEDIDOC.DESCONTOVLR,                                                                                             " + 
				" 	       PEDIDOC.DATAFATURA,  PEDIDOC.DATAPEDIDO,                                                                                              " + 
				" 	       PEDIDOC.DESCCREDITO, PEDIDOC.CODPEDIDODEVOLUCAO,                                                                                      " + 
				" 	       PEDIDOC.CODVENDEDOR, PEDIDOC.TIPOPEDIDODEVOLUCAO,                                                                                     " + 
				" 	       PEDIDOC.CODOPER,     PEDIDOC.VEZESIMPRESSO,                                                                                           " + 
				" 	       PEDIDOC.DATAENTREGA, PEDIDOC.OUTRASDESPESAS,                                                                                          " + 
				" 	       PEDIDOC.CODPRAZO,    PEDIDOC.VLRACRESCIMO,                                                                                            " + 
				" 	       PEDIDOC.TOTALPEDIDO, PEDIDOC.DESCONTOTROCA,                                                                                           " + 
				" 	       PEDIDOC.OBSERVACAO1, PEDIDOC.FRETE,                                                                                                   " + 
				" 	       PEDIDOC.NUMCUPOM,    PEDIDOC.DESCONTOPERC,                                                                                            " + 
				" 	       PEDIDOC.CODCLIENTE,  PEDIDOC.DESCONTOVLR,                                                                                             " + 
				" 	       PEDIDOC.FATURADO,    PEDIDOC.OBSERVACAO,                                                                                              " + 
				" 	       PEDIDOC.ID_DAVPV,    PEDIDOC.TIPOFRETE,                                                                                               " + 
				" 	       CDOPERC.DEVVENDA,    CDOPERC.TPOPERACAO,                                                                                              " + 
				" 	       CDOPERC.NOP,         TIPOVENDA.DESCPERC,                                                                                              " + 
				" 	       VENDEND.NOME,  CONDPAG.DESCRICAO,                                                                                                     " + 
				" 	       CLIENTE.NOME,  ENCEFAT.VLRCHEQUE,                                                                                                     " + 
				" 	       ENCEFAT.VLRCARTAO,   ENCEFAT.VLRCONVENIO,                                                                                             " + 
				" 	       ENCEFAT.VLRTROCO,    ENCEFAT.VLRCHPREDATADO,                                                                                          " + 
				" 	       ENCEFAT.VLRRECEBER,  ENCEFAT.VLRDINHEIRO                                                                                     " + 
				" 	ORDER BY PEDIDOC.CODEMPRESA,  PEDIDOC.DATAFATURA , PEDIDOC.TIPOPEDIDO, PEDIDOC.CODPEDIDO                                             " ;
		}
		
		/**
		 * Collects the outgoing note numbers tied to an order in two ways. The first branch takes
		 * NFSAIDC rows for the order and customer that are not cancelled and whose MODELO is not
		 * 65. The second takes NFEPEDI links whose note exists uncancelled in NFSAIDC with the
		 * same company, number and series. The second branch does not filter by customer.
		 */
		private String getSQLNfSaidc() {
			// Placeholders 1-4 are company, order, order type and customer. Placeholders 5-7 are
			// company, order and order type again for the second branch. UNION ALL keeps
			// duplicates; getValorNotasDevolucao keeps each number once.
			return " SELECT COALESCE(NFSAIDC.NUMNF, '') NUMNF FROM NFSAIDC                " + 
					" 		WHERE (CODEMPRESA = ?)                                                " + 
					" 		  AND (CODPEDIDO  = ?)                                                " + 
					" 		  AND (TIPOPEDIDO = ?)                                                " + 
					" 		  AND (CODCLIENTE = ?)                                                " + 
					" 		  AND (CANCELADO  <> 'S')                                             " +
					"         AND (COALESCE(MODELO,0) <> '65')                                 " +
					" 		UNION ALL                                                          " + 
					" 		SELECT COALESCE(NFEPEDI.NUMNF,'') NUMNF FROM NFEPEDI                 " + 
					" 		INNER JOIN NFSAIDC ON (NFSAIDC.CODEMPRESA = NFEPEDI.CODEMPRESA AND    " + 
					" 							                     NFSAIDC.NUMNF      = NFEPEDI.NUMNF       AND  " +
					"  						                   NFSAIDC.SERIE      = NFEPEDI.SERIE       AND " + 
					"		              			     NFSAIDC.CANCELADO  <> 'S'   ) " + 
					" 		WHERE  (NFEPEDI.CODEMPRESA = ?)                                       " + 
					" 		 AND   (NFEPEDI.CODPEDIDO  = ?)                                       " + 
					" 		 AND   (NFEPEDI.TIPOPEDIDO = ?)                                    ";
		}
		
		/**
		 * Finds incoming notes whose NumNfSaida equals one outgoing note number. The inner join to
		 * Fornece drops incoming notes without a matching supplier. getValorNotasDevolucao reads
		 * only TotalNf from the result.
		 */
		private String getSQLNfEntrc() {
			// Matches by company, note number and entry date. Every matching row adds its TotalNf.
			return " Select NfEntrc.Dt_Emissao, Nfentrc.Dt_Entrada, NfEntrc.NumNfSaida,   NfEntrc.Nop, NfEntrc.CodFornec , NfEntrc.TotalNf, Fornece.Nome, 	NfEntrc.NumeroNf, NfSaidc.CodVendedor, Vendend.Nome as Vendedor,   	NfEntrc.NumeroNfOriginal                                            from NfEntrc                                                       Inner Join Fornece On Fornece.CodFornec   = NfEntrc.CodFornec        Left Join NfSaidc On NfSaidc.CodEmpresa = NfEntrc.CodEmpresa                         And NfSaidc.NumNf       = NfEntrc.NumNfSaida       Left Join Vendend On Vendend.CodVendedor = NfSaidc.CodVendedor     Where Nfentrc.CodEmpresa = ? And Nfentrc.NumNfSaida = ?                               And Nfentrc.Dt_Entrada between ? and ?     ";
		}

		/**
		 * Returns a ResultadoVenda whose valor is the signed, adjusted sum over every order that
		 * getSQLSaldo returns for codFilial, truncated to 2 decimals. Only valor is set on the
		 * returned object. A SQLException from any of its queries, including the nested
		 * return-note lookups, surfaces as a RuntimeException.
		 */
		public ResultadoVenda resultadoVendas(String codFilial, Date periodo) {
				PreparedStatement statement = null;
				ResultadoVenda resultado = new ResultadoVenda();
				resultado.setValor(BigDecimal.ZERO);
				BigDecimal aux = new BigDecimal(0.00D);
				List<RegistroResultadoVenda> listaReg = new ArrayList<>();
				// The range runs from setDia(periodo, 1) to getFinalMes(periodo), both passed
				// through somenteData. The same bounds feed the order query and every return-note
				// lookup.
				Date dataIni = DateUtil.somenteData(DateUtil.setDia(periodo, 1));
				Date dataFim = DateUtil.somenteData(DateUtil.getFinalMes(periodo));

				try {
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLSaldo());
						
						// Binds company, then range start and end, matching the three placeholders
						// of getSQLSaldo. Each java.sql.Date is built from the epoch milliseconds
						// of the Date.
						statement.setString(1, codFilial);
						statement.setDate(2, new java.sql.Date(dataIni.getTime()));
						statement.setDate(3, new java.sql.Date(dataFim.getTime()));
						ResultSet result = statement.executeQuery();
						// All rows are read into listaReg before any per-order lookup runs. That
						// way the queries in getValorNotasDevolucao are not issued while this
						// result set is still being iterated.
						while (result.next()) {
							listaReg.add(new RegistroResultadoVenda(result));
						}
						
						// Example: a type 51 order with TOTALDESC 100.0000019 becomes 100.00000,
						// and 30 of returns brings it to 70.00000. With TipoFrete "2" and a
						// freight of 5 it becomes 75.00000, which is added positive unless
						// DevVenda is "S".
						for (RegistroResultadoVenda reg : listaReg) {
							// For type 51 the total is cut to 5 decimals and the value of incoming
							// return notes is subtracted.
							if(reg.getTipoPedido().equals("51")) {
								aux = reg.getTotalDesc().setScale(5, BigDecimal.ROUND_DOWN);
								// The lookup uses the order's own company, number, type and
								// customer, with the same range as the order query.
								aux = aux.subtract(getValorNotasDevolucao(reg.getCodEmpresa(),reg.getCodPedido(),reg.getTipoPedido(),reg.getCodCliente(),dataIni,dataFim));
							}
							else {
								// Other types round away from zero at 5 decimals, so 10.123451
								// becomes 10.12346, where type 51 would give 10.12345.
								aux = reg.getTotalDesc().setScale(5, BigDecimal.ROUND_UP);
							}
							
							// Freight counts only when TipoFrete is the string "2". The query
							// turns a null TIPOFRETE into 0.
							if (reg.getTipoFrete().equals("2")) 
								aux = aux.add(reg.getFrete());
							
							// Other expenses count only for type 55 and only when positive; a zero
							// or negative value is left out.
							if (reg.getTipoPedido().equals("55") && reg.getOutrasDespesas().doubleValue() > 0.0D) 
								aux = aux.add(reg.getOutrasDespesas());

							// Return operations are negated after freight and expenses are added,
							// so those extras lower the result as well.
							if(reg.getDevVenda().equals("S"))
								aux = aux.multiply(new BigDecimal(-1));

							// Each order's amount keeps its 5-decimal scale in the running sum;
							// truncation happens only once, after the loop.
							resultado.setValor(resultado.getValor().add(aux));
						}
						
						// ROUND_DOWN truncates toward zero: 150.129 becomes 150.12 and -20.005
						// becomes -20.00.
						resultado.setValor(resultado.getValor().setScale(2, BigDecimal.ROUND_DOWN));
						
						return resultado;
				} catch (SQLException e) {
					// Every query failure gets the same message, with the SQLException kept as the
					// cause.
					throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
				} finally {
					closeStatement(statement);
				}
		}
		
		/**
		 * Sums TOTALNF of the company's incoming notes whose NumNfSaida matches an outgoing note of
		 * this order and whose entry date falls within the range. It returns 0 when the order has
		 * no note number.
		 */
		private BigDecimal getValorNotasDevolucao(String codEmpresa, String codPedido, String tipoPedido, String codCliente, Date dataIni, Date dataFim) {
				// Stays zero when no incoming note matches, or when every match has a null
				// TotalNf, since getDouble returns 0 for SQL NULL.
				BigDecimal resultado = BigDecimal.ZERO;
				List<String> notas = new ArrayList<String>();
				PreparedStatement statement = null;
				try {
					// The seven values bind the two branches of getSQLNfSaidc. Customer is bound
					// once because only the first branch filters on it.
					statement =  ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLNfSaidc());
					
					statement.setString(1, codEmpresa);
					statement.setString(2, codPedido);
					statement.setString(3, tipoPedido);
					statement.setString(4, codCliente);
					statement.setString(5, codEmpresa);
					statement.setString(6, codPedido);
					statement.setString(7, tipoPedido);
					ResultSet result = statement.executeQuery();
					while (result.next()) {
						// Rows with a blank number are dropped, and a number found by both halves
						// of the query is kept once. The query turns a null NUMNF into an empty
						// string, so getString is not null here.
						if(!result.getString("NUMNF").trim().equals("") && !notas.contains(result.getString("NUMNF"))) {
							notas.add(result.getString("NUMNF"));
						}
					}
					
					// The note-number statement is closed here before the loop reassigns the
					// variable, since finally only reaches whichever statement the variable holds
					// last.
					statement.close();
					
					if(notas.isEmpty()) {
						return BigDecimal.ZERO;
					}
					
					// Runs one query per distinct note number, and all matching incoming rows add
					// up. Two incoming notes of 12.50 and 7.50 for one outgoing number give 20.00.
					for (String numNF: notas) {
						statement =  ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLNfEntrc());
						
						statement.setString(1, codEmpresa);
						statement.setString(2, numNF);
						
						// These are the bounds from resultadoVendas, so only returns entered
						// within the same range are subtracted.
						statement.setDate(3, new java.sql.Date(dataIni.getTime()));
						statement.setDate(4, new java.sql.Date(dataFim.getTime()));
						
						result = statement.executeQuery();
						
						while(result.next()) {
							// Each total passes through a double. BigDecimal.valueOf uses the
							// double's shortest decimal text, so 12.5 arrives as 12.5 rather than
							// a long binary expansion.
							resultado = resultado.add(BigDecimal.valueOf(result.getDouble("TOTALNF")));
						}
						
						// Each per-note statement is closed before the next one is prepared.
						// finally also calls closeStatement on the last one.
						closeStatement(statement);
					}
					
					return resultado;
				} catch (SQLException e) {
					throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
				} finally {
					closeStatement(statement);
			}
		}
		
		@Override
		public String getSQLAll() {
				// Shares the aggregate of getSQLFind, so it carries the same six placeholders in
				// the same order.
				return getSQLFind();
		}

		@Override
		public ResultadoVenda fillObject(ResultSet result) throws SQLException {
			// Reads only TOTAL, which the COALESCE calls in getSQLFind keep from being null. Both
			// version stamps take the current time when the row is read, not values from the row.
			ResultadoVenda entity = new ResultadoVenda();
			entity.setValor(result.getBigDecimal("TOTAL"));
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());

			return entity;
		}

		@Override
		public void fillParameterPrimaryKey(PreparedStatement statement, ResultadoVenda filter) throws SQLException {
			// Derives the range the same way resultadoVendas does, but from filter.getData():
			// setDia to day 1 and getFinalMes, each passed through somenteData.
			Date inicioMes = DateUtil.setDia(filter.getData(),1);
			Date finalMes  = DateUtil.getFinalMes(filter.getData()); 
			inicioMes = DateUtil.somenteData(inicioMes);
			finalMes = DateUtil.somenteData(finalMes);
			// Binding order follows getSQLFind: company, start and end for the return-note
			// subquery, then start and end for DATAFATURA, and company for the outer filter.
			// Because both ranges are identical, return notes and invoiced orders are matched to
			// one period.
			statement.setString(1, filter.getChaveFilialERP());
			statement.setDate(2, new java.sql.Date(inicioMes.getTime()));
			statement.setDate(3, new java.sql.Date(finalMes.getTime()));
			statement.setDate(4, new java.sql.Date(inicioMes.getTime()));
			statement.setDate(5, new java.sql.Date(finalMes.getTime()));
			statement.setString(6, filter.getChaveFilialERP());
		}
}
