/*
 * Maps LIBERAPEDIDO rows to LiberacaoRemota and records the answer to a release request. The
 * inherited find reads a row by release code. aprovaLiberacao and rejeitaLiberacao run the same
 * UPDATE from getSQLUpdate, differing only in the status letter ("A" or "N") and in which user
 * from the entity goes into USUARIO.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.TipoLiberacao;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.util.FuncoesUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class LiberacaoRemotaDao extends GenericEntityDAO<LiberacaoRemota> {

    @Override
    public String getSQLFind() {
        // Filters by release code only, so if several companies share a code, find maps just the
        // first row returned.
        return "SELECT * FROM LIBERAPEDIDO  WHERE CODLIBERACAO = ?";
    }

    @Override
    public String getSQLAll() {
        return null;
    }

    public String getSQLUpdate() {
        return "UPDATE LIBERAPEDIDO SET STATUS = ?, USUARIO = ?  WHERE CODLIBERACAO = ? AND CODEMPRESA = ?";
    }

    @Override
    public LiberacaoRemota fillObject(ResultSet result) throws SQLException {
        LiberacaoRemota entity = new LiberacaoRemota();
        // Falls back to "Liberação Remota" when the CODSENHA code gives no TipoLiberacao label;
        // the lookup runs twice with the same code.
        String titulo = getTituloLiberacao(result.getString("CODSENHA")) != null ? getTituloLiberacao(result.getString("CODSENHA")) : "Liberação Remota";

        entity.setChaveERP(result.getString("CODLIBERACAO"));
        entity.setChaveFilial(result.getString("CODEMPRESA"));
        entity.setChaveUsuarioSolicitacao(result.getString("USUARIOREQUERENTE"));
        // The request time is the moment of reading, not a stored column.
        entity.setDataHoraSolicitacao(new Date());
        entity.setTituloLiberacao(titulo);
        entity.setDadosLiberacao(result.getString("DADOS"));
        entity.setVersionERP(new Date());

        return entity;
    }

    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, LiberacaoRemota filter) throws SQLException {
        statement.setString(1, filter.getChaveERP());
    }

    public void aprovaLiberacao(LiberacaoRemota filter) {
        PreparedStatement statement = null;

        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLUpdate());
            statement.setString(1, "A");
            // Approval stores the responding user in USUARIO.
            statement.setString(2, filter.getChaveUsuarioResposta());
            statement.setString(3, filter.getChaveERP());
            statement.setString(4, filter.getChaveFilial());

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Erro ao tentar gravar a aprovação de liberação.", e);
        } finally {
            closeStatement(statement);
        }

    }

    public void rejeitaLiberacao(LiberacaoRemota filter) {
        PreparedStatement statement = null;

        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLUpdate());
            statement.setString(1, "N");
            // Rejection stores the cancelling user in that same USUARIO column.
            statement.setString(2, filter.getChaveUsuarioCancelamento());
            statement.setString(3, filter.getChaveERP());
            statement.setString(4, filter.getChaveFilial());

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Erro ao tentar gravar a rejeição de liberação.", e);
        } finally {
            closeStatement(statement);
        }

    }

    private String getTituloLiberacao(String codigo) {
        TipoLiberacao tipoLiberacao = TipoLiberacao.codigoToEnum(codigo);

        // Returns null when FuncoesUtil.empty reports the looked-up type as empty, which sends
        // fillObject to its default title.
        if (!FuncoesUtil.empty(tipoLiberacao)) {
            return tipoLiberacao.getLabel();
        } else {
            return null;
        }
    }

}
