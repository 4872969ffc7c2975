/*
 * Reads payable documents from DOCUPAG joined to FILIAIS and maps them to DocumentoPagar. It also
 * lists pending synchronization entries for both receivable and payable documents as Documento.
 * getSQLFind pairs with fillParameterPrimaryKey, which fills its four placeholders in the same
 * order, while all() binds the current date into getSQLAll through fillParameterPrimaryKeyAll.
 * Read methods prepare statements on the ConnectionFactory connection and close only the statement
 * in finally.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.TipoDocumento;
import com.ats.resulthboss.model.entity.Documento;
import com.ats.resulthboss.model.entity.DocumentoPagar;
import com.ats.resulthboss.util.DateUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentoPagarDao extends GenericEntityDAO<DocumentoPagar> {

    /**
     * Four placeholders in the order company, supplier, document type, document code;
     * fillParameterPrimaryKey must bind them in exactly this order. FIRST 100 caps the result at
     * 100 rows.
     */
    @Override
    public String getSQLFind() {
        return "SELECT FIRST 100 * "
                + "FROM DOCUPAG "
                + "INNER JOIN FILIAIS ON FILIAIS.CODEMPRESA = DOCUPAG.CODEMPRESA "
                + "WHERE DOCUPAG.CODEMPRESA = ? "
                + "AND DOCUPAG.CODFORNEC = ? "
                + "AND DOCUPAG.TIPODOCTO  = ? "
                + "AND DOCUPAG.CODDOCTO = ?";
    }

    @Override
    public String getSQLAll() {
        return "SELECT * "
                + "FROM DOCUPAG  "
                + "INNER JOIN FILIAIS ON FILIAIS.CODEMPRESA = DOCUPAG.CODEMPRESA  "
                + "WHERE DT_VENCIMENTO >= ? AND SITUACAO <> '2' AND SITUACAO <> '4'";
    }

    @Override
    public List<DocumentoPagar> all() {
        logger.debug("Entrando no Método: all()");
        List<DocumentoPagar> list = new ArrayList<>();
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
    public DocumentoPagar fillObject(ResultSet result) throws SQLException {
        DocumentoPagar entity = new DocumentoPagar();
        // The ERP key joins the trimmed company, document type, document code and supplier with no
        // separator, e.g. '01', 'NF', '123', 'F9' give '01NF123F9'. This order matches CHAVE1 to
        // CHAVE4 of the DOCUPAG branch in listaPagarReceberPendentesSincronizacao.
        entity.setChaveERP(result.getString("CODEMPRESA").trim() + result.getString("TIPODOCTO").trim() + result.getString("CODDOCTO").trim() + result.getString("CODFORNEC").trim());
        entity.setChaveFilialERP(result.getString("CODEMPRESA"));
        entity.setCodigoDocumento(result.getString("CODDOCTO"));
        entity.setDataEmissao(result.getDate("DT_EMISSAO"));
        entity.setDataVencimento(result.getDate("DT_VENCIMENTO"));
        entity.setValorOriginal(result.getBigDecimal("VALORDOCTO"));
        entity.setValorPago(result.getBigDecimal("VALORPAGO"));
        // Net value is the document value minus the discount, both read through getDouble, so a
        // NULL column counts as 0; e.g. 100.00 minus 5.50 gives 94.5. Unlike the getBigDecimal
        // values above, this result is never null.
        entity.setValorLiquidoDocumento(BigDecimal.valueOf(result.getDouble("VALORDOCTO")).subtract(BigDecimal.valueOf(result.getDouble("VALORDESC"))));
        entity.setTipoDocto(result.getString("TIPODOCTO"));
        // Fixed to PAGAR because every row comes from DOCUPAG.
        entity.setTipoDocumento(TipoDocumento.PAGAR);
        entity.setCodFornec(result.getString("CODFORNEC"));
        return entity;
    }

    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, DocumentoPagar filter) throws SQLException {
        statement.setString(1, filter.getChaveFilialERP());
        statement.setString(2, filter.getCodFornec());
        statement.setString(3, filter.getTipoDocto());
        statement.setString(4, filter.getCodigoDocumento());
    }

    /**
     * Converts the java.util.Date into a java.sql.Date for getSQLAll's single due-date
     * placeholder; a null date throws NullPointerException at getTime.
     */
    public void fillParameterPrimaryKeyAll(PreparedStatement statement, Date data) throws SQLException {
        statement.setDate(1, new java.sql.Date(data.getTime()));
    }

    /**
     * Returns every SINCRONIZACAOBOSS entry with SINCRONIZADO = 0 and TIPO 'I' or 'A', joined to
     * its receivable or payable document, and stamps each entry with the given token. The query
     * has no ORDER BY, so the row order is not fixed.
     */
    public List<Documento> listaPagarReceberPendentesSincronizacao(String token) {
        PreparedStatement statement = null;
        String sql;
        Documento doc;
        try {
            // Two SELECTs with identical column aliases are combined with UNION ALL. The join keys
            // differ by entity: for DOCUREC, CHAVE1 to CHAVE4 are company, client, type and code;
            // for DOCUPAG they are company, type, code and supplier. Only receivables subtract
            // returns (VALORDEVOL) from the net value, and all amounts are rounded to two decimals
            // in SQL.
            sql = "SELECT "
                    + "SINCRONIZACAOBOSS.ID, "
                    + "SINCRONIZACAOBOSS.CHAVEERP, "
                    + "SINCRONIZACAOBOSS.VERSIONERP, "
                    + "DOCUREC.CODDOCTO AS CODIGODOCUMENTO, "
                    + "'RECEBER' AS TIPODOCUMENTO, "
                    + "DOCUREC.DT_EMISSAO AS DATAEMISSAO, "
                    + "DOCUREC.DT_VENCIMENTO AS DATAVENCIMENTO, "
                    + "ROUND(DOCUREC.VALORDOCTO, 2) AS VALORORIGINAL, "
                    + "ROUND((DOCUREC.VALORDOCTO - DOCUREC.VALORDESC - DOCUREC.VALORDEVOL), 2) AS VALORLIQUIDODOCUMENTO, "
                    + "ROUND(DOCUREC.VALORPAGO, 2) AS VALORPAGO, "
                    + "(DOCUREC.CODEMPRESA) AS CHAVEFILIALERP "
                    + "FROM SINCRONIZACAOBOSS "
                    + "INNER JOIN DOCUREC "
                    + "ON DOCUREC.CODEMPRESA = SINCRONIZACAOBOSS.CHAVE1 "
                    + "AND DOCUREC.CODCLIENTE = SINCRONIZACAOBOSS.CHAVE2 "
                    + "AND DOCUREC.TIPODOCTO  = SINCRONIZACAOBOSS.CHAVE3 "
                    + "AND DOCUREC.CODDOCTO   = SINCRONIZACAOBOSS.CHAVE4 "
                    + "INNER JOIN FILIAIS "
                    + "ON FILIAIS.CODEMPRESA = DOCUREC.CODEMPRESA "
                    + "WHERE SINCRONIZACAOBOSS.SINCRONIZADO = 0  "
                    + "AND TIPO IN ('I', 'A') "
                    + "               					   "
                    + "AND SINCRONIZACAOBOSS.ENTIDADE = 'DOCUREC' "
                    + "                                           "
                    + "UNION ALL "
                    + "                                           "
                    + "SELECT "
                    + "SINCRONIZACAOBOSS.ID, "
                    + "SINCRONIZACAOBOSS.CHAVEERP, "
                    + "SINCRONIZACAOBOSS.VERSIONERP, "
                    + "DOCUPAG.CODDOCTO AS CODIGODOCUMENTO, "
                    + "'PAGAR' AS TIPODOCUMENTO, "
                    + "DOCUPAG.DT_EMISSAO AS DATAEMISSAO, "
                    + "DOCUPAG.DT_VENCIMENTO AS DATAVENCIMENTO, "
                    + "ROUND(DOCUPAG.VALORDOCTO,2) AS VALORORIGINAL, "
                    + "ROUND((DOCUPAG.VALORDOCTO - DOCUPAG.VALORDESC), 2) AS VALORLIQUIDODOCUMENTO, "
                    + "ROUND(DOCUPAG.VALORPAGO, 2) AS VALORPAGO, "
                    + "(DOCUPAG.CODEMPRESA) AS CHAVEFILIALERP "
                    + "FROM SINCRONIZACAOBOSS "
                    + "INNER JOIN DOCUPAG "
                    + "ON DOCUPAG.CODEMPRESA = SINCRONIZACAOBOSS.CHAVE1 "
                    + "AND DOCUPAG.TIPODOCTO  = SINCRONIZACAOBOSS.CHAVE2 "
                    + "AND DOCUPAG.CODDOCTO   = SINCRONIZACAOBOSS.CHAVE3 "
                    + "AND DOCUPAG.CODFORNEC  = SINCRONIZACAOBOSS.CHAVE4 "
                    + "INNER JOIN FILIAIS "
                    + "ON FILIAIS.CODEMPRESA = DOCUPAG.CODEMPRESA "
                    + "WHERE SINCRONIZACAOBOSS.SINCRONIZADO = 0  "
                    + "AND TIPO IN ('I', 'A') "
                    + "               					   "
                    + "AND SINCRONIZACAOBOSS.ENTIDADE = 'DOCUPAG' "
                    + "                                           ";

            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(sql);
            ResultSet result = statement.executeQuery();
            List<Documento> list = new ArrayList<>();
            while (result.next()) {
                doc = new Documento();
                // Columns are read by alias in a different letter case; JDBC column label lookup
                // ignores case.
                doc.setId(result.getLong("id"));
                doc.setChaveERP(result.getString("chaveERP").trim());
                doc.setVersionERP(result.getDate("versionERP"));
                doc.setCodigoDocumento(result.getString("codigoDocumento").trim());
                // The literal 'RECEBER' or 'PAGAR' from the query becomes the TipoDocumento
                // constant of the same name.
                doc.setTipoDocumento(TipoDocumento.valueOf(result.getString("tipoDocumento").trim()));
                doc.setDataEmissao(result.getDate("dataEmissao"));
                doc.setDataVencimento(result.getDate("dataVencimento"));
                doc.setValorOriginal(result.getBigDecimal("valorOriginal"));
                doc.setValorLiquidoDocumento(result.getBigDecimal("valorLiquidoDocumento"));
                doc.setValorPago(result.getBigDecimal("valorPago"));
                doc.setChaveFilialERP(result.getString("chaveFilialERP"));
                doc.setToken(token);
                list.add(doc);
            }
            return list;

        } catch (SQLException e) {
            logger.error("Erro no método: listaPagarReceberPendentesSincronizacao()", e);
            throw new IllegalStateException("Erro ao tentar buscar os documentos modificados do banco de dados.", e);
        } finally {
            closeStatement(statement);
        }
    }

}
