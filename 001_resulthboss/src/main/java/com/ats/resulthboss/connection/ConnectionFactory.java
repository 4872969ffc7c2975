/*
 * Hands out one Firebird JDBC connection per thread from a lazily created singleton, and supplies
 * the authorization token the program uses. getConnection builds the URL with preparaCaminhoBanco
 * and opens it through criaConexao, retrying while the local server is unreachable. It then caches
 * the connection in a ThreadLocal and records a weak reference in a shared list.
 * fechaOutrasConexoesDesteAplicativo later walks that list to close other threads' connections.
 * The DAOs call getConnection for each query, so all DAO calls on one thread share one auto-commit
 * connection. getTokenAuth reads the stored token through AutorizacaoDao and, when it is missing,
 * fetches and stores a new one.
 */
package com.ats.resulthboss.connection;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.dao.AutorizacaoDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.exception.ConexaoBancoException;
import com.ats.resulthboss.exception.TokenAutenticacaoException;
import com.ats.resulthboss.model.entity.Autorizacao;
import com.ats.resulthboss.util.FuncoesUtil;
import com.ats.resulthboss.ws.AutorizacaoWS;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConnectionFactory {

    private static Logger logger = Logger.getLogger(ConnectionFactory.class);

    private static String nomeAplicacao = "Resulth Boss Sincronizador";

    private final PropertyService property;
    private boolean sincronizando;
    private static ConnectionFactory instance;

    /**
     * Per-thread cache so each thread reuses its own connection; null means this thread has not
     * connected yet or reconnect has just dropped it.
     */
    private final ThreadLocal<Connection> connectionLocal = new ThreadLocal<>();
    /**
     * Weak references to every connection handed out, so abandoned connections can still be
     * garbage collected while fechaOutrasConexoesDesteAplicativo can reach live ones; access is
     * guarded by synchronizing on the list itself.
     */
    private final List<WeakReference<Connection>> conections = new ArrayList<>();

    private ConnectionFactory() {
        this.property = PropertyService.instance();
    }

    /**
     * Synchronized so two threads calling this first at the same time cannot build two instances,
     * each with its own connection cache.
     */
    public static synchronized ConnectionFactory getInstance() {
        if (instance == null) {
            instance = new ConnectionFactory();
        }
        return instance;
    }

    public Connection getConnection() {
        logger.debug("Entrando no Método: getConnection()");
        Connection connection = connectionLocal.get();
        // The first call on a thread opens a connection with retries and registers it; later calls
        // return the cached one without checking whether it has been closed.
        if (connection == null) {
            connection = criaConexaoComRetry(this.property.banco().getUrl(), this.property.banco().getLogin(), this.property.banco().getSenha());
            connectionLocal.set(connection);
            synchronized (conections) {
                conections.add(new WeakReference<>(connection));
            }
        }
        logger.debug("Saindo do Método: getConnection()");
        return connection;
    }

    /**
     * Testa a conexão com o banco de dados.
     *
     * @param url A URL (caminho) do banco.
     * @param login O login do usuário no banco.
     * @param senha A senha do banco.
     */
    public void testaConexao(final String url, final String login, final String senha) {
        // Uses the given settings instead of the configured ones, with no retry and no caching,
        // and closes the connection at once; a failure surfaces as ConexaoBancoException from
        // criaConexao.
        Connection conexao = criaConexao(url, login, senha);
        fechaConexao(conexao);
    }

    private Connection criaConexaoComRetry(final String url, final String login, final String senha) {
        // Only the failure to reach the server on localhost is retried, and any other error is
        // rethrown at once. Starting from 7, the loop makes at most 8 attempts and sleeps 7
        // seconds between them, so it gives up after about 49 seconds of waiting.
        int tentativasRestantes = 7;
        while (true) {
            try {
                return criaConexao(url, login, senha);
            } catch (final ConexaoBancoException e) {
                if (e.getMessage().contains("Unable to complete network request to host \"localhost\"")) {
                    if (tentativasRestantes <= 0) {
                        logger.error("Esgotadas as tentativas de conexão.");
                        throw e;
                    }
                    logger.warn("Falhou em encontrar o servidor de banco de dados. Será tentada a reconexão.", e);
                    tentativasRestantes--;
                    try {
                        Thread.sleep(7_000L); // 7 segundos de intervalo
                    } catch (final InterruptedException e1) {
                        logger.warn("Falha durante o delay.", e1);
                    }
                    logger.info(MessageFormat.format("Tentando novamente conectar ao banco. {0} tentativa(s) restante(s).", tentativasRestantes));
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Cria a conexão com o banco.
     *
     * @param url A URL (caminho) do banco.
     * @param login O login do usuário no banco.
     * @param senha A senha do banco.
     * @return A conexão.
     */
    private Connection criaConexao(final String url, final String login, final String senha) {

        // Declared outside the try so the error message shows the prepared URL once preparation
        // has succeeded; an empty path throws from preparaCaminhoBanco without being caught here,
        // since that exception is not an SQLException.
        String urlBanco = url;

        try {
            urlBanco = preparaCaminhoBanco(urlBanco);
            // Loads the Firebird driver class by name so DriverManager can find it; a missing
            // driver becomes ConexaoBancoException, like any other connection failure.
            Class.forName("org.firebirdsql.jdbc.FBDriver");

            Connection conexao = DriverManager.getConnection(urlBanco, login, senha);
            // Auto-commit is forced on, so each statement the DAOs run is committed on its own.
            conexao.setAutoCommit(true);
            return conexao;

        } catch (final SQLException | ClassNotFoundException e) {
            throw new ConexaoBancoException(MessageFormat.format("Erro ao tentar conectar no banco de dados Firebird em {0}:\n{1}", urlBanco, e.getLocalizedMessage()), e);
        }
    }

    /**
     * Reconecta o banco.
     *
     * O banco já deve ter sido conectado.
     */
    public void reconnect() {
        // Only the calling thread's connection is replaced, and nothing happens if this thread
        // never connected.
        Connection connection = this.connectionLocal.get();
        if (connection == null) {
            logger.debug("Já está desconectado.");
            return;
        }
        logger.debug("Reconectando...");
        this.fechaConexao(connection);
        // Clearing the slot is what makes getConnection open a new connection; the new one is
        // registered in the shared list, while the stale reference stays there until
        // fechaOutrasConexoesDesteAplicativo resets the list.
        this.connectionLocal.set(null);
        this.getConnection(); // cria uma novamente
    }

    /**
     * Fecha conexão.
     *
     * @param connection Conexão a ser fechada.
     */
    private void fechaConexao(final Connection connection) {
        if (connection == null) {
            logger.debug("Já está desconectado.");
            return;
        }
        // Close failures are only logged, so testaConexao, reconnect and the bulk close carry on
        // as if the close had succeeded.
        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (final SQLException e) {
            logger.error("Problema ao fechar a conexão.");
        }
    }

    /**
     * Fecha as outras conexões deste aplicativo, menos esta.
     */
    public void fechaOutrasConexoesDesteAplicativo() {
        logger.info("Tentando fechar as outras conexões deste aplicativo.");
        // Compared by identity below; when this thread has no connection the value is null, and
        // every registered connection is closed.
        Connection estaConexao = this.connectionLocal.get();

        synchronized (this.conections) {
            for (final WeakReference<Connection> ref : this.conections) {
                // A cleared reference yields null, which fechaConexao simply ignores.
                Connection outraConexao = ref == null ? null : ref.get();

                if (outraConexao != estaConexao) { // fecha todas menos esta
                    fechaConexao(outraConexao);
                }
            }
            // The list is rebuilt to hold only this thread's connection; other threads keep their
            // closed connection in their own ThreadLocal slot until they call reconnect.
            this.conections.clear();
            this.conections.add(new WeakReference<>(estaConexao));
        }
    }

    public String getTokenAuth() {
        logger.debug("Entrando no Método: getTokenAuth()");
        final AutorizacaoDao autDao = new AutorizacaoDao();
        // find yields a null token when the column is null or shorter than 10 characters, which
        // sends the code down the refresh path.
        final Autorizacao autorizacao = autDao.find();

        String tokenAuth = autorizacao == null ? null : autorizacao.getToken();
        // Both branches yield the Base64 form: AutorizacaoDao.update wrote the stored column
        // Base64-encoded, and a newly fetched token is encoded the same way before it is returned.
        if (tokenAuth == null || tokenAuth == "") {
            logger.debug("Problema na recuperação do token, recuperando novo token de autorização.");
            final String tokenRequerido = new SincronizacaBossDao().getTokenRequerido();
            final Autorizacao novaAutorizacao = new AutorizacaoWS().findRegister(tokenRequerido);
            tokenAuth = novaAutorizacao == null ? null : novaAutorizacao.getToken();
            // Returning null here makes getTokenAuthRequerido throw TokenAutenticacaoException.
            if (StringUtils.isEmpty(tokenAuth)) {
                logger.error("Token não recuperado.");
                return null;
            }
            // update encodes the raw token before writing it, so the next call reads back exactly
            // the value this call returns.
            autDao.update(new Autorizacao(tokenAuth));
            try {
                logger.debug("Novo token recuperado com sucesso.");
                return Base64.getEncoder().encodeToString(tokenAuth.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new TokenAutenticacaoException("Erro no encoding do novo token.", e);
            }

        } else {
            logger.debug("Token recuperado com sucesso.");
        }
        return tokenAuth;
    }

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

    public void setSincronizando(final boolean sincronizando) {
        this.sincronizando = sincronizando;
    }

    public String getNomeAplicacao() {
        return nomeAplicacao;
    }

    private String preparaCaminhoBanco(final String caminhoBanco) {
        String parametrosExtras = "?encoding=ISO8859_1";

        if (FuncoesUtil.empty(caminhoBanco)) {
            throw new ConexaoBancoException("O caminho do banco de dados não foi informado.");
        }

        // Only the parameter is appended, after "&" when the URL already has parameters.
        if (caminhoBanco.startsWith("jdbc:")) {
            return caminhoBanco + (caminhoBanco.contains("?") ? parametrosExtras.replace('?', '&') : parametrosExtras);
        }

        // jdbc:firebirdsql://Host[:Port][/[Path/]Database]
        if (caminhoBanco.matches("^[A-Za-z]:.*")) { // se for caminho local de uma unidade (C:, D:, Z:, etc.)
            return "jdbc:firebirdsql://localhost/" + caminhoBanco + parametrosExtras;
        }

        // Any other value is prefixed unchanged, so "srv/3050:/dados/EMP.FDB" becomes
        // "jdbc:firebirdsql:srv/3050:/dados/EMP.FDB?encoding=ISO8859_1".
        return "jdbc:firebirdsql:" + caminhoBanco + parametrosExtras;
    }
}
