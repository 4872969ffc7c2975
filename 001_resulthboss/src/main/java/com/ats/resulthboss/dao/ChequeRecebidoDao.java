/*
 * Follows the same flow as ChequeEmitidoDao, but over PRETERC. Each Cheque is marked RECEBIDO, and
 * its value comes from the discounted amount when one is set. all binds the current date through
 * fillParameterPrimaryKeyAll and collects every matching row through fillObject. It closes the
 * statement in finally, while the thread's ConnectionFactory connection stays open.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.TipoCheque;
import com.ats.resulthboss.model.entity.Cheque;
import com.ats.resulthboss.util.DateUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChequeRecebidoDao extends GenericEntityDAO<Cheque> {

    @Override
    public String getSQLFind() {
	return "SELECT * FROM PRETERC WHERE CODEMPRESA = ? AND CODBANCO = ? AND CODAGEN = ? AND CONTA = ? AND NUMCHEQUE = ?";
    }

    @Override
    public String getSQLAll() {
	// Rows whose LANCADO is NULL need the explicit test, because NULL <> 'S' does not evaluate to
	// true in SQL.
	return "SELECT * FROM PRETERC WHERE DT_ENTRADA >= ? AND (LANCADO <> 'S' OR LANCADO IS NULL)";
    }

    @Override
    public List<Cheque> all() {
	logger.debug("Entrando no Método: all()");
	List<Cheque> list = new ArrayList<Cheque>();
	PreparedStatement statement = null;
	try {	
	    
	    statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAll());
	    
	    // This only logs the cutoff date; the value actually bound is computed again inside
	    // fillParameterPrimaryKeyAll.
	    logger.debug("DATA DE SINCRONIZAÇÂO DOS CHEQUES RECEBIDOS: " + new Date(DateUtil.somenteData(new java.util.Date()).getTime()).toString());
	    fillParameterPrimaryKeyAll(statement, new java.util.Date());
	    
	    ResultSet result = statement.executeQuery();
	    
	    while(result.next()) {
		list.add(fillObject(result));
	    }
	    
	    return list;
	    
	} catch (SQLException e) {
	    // Unlike ChequeEmitidoDao, the SQL failure is wrapped here without being logged first.
	    throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
	} finally {
	    this.closeStatement(statement);
	}
    }
    
    @Override
    public Cheque fillObject(ResultSet result) throws SQLException {
	Cheque entity = new Cheque();
	
	// The key is built as in ChequeEmitidoDao, from the five trimmed columns concatenated, each of
	// which must be non-null.
	entity.setChaveERP(result.getString("CODEMPRESA").trim() + result.getString("CODBANCO").trim() + result.getString("CODAGEN").trim() + result.getString("CONTA").trim() + 
		result.getString("NUMCHEQUE").trim());
	entity.setChaveFilialERP(result.getString("CODEMPRESA"));
    	entity.setCodigoCheque(result.getString("NUMCHEQUE"));
	entity.setDataEmissao(result.getDate("DT_EMISSAO"));
	entity.setDataEntrada(result.getDate("DT_ENTRADA"));
	
	// VALORDESCONTADO is used only when it is positive: 950.00 with VLRCHEQUE 1000.00 gives
	// 950.00, while a null, zero or negative discounted value falls back to 1000.00.
	if(result.getBigDecimal("VALORDESCONTADO") != null && result.getBigDecimal("VALORDESCONTADO").doubleValue() > 0) {
	    entity.setValor(result.getBigDecimal("VALORDESCONTADO"));
	} else {
	    entity.setValor(result.getBigDecimal("VLRCHEQUE"));
	}
	
	entity.setTipoCheque(TipoCheque.RECEBIDO);
	
	return entity;
    }
    
    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, Cheque filter) throws SQLException {	
	// Parameters follow the placeholder order of getSQLFind.
	statement.setString(1, filter.getChaveFilialERP());
	statement.setString(2, filter.getCodBanco());
	statement.setString(3, filter.getCodAgencia());
	statement.setString(4, filter.getConta());
	statement.setString(5, filter.getCodigoCheque());
    }

    public void fillParameterPrimaryKeyAll(PreparedStatement statement, java.util.Date data) throws SQLException {	
	// The date is normalized here, so all can pass the raw current time.
	statement.setDate(1, new java.sql.Date(DateUtil.somenteData(data).getTime()));
    }
}
