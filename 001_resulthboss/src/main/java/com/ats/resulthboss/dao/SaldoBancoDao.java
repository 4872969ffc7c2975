/*
 * Builds bank-balance records per branch in two ways. SaldoBancoFilial loops over every branch
 * plus an extra "ZZ" key. For each one it calls the CALC_SALDO_ATUAL_MOVIBAN procedure once per
 * bank account and adds the PVLRSALDO values into one record dated today.
 * listaSincronizacoesPendentes instead runs one query that works out balances directly from
 * MoviBan, for branch/date pairs flagged as unsynchronised in SincronizacaoBoss. Records from both
 * methods carry the caller's token.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.ContaBancaria;
import com.ats.resulthboss.model.entity.SaldoBanco;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaldoBancoDao extends GenericEntityDAO<SaldoBanco>{

	@Override
	public String getSQLFind() {
		return null;
	}

	/**
	 * The six placeholders are bound in order by fillParameterFilial: branch, bank, agency,
	 * account, current date and a sixth string.
	 */
	public String getSQLFindConta() {
		return 	"{CALL  CALC_SALDO_ATUAL_MOVIBAN(?, ?, ?, ?, ?, ?)}";
	}

	@Override
	public String getSQLAll() {
		return this.getSQLFindConta();
	}

	/**
	 * Returns one record per branch even when the branch has no accounts, in which case its
	 * balance stays zero. Example: accounts returning 100 and 50 give one record of 150.
	 */
	public List<SaldoBanco> SaldoBancoFilial(String token){
		
		PreparedStatement statement = null;
		List<SaldoBanco> lista = new ArrayList<SaldoBanco>();
		java.util.Date hoje = DateUtil.somenteData(new java.util.Date());
		
		SaldoBanco saldo = null;
		List<ContaBancaria> contas = null;
		List<String> filiais = new FilialDao().todasFilias();
		
		//somar nas contas sem filiais os saldos 
		filiais.add("ZZ");
		//tem filiais percorer filiais
		if (filiais != null) {
			for(String filial : filiais) {
				
				try {
					// A fresh record is made per branch, so each sum starts from zero and does not
					// carry over from the previous branch.
					saldo = new SaldoBanco();
					saldo.setValorSaldo(BigDecimal.ZERO);
					saldo.setDataSaldo(hoje);
					saldo.setChaveFilialERP(filial);
					saldo.setVersion(hoje);
					saldo.setVersionERP(hoje);
					saldo.setToken(token);
					
					contas = new ContaBancariaDao().contasBancarias(filial);
					
					for(ContaBancaria conta : contas) {
						// A new statement is prepared for each account and closed right after it
						// is read, so only one is open at a time. The finally block closes the
						// last one again if an error occurs.
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFindConta());
						
						logger.debug("Conta conta:" + conta.getCodigoFilial());
						fillParameterFilial(statement, conta);
						
						ResultSet result = statement.executeQuery();
						
						// Only the first result row is read; an account with no row adds nothing.
						if(result.next()) {	
							saldo.setValorSaldo(saldo.getValorSaldo().add(
									FuncoesUtil.bigDecNotNull(result.getBigDecimal("PVLRSALDO"))));
						}
						closeStatement(statement);
					}
					lista.add(saldo);
					
				} catch (SQLException e) {
					// An SQL error on any account stops the whole run, so no partial list is
					// returned.
					throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
				} finally {
					closeStatement(statement);
				}
			}
		}
		return lista;
	}

	@Override
	public SaldoBanco fillObject(ResultSet result) throws SQLException {

		// All dates come from the clock; only PVLRSALDO is read from the row.
		SaldoBanco entity = new SaldoBanco();

		
		entity.setDataSaldo(new Date());
		entity.setVersion(new Date());
		entity.setVersionERP(new Date());
		entity.setValorSaldo(result.getBigDecimal("PVLRSALDO"));

		return entity;
	}

	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, SaldoBanco filter) throws SQLException {
		statement.setString(1, filter.getChaveFilialERP());
	}

	public void fillParameterFilial(PreparedStatement statement, ContaBancaria filter) throws SQLException {
		
		statement.setString (1,filter.getCodigoFilial());
		statement.setString (2,filter.getCodigoBanco());
		statement.setString (3,filter.getCodigoAgencia());
		statement.setString (4,filter.getConta());
		// Uses the current instant, not the somenteData day that SaldoBancoFilial stores on the
		// record.
		statement.setDate   (5,new java.sql.Date(new Date().getTime()));
		statement.setString (6,"");
	}
	

	/**
	 * Pending pairs come from MOVIBAN rows with Sincronizado 0. Chave1 is the branch, and Chave5
	 * is rearranged (characters 7 onward, then 4-5, then 1-2) into a year-month-day date, keeping
	 * the newest VersionERP. If any such row exists, today and yesterday are also added for every
	 * branch in Filiais or MoviBan. The inner join drops pairs with no movement up to the date.
	 * Because VersionERP is also grouped, one branch/date pair can appear twice.
	 */
	public List<SaldoBanco> listaSincronizacoesPendentes(String token){
		logger.debug("Entrando em listaSincronizacoesPendentes()");
		return listaSQL("" +
			"select										\n" +
			"  sinc.ChaveFilialERP,						\n" +
			"  sinc.DataSaldo,							\n" +
			"  sinc.VersionERP,							\n" +
			"  Sum(Iif(mvb.DC = 'D', -mvb.ValorMov, mvb.ValorMov)) as valorSaldo			\n" +
			"from (											\n" +
			"  select										\n" +
			"    Chave1 as ChaveFilialERP,					\n" + 
			"    Cast(										\n" +
			"      SubString(Chave5 from 7) || '-' ||		\n" +
			"      SubString(Chave5 from 4 for 2) || '-' ||	\n" +
			"      SubString(Chave5 from 1 for 2) as Date	\n" +
			"    ) as DataSaldo,							\n" +
			"    Max(VersionERP) as VersionERP				\n" +
			"  from SincronizacaoBoss						\n" +
			"  where Entidade = 'MOVIBAN'					\n" +
			"  and   Sincronizado = 0						\n" +
			"  group by 1, 2								\n" +
			"												\n" +
			"  union										\n" +
			"												\n" +
			"  select										\n" +
			"    fils.CodEmpresa as ChaveFilialERP,					\n" + 
			"    datas.DataSaldo,							\n" +
			"    Cast('NOW' as Timestamp) as VersionERP		\n" +
			"  from (										\n" +
			"    select Cast('TODAY' as Date) as DataSaldo from RDB$DATABASE	\n" +
			"    union										\n" +
			"    select Cast('YESTERDAY' as Date) as DataSaldo from RDB$DATABASE	\n" +
			"  ) datas,										\n" +
			"  (											\n" +
			"    select CodEmpresa from Filiais	\n" + 
			"    union										\n" +
			"    select distinct CodEmpresa from MoviBan	\n" + 
			"  ) fils										\n" + 
			"  where exists (								\n" +
			"    select Sincronizado						\n" +
			"    from SincronizacaoBoss						\n" +
			"    where Entidade = 'MOVIBAN'					\n" +
			"    and   Sincronizado = 0						\n" +
			"  )											\n" +
			"												\n" +
			") sinc											\n" +
			"inner join MoviBan mvb on  mvb.CodEmpresa =  sinc.ChaveFilialERP	\n" +
			"                       and mvb.DataMov    <= sinc.DataSaldo		\n" +
			"group by 1, 2, 3								\n" +
			"",
		new ResultSetTransformer<SaldoBanco>(){
			@Override
			public SaldoBanco transforma(ResultSet rs) throws SQLException {
				
				// A row with an empty branch key yields null instead of a record.
				if("".equals(rs.getString("ChaveFilialERP"))){return null;}
				
				SaldoBanco sc = new SaldoBanco();
				
				sc.setToken(token);
				sc.setChaveFilialERP(rs.getString("ChaveFilialERP"));
				sc.setDataSaldo(rs.getDate("DataSaldo"));
				sc.setVersionERP(rs.getTimestamp("VersionERP"));
				// The sum subtracts movements with DC = 'D' and adds every other movement.
				sc.setValorSaldo(FuncoesUtil.currency(rs.getBigDecimal("ValorSaldo")));
				
				return sc;
			}
		});
	}
}
