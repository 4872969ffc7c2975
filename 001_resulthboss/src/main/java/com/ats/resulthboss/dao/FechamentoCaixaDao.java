/*
 * Builds cash-closing summaries for one company, one row per payment form. It reads two
 * header/item table pairs and stacks them with UNION ALL: one pair labels rows by payment term,
 * the other by a payment-form code. last() first finds the latest closing date across both pairs,
 * then runs the same per-date query that find() uses. In both paths, rows whose total is not
 * positive are dropped. The rest are relabeled and grouped through FuncoesUtil, and an empty
 * result yields null. SQLExceptions are logged and rethrown as RuntimeException, and the statement
 * is closed through the inherited closeStatement.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.FechamentoCaixa;
import com.ats.resulthboss.model.entity.FormaPagamentoFechamento;
import com.ats.resulthboss.util.FuncoesUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FechamentoCaixaDao extends GenericEntityDAO<FechamentoCaixa> { 
	
	@Override
	public String getSQLFind() {
		// Six placeholders in the order date, date, company, then date, date, company, matching
		// fillParameterPrimaryKey. In the first branch, a missing or empty CONDPAG description
		// makes IIF fall back to the raw CODPRAZO, because NULL <> '' is not true. In the second
		// branch, codes outside the listed ones get an empty label. GROUP BY 1 groups within each
		// branch only, so the same label can come back once from each branch.
		return "  SELECT IIF(CONDPAG.DESCRICAO <> '', " + 
		"                                                   CONDPAG.DESCRICAO, " + 
		"                                            	        ITEM.CODPRAZO) AS DESCRICAO, " + 
		"                                           SUM(ITEM.VALORAVISTA + ITEM.VALORAPRAZO) AS VALOR " + 
		"                     FROM FECHACXAI AS ITEM " + 
		"				   INNER JOIN FECHACXAC AS CABECALHO " + 
		"				      ON ITEM.CODEMPRESA = CABECALHO.CODEMPRESA " + 
		"				     AND ITEM.DATAMOVIMENTO = CABECALHO.DATAMOVIMENTO " + 
		"				     AND ITEM.USUARIO = CABECALHO.USUARIO " + 
		"				   LEFT JOIN CONDPAG  " + 
		"				      ON ITEM.CODPRAZO = CONDPAG.CODPRAZO  " + 
		"				   WHERE CABECALHO.DATAMOVIMENTO BETWEEN ? AND ? " + 
		"				     AND CABECALHO.CODEMPRESA = ? " + 
		"GROUP BY 1 " + 
		"UNION ALL " + 
		" SELECT " + 
		"CASE CODFORMA " + 
		"WHEN '01' THEN 'Dinheiro'  " +  
		"WHEN '02' THEN 'Cartão Débito'     " + 
		"WHEN '03' THEN 'Cartao Crédito'    " + 
		"WHEN '04' THEN 'Cheque a Vista'     " + 
		"WHEN '05' THEN 'Cheque a Prazo'     " + 
		"WHEN '06' THEN 'Convênio'    " + 
		"WHEN '07' THEN 'Receber'   " + 
		"WHEN '08' THEN 'Ticket'    " + 
		"WHEN '09' THEN 'Financeira' " + 
		"ELSE '' " + 
		"END AS DESCRICAO, " + 
		"SUM(ITEM.VALORDIGITADO) AS VALOR  " + 
		"FROM FECHAMENTOCXAECFI AS ITEM " + 
		"INNER JOIN FECHAMENTOCXAECFC AS CABECALHO " + 
		"   ON ITEM.CODEMPRESA = CABECALHO.CODEMPRESA " + 
		"  AND ITEM.DATAMOVIMENTO = CABECALHO.DATAMOVIMENTO " + 
		"  AND ITEM.USUARIO = CABECALHO.USUARIO " + 
		"  AND ITEM.CODTURNO = CABECALHO.CODTURNO " + 
		"  AND ITEM.CODOPERADOR = CABECALHO.CODOPERADOR " + 
		"  AND ITEM.CAIXA = CABECALHO.CAIXA " + 
		"WHERE CABECALHO.DATAMOVIMENTO BETWEEN ? AND ? " +  
		"  AND CABECALHO.CODEMPRESA = ? " + 

		"				  GROUP BY 1 ";
	}
	
	/**
	 * Each branch restricts itself to its own table's latest date, so the two halves can cover
	 * different days. All four placeholders take the company code, in the order bound by
	 * fillParameterPrimaryKeyLast.
	 */
	public String getSQLFindLast() {
		return "SELECT IIF(CONDPAG.DESCRICAO <> '', " + 
		"           CONDPAG.DESCRICAO, " + 
		"           ITEM.CODPRAZO) AS DESCRICAO, " + 
		"       SUM(ITEM.VALORAVISTA + ITEM.VALORAPRAZO) AS VALOR " + 
		"  FROM FECHACXAI AS ITEM " + 
		" INNER JOIN FECHACXAC AS CABECALHO " + 
		"    ON ITEM.CODEMPRESA = CABECALHO.CODEMPRESA " + 
		"   AND ITEM.DATAMOVIMENTO = CABECALHO.DATAMOVIMENTO " + 
		"   AND ITEM.USUARIO = CABECALHO.USUARIO " + 
		" LEFT JOIN CONDPAG " + 
		"    ON ITEM.CODPRAZO = CONDPAG.CODPRAZO " + 
		" WHERE CABECALHO.DATAMOVIMENTO = (SELECT MAX(DATAMOVIMENTO) " + 
		"                                    FROM FECHACXAC " + 
		"                                   WHERE CODEMPRESA = ?) " + 
		"   AND CABECALHO.CODEMPRESA = ? " + 
		" GROUP BY 1 " + 
		"  " + 
		" UNION ALL " + 
		"  " + 
		"SELECT " + 
		"CASE CODFORMA " + 
		"WHEN '01' THEN 'Dinheiro'  " +  
		"WHEN '02' THEN 'Cartão Débito'     " + 
		"WHEN '03' THEN 'Cartao Crédito'    " + 
		"WHEN '04' THEN 'Cheque a Vista'     " + 
		"WHEN '05' THEN 'Cheque a Prazo'     " + 
		"WHEN '06' THEN 'Convênio'    " + 
		"WHEN '07' THEN 'Receber'   " + 
		"WHEN '08' THEN 'Ticket'    " + 
		"WHEN '09' THEN 'Financeira' " + 
		"ELSE '' " + 
		"END AS DESCRICAO, " + 
		"SUM(ITEM.VALORDIGITADO) AS VALOR " + 
		"FROM FECHAMENTOCXAECFI AS ITEM " + 
		"INNER JOIN FECHAMENTOCXAECFC AS CABECALHO " + 
		"        ON ITEM.CODEMPRESA = CABECALHO.CODEMPRESA " + 
		"  AND ITEM.DATAMOVIMENTO = CABECALHO.DATAMOVIMENTO " + 
		"  AND ITEM.USUARIO = CABECALHO.USUARIO " + 
		"  AND ITEM.CODTURNO = CABECALHO.CODTURNO " + 
		"  AND ITEM.CODOPERADOR = CABECALHO.CODOPERADOR " + 
		"  AND ITEM.CAIXA = CABECALHO.CAIXA " + 
		"  WHERE CABECALHO.DATAMOVIMENTO = (SELECT MAX(DATAMOVIMENTO) " + 
		"                                                    FROM FECHAMENTOCXAECFC " + 
		"                                                    WHERE CODEMPRESA = ?) " + 
		" AND CABECALHO.CODEMPRESA = ? " + 
		"  " + 
		" GROUP BY 1 " ;
	}
	
	/**
	 * The outer MAX picks the later of the two per-table maxima and skips a NULL from a table with
	 * no rows for the company. For example, the 10th and the 12th give the 12th, and a company
	 * with no closings in either table gives NULL.
	 */
	public String getSQLDataUltimoFechamento() {
		return "SELECT MAX(DATAMOVIMENTO) AS DATAMOVIMENTO " + 
		"  FROM(	 " + 
		"					 SELECT MAX(DATAMOVIMENTO) AS DATAMOVIMENTO " + 
		"					   FROM FECHACXAC                              " + 
		"                     WHERE CODEMPRESA = ?                  " + 
		"                                                                                " + 
		"                     UNION ALL                                                                               " + 
		"                                                                                " + 
		"                     SELECT MAX(DATAMOVIMENTO) AS DATAMOVIMENTO " + 
		"                     FROM FECHAMENTOCXAECFC                      " + 
		"                     WHERE CODEMPRESA = ?                      " + 
		"                     )   ";		
	}
	
	/**
	 * Reuses the find query, so it carries the same six date and company placeholders.
	 */
	@Override
	public String getSQLAll() {
		return getSQLFind();
	}

	/**
	 * Maps one summary row into a payment-form entry and stamps both versions with the current
	 * time.
	 */
	public FormaPagamentoFechamento fillObjectFormaPagamento(ResultSet result) throws SQLException {
		FormaPagamentoFechamento entity = new FormaPagamentoFechamento();
		entity.setDescricao(result.getString("DESCRICAO"));
		// getDouble turns a NULL sum into 0. BigDecimal.valueOf keeps the decimal the sum holds,
		// so 0.10 stays 0.1.
		entity.setValorFechamentoForma(BigDecimal.valueOf(result.getDouble("VALOR")));
		entity.setVersion(new Date());
		entity.setVersionERP(new Date());
		return entity;
	}
	
	/**
	 * Closing summaries are built through fillObjectFormaPagamento in find and last, so this row
	 * mapper only hands back an empty entity.
	 */
	@Deprecated
	@Override
	public FechamentoCaixa fillObject(ResultSet result) throws SQLException {
		return new FechamentoCaixa();
	}
	
	/**
	 * Returns the summary for the company's most recent closing date, or null when there is no
	 * closing or no positive total.
	 */
	public FechamentoCaixa last(String filial) {
		logger.debug("Entrando no Método: last()");
		FechamentoCaixa resposta = new FechamentoCaixa();
		resposta.setChaveFilialERP(filial);
		List<FormaPagamentoFechamento> formasPagamento = new ArrayList<>();
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection()
					.prepareStatement(getSQLDataUltimoFechamento());
			
			// One placeholder per table, so both tables are checked for this company.
			statement.setString(1, filial);
			statement.setString(2, filial);
			
			ResultSet result = statement.executeQuery();
			
			// An aggregate without GROUP BY yields exactly one row, so this return only guards
			// against an empty result.
			if (!result.next()) {
				return null;
			}
			
			// This is NULL when the company has no closings, and the method then returns null.
			resposta.setDataFechamento(result.getDate("DATAMOVIMENTO"));
			if (resposta.getDataFechamento() == null) {
				return null;
			}
			
			// The first statement must be closed here, because finally only closes the one held
			// when the method exits. Both tables are read for that one date, so a table whose
			// latest closing is older adds nothing.
			statement.close();
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());
			// resposta now holds the company and the date just read, so it serves as the filter
			// for the six find parameters.
			fillParameterPrimaryKey(statement, resposta);
			result = statement.executeQuery();
			while(result.next()) {
				FormaPagamentoFechamento formaPagamento = fillObjectFormaPagamento(result);
				// Replaces the time set in fillObjectFormaPagamento with the header's version;
				// find does not do this.
				formaPagamento.setVersion(resposta.getVersion());
				// Only positive totals are kept, so a form summing to 0 or below never reaches the
				// result.
				if(formaPagamento.getValorFechamentoForma().doubleValue() > 0) {
					formaPagamento = FuncoesUtil.trocaDescricaoFormaDePagamento(formaPagamento);
					formasPagamento.add(formaPagamento);
				}
				
			}
			
			// Callers get null, not an empty summary, when every total was zero or less.
			if(formasPagamento.isEmpty()){
				return null;
			}
			
			// The grouping runs on the filtered, relabeled list, and its result is the list
			// attached to the header.
			formasPagamento = FuncoesUtil.agrupaFormaPagamento(formasPagamento);
			
			resposta.setFormaPagamentos(formasPagamento);
			
			logger.debug("Saindo do Método: last()");
			return resposta;
		} catch (SQLException e) {
			logger.error("Erro no método: last()", e);
			throw new RuntimeException("Erro ao tentar buscar o último os registros no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * The filter must carry a non-null closing date and a company; a null date fails with
	 * NullPointerException while the parameters are bound. The returned header takes its date from
	 * the filter, not from the rows.
	 */
	@Override
	public FechamentoCaixa find(FechamentoCaixa filter) {
		logger.debug("Entrando no Método: find()");
		FechamentoCaixa resposta = new FechamentoCaixa();
		resposta.setChaveFilialERP(filter.getChaveFilialERP());
		List<FormaPagamentoFechamento> formasPagamento = new ArrayList<>();
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());
			fillParameterPrimaryKey(statement, filter);
			ResultSet result = statement.executeQuery();
			while(result.next()) {
				FormaPagamentoFechamento formaPagamento = fillObjectFormaPagamento(result);
				
				if(formaPagamento.getValorFechamentoForma().doubleValue() > 0) {
					formaPagamento = FuncoesUtil.trocaDescricaoFormaDePagamento(formaPagamento);
					formasPagamento.add(formaPagamento);
				}
			}
			
			if(formasPagamento.isEmpty()) {
				return null;
			}
			
			formasPagamento = FuncoesUtil.agrupaFormaPagamento(formasPagamento);
			
			resposta.setFormaPagamentos(formasPagamento);
			resposta.setDataFechamento(filter.getDataFechamento());
			logger.debug("Saindo do Método: find()");
			return resposta;
		} catch (SQLException e) {
			logger.error("Erro no método: find()", e);
			throw new RuntimeException("Erro ao tentar buscar todos o registro no banco de dados.", e);
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * Both ends of each BETWEEN get the same date, so exactly one day is summed in each branch.
	 */
	public void fillParameterPrimaryKey(PreparedStatement statement, FechamentoCaixa filter) throws SQLException {
		statement.setDate(1, new java.sql.Date(filter.getDataFechamento().getTime()));
		statement.setDate(2, new java.sql.Date(filter.getDataFechamento().getTime()));
		statement.setString(3, filter.getChaveFilialERP());
		statement.setDate(4, new java.sql.Date(filter.getDataFechamento().getTime()));
		statement.setDate(5, new java.sql.Date(filter.getDataFechamento().getTime()));
		statement.setString(6, filter.getChaveFilialERP());
	}
	/**
	 * Binds the company four times, once for each branch's subquery and once for each outer filter
	 * in getSQLFindLast.
	 */
	public void fillParameterPrimaryKeyLast(PreparedStatement statement, String filial) throws SQLException {
		statement.setString(1, filial);
		statement.setString(2, filial);
		statement.setString(3, filial);
		statement.setString(4, filial);
	}	
}
