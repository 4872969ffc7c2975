/*
 * Manages the SINCRONIZACAOBOSS change queue and two PARADIV flag rows. Pending rows (SINCRONIZADO
 * = 0) are read newest first through all or all(Entidade) and mapped by fillObject. Callers then
 * mark delivered IDs through updateSynchronized, and cleanTable prunes delivered rows. The
 * FLAG_LIBERACAO and FLAG_LIMPACACHE rows are each set to 1 by a libera method, tested by an
 * existe/verifica method and set back to 0 by a desabilita method. Releasing synchronization also
 * requires the caller's token to equal the one getToken reads. Each method prepares its own
 * statement on the ConnectionFactory connection and closes it in finally.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.enumeration.TipoOperacao;
import com.ats.resulthboss.exception.TokenAutenticacaoException;
import com.ats.resulthboss.model.entity.SincronizacaoBoss;
import com.ats.resulthboss.util.FuncoesUtil;
import com.google.common.collect.Iterables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SincronizacaBossDao extends GenericEntityDAO<SincronizacaoBoss> {

    /**
     * Key of the PARADIV row whose CAMPOINTEGER gates synchronization; step 2 of
     * resetSincronizacao deletes this row because its key contains GESTOR.
     */
    private final String FLAG_LIBERACAO = "LIBERASINCGESTOR";
    /**
     * Key of the PARADIV row that signals a cache clear; it does not contain GESTOR, so
     * resetSincronizacao leaves it in place.
     */
    private final String FLAG_LIMPACACHE = "LIMPACACHEBOSS";


    /**
     * Prunes delivered rows with getSQLCleanTable, which keeps a window of recent ones; pending
     * rows are never matched by that DELETE.
     */
    public void cleanTable() {
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCleanTable());
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao tentar limpar a tabela de sincronização no banco de dados.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Marks the given queue IDs as synchronized and returns true if at least one row changed. An
     * empty input returns true without touching the database. The IDs are placed unquoted in an IN
     * list, so each must be a numeric literal.
     */
    public boolean updateSynchronized(final Iterable<String> listaIds) {

        if (Iterables.isEmpty(listaIds)) {
            return true;
        }

        boolean retorno = false;
        PreparedStatement statement = null;
        try {
            // Splits the IDs into pages of 500 to keep each IN list bounded; 1200 IDs become pages
            // of 500, 500 and 200, so three UPDATEs run.
            for (final List<String> idsPagina : Iterables.partition(listaIds, 500)) {
                final String parameter = StringUtils.join(idsPagina, ',');
                logger.info(getSQLUpdateSynchronized(parameter));
                statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLUpdateSynchronized(parameter));
                // OR-accumulates, so one page that updates rows makes the whole call return true
                // even if later pages match nothing.
                retorno |= statement.executeUpdate() > 0;
                // Closes each page's statement before the next is prepared; the finally block
                // handles the statement left open when a page throws.
                closeStatement(statement);
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao tentar atualizar a tabela de sincronização no banco de dados.", ex);
        } finally {
            closeStatement(statement);
        }

        return retorno;
    }

    /**
     * Deletes one queue row by ID, bound as a parameter, and returns whether a row was removed.
     */
    public boolean delete(final String id) {
        boolean retorno = false;
        PreparedStatement statement = null;
        try {
            logger.info(getSQLDelete());
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLDelete());
            statement.setString(1, id);
            retorno = statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao tentar deletar um registro da tabela de sincronização no banco de dados.", ex);
        } finally {
            closeStatement(statement);
        }
        return retorno;
    }

    /**
     * Sets the sync release flag to 1, but only when the supplied token equals the value from
     * getToken; a mismatch throws TokenAutenticacaoException before any write.
     */
    public void liberaSincronizacaoResulthBoss(String token) {
        PreparedStatement statement = null;
        try {
            // getToken runs first, so a null token read from the database fails on this comparison
            // and is wrapped by the generic catch below.
            if (!getToken().equals(token)) {
                throw new TokenAutenticacaoException("Sincronização não liberada, token não compativel.");
            }
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLLiberaSincronizacao());
            statement.execute();

            logger.debug("Sincronização liberada.");
        } catch (TokenAutenticacaoException ex) {
            throw ex;
        } catch (SQLException ex) {
            throw new TokenAutenticacaoException("Erro ao inserir registro de liberação na tabela paradiv.", ex);
        } catch (Exception ex) {
            throw new TokenAutenticacaoException("Erro ao liberar a sincronização.", ex);
        } finally {
            closeStatement(statement);
        }

    }

    /**
     * Sets the cache-clear flag to 1 with no token check; every failure surfaces as
     * TokenAutenticacaoException.
     */
    public void liberaLimpaCacheResulthBoss() {
        PreparedStatement statement = null;
        try {

            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLLiberaLimpaCache());
            statement.execute();

            logger.debug("Limpa Cache liberada.");
        } catch (TokenAutenticacaoException ex) {
            throw ex;
        } catch (SQLException ex) {
            throw new TokenAutenticacaoException("Erro ao inserir registro de limpa cache na tabela paradiv.", ex);
        } catch (Exception ex) {
            throw new TokenAutenticacaoException("Erro ao liberar a limpeza de cache.", ex);
        } finally {
            closeStatement(statement);
        }

    }

    /**
     * Returns true only when the release row exists and its CAMPOINTEGER is 1; a missing row, 0,
     * or SQL NULL (which getInt reads as 0) all give false. Only the first returned row is
     * checked.
     */
    public boolean existeLiberacaoResulthBoss() {
        PreparedStatement statement = null;
        ResultSet rs;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLVerificaLiberacao());
            rs = statement.executeQuery();

            return rs.next() && !FuncoesUtil.empty(rs.getInt("CAMPOINTEGER")) && rs.getInt("CAMPOINTEGER") == 1;

        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao verificar registro de liberação na tabela paradiv.", ex);
        } finally {
            closeStatement(statement);
        }

    }

    /**
     * Same test as existeLiberacaoResulthBoss, applied to the cache-clear row.
     */
    public boolean verificaLimpaCache() {
        PreparedStatement statement = null;
        ResultSet rs;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLVerificaLimpaCache());
            rs = statement.executeQuery();

            return rs.next() && !FuncoesUtil.empty(rs.getInt("CAMPOINTEGER")) && rs.getInt("CAMPOINTEGER") == 1;

        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao verificar registro de limpa cache na tabela paradiv.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Sets the release flag to 0 instead of deleting the row, so later checks return false until
     * liberaSincronizacaoResulthBoss runs again.
     */
    public void desabilitaLiberacaoResulthBoss() {
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLDesabilitaLiberacao());
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao desabilitar liberação na paradiv.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Resets the cache-clear flag to 0 in the same way, so verificaLimpaCache returns false
     * afterwards.
     */
    public void desabilitaLimpaCache() {
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLDesabilitaLimpaCache());
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao desabilitar limpeza de cache na paradiv.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Marks pending deletions (Tipo 'D') as synchronized when a later queue row with a higher ID
     * exists for the same ChaveERP, so only the newer row for that key stays pending. Example: ID
     * 10 'D' and ID 12 share a key, so row 10 becomes Sincronizado = 1 and row 12 is untouched.
     */
    public void desmarcaExclusoesDeRecriados() {
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection()
                .prepareStatement("update SincronizacaoBoss sb1\t\n"
                + "set Sincronizado = 1\t\t\t\n"
                + "where Tipo = 'D'\t\t\t\t\n"
                + "and   Sincronizado = 0\t\t\t\n"
                + "and exists (\t\t\t\t\t\n"
                + "    select sb2.id\t\t\t\t\t\t\n"
                + "    from SincronizacaoBoss sb2\t\t\t\n"
                + "    where sb2.ChaveERP = sb1.ChaveERP\t\n"
                + "    and   sb2.ID       > sb1.id\t\t\n"
                + ")\t\n");
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao desmarcar os recriados.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Maps one SINCRONIZACAOBOSS row. Sincronizado is forced to false because the find queries
     * return only rows with SINCRONIZADO = 0, and ENTIDADE and TIPO are converted through the
     * enums' stringToEnum and codigoToEnum lookups.
     */
    @Override
    public SincronizacaoBoss fillObject(ResultSet result) throws SQLException {
        SincronizacaoBoss entity = new SincronizacaoBoss();
        // ID is read as an int and widened to long.
        entity.setId((long) result.getInt("ID"));
        entity.setEntidade(Entidade.stringToEnum(result.getString("ENTIDADE")));
        entity.setSincronizado(false);
        entity.setTipo(TipoOperacao.codigoToEnum(result.getString("TIPO")));
        entity.setVersionERP(result.getDate("VERSIONERP"));
        entity.setChaveERP(result.getString("CHAVEERP"));
        entity.setChave1(result.getString("CHAVE1"));
        entity.setChave2(result.getString("CHAVE2"));
        entity.setChave3(result.getString("CHAVE3"));
        entity.setChave4(result.getString("CHAVE4"));
        entity.setChave5(result.getString("CHAVE5"));
        entity.setChave6(result.getString("CHAVE6"));
        return entity;
    }

    /**
     * Binds nothing because getSQLFind has no placeholders.
     */
    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, SincronizacaoBoss filter) throws SQLException {
    }

    /**
     * Builds a queue name from the first EMPRESA row, or returns null when the table is empty. The
     * name is trimmed and decomposed with NFD, so accented letters become a base letter plus a
     * combining mark. Then '&' and spaces are removed, followed by every non-ASCII character,
     * which drops those marks.
     */
    public String getQueue() {
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLQueue());
            ResultSet result = statement.executeQuery();
            if (!result.next()) {
                return null;
            }

            String temp = Normalizer.normalize(result.getString("EMPRESA").trim(), Normalizer.Form.NFD);
            temp = temp.replace("&", "");
            temp = temp.replace(" ", "");
            // For example, ' Café & Pão ' trims to 'Café & Pão' and ends as 'CafePao' once '&',
            // the spaces and the combining accents are gone.
            return temp.replaceAll("[^\\p{ASCII}]", "");

        } catch (SQLException ex) {
            throw new RuntimeException("Erro ao tentar recuperar queue da empresa.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Returns the first TOKENEMPRESA from LIBERARESULTHGESTOR, or null when that table has no
     * rows; SQL and runtime failures are rethrown as TokenAutenticacaoException.
     */
    public String getToken() {
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLToken());
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getString("TOKENEMPRESA") : null;
        } catch (SQLException | RuntimeException ex) {
            throw new TokenAutenticacaoException("Erro ao tentar recuperar token da empresa.", ex);
        } finally {
            closeStatement(statement);
        }
    }

    /**
     * Runs the three delete steps of getSQLResetSynchronized in order, each on its own statement.
     * The first failure stops the loop and is wrapped in a checked Exception, so later steps and
     * the property update do not run.
     */
    public void resetSincronizacao() throws Exception {
        PreparedStatement statement = null;
        // The bound of 3 matches cases 0 to 2, so the default empty string is never requested
        // here.
        for (int i = 0; i < 3; i++) {
            try {
                statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLResetSynchronized(i));
                statement.executeUpdate();
            } catch (SQLException | RuntimeException ex) {
                throw new Exception("Erro ao limpar sincronizacao.", ex);
            } finally {
                closeStatement(statement);
            }
        }

        // Reached only after all three deletes succeed; it records that the base data has not been
        // synchronized.
        PropertyService.instance().sincro().setSincronizouDadosBase(false);

    }

       /**
        * Like getToken, but turns a missing token into TokenAutenticacaoException, so callers
        * always receive a non-null value.
        */
       public String getTokenRequerido() {
        final String token = getToken();
        if (token == null) {
            throw new TokenAutenticacaoException("Token não encontrado.");
        }
        return token;
    }

       /**
        * Lists pending rows of one entity, newest first. A null entity falls back to all(), which
        * uses getSQLAll and so returns pending rows of every entity.
        */
       public List<SincronizacaoBoss> all(final Entidade entidade) {

        if (entidade != null) {
            logger.debug("Entrando no Método: all(Entidade entidade)");
            List<SincronizacaoBoss> list = new ArrayList<SincronizacaoBoss>();
            PreparedStatement statement = null;

            try {
                statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFindByEntidade(entidade));
                ResultSet result = statement.executeQuery();

                while (result.next()) {
                    list.add(fillObject(result));
                }

                logger.debug(list.toString());
                logger.debug("Saindo do Método: all(Entidade entidade)");
                return list;
            } catch (SQLException ex) {
                logger.error("Erro no método: all(Entidade entidade)", ex);
                throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", ex);
            } finally {
                closeStatement(statement);
            }
        } else {
            return this.all();
        }
    }


    public String getSQLVerificaLiberacao() {
        return "SELECT CAMPOINTEGER FROM PARADIV "
                + " WHERE ID_DESCRICAO = '" + FLAG_LIBERACAO + "'";
    }

    public String getSQLDesabilitaLiberacao() {
        return "UPDATE PARADIV SET CAMPOINTEGER = 0 WHERE ID_DESCRICAO = '" + FLAG_LIBERACAO + "'";
    }

    /**
     * Writes the release row with TIPO 'I' and CAMPOINTEGER 1 through UPDATE OR INSERT, so the
     * call does not depend on the row already existing.
     */
    public String getSQLLiberaSincronizacao() {
        return "UPDATE OR INSERT INTO PARADIV(ID_DESCRICAO, TIPO, CAMPOINTEGER) "
                + "VALUES('" + FLAG_LIBERACAO + "', 'I', 1)";
    }

    public String getSQLVerificaLimpaCache() {
        return "SELECT CAMPOINTEGER FROM PARADIV WHERE ID_DESCRICAO = '" + FLAG_LIMPACACHE + "'";
    }

    public String getSQLDesabilitaLimpaCache() {
        return "UPDATE PARADIV SET CAMPOINTEGER = 0 WHERE ID_DESCRICAO = '" + FLAG_LIMPACACHE + "'";
    }

    public String getSQLLiberaLimpaCache() {
        return "UPDATE OR INSERT INTO PARADIV(ID_DESCRICAO, TIPO, CAMPOINTEGER) "
                + "VALUES('" + FLAG_LIMPACACHE + "', 'I', 1)";
    }

    /**
     * Pending rows of all entities, highest ID first; getSQLAll reuses this query.
     */
    @Override
    public String getSQLFind() {
        return "SELECT * "
                + "     FROM SINCRONIZACAOBOSS "
                + "    WHERE SINCRONIZADO = 0 "
                + "  ORDER BY ID DESC";
    }

    /**
     * Compares ENTIDADE with the enum constant's name(), adding the same pending filter and
     * ordering as getSQLFind.
     */
    public String getSQLFindByEntidade(final Entidade entidade) {
        return "SELECT * "
            + "                                     FROM SINCRONIZACAOBOSS "
            + "                                    WHERE ENTIDADE = '" + entidade.name() + "' "
            + "     AND SINCRONIZADO = 0 "
            + "  ORDER BY ID DESC";
    }
    
    private String getSQLToken() {
        return "SELECT FIRST 1 TOKENEMPRESA FROM LIBERARESULTHGESTOR";
    }

    private String getSQLQueue() {
        return "SELECT EMPRESA FROM EMPRESA";
    }

    @Override
    public String getSQLAll() {
        return getSQLFind();
    }

    public String getSQLDelete() {
        return "DELETE FROM SINCRONIZACAOBOSS WHERE ID = ?";
    }

    /**
     * Deletes synchronized rows except the 100 with the latest VERSIONERP among synchronized
     * non-PEDIDOC rows. Synchronized PEDIDOC rows are never in that kept set, so all of them go.
     * With 250 synchronized rows, 30 of them PEDIDOC, 100 are kept and 150 deleted.
     */
    public String getSQLCleanTable() {
        return "DELETE FROM SINCRONIZACAOBOSS "
                + "WHERE SINCRONIZADO = 1 AND ID NOT IN " + " (SELECT FIRST 100 ID FROM SINCRONIZACAOBOSS "
                + "     WHERE SINCRONIZACAOBOSS.SINCRONIZADO = 1 "
                + "        AND SINCRONIZACAOBOSS.ENTIDADE <> 'PEDIDOC'  "
                + " ORDER BY SINCRONIZACAOBOSS.VERSIONERP DESC) ";
    }

    /**
     * ids is the comma-joined page built by updateSynchronized, such as 4,7,9.
     */
    public String getSQLUpdateSynchronized(String ids) {
        return "UPDATE SINCRONIZACAOBOSS SET SINCRONIZACAOBOSS.SINCRONIZADO = 1 WHERE SINCRONIZACAOBOSS.ID IN ("
                + ids + ")                              ";
    }

    /**
     * Step 0 empties the queue, step 1 removes SCRIPTS rows whose text contains BOSS, and step 2
     * removes PARADIV rows whose key contains GESTOR, including FLAG_LIBERACAO.
     */
    public String getSQLResetSynchronized(int passo) {
        switch (passo) {
            case 0:
                return "DELETE FROM SINCRONIZACAOBOSS;";
            case 1:
                return "DELETE FROM SCRIPTS WHERE SCRIPT LIKE '%BOSS%';";
            case 2:
                return "DELETE FROM PARADIV WHERE ID_DESCRICAO LIKE '%GESTOR%';";
            default:
                return "";
        }

    }

}
