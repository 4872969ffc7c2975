/*
 * Reads cash balances for synchronization. SQL_BASE joins the balance table to a per-branch,
 * per-date summary of the synchronization log, and getSQLFind narrows it to one branch and date.
 * fillParameterPrimaryKey binds those two placeholders in the same order, and fillObject maps each
 * row. listaSincronizacoesPendentes builds a balance for every branch for today and yesterday,
 * carried forward from the latest earlier date and tagged with the caller's token.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.model.entity.SaldoCaixa;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;

import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class SaldoCaixaDao extends GenericEntityDAO<SaldoCaixa> {

	// SQL baseline
	private final static String SQL_BASE =
		"select\t\n" +
		"    sdt.codEmpresa, sdt.dataSaldo, sdt.saldo,\t\n" +
		"    sinc.versionERP, sinc.sincronizado\t\t\t\n" +
		"from (\t\n" +
		"    select\t\n" +
		"        snb.chave1 as codEmpresa,\t\t\t\t\t\t\t\n" +
		"        Cast(\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"          SubString(snb.chave2 from 7) || '-' ||\t\t\t\n" +
		"          SubString(snb.chave2 from 4 for 2) || '-' ||\t\t\n" +
		"          SubString(snb.chave2 from 1 for 2) as Date\t\t\n" +
		"        ) as dataSaldo,\t\t\t\t\t\t\t\t\t\n" +
		"        Max(snb.versionERP) as versionERP,\t\t\t\t\t\n" +
		"        Min(Coalesce(snb.sincronizado, 0)) as sincronizado\t\n" +
		"    from SincronizacaoBoss snb\t\t\n" +
		"    where snb.entidade = 'SALDOST'\t\n" +
		"    group by 1, 2\t\n" +
		"    order by 2, 1\t\n" +
		") sinc\t\n" +
		"inner join SaldosT sdt on  sdt.codEmpresa = sinc.codEmpresa\t\n" +
		"                       and sdt.dataSaldo  = sinc.dataSaldo\t\t\n";

	/**
	 * Retorna a query de busca do saldo de caixa por filial e data.
	 */
	@Override
	public String getSQLFind() {
		return SQL_BASE + "where sinc.codEmpresa = ? and sinc.dataSaldo = ?";
	}

	/**
	 * Retorna o select de todos os saldos.
	 */
	@Override
	public String getSQLAll() {
		return SQL_BASE;
	}

	@Override
	public SaldoCaixa fillObject(ResultSet result) throws SQLException {

		SaldoCaixa entity = new SaldoCaixa();
		// Rounded to two decimals with HALF_UP, so 10.005 becomes 10.01 and 10.004 becomes 10.00.
		entity.setValorSaldo(FuncoesUtil.bigDecNotNull(result.getBigDecimal("Saldo")).setScale(2, RoundingMode.HALF_UP));
		entity.setChaveFilialERP(result.getString("CODEMPRESA"));
		// Version is set to the time of reading, not read from the row.
		entity.setVersion(new Date());
		entity.setVersionERP(result.getDate("versionERP"));
		entity.setDataSaldo(result.getDate("dataSaldo"));

		return entity;

	}

	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, SaldoCaixa filter)
		throws SQLException {

		statement.setString(1, filter.getChaveFilialERP());
		// Order must follow getSQLFind: branch key first, then the date passed through
		// DateUtil.somenteData and converted to java.sql.Date.
		statement.setDate(2, new java.sql.Date(DateUtil.somenteData(filter.getDataSaldo()).getTime()));

	}

	public List<SaldoCaixa> listaSincronizacoesPendentes(final String token) {

		logger.debug("Entrando em listaSincronizacoesPendentes()");

		// Cross joins each branch with two rows, today and yesterday, from Firebird's one-row
		// RDB$DATABASE. The EXISTS is not tied to the branch, so either every branch gets both
		// dates or the result is empty. VersionERP falls back to the current timestamp when the
		// branch has no log rows. ValorSaldo sums balances on the latest date not after the
		// target: with balances only three days and one day back, both dates get the one-day-back
		// sum; with none, null.
		return listaSQL(
			"select\t\t\t\t\t\t\t\t\t\n" +
			"  sinc.CodEmpresa as ChaveFilialERP,\t\n" +
			"  sinc.DataSaldo,\t\t\t\t\t\t\n" +
			"  sinc.VersionERP,\t\t\t\t\t\t\n" +
			"  (\t\t\t\t\t\t\t\t\t\t\t\n" +
			"    select Sum(sdt.Saldo)\t\t\t\t\t\t\n" +
			"    from SaldosT sdt\t\t\t\t\t\t\t\n" +
			"    where sdt.CodEmpresa = sinc.CodEmpresa\t\t\n" +
			"    and   sdt.DataSaldo = (\t\t\t\t\t\n" +
			"      select Max(sdt.DataSaldo)\t\t\t\t\n" +
			"      from SaldosT sdt\t\t\t\t\t\t\t\n" +
			"      where sdt.CodEmpresa = sinc.CodEmpresa\t\n" +
			"      and   sdt.DataSaldo <= sinc.DataSaldo\t\n" +
			"    )\t\t\t\t\t\t\t\t\t\t\t\n" +
			"  ) as ValorSaldo\t\t\t\t\t\t\t\t\n" +
			"from (\t\n" +
			"  select\t\t\t\t\t\t\n" +
			"    fil.CodEmpresa,\t\t\t\n" +
			"    data.Data as DataSaldo,\t\n" +
			"    (\t\t\t\t\t\t\t\t\t\t\t\n" +
			"      select Coalesce(\t\t\t\t\t\t\t\n" +
			"        Max(snb.VersionERP),\t\t\t\t\t\n" +
			"        Cast('NOW' as TimeStamp))\t\t\t\t\n" +
			"      from SincronizacaoBoss snb\t\t\t\t\n" +
			"      where snb.Entidade = 'SALDOST'\t\t\t\n" +
			"      and   snb.Chave1   = fil.CodEmpresa\t\t\n" +
			"    ) as VersionERP\t\t\t\t\t\t\t\n" +
			"  from Filiais fil, (\t\t\t\t\t\t\t\t\t\t\t\n" +
			"    select Cast('TODAY' as Date) as Data from RDB$DATABASE\t\t\n" +
			"    union\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
			"    select Cast('YESTERDAY' as Date) as Data from RDB$DATABASE\t\n" +
			"  ) data\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
			"  where exists (\t\t\t\t\n" +
			"    select Chave1\t\t\t\t\n" +
			"    from SincronizacaoBoss\t\t\n" +
			"    where Entidade = 'SALDOST'\t\n" +
			"    and Sincronizado = 0\t\t\n" +
			"  )\t\t\t\t\t\t\t\n" +
			") sinc\t\t\t\n" +
			"order by 1, 2\t\n",
			new ResultSetTransformer<SaldoCaixa>() {

				public SaldoCaixa transforma(ResultSet rs) throws SQLException {

					// A row with an empty branch key yields null instead of an entity.
					if ("".equals(rs.getString("ChaveFilialERP"))) {
						return null;
					}

					final SaldoCaixa sc = new SaldoCaixa();
					sc.setToken(token);

					sc.setChaveFilialERP(rs.getString("ChaveFilialERP"));
					sc.setDataSaldo(rs.getDate("DataSaldo"));
					sc.setVersionERP(rs.getTimestamp("VersionERP"));
					sc.setValorSaldo(FuncoesUtil.currency(rs.getBigDecimal("ValorSaldo")));

					return sc;

				}

			}
		);

	}

}
