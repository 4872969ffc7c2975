/*
 * Reads remote authorization headers from AutorizacaoRemotaC and their item rows from
 * AutorizacaoRemotaI, and writes a new status and note back to a header. The inherited find runs
 * getSQLFind and binds its two key placeholders through fillParameterPrimaryKey. listaItens passes
 * listaSQL one anonymous object that both binds the release code and maps each joined item row.
 * atualizaStatus goes through the base update helper and stores the status enum as its ordinal.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.enumeration.StatusAutorizacao;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaC;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;

public class AutorizacaoRemotaDao extends GenericEntityDAO<AutorizacaoRemotaC> {

    public AutorizacaoRemotaDao() {
    }

    @Override
    public String getSQLFind() {
        // The placeholder order, CodLiberacao then CodEmpresa, is the order
        // fillParameterPrimaryKey binds them, so the two must change together.
        return "select * from AutorizacaoRemotaC where CodLiberacao = ? and CodEmpresa = ?";
    }

    @Override
    public String getSQLAll() {
        return "select * from AutorizacaoRemotaC";
    }

    @Override
    public AutorizacaoRemotaC fillObject(ResultSet result) throws SQLException {
        AutorizacaoRemotaC entity = new AutorizacaoRemotaC();

        entity.setCodLiberacao(result.getString("CodLiberacao"));
        entity.setCodEmpresa(result.getString("CodEmpresa"));
        // getDate yields a java.sql.Date, so only the date part of the column is kept.
        entity.setDataDocto(result.getDate("DataDocto"));
        entity.setCodDocto(result.getString("CodDocto"));
        entity.setTipo(result.getString("Tipo"));
        entity.setCodVendedor(result.getString("CodVendedor"));
        // ResultSet.getInt returns 0 for SQL NULL, so a missing status reads the same as status 0.
        entity.setStatus(result.getInt("Status"));
        entity.setUsuario(result.getString("Usuario"));
        entity.setCodCliente(result.getString("CodCliente"));
        entity.setObsVendedor(result.getString("ObsVendedor"));
        entity.setObsLiberacao(result.getString("ObsLiberacao"));
        // The version is the current time at the moment of reading, not a value from the row.
        entity.setVersionERP(new Date());

        return entity;
    }

    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, AutorizacaoRemotaC filter) throws SQLException {
        statement.setString(1, filter.getCodLiberacao());
        statement.setString(2, filter.getCodEmpresa());
    }

    /**
     * Items are matched on the release code alone; the header's company code plays no part in the
     * filter. The left join keeps items whose product has no Produto row, and their
     * DescricaoProduto is then null.
     */
    public List<AutorizacaoRemotaI> listaItens(final AutorizacaoRemotaC cabecalho) {
        return listaSQL(""
        + "select ari.*, prd.descricao as descricaoProduto\t\n"
        + "from AutorizacaoRemotaI ari\t\t\t\t\t\t\n"
        + "left join Produto prd on prd.codProd = ari.codProd\t\n"
        + "where ari.codLiberacao = ?\t\t\n"
        + "order by idOcorrencia\t\t\t"
        , new ResultSetModifierTransformer<AutorizacaoRemotaI>() {

            @Override
            public void modifica(PreparedStatement ps) throws SQLException {
                ps.setString(1, cabecalho.getCodLiberacao());
            }

            @Override
            public AutorizacaoRemotaI transforma(ResultSet rs) throws SQLException {
                AutorizacaoRemotaI item = new AutorizacaoRemotaI();
                item.setCodLiberacao(rs.getString("CodLiberacao"));
                item.setIdOcorrencia(rs.getInt("IdOcorrencia"));
                item.setOcorrencia(rs.getInt("Ocorrencia"));
                item.setCodProd(rs.getString("CodProd"));
                item.setDescricaoProduto(rs.getString("DescricaoProduto"));
                item.setCodGrade(rs.getString("CodGrade"));
                // getDouble returns 0 for SQL NULL, so a missing price, discount or quantity maps
                // to 0.0.
                item.setPreco(rs.getDouble("Preco"));
                item.setDesconto(rs.getDouble("Desconto"));
                item.setQuantidade(rs.getDouble("Quantidade"));
                item.setLiberado(rs.getString("Liberado"));
                item.setUsuario(rs.getString("Usuario"));
                item.setIdItem(rs.getInt("IdItem"));
                item.setPrecoOriginal(rs.getDouble("PrecoOriginal"));
                return item;
            }

        });
    }

    public void atualizaStatus(final String codLiberacao, final String codEmpresa, final String obsLiberacao, final StatusAutorizacao status) {
        update(""
        + "update AutorizacaoRemotaC set status = ?, obsLiberacao = ?\t\n"
        + "where codLiberacao = ? and codEmpresa = ?"
        , new PreparedStatementModifier() {

            @Override
            public void modifica(PreparedStatement ps) throws SQLException {
                // A null status is written as SQL NULL. Otherwise the ordinal is stored, so the
                // column's meaning follows the enum's declaration order: reordering the
                // StatusAutorizacao constants changes how stored rows are read.
                if (status == null) {
                    ps.setNull(1, Types.INTEGER);
                } else {
                    ps.setInt(1, status.ordinal());
                }
                // Parameters 3 and 4 target a single header by release code and company; if none
                // matches, the update changes nothing and raises no error.
                ps.setString(2, obsLiberacao);
                ps.setString(3, codLiberacao);
                ps.setString(4, codEmpresa);
            }

        });
    }

}
