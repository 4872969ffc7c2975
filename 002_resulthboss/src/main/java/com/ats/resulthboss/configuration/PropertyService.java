/*
 * Holds one process-wide set of settings read from the resulthboss.properties file located through
 * FuncoesUtil.getPath. It exposes them through four inner parameter objects: database,
 * synchronization, JMS and web service. Each getter reads the cached Properties under MUTEX and
 * falls back to a fixed default when the key is absent. Each setter rereads the file, changes one
 * key, rewrites the whole file and then reloads the cache, so a write also picks up edits made to
 * the file since the last load. A missing file only logs a warning and yields empty properties, so
 * every getter then returns its default, or null for the database URL.
 */
package com.ats.resulthboss.configuration;

import com.ats.resulthboss.exception.ConfiguracaoException;
import com.ats.resulthboss.util.FuncoesUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyService {

	private static Logger logger = Logger.getLogger(PropertyService.class);

	/**
	 * Every read of properties and every replacement of it synchronizes here, so a reader never
	 * races with gravarProperty swapping in the reloaded set.
	 */
	private static final Object MUTEX = new Object();
	private static PropertyService instance;

	/**
	 * Replaced as a whole and never changed in place; the constructor fills it before any
	 * parameter object can be used.
	 */
	private Properties properties = null;
	private final ParametroBancoDados banco;
	private final ParametroSincronizacao sincro;
	private final ParametroJMS jms;
	private final ParametroWS ws;

	/**
	 * The inner objects hold only a reference to this instance, so creating them before
	 * recarregaConfiguracoes fills properties is harmless.
	 */
	private PropertyService() {
		this.banco = new ParametroBancoDadosImpl();
		this.sincro = new ParametroSincronizacaoImpl();
		this.jms = new ParametroJMSImpl();
		this.ws = new ParametroWSImpl();
		recarregaConfiguracoes();
	}

	/**
	 * Retorna uma instancia unica dessa classe.
	 * 
	 * @return {@link PropertyService}
	 */
	public static synchronized PropertyService instance() {
		// Created lazily on the first call; the constructor reads the file once at that point.
		if (instance == null) {
			instance = new PropertyService();
		}
		return instance;
	}

	public ParametroBancoDados banco() {
		return banco;
	}

	public ParametroSincronizacao sincro() {
		return sincro;
	}

	public ParametroJMS jms() {
		return jms;
	}

	public ParametroWS ws() {
		return ws;
	}

	/**
	 * The default is turned into text and parsed back, so a missing key yields defaultValue, while
	 * a stored value such as "abc" throws NumberFormatException to the caller.
	 */
	private int getIntegerProperty(String key, int defaultValue) {
		return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
	}

	private long getLongProperty(String key, Long defaultValue) {
		return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
	}

	/**
	 * Comparison ignores case, so "TRUE" gives true; any other stored text, for example "yes",
	 * gives false rather than the default.
	 */
	private boolean isProperty(String key, boolean defaultValue) {
		return "true".equals(getProperty(key, String.valueOf(defaultValue)).toLowerCase());
	}

	private String getProperty(String key) {
		return getProperty(key, null);
	}

	private String getProperty(String key, String defaultValue) {
		synchronized (MUTEX) {
			return properties.getProperty(key, defaultValue);
		}
	}

	private void gravarProperty(String key, boolean value) {
		gravarProperty(key, String.valueOf(value));
	}

	/**
	 * Read-modify-write of the file, all under MUTEX, so two concurrent writes cannot drop each
	 * other's keys. Properties.store writes the file in its own format, so hand-written comments
	 * and key order are not kept.
	 */
	private void gravarProperty(String key, String value) {
		if (logger.isDebugEnabled()) {
			logger.debug("Entrando no Método: gravarProperty(" + key + ", String value)");
		}
		synchronized (MUTEX) {
			try {
				Properties props = carregaConfiguracoes();
				props.setProperty(key, value); // <- grava na variavel props
				try (FileOutputStream out = new FileOutputStream(FuncoesUtil.getPath("resulthboss.properties"))) {
					props.store(out, "Parâmetros do Resulth Boss"); // <- grava o arquivo
				}
				// Without this reload, getters would keep serving the old value from the cache.
				recarregaConfiguracoes(); // <- carrega as alterações
			} catch (Exception e) {
				throw new ConfiguracaoException("Erro ao tentar gravar no arquivo de configuração.", e);
			}
		}
		logger.debug("Saindo do Método: gravarPropertiesResulthBoss(String key, String value)");
	}

	private void recarregaConfiguracoes() {
		synchronized (MUTEX) {
			properties = carregaConfiguracoes();
		}
	}

	/**
	 * Builds a new Properties on every call and leaves caching to the caller. Only
	 * FileNotFoundException is treated as "use defaults"; any other read error aborts.
	 */
	private Properties carregaConfiguracoes() {
		logger.trace("Entrando no Método: getPropertiesResulthBoss()");
		Properties props = new Properties();
		try {
			try (FileInputStream file = new FileInputStream(FuncoesUtil.getPath("resulthboss.properties"))) {
				props.load(file);
			}
		} catch (FileNotFoundException e) {
			logger.warn("O arquivo de configuração não foi encontrado. Será utilizada a configuração padrão.", e);
		} catch (Exception e) {
			throw new ConfiguracaoException("Erro ao tentar ler o arquivo de configuração.", e);
		}
		logger.trace("Saindo do Método: getPropertiesResulthBoss()");
		return props;
	}

	private class ParametroBancoDadosImpl implements ParametroBancoDados {
		private static final String CHAVE_URL = "resulthboss.database.caminho";
		private static final String CHAVE_LOGIN = "resulthboss.database.login";
		private static final String CHAVE_SENHA = "resulthboss.database.senha";

		@Override
		public String getUrl() {
			// No default here, so this returns null until the key is written.
			return PropertyService.this.getProperty(CHAVE_URL);
		}

		@Override
		public void setUrl(String url) {
			PropertyService.this.gravarProperty(CHAVE_URL, url);
		}

		@Override
		public String getLogin() {
			return PropertyService.this.getProperty(CHAVE_LOGIN, "SYSDBA");
		}

		@Override
		public void setLogin(String login) {
			PropertyService.this.gravarProperty(CHAVE_LOGIN, login);
		}

		@Override
		public String getSenha() {
			return PropertyService.this.getProperty(CHAVE_SENHA, "masterkey");
		}

		@Override
		public void setSenha(String senha) {
			PropertyService.this.gravarProperty(CHAVE_SENHA, senha);
		}
	}

	private class ParametroSincronizacaoImpl implements ParametroSincronizacao {
		private static final String CHAVE_SINCRONIZOU = "resulthboss.dadosbase.sincronizou";

		@Override
		public int getIntervalo() {
			return PropertyService.this.getIntegerProperty("resulthboss.intervalo", 15);
		}

		@Override
		public boolean isExibeAlerta() {
			return PropertyService.this.isProperty("resulthboss.exibealerta", true);
		}

		@Override
		public boolean isIniciaComWindows() {
			return PropertyService.this.isProperty("resulthboss.iniciacomwindows", true);
		}

		@Override
		public boolean isSincronizouDadosBase() {
			return PropertyService.this.isProperty(CHAVE_SINCRONIZOU, false);
		}

		@Override
		public void setSincronizouDadosBase(boolean sincronizou) {
			// Persisting the flag rewrites the whole file through gravarProperty.
			PropertyService.this.gravarProperty(CHAVE_SINCRONIZOU, sincronizou);
		}
	}

	public class ParametroJMSImpl implements ParametroJMS {

		@Override
		public String getUrl() {
			return PropertyService.this.getProperty("resulthboss.jms.server", "tcp://mq.servidor.example:61616");
		}

		@Override
		public long getTimeOut() {
			return PropertyService.this.getLongProperty("resulthboss.jms.timeout", 20000L);
		}

	}

	private class ParametroWSImpl implements ParametroWS {

		@Override
		public String getUrl() {
			return PropertyService.this.getProperty("resulthboss.webservice.server", "http://ws.servidor.example:2020");
		}

		@Override
		public long getTimeOut() {
			return PropertyService.this.getLongProperty("resulthboss.webservice.timeout", 15000L);
		}

	}
}
