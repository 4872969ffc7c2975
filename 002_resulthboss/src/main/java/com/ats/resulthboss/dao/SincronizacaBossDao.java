/*
 * Manages the synchronization log table and the flags stored in PARADIV through one lazily created
 * instance. Each method prepares its statement on the shared connection, wraps SQLException in an
 * unchecked exception and closes the statement in finally. Pending log rows (SINCRONIZADO = 0) are
 * read by getSQLFind or all(Entidade), marked as sent in pages by updateSynchronized, and pruned
 * by cleanTable. Release and cache-clear flags are set, read and reset as value 1 or 0 under fixed
 * PARADIV keys, and the release step requires the caller's token to equal the stored one.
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

	// Constantes de parâmetros globais
	private final String FLAG_LIBERACAO = "LIBERASINCGESTOR";
	private final String FLAG_LIMPACACHE = "LIMPACACHEBOSS";

	// Instancia Singleton
	private static SincronizacaBossDao instance;

	/**
	 * Retorna uma instancia do DAO
	 */
	public static SincronizacaBossDao instance() {

		// Created on first call; later calls return the same object.
		if (instance == null) {
			instance = new SincronizacaBossDao();
		}

		return instance;
	}

	/**
	 * Limpa a tabela SINCRONIZACAOBOSS
	 */
	public void cleanTable() {

		PreparedStatement statement = null;
		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCleanTable());
			statement.executeUpdate();
		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao tentar limpar a tabela de sincronização no banco de dados.", e);
		}
		finally {
			closeStatement(statement);
		}
	}

	/**
	 * Atualiza a lista de ID's como sincronizados
	 * 
	 * @param listaIds
	 */
	public boolean updateSynchronized(Iterable<String> listaIds) {

		// An empty input runs no query and reports success.
		if (Iterables.isEmpty(listaIds)) {
			return true;
		}

		boolean retorno = false;
		PreparedStatement statement = null;

		try {

			// Pages of at most 500 ids keep each IN list bounded; 1200 ids run as 500, 500 and
			// 200.
			for (List<String> idsPagina : Iterables.partition(listaIds, 500)) {

				// Fecha o statement da página anterior antes de preparar o próximo
				closeStatement(statement);
				// Cleared so that if the next prepare fails, finally does not close the previous
				// page's statement again.
				statement = null;

				// Builds one placeholder per id, such as "?,?,?" for three ids, filled in order
				// below.
				final String parameter = StringUtils.repeat("?", ",", idsPagina.size());

				logger.info(getSQLUpdateSynchronized(parameter));

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(
					getSQLUpdateSynchronized(parameter));

				for (int i = 0; i < idsPagina.size(); i++) {
					statement.setString(i + 1, idsPagina.get(i));
				}

				// True if any page changed at least one row; a failure on a later page throws
				// after earlier pages have already run.
				retorno |= statement.executeUpdate() > 0;

			}

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao tentar atualizar a tabela de sincronização no banco de dados.", e);
		}
		finally {
			closeStatement(statement);
		}

		return retorno;
	}

	/**
	 * Faz a exclusão de determinado registro da tabela de sincronização
	 * 
	 * @param id
	 */
	public boolean delete(String id) {

		boolean retorno = false;

		PreparedStatement statement = null;
		try {

			logger.info(getSQLDelete());
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLDelete());
			statement.setString(1, id);

			// True only when a row with that ID was removed.
			retorno = statement.executeUpdate() > 0;
		}
		catch (SQLException e) {
			throw new RuntimeException(
				"Erro ao tentar deletar um registro da tabela de sincronização no banco de dados.", e);
		}
		finally {
			closeStatement(statement);
		}

		return retorno;
	}

	/**
	 * Inclui o registro de liberação de sincronização no banco de dados.
	 */
	public void liberaSincronizacaoResulthBoss(String token) {

		PreparedStatement statement = null;

		try {

			// Valida se o token de acesso é correto
			if (getToken().equals(token)) {

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(
					getSQLLiberaSincronizacao());
				statement.execute();

				logger.debug("Sincronização liberada.");

			}
			else {
				throw
					new TokenAutenticacaoException("Sincronização não liberada, token não compativel.");
			}

		}
		catch (TokenAutenticacaoException e) {
			throw e;
		}
		catch (SQLException e) {
			throw new TokenAutenticacaoException("Erro ao inserir registro de liberação na tabela paradiv.", e);
		}
		catch (Exception e) {
			throw new TokenAutenticacaoException("Erro ao liberar a sincronização.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	/**
	 * Sets the cache-clear flag to 1 without the token check used by the release method.
	 */
	public void liberaLimpaCacheResulthBoss() {

		PreparedStatement statement = null;

		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLLiberaLimpaCache());
			statement.execute();

			logger.debug("Limpa Cache liberada.");

		}
		catch (TokenAutenticacaoException e) {
			throw e;
		}
		catch (SQLException e) {
			throw new TokenAutenticacaoException("Erro ao inserir registro de limpa cache na tabela paradiv.", e);
		}
		catch (Exception e) {
			throw new TokenAutenticacaoException("Erro ao liberar a limpeza de cache.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	/**
	 * Verifica se existe um registro de liberação da sincronização no banco de
	 * dados.
	 */
	public boolean existeLiberacaoResulthBoss() {

		PreparedStatement statement = null;

		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLVerificaLiberacao());
			final ResultSet rs = statement.executeQuery();

			// getInt returns 0 for SQL NULL, so a missing row, a null value or any value other
			// than 1 all give false.
			if (rs.next() &&
				!FuncoesUtil.empty(rs.getInt("CAMPOINTEGER")) &&
				rs.getInt("CAMPOINTEGER") == 1) {

				return true;
			}

			return false;

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao verificar registro de liberação na tabela paradiv.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	public boolean verificaLimpaCache() {

		PreparedStatement statement = null;

		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLVerificaLimpaCache());
			final ResultSet rs = statement.executeQuery();

			if (rs.next() &&
				!FuncoesUtil.empty(rs.getInt("CAMPOINTEGER")) &&
				rs.getInt("CAMPOINTEGER") == 1) {

				return true;
			}

			return false;

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao verificar registro de limpa cache na tabela paradiv.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	/**
	 * Atualiza o registro de liberação da sincronização.
	 */
	public void desabilitaLiberacaoResulthBoss() {

		PreparedStatement statement = null;

		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(
				getSQLDesabilitaLiberacao());
			// Sets the flag to 0; changes nothing if the PARADIV row is absent.
			statement.executeUpdate();

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao desabilitar liberação na paradiv.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	public void desabilitaLimpaCache() {
		PreparedStatement statement = null;

		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLDesabilitaLimpaCache());
			statement.executeUpdate();

			logger.debug("Limpa cache desabilitado.");

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao desabilitar limpeza de cache na paradiv.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	/**
	 * Procura por registros de exclusão para registros ativos, ou seja,
	 * recriados em outro momento com a mesma chave e desabilita a exclusão
	 * anterior afim de sincronizar apenas o registro ativo no GestorR-Boss
	 */
	public void desmarcaExclusoesDeRecriados() {

		PreparedStatement statement = null;

		try {

			// Marks a pending delete as sent when any row with a higher ID shares its ChaveERP.
			// For example, delete ID 10 followed by insert ID 12 on the same key leaves only ID 12
			// to send.
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(
				"update SincronizacaoBoss sb1\t\n" +
				"set Sincronizado = 1\t\t\t\n" +
				"where Tipo = 'D'\t\t\t\t\n" +
				"and   Sincronizado = 0\t\t\t\n" +
				"and exists (\t\t\t\t\t\n" +
				"    select sb2.id\t\t\t\t\t\t\n" +
				"    from SincronizacaoBoss sb2\t\t\t\n" +
				"    where sb2.ChaveERP = sb1.ChaveERP\t\n" +
				"    and   sb2.ID       > sb1.id\t\t\n" +
				")\t\n");
			statement.executeUpdate();

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao desmarcar os recriados.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	@Override
	public SincronizacaoBoss fillObject(ResultSet result) throws SQLException {

		SincronizacaoBoss entity = new SincronizacaoBoss();

		// ID is read as int and widened to long.
		entity.setId((long) result.getInt("ID"));
		entity.setEntidade(Entidade.stringToEnum(result.getString("ENTIDADE")));
		// Forced to false because the queries feeding this method select only SINCRONIZADO = 0.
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
	 * Binds nothing; getSQLFind has no placeholders.
	 */
	@Override
	public void fillParameterPrimaryKey(PreparedStatement statement, SincronizacaoBoss filter)
			throws SQLException {

	}

	/**
	 * Retorna o nome da queue a partir do nome da empresa
	 */
	public String getQueue() {

		PreparedStatement statement = null;
		try {

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLQueue());
			final ResultSet result = statement.executeQuery();

			// No EMPRESA row gives a null queue name.
			if (!result.next()) {
				return null;
			}

			// NFD splits accented letters into a base letter plus a combining mark; the later
			// non-ASCII removal drops the marks. "São José & Filho_2" becomes "SaoJoseFilho2"
			// after removing '&', spaces, marks and underscores.
			String temp = Normalizer.normalize(result.getString("EMPRESA").trim(), Normalizer.Form.NFD);
			temp = temp.replace("&", ""); // Obtendo queue a partir
											// do nome
			temp = temp.replace(" ", "");
			return temp.replaceAll("[^\\p{ASCII}]", "").replaceAll("_", "");

		}
		catch (SQLException e) {
			throw new RuntimeException("Erro ao tentar recuperar queue da empresa.", e);
		}
		finally {
			closeStatement(statement);
		}
	}

	/**
	 * Retorna o token de sincronização
	 */
	public String getToken() {

		PreparedStatement statement = null;

		try {
			statement = ConnectionFactory.getInstance().prepareStatement(getSQLToken());
			final ResultSet result = statement.executeQuery();

			// FIRST 1 reads a single row; no row returns null.
			return result.next() ? result.getString("TOKENEMPRESA") : null;

		}
		catch (SQLException | RuntimeException e) {
			// Any failure, checked or not, reaches callers as a TokenAutenticacaoException.
			throw new TokenAutenticacaoException("Erro ao tentar recuperar token da empresa.", e);
		}
		finally {
			closeStatement(statement);
		}

	}

	public void resetSincronizacao() throws Exception {

		PreparedStatement statement = null;

		// Runs the three reset statements in order 0, 1, 2; a failure stops the rest and surfaces
		// as a checked Exception.
		for (int i = 0; i < 3; i++) {

			try {

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLResetSynchronized(i));
				statement.executeUpdate();

			}
			catch (SQLException | RuntimeException e) {
				throw new Exception("Erro ao limpar sincronizacao.", e);
			}
			finally {
				closeStatement(statement);
			}
		}

		// The base-data flag is cleared only after all three deletes succeed.
		PropertyService.instance().sincro().setSincronizouDadosBase(false);
	}

	/**
	 * Método que retorna o token de autenticação com o GestorR-Boss...
	 */
	public String getTokenRequerido() {

		final String token = getToken();

		// Se não houver token.. não posso sincronizar...
		// gera uma exception...
		if (token == null) {
			// Turns a missing token into an exception, so callers always get a non-null token.
			throw new TokenAutenticacaoException("Token não encontrado.");
		}

		return token;
	}

	public List<SincronizacaoBoss> all(Entidade entidade) {

		// A null entity falls back to all(), which uses getSQLAll and returns every pending row.
		if (entidade != null) {

			logger.debug("Entrando no Método: all(Entidade entidade)");
			final List<SincronizacaoBoss> list = new ArrayList<>();
			PreparedStatement statement = null;

			try {

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(
					getSQLFindByEntidade(entidade));

				final ResultSet result = statement.executeQuery();
				while (result.next()) {
					final SincronizacaoBoss entity = fillObject(result);
					list.add(entity);
				}

				logger.debug(list.toString());
				logger.debug("Saindo do Método: all(Entidade entidade)");
				return list;

			}
			catch (SQLException e) {
				logger.error("Erro no método: all(Entidade entidade)", e);
				throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", e);
			}
			finally {
				closeStatement(statement);
			}
		}
		else {

			return all();
		}
	}

	/**
	 * Retorna a SQL responsável pela verificação de liberação da sincronização.
	 */
	public String getSQLVerificaLiberacao() {
		// Selects the flag value that existeLiberacaoResulthBoss tests for 1.
		return "SELECT CAMPOINTEGER FROM PARADIV"
			+ "  WHERE ID_DESCRICAO = '" + FLAG_LIBERACAO + "'";
	}

	public String getSQLDesabilitaLiberacao() {
		return "UPDATE PARADIV SET CAMPOINTEGER = 0 WHERE ID_DESCRICAO = '" + FLAG_LIBERACAO + "'";
	}

	public String getSQLLiberaSincronizacao() {
		// UPDATE OR INSERT is Firebird's upsert; it writes CAMPOINTEGER 1 with TIPO 'I' whether or
		// not the flag row exists.
		return "UPDATE OR INSERT INTO PARADIV(ID_DESCRICAO, TIPO, CAMPOINTEGER)"
			+ " VALUES('" + FLAG_LIBERACAO + "', 'I', 1)";
	}

	public String getSQLVerificaLimpaCache() {
		return "SELECT CAMPOINTEGER FROM PARADIV"
			+ " WHERE ID_DESCRICAO = '" + FLAG_LIMPACACHE + "'";
	}

	public String getSQLDesabilitaLimpaCache() {
		return "UPDATE PARADIV SET CAMPOINTEGER = 0 WHERE ID_DESCRICAO = '" + FLAG_LIMPACACHE + "'";
	}

	public String getSQLLiberaLimpaCache() {
		return "UPDATE OR INSERT INTO PARADIV(ID_DESCRICAO, TIPO, CAMPOINTEGER)"
			+ " VALUES('" + FLAG_LIMPACACHE + "', 'I', 1)";
	}

	@Override
	public String getSQLFind() {
		// Pending rows only, newest ID first; getSQLAll returns this same query.
		return "SELECT *"
			+ "                      FROM SINCRONIZACAOBOSS     "
			+ "WHERE SINCRONIZADO = 0      "
			+ "ORDER BY ID DESC";
	}

	public String getSQLFindByEntidade(Entidade entidade) {

		// entidade.name() is compared to the ENTIDADE column, so stored values must match the enum
		// constant names.
		return "SELECT *"
			+ "                                      FROM SINCRONIZACAOBOSS "
			+ "                    WHERE ENTIDADE = '" + entidade.name() + "'"
			+ "      AND SINCRONIZADO = 0 "
			+ "                     ORDER BY ID DESC";
	}

	/**
	 * Retorna a SQL responsável por recuperar token do GestorR-Boss
	 */
	private String getSQLToken() {
		return "SELECT FIRST 1 TOKENEMPRESA FROM LIBERARESULTHGESTOR";
	}

	/**
	 * Retorna a SQL responsável por recuperar o nome da empresa, usado como
	 * queue
	 */
	private String getSQLQueue() {
		return "SELECT EMPRESA FROM EMPRESA";
	}

	@Override
	public String getSQLAll() {
		return getSQLFind();
	}

	/**
	 * Retorna a SQL responsável por deletar um registro da tabela de
	 * sincronização
	 */
	public String getSQLDelete() {
		return "DELETE FROM SINCRONIZACAOBOSS WHERE ID = ?";
	}

	/**
	 * Retorna a SQL responsável por limpar os registros da tabela de
	 * sincronização
	 */
	public String getSQLCleanTable() {
		// Keeps the pending rows and the 100 synchronized, non-PEDIDOC rows with the latest
		// VERSIONERP; every other synchronized row is deleted.
		return "DELETE FROM SINCRONIZACAOBOSS WHERE SINCRONIZADO = 1 "
			+ "AND ID NOT IN "
			//SELECT OS 100 ÚLTIMOS REGISTROS ENVIADOS
			+ " (SELECT FIRST 100 ID FROM SINCRONIZACAOBOSS "
			+ "     WHERE SINCRONIZACAOBOSS.SINCRONIZADO = 1 "
			+ "        AND SINCRONIZACAOBOSS.ENTIDADE <> 'PEDIDOC' "
			+ "  ORDER BY SINCRONIZACAOBOSS.VERSIONERP DESC) " + " ";
	}

	/**
	 * Retorna a SQL responsável por atualizar os registros como sincronizados
	 */
	public String getSQLUpdateSynchronized(String ids) {
		// ids is the placeholder list, so "?,?" gives IN (?,?).
		return "UPDATE SINCRONIZACAOBOSS SET "
			+ "SINCRONIZACAOBOSS.SINCRONIZADO = 1 "
			+ "WHERE SINCRONIZACAOBOSS.ID IN (" + ids + ") "
			+ "                              ";
	}

	/**
	 * Limpa toda a tabela de sincronização local e os parametros globais para
	 * que a sincronização seja feita novamente a partir do inicio
	 * 
	 * @param num
	 */
	public String getSQLResetSynchronized(int num) {

		// Cases 0 to 2 match the loop in resetSincronizacao; any other value returns an empty
		// string.
		switch (num) {

			case 0: // Sincronização
				return "DELETE FROM SINCRONIZACAOBOSS;";
			case 1: // Scripts
				// LIKE '%BOSS%' matches any script whose text contains BOSS.
				return "DELETE FROM SCRIPTS WHERE SCRIPT LIKE '%BOSS%';";
			case 2: // Parâmetros
				// Removes every PARADIV row whose key contains GESTOR, including the release flag
				// key.
				return "DELETE FROM PARADIV WHERE ID_DESCRICAO LIKE '%GESTOR%';";
			default:
				return "";
		}

	}
}
