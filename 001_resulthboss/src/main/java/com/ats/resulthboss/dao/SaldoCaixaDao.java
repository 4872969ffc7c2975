/*
 * Builds cash balances per branch. saldoFiliais runs getSQLFind once per branch, binding the
 * branch and today's date through fillParameterPrimaryKey, to fetch the newest SaldoSt snapshot on
 * or before that day. listaSincronizacoesPendentes instead sums MoviMen movements for branch/date
 * pairs marked unsynchronised under entity SALDOST. Whenever any such entry exists, it also adds
 * today and yesterday for every branch. Both methods tag their records with the caller's token.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.SaldoCaixa;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaldoCaixaDao extends GenericEntityDAO<SaldoCaixa>{
	
	/**
	 * First 1 with a descending DataSaldo picks the single newest snapshot that is not after the
	 * bound date. Parameter 1 is the branch and parameter 2 is the date.
	 */
	@Override
	public String getSQLFind() {
		return  ""+
				"Select First 1 Saldo, CodEmpresa   " +
				"From SaldoSt                       " +
				"Where CodEmpresa = ? And           " +
				"DataSaldo <= ?                     " +
				"Order By DataSaldo desc            " +
				"";
				
	}

	@Override
	public String getSQLAll() {
		return this.getSQLFind();
	}


	@Override
	public SaldoCaixa fillObject(ResultSet result) throws SQLException {

		SaldoCaixa entity = new SaldoCaixa();

		entity.setValorSaldo(FuncoesUtil.bigDecNotNull(result.getBigDecimal("Saldo")));
		entity.setChaveFilialERP(result.getString("CODEMPRESA"));
		entity.setVersion(new Date());
		entity.setVersionERP(new Date());
		entity.setDataSaldo(new Date());

		return entity;
	}

	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, SaldoCaixa filter) throws SQLException {
		statement.setString(1, filter.getChaveFilialERP());
		logger.debug("*********************** teste  >  "+new java.sql.Date(DateUtil.somenteData(filter.getDataSaldo()).getTime()));
		// The binding order must match getSQLFind: branch first, then the date passed through
		// somenteData.
		statement.setDate  (2, new java.sql.Date(DateUtil.somenteData(filter.getDataSaldo()).getTime()));
	}
	
	/**
	 * Unlike the bank version, a branch is added only when SaldoSt has a row for it. Example: with
	 * three branches where one has no snapshot, the list holds two records.
	 */
	public List<SaldoCaixa> saldoFiliais(String token){
		
		List<SaldoCaixa> lista = new ArrayList<SaldoCaixa>();
		List<String> filiais   = new FilialDao().todasFilias();
		SaldoCaixa saldo = null;
		PreparedStatement statement = null;
		
		for(String filial : filiais) {
			saldo = new SaldoCaixa();

			saldo.setDataSaldo(new Date());
			saldo.setVersion(new Date());
			saldo.setVersionERP(new Date());
			saldo.setChaveFilialERP(filial);
			saldo.setToken(token);

			try {
				// One statement per branch, closed in the finally block before the next iteration.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());

				fillParameterPrimaryKey(statement, saldo);

				ResultSet result = statement.executeQuery();
				if(result.next()) {
					saldo.setValorSaldo(FuncoesUtil.bigDecNotNull(result.getBigDecimal("Saldo")));
					lista.add(saldo);
				}
			} catch (SQLException e) {
				// Any SQL error stops the loop and discards the records built so far.
				throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", e);
			} finally {
				closeStatement(statement);
			}
		}
		return lista;
	}

	/**
	 * Chave2 is rearranged (characters 7 onward, then 4-5, then 1-2) into a year-month-day date.
	 * The innermost grouping keeps the newest VersionERP per pending key. The union then adds
	 * today and yesterday for each Filiais branch with the current timestamp. The middle group by
	 * merges a pair found by both parts and keeps the earliest VersionERP. ValorSaldo is a
	 * correlated sum of MoviMen up to that date, with each movement rounded to two places: 'C' is
	 * positive and everything else negative. A pair with no movements gets a null sum.
	 */
	public List<SaldoCaixa> listaSincronizacoesPendentes(String token){
		
		logger.debug("Entrando em listaSincronizacoesPendentes()");
		return listaSQL("" +
			"select									\n" +
			"  sinc.CodEmpresa as ChaveFilialERP,	\n" +
			"  sinc.DataSaldo,						\n" +
			"  sinc.VersionERP,						\n" +
			"  (										\n" +
			"    select Sum(Round(Iif(dc = 'C', mvm.ValorMov, -mvm.ValorMov), 2))	\n" +
			"    from MoviMen mvm						\n" +
			"    where mvm.CodEmpresa = sinc.CodEmpresa	\n" + 
			"    and   mvm.Dt_Movimento <= sinc.DataSaldo	\n" +
			"  ) as ValorSaldo							\n" +
			"from (										\n" +
			"  select									\n" +
			"    CodEmpresa,							\n" +
			"    DataSaldo,								\n" +
			"    Min(VersionERP) as VersionERP			\n" +
			"  from (									\n" +
			"    select									\n" +
			"      CodEmpresa,							\n" +
			"      Cast(								\n" +
			"        SubString(DataString from 7) || '-' ||	\n" +
			"        SubString(DataString from 4 for 2) || '-' ||	\n" +
			"        SubString(DataString from 1 for 2) as Date		\n" +
			"      ) as DataSaldo,						\n" +
			"      VersionERP							\n" +
			"    from (									\n" +
			"      select								\n" +
			"        Chave1 as CodEmpresa,				\n" + 
			"        Chave2 as DataString,				\n" +
			"        Max(VersionERP) as VersionERP		\n" +
			"      from sincronizacaoboss				\n" +
			"      where entidade = 'SALDOST'			\n" +
			"      and sincronizado = 0					\n" +
			"      group by 1, 2						\n" +			
			"    )										\n" +
			"												\n" +
			"    union										\n" +
			"												\n" + 
			"    select										\n" +
			"      fil.CodEmpresa,						\n" +
			"      data.Data as DataSaldo,				\n" +
			"      Cast('NOW' as TimeStamp) as VersionERP		\n" +
			"    from Filiais fil, (						\n" +
			"      select Cast('TODAY' as Date) as Data from RDB$DATABASE	\n" +
			"      union									\n" +
			"      select Cast('YESTERDAY' as Date) as Data from RDB$DATABASE\n" +
			"    ) data										\n" +
			"    where exists (							\n" +
			"      select Chave1							\n" +
			"      from Sincronizacaoboss				\n" +
			"      where Entidade = 'SALDOST'			\n" +
			"      and Sincronizado = 0					\n" +
			"    )										\n" +
			"  )											\n" +
			"  group by 1, 2							\n" +
			") sinc										\n" +
			"order by 1, 2		\n" +
			"",
		new ResultSetTransformer<SaldoCaixa>(){
			@Override
			public SaldoCaixa transforma(ResultSet rs) throws SQLException {
				
				// A row with an empty branch key yields null instead of a record.
				if("".equals(rs.getString("ChaveFilialERP"))){return null;}
				
				SaldoCaixa sc = new SaldoCaixa();
				
				sc.setToken(token);
				sc.setChaveFilialERP(rs.getString("ChaveFilialERP"));
				// The date is either converted from the sync key or is today or yesterday from the
				// added rows.
				sc.setDataSaldo(rs.getDate("DataSaldo"));
				sc.setVersionERP(rs.getTimestamp("VersionERP"));
				sc.setValorSaldo(FuncoesUtil.currency(rs.getBigDecimal("ValorSaldo")));
				
				return sc;
			}
		});
	}
}
