/*
 * Reads bank account balances from the ERP database as SaldoBanco entities. Per-account balances
 * come from the six-parameter stored procedure in getSQLFindConta. That call is bound by
 * fillParameterFilial and mapped from PVLRSALDO in fillObject. listaSincronizacoesPendentes builds
 * the pending balance records for each branch and date. It reads MoviBan directly and attaches the
 * given token to every entity it returns.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.model.entity.ContaBancaria;
import com.ats.resulthboss.model.entity.SaldoBanco;
import com.ats.resulthboss.util.FuncoesUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class SaldoBancoDao extends GenericEntityDAO<SaldoBanco> {
	
	/**
	 * There is no single-record query for this entity; balances come from the procedure call or
	 * from listaSincronizacoesPendentes.
	 */
	@Override
	public String getSQLFind() {
		return null;
	}

	/**
	 * The six placeholders are filled by fillParameterFilial. fillParameterPrimaryKey binds only
	 * the first one.
	 */
	public String getSQLFindConta() {
		return "{CALL  CALC_SALDO_ATUAL_MOVIBAN(?, ?, ?, ?, ?, ?)}";
	}

	@Override
	public String getSQLAll() {
		return getSQLFindConta();
	}

	/**
	 * The balance date and both version stamps are set to the current time, so they mark when the
	 * row was mapped.
	 */
	@Override
	public SaldoBanco fillObject(ResultSet result) throws SQLException {
		SaldoBanco entity = new SaldoBanco();
		entity.setDataSaldo((new Date()));
		entity.setVersion(new Date());
		entity.setVersionERP(new Date());
		entity.setValorSaldo(result.getBigDecimal("PVLRSALDO"));
		return entity;
	}

	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, SaldoBanco filter) throws SQLException {
		statement.setString(1, filter.getChaveFilialERP());
	}

	
	/**
	 * Binds branch, bank, agency and account, then today's date, and passes an empty string as the
	 * sixth argument.
	 */
	public void fillParameterFilial(PreparedStatement statement, ContaBancaria filter) throws SQLException {
		statement.setString(1, filter.getCodigoFilial());
		statement.setString(2, filter.getCodigoBanco());
		statement.setString(3, filter.getCodigoAgencia());
		statement.setString(4, filter.getConta());
		statement.setDate(5, new java.sql.Date(new Date().getTime()));
		statement.setString(6, "");
	}
	
	/**
	 * Each row is one branch and date pair, with the summed latest balance of every account of
	 * that branch up to that date.
	 */
	public List<SaldoBanco> listaSincronizacoesPendentes(String token) {
		logger.debug("Entrando em listaSincronizacoesPendentes()");

		// The pairs come from pending MOVIBAN rows in SincronizacaoBoss. There Chave1 is the
		// branch, and Chave5 is rearranged from characters 7 onward, 4-5 and 1-2 into a cast date.
		// The UNION also adds today and yesterday for every branch in Filiais or MoviBan, but only
		// while any MOVIBAN sync is pending. For each account, the movement with the latest
		// DataMov and the highest NumOrd on that day supplies VlrSaldo, and these are summed per
		// branch, date and VersionERP.
		return listaSQL(
						"select ChaveFilialERP, DataSaldo, VersionERP, Sum(ValorSaldo) as ValorSaldo\t\n" +
						"from (\t\t\t\n" +
						"  select\t\t\n" +
						"    sinc.*,\t\n" +
						"    (\t\t\t\t\t\t\t\t\t\t\t\t\n" +
						"      select mvb.VlrSaldo\t\t\t\t\t\t\t\n" +
						"      from MoviBan mvb\t\t\t\t\t\t\t\t\n" +
						"      where mvb.CodEmpresa = sinc.ChaveFilialERP\t\n" +
						"      and   mvb.CodBanco = sinc.CodBanco\t\t\t\n" +
						"      and   mvb.CodAgen = sinc.CodAgen\t\t\t\t\n" +
						"      and   mvb.Conta = sinc.Conta\t\t\t\t\t\n" +
						"      and   mvb.DataMov = sinc.UltimaData\t\t\t\n" +
						"      and   mvb.NumOrd = sinc.UltimoNumOrd\t\t\t\n" +
						"    ) as ValorSaldo\t\t\t\t\t\t\t\t\n" +
						"  from (\t\t\t\t\t\n" +
						"    select\t\t\t\t\t\n" +
						"      sinc.ChaveFilialERP,\t\n" +
						"      sinc.DataSaldo,\t\t\n" +
						"      sinc.VersionERP, \t\n" +
						"      mvb.CodBanco,\t\t\n" +
						"      mvb.CodAgen,\t\t\t\n" +
						"      mvb.Conta,\t\t\t\n" +
						"      Max(mvb.DataMov) as UltimaData,\t\n" +
						"      (\t\t\t\t\t\t\t\t\t\t\t\n" +
						"        select Max(mb2.NumOrd) from MoviBan mb2\t\n" +
						"        where mb2.CodEmpresa = sinc.ChaveFilialERP\t\n" +
						"        and   mb2.CodBanco = mvb.CodBanco\t\t\t\n" +
						"        and   mb2.CodAgen = mvb.CodAgen\t\t\t\n" +
						"        and   mb2.Conta = mvb.Conta\t\t\t\t\n" +
						"        and   mb2.DataMov = Max(mvb.DataMov)\t\t\n" +
						"      ) as UltimoNumOrd\t\t\t\t\t\t\t\n" +
						"    from (\t\n" +
						"      select\t\t\t\t\t\t\t\t\t\t\n" +
						"        Chave1 as ChaveFilialERP, \t\t\t\t\t\n" +
						"        Cast(\t\t\t\t\t\t\t\t\t\t\n" +
						"          SubString(Chave5 from 7) || '-' ||\t\t\n" +
						"          SubString(Chave5 from 4 for 2) || '-' ||\t\n" +
						"          SubString(Chave5 from 1 for 2) as Date\t\n" +
						"        ) as DataSaldo,\t\t\t\t\t\t\t\n" +
						"        Max(VersionERP) as VersionERP\t\t\t\t\n" +
						"      from SincronizacaoBoss\t\t\t\t\t\t\n" +
						"      where Entidade = 'MOVIBAN'\t\t\t\t\t\n" +
						"      and   Sincronizado = 0\t\t\t\t\t\t\n" +
						"      group by 1, 2\t\t\t\t\t\t\t\t\n" +
						"      union\t\n" +
						"      select\t\t\t\t\t\t\t\t\t\n" +
						"        fils.CodEmpresa as ChaveFilialERP, \t\n" +
						"        datas.DataSaldo,\t\t\t\t\t\t\n" +
						"        Cast('NOW' as Timestamp) as VersionERP\t\n" +
						"      from (\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
						"        select Cast('TODAY' as Date) as DataSaldo from RDB$DATABASE\t\t\n" +
						"        union \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
						"        select Cast('YESTERDAY' as Date) as DataSaldo from RDB$DATABASE \t\n" +
						"      ) datas, \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
						"      (\t\t\t\t\t\t\t\t\t\t\t\n" +
						"        select CodEmpresa from Filiais\t\t\t\t\n" +
						"        union\t\t\t\t\t\t\t\t\t\t\n" +
						"        select distinct CodEmpresa from MoviBan\t\n" +
						"      ) fils\t\t\t\t\t\t\t\t\t\t\n" +
						"      where exists (\t\t\t\t\t\n" +
						"        select Sincronizado\t\t\t\n" +
						"        from SincronizacaoBoss\t\t\t\n" +
						"        where Entidade = 'MOVIBAN'\t\t\n" +
						"        and   Sincronizado = 0\t\t\t\n" +
						"      )\t\t\t\t\t\t\t\t\n" +
						"    ) sinc\t\n" +
						"    inner join MoviBan mvb on  mvb.CodEmpresa =  sinc.ChaveFilialERP\t\n" +
						"                           and mvb.DataMov    <= sinc.DataSaldo\t\t\n" +
						"    group by 1, 2, 3, 4, 5, 6\t\n" +
						"  ) sinc\t\n" +
						") sinc\t\t\n" +
						"group by 1, 2, 3\t\n" +
						"", 
				new GenericEntityDAO.ResultSetTransformer<SaldoBanco>() {
					@Override
					public SaldoBanco transforma(ResultSet rs) throws SQLException {
						// Rows whose branch key is an empty string are mapped to null instead of
						// an entity.
						if ("".equals(rs.getString("ChaveFilialERP"))){
							return null;
						}
						
						SaldoBanco sc = new SaldoBanco();
						sc.setToken(token);
						sc.setChaveFilialERP(rs.getString("ChaveFilialERP"));
						sc.setDataSaldo(rs.getDate("DataSaldo"));
						sc.setVersionERP(rs.getTimestamp("VersionERP"));
						// The summed balance is passed through FuncoesUtil.currency before it is
						// stored.
						sc.setValorSaldo( FuncoesUtil.currency(rs.getBigDecimal("ValorSaldo")) );
						
						return sc;
					}
				});	
	}	
	
			
}
