/*
 * Gives each thread its own Firebird JDBC connection, opened lazily from the database settings in
 * PropertyService and cached in a ThreadLocal. A shared list of weak references lets one thread
 * close the connections of other threads. Opening retries only on the "unable to reach localhost"
 * network error. A "no transaction for request" error marks the connection as unstable: it is
 * discarded, and recuperaConexaoSeNecessario also reopens it. The class also resolves the
 * authentication token, reading it from the database and falling back to the web service when the
 * stored token is empty. A thread's connection stays open until fechaConexaoAtual or reconnect
 * closes it.
 */
package com.ats.resulthboss.connection;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.dao.AutorizacaoDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.exception.ConexaoBancoException;
import com.ats.resulthboss.exception.TokenAutenticacaoException;
import com.ats.resulthboss.model.entity.Autorizacao;
import com.ats.resulthboss.util.DbUtil;
import com.ats.resulthboss.util.FuncoesUtil;
import com.ats.resulthboss.ws.AutorizacaoWS;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.firebirdsql.jdbc.FBSQLException;

/**
 * Classe com métodos que facilitam a utilização de uma fábrica de conexões.
 */
public class ConnectionFactory {

	private static Logger logger = Logger.getLogger(ConnectionFactory.class);

	private static final String MSG_DESCARTANDO_CONEXAO = "A conexão ao banco do Resulth aparenta estar com problemas; descartando a conexão corrente para não entrar em loop infinito.";
	private static final String MSG_CONEXAO_BANCO_INSTAVEL = "A conexão ao banco do Resulth está apresentando instabilidade.";

	private static String nomeAplicacao = "Resulth Boss Sincronizador";
	private static ConnectionFactory instance;

	private final PropertyService property;

	/**
	 * Only stored and returned here; nothing in this class branches on it.
	 */
	private boolean sincronizando;

	/**
	 * One connection per thread, kept until fechaConexaoAtual or reconnect replaces or clears it.
	 */
	private final ThreadLocal<Connection> connectionLocal = new ThreadLocal<>();
	/**
	 * Weak references let connections that no ThreadLocal holds any more be collected; such
	 * entries then read as null. Access synchronizes on the list itself. The list grows by one
	 * entry per new connection until fechaOutrasConexoesDesteAplicativo resets it.
	 */
	private final List<WeakReference<Connection>> conections = new ArrayList<>();

	private ConnectionFactory() {
		this.property = PropertyService.instance();
	}

	/**
	 * Retorna uma instancia unica dessa classe
	 * 
	 * @return {@link ConnectionFactory}
	 */
	public static synchronized ConnectionFactory getInstance() {
		if (instance == null) {
			instance = new ConnectionFactory();
		}
		return instance;
	}

	/**
	 * Metodo gerenciado para retornar uma connection com o banco deacordo a string de conexão informada.
	 * 
	 * @return Connection
	 */
	public Connection getConnection() {
		logger.debug("Entrando no Método: getConnection()");
		Connection connection = connectionLocal.get();
		if (connection == null) {
			// Settings are read only when a connection is opened, so changing them through
			// PropertyService affects the next connection, not the cached one.
			connection = criaConexaoComRetry(property.banco().getUrl(), property.banco().getLogin(), property.banco().getSenha());
			connectionLocal.set(connection);
			synchronized (conections) {
				conections.add(new WeakReference<>(connection));
			}
		}
		logger.debug("Saindo do Método: getConnection()");
		return connection;
	}

	/**
	 * Prepara um {@link PreparedStatement} com a {@link Connection} {@link #getConnection()} e controla possíveis erros usando logs.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Opened outside the try, so connection failures propagate as ConexaoBancoException
		// without the discard logic below.
		Connection conn = getConnection();
		try {
			return conn.prepareStatement(sql);
		} catch (FBSQLException e) {
			// Only the unstable-connection message drops the cached connection, so this thread's
			// next getConnection opens a fresh one. Any other FBSQLException is rethrown and the
			// connection is kept.
			if (isMensagemConexaoInstavel(e)) {
				logger.error(MSG_DESCARTANDO_CONEXAO);
				fechaConexaoAtual();
				logger.warn("Conexão ao banco foi descartada com sucesso.");
				throw new ConexaoBancoException(MSG_CONEXAO_BANCO_INSTAVEL, e);
			}
			throw e;
		}
	}

	public void recuperaConexaoSeNecessario() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// RDB$DATABASE is Firebird's single-row system table, so this is a cheap liveness
			// probe.
			ps = getConnection().prepareStatement("select 1 from RDB$DATABASE");
			rs = ps.executeQuery();
			rs.next();
		} catch (FBSQLException e) {
			if (isMensagemConexaoInstavel(e)) {
				logger.error(MSG_DESCARTANDO_CONEXAO);
				fechaConexaoAtual();
				logger.warn("Conexão ao banco foi descartada com sucesso.");
				logger.info("Tentando conectar novamente.");
				// Reopens right away so the thread leaves with a working connection instead of
				// failing on its next statement.
				getConnection();
				logger.info("Recuperada a conexão ao banco.");
			} else {
				throw new ConexaoBancoException(MSG_CONEXAO_BANCO_INSTAVEL, e);
			}
		} catch (SQLException e) {
			throw new ConexaoBancoException(MSG_CONEXAO_BANCO_INSTAVEL, e);
		} finally {
			// Runs after the reconnect too; rs and ps still belong to the discarded connection.
			DbUtil.fecha(rs, ps);
		}
	}

	private boolean isMensagemConexaoInstavel(FBSQLException e) {
		// The message text is the only test; any other wording counts as a stable connection.
		return e.getMessage().contains("no transaction for request");
	}

	/**
	 * Metodo para fechar a conexão da thread corrente
	 */
	public void fechaConexaoAtual() {
		// Uses getConnection, so a thread with no connection first opens one and then closes it.
		// Its weak reference stays in conections.
		Connection conn = getConnection();
		fechaConexao(conn);
		connectionLocal.remove();
	}

	/**
	 * Opens a connection from the given values without retry and closes it at once. A failure
	 * surfaces as ConexaoBancoException, and neither connectionLocal nor conections is touched.
	 */
	public void testaConexao(String url, String login, String senha) {
		Connection conexao = criaConexao(url, login, senha);
		fechaConexao(conexao);
	}

	/**
	 * Método responsavel por estabelecer uma conexão com o banco de dados Firebird, tentando novamente quando o servidor não é encontrado.
	 */
	private Connection criaConexaoComRetry(String url, String login, String senha) {
		// Counts retries, not attempts. Trace: the first failure leaves 7 and decrements to 6, and
		// so on; the failure seen at 0 is rethrown. That makes at most 8 attempts with 7 waits of
		// 7 s, about 49 s in total.
		int tentativasRestantes = 7;
		while (true) {
			try {
				return criaConexao(url, login, senha);
			} catch (ConexaoBancoException e) {
				// TODO: se possível, identificar melhor este erro.
				if (e.getMessage().contains("Unable to complete network request to host \"localhost\"")) {
					if (tentativasRestantes <= 0) {
						logger.error("Esgotadas as tentativas de conexão.");
						throw e;
					}
					logger.warn("Falhou em encontrar o servidor de banco de dados. Será tentada a reconexão.", e);
					tentativasRestantes--;
					try {
						// An interrupt only ends this wait early; the loop still goes on to the
						// next attempt.
						Thread.sleep(7_000);
					} catch (InterruptedException e2) {
						logger.warn("Falha durante o delay.", e2);
					}
					logger.info(MessageFormat.format("Tentando novamente conectar ao banco. {0} tentativa(s) restante(s).", tentativasRestantes));
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Método responsavel por estabelecer uma conexão com o banco de dados Firebird.
	 */
	private Connection criaConexao(String url, String login, String senha) {
		try {
			url = preparaCaminhoBanco(url);
			// Loads the Firebird driver class so that DriverManager can resolve the
			// jdbc:firebirdsql URL.
			Class.forName("org.firebirdsql.jdbc.FBDriver");
			Connection conexao = DriverManager.getConnection(url, login, senha);
			// Each statement commits on its own; this class opens no explicit transactions.
			conexao.setAutoCommit(true);
			return conexao;
		} catch (SQLException | ClassNotFoundException e) {
			throw new ConexaoBancoException(MessageFormat.format("Erro ao tentar conectar no banco de dados Firebird em {0}:\n{1}", url, e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Reconecta no banco.
	 */
	public void reconnect() {
		// Does nothing on a thread without a connection, so unlike fechaConexaoAtual it never
		// opens one just to close it.
		Connection connection = connectionLocal.get();
		if (connection == null) {
			logger.debug("Já está desconectado.");
		} else {
			logger.debug("Reconectando...");
			fechaConexao(connection);
			connectionLocal.set(null);
			// Opens the replacement connection and registers it in conections.
			getConnection();
		}
	}

	private void fechaConexao(Connection conexao) {
		if (conexao == null) {
			logger.debug("Já está desconectado.");
		} else {
			try {
				// Skips connections that are already closed. Close errors are only logged, so
				// callers carry on.
				if (!conexao.isClosed()) {
					conexao.close();
				}
			} catch (SQLException e) {
				logger.error("Problema ao fechar a conexão.", e);
			}
		}
	}

	/**
	 * Other threads keep the closed objects in their ThreadLocal until they call fechaConexaoAtual
	 * or reconnect.
	 */
	public void fechaOutrasConexoesDesteAplicativo() {
		logger.info("Tentando fechar as outras conexões deste aplicativo.");
		Connection estaConexao = connectionLocal.get();
		synchronized (conections) {
			for (WeakReference<Connection> ref : conections) {
				// Collected references yield null, which fechaConexao only logs.
				Connection outraConexao = ref == null ? null : ref.get();
				// Compares by identity, so only the caller's exact connection object is spared.
				if (outraConexao != estaConexao) {
					fechaConexao(outraConexao);
				}
			}
			// Resets tracking to the caller's connection alone; if this thread has none, the list
			// holds one reference to null.
			conections.clear();
			conections.add(new WeakReference<>(estaConexao));
		}
	}

	/**
	 * Metodo para recuperar o tokenAuth da base de dados e setando em memoria
	 * 
	 * @return Token
	 */
	public String getTokenAuth() {
		// A stored token is returned as is. A fetched token is saved raw but returned
		// Base64-encoded from UTF-8. Example: stored "abc" returns "abc", while fetched "abc" is
		// saved as "abc" and returns "YWJj".
		logger.debug("Entrando no Método: getTokenAuth()");
		AutorizacaoDao autDao = new AutorizacaoDao();
		Autorizacao autorizacao = autDao.find();

		String tokenAuth = autorizacao == null ? null : autorizacao.getToken();

		if (StringUtils.isEmpty(tokenAuth)) {

			logger.debug("Problema na recuperação do token, recuperando novo token de autorização.");

			String tokenRequerido = new SincronizacaBossDao().getTokenRequerido();
			autorizacao = new AutorizacaoWS().findRegister(tokenRequerido);
			tokenAuth = autorizacao == null ? null : autorizacao.getToken();

			if (!StringUtils.isEmpty(tokenAuth)) {
				autDao.update(new Autorizacao(tokenAuth));

				try {
					logger.debug("Novo token recuperado com sucesso.");
					return Base64.getEncoder().encodeToString(tokenAuth.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new TokenAutenticacaoException("Erro no encoding do novo token.", e);
				}

			} else {
				logger.error("Token não recuperado.");
				// Callers that need a token use getTokenAuthRequerido, which turns this null into
				// TokenAutenticacaoException.
				return null;
			}

		} else {
			logger.debug("Token recuperado com sucesso.");
			return tokenAuth;
		}
	}

	/**
	 * Recupera o token em formato String
	 * 
	 * @return String Token
	 */

	public String getTokenAuthRequerido() throws TokenAutenticacaoException {
		String token = getTokenAuth();
		if (token == null) {
			throw new TokenAutenticacaoException("Token não encontrado.");
		}
		return token;
	}

	public boolean isSincronizando() {
		return sincronizando;
	}

	public void setSincronizando(boolean sincronizando) {
		this.sincronizando = sincronizando;
	}

	public String getNomeAplicacao() {
		return nomeAplicacao;
	}

	private String preparaCaminhoBanco(String caminhoBanco) {
		final String parametrosExtras = "?encoding=ISO8859_1";

		if (FuncoesUtil.empty(caminhoBanco)) {
			throw new ConexaoBancoException("O caminho do banco de dados não foi informado.");
		} else if (caminhoBanco.startsWith("jdbc:")) {
			// A URL that already has parameters takes the encoding after "&".
			return caminhoBanco + (caminhoBanco.contains("?") ? parametrosExtras.replace('?', '&') : parametrosExtras);
		} else if (caminhoBanco.matches("^[A-Za-z]:.*")) {
			// Se for letra de disco.
			return "jdbc:firebirdsql://localhost/" + caminhoBanco + parametrosExtras;
		} else {
			// Se for ip ou domínio.
			return "jdbc:firebirdsql:" + caminhoBanco + parametrosExtras;
		}
	}

}
