/*
 * Loads cheques from PREDATA and maps each row to a Cheque marked EMITIDO, following the
 * GenericEntityDAO contract. all selects rows whose DT_ENTRADA is on or after the value
 * DateUtil.somenteData gives for the current date and whose LANCADO is not 'S'. It runs the query
 * on this thread's ConnectionFactory connection. fillParameterPrimaryKey binds the five key
 * columns for getSQLFind.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.TipoCheque;
import com.ats.resulthboss.model.entity.Cheque;
import com.ats.resulthboss.util.DateUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChequeEmitidoDao extends GenericEntityDAO<Cheque> {

    @Override
    public String getSQLFind() {
	return "SELECT * FROM PREDATA WHERE CODEMPRESA = ? AND CODBANCO = ? AND CODAGEN = ? AND CONTA = ? AND NUMCHEQUE = ?";
    }

    @Override
    public String getSQLAll() {
	// The IS NULL test is needed because NULL <> 'S' is not true in SQL, so rows with no LANCADO
	// value would otherwise be dropped.
	return "SELECT * FROM PREDATA WHERE DT_ENTRADA >= ? AND (LANCADO <> 'S' OR LANCADO IS NULL)";
    }

    @Override
    public List<Cheque> all() {
	logger.debug("Entrando no Método: all()");
	List<Cheque> list = new ArrayList<Cheque>();
	PreparedStatement statement = null;
	try {	  
	    statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAll());
	    fillParameterPrimaryKeyAll(statement, DateUtil.somenteData(new Date()));
	    ResultSet result = statement.executeQuery();
	    
	    while(result.next()) {
		list.add(fillObject(result));
	    }
	    
	    logger.debug("Saindo do Método: all()");
	    return list;
	    
	} catch (SQLException e) {
	    logger.error("Erro no método: all()", e);
	    throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
	} finally {
	    this.closeStatement(statement);
	}
    }
    
    @Override
    public Cheque fillObject(ResultSet result) throws SQLException {
	Cheque entity = new Cheque();
	
	// The ERP key is the five key columns trimmed and concatenated: "01 ", "341", "1234", "56789"
	// and "000123" give "01341123456789000123"; each column must be non-null or trim throws.
	entity.setChaveERP(result.getString("CODEMPRESA").trim() + result.getString("CODBANCO").trim() + result.getString("CODAGEN").trim() + result.getString("CONTA").trim() + 
		result.getString("NUMCHEQUE").trim());
	// The company code is stored untrimmed here, unlike its copy inside the concatenated key.
	entity.setChaveFilialERP(result.getString("CODEMPRESA"));
    	entity.setCodigoCheque(result.getString("NUMCHEQUE"));
	entity.setDataEmissao(result.getDate("DT_EMISSAO"));
	entity.setDataEntrada(result.getDate("DT_ENTRADA"));
	entity.setValor(result.getBigDecimal("VLRCHEQUE"));
	entity.setTipoCheque(TipoCheque.EMITIDO);
	
	return entity;
    }
    
    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, Cheque filter) throws SQLException {	
	// The getters getChaveFilialERP, getCodBanco, getCodAgencia, getConta and getCodigoCheque fill
	// CODEMPRESA, CODBANCO, CODAGEN, CONTA and NUMCHEQUE in the placeholder order of getSQLFind.
	statement.setString(1, filter.getChaveFilialERP());
	statement.setString(2, filter.getCodBanco());
	statement.setString(3, filter.getCodAgencia());
	statement.setString(4, filter.getConta());
	statement.setString(5, filter.getCodigoCheque());
    }

    public void fillParameterPrimaryKeyAll(PreparedStatement statement, Date data) throws SQLException {	
	// Binds the only placeholder of getSQLAll; somenteData is applied again here, so callers may
	// pass an unprocessed date, as ChequeRecebidoDao does.
	statement.setDate(1, new java.sql.Date(DateUtil.somenteData(data).getTime()));
    }
}
