/*
 * Reads receivable documents from DOCUREC joined to FILIAIS and maps each row to a
 * DocumentoReceber. getSQLFind takes four keys, which fillParameterPrimaryKey binds. all() binds
 * the current date through fillParameterPrimaryKeyAll, so it lists receivables due from that date
 * on.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.TipoDocumento;
import com.ats.resulthboss.model.entity.DocumentoReceber;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentoReceberDao extends GenericEntityDAO<DocumentoReceber> {

    @Override
    public String getSQLFind() {
        return "SELECT FIRST 100 * FROM DOCUREC "
                + " INNER JOIN FILIAIS "
                + "      ON FILIAIS.CODEMPRESA = DOCUREC.CODEMPRESA"
                + " WHERE DOCUREC.CODEMPRESA = ?"
                + "    AND DOCUREC.CODCLIENTE = ?"
                + "    AND DOCUREC.TIPODOCTO  = ?"
                + "    AND DOCUREC.CODDOCTO   = ? ";
    }

    @Override
    public String getSQLAll() {
        return "SELECT * FROM DOCUREC INNER JOIN FILIAIS ON FILIAIS.CODEMPRESA = DOCUREC.CODEMPRESA WHERE DT_VENCIMENTO >= ? AND SITUACAO <> '2' AND SITUACAO <> '4'";
    }

    @Override
    public DocumentoReceber fillObject(ResultSet result) throws SQLException {
        DocumentoReceber entity = new DocumentoReceber();
        // The key order company, client, type, code matches CHAVE1 to CHAVE4 of the DOCUREC branch
        // in the pending-synchronization query, e.g. '01', 'C7', 'DP', '55' give '01C7DP55'.
        entity.setChaveERP(result.getString("CODEMPRESA").trim() + result.getString("CODCLIENTE").trim() + result.getString("TIPODOCTO").trim() + result.getString("CODDOCTO").trim());
        entity.setChaveFilialERP(result.getString("CODEMPRESA"));
        entity.setCodigoDocumento(result.getString("CODDOCTO"));
        entity.setDataEmissao(result.getDate("DT_EMISSAO"));
        entity.setDataVencimento(result.getDate("DT_VENCIMENTO"));
        // The original value prefers VALORVENDA and falls back to VALORDOCTO when
        // FuncoesUtil.empty reports the sale value as empty.
        entity.setValorOriginal(!FuncoesUtil.empty(result.getBigDecimal("VALORVENDA")) ? result.getBigDecimal("VALORVENDA") : result.getBigDecimal("VALORDOCTO"));
        entity.setValorPago(result.getBigDecimal("VALORPAGO"));
        // Net value is document value minus discount minus returns, each read through getDouble so
        // a NULL part counts as 0; e.g. 200 - 10 - 15 gives 175.
        entity.setValorLiquidoDocumento(BigDecimal.valueOf(result.getDouble("VALORDOCTO")).subtract(BigDecimal.valueOf(result.getDouble("VALORDESC")))
                .subtract(BigDecimal.valueOf(result.getDouble("VALORDEVOL"))));
        entity.setTipoDocto(result.getString("TIPODOCTO"));
        entity.setTipoDocumento(TipoDocumento.RECEBER);
        entity.setCodCliente(result.getString("CODCLIENTE"));
        return entity;
    }

    @Override
    public List<DocumentoReceber> all() {
        logger.debug("Entrando no Método: all()");
        List<DocumentoReceber> list = new ArrayList<>();
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAll());
            //alimentar a chave primária / filtro
            fillParameterPrimaryKeyAll(statement, DateUtil.somenteData(new Date()));

            ResultSet result = statement.executeQuery();
            while (result.next()) {
                list.add(fillObject(result));

            }

            logger.debug("Saindo do Método: all()");
            return list;

        } catch (SQLException e) {
            logger.error("Erro no método: all()", e);
            throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
        } finally {
            closeStatement(statement);
        }
    }

    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, DocumentoReceber filter) throws SQLException {
        statement.setString(1, filter.getChaveFilialERP());
        statement.setString(2, filter.getCodCliente());
        statement.setString(3, filter.getTipoDocto());
        statement.setString(4, filter.getCodigoDocumento());
    }

    public void fillParameterPrimaryKeyAll(PreparedStatement statement, Date data) throws SQLException {
        // Fills getSQLAll's only placeholder; the java.util.Date must not be null.
        statement.setDate(1, new java.sql.Date(data.getTime()));
    }

}
