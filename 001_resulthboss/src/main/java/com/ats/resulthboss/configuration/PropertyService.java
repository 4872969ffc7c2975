/*
 * Lazily created singleton that caches the application's settings from a properties file located
 * by FuncoesUtil.getPath. It exposes them through four typed views: database, synchronisation, JMS
 * and web service. Each view is an inner class that reads the shared cache and supplies a default
 * for most absent keys. Writes go through gravarProperty, which rewrites the file and reloads the
 * cache, and every cache read or replacement happens under one static lock.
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
	 * Guards both the properties field and the file rewrite. Because it is static, it also
	 * serialises writes made through any of the views.
	 */
	private static final Object MUTEX = new Object();

	private static PropertyService instance;

	private Properties properties = null;

	private final ParametroBancoDados banco = new ParametroBancoDadosImpl();

	private final ParametroSincronizacao sincro = new ParametroSincronizacaoImpl();

	private final ParametroJMS jms = new ParametroJMSImpl();

	private final ParametroWS ws = new ParametroWSImpl();

	private PropertyService() {
		recarregaConfiguracoes();
	}

	/**
	 * Method-level synchronisation makes the null check and the construction atomic, so concurrent
	 * first callers share one instance and the file is read once.
	 */
	public static synchronized PropertyService instance() {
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
	 * The default is turned into a string so it goes through the same parse as a stored value. A
	 * non-numeric stored value makes parseInt throw NumberFormatException.
	 */
	private int getIntegerProperty(String key, int defaultValue) {
		return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
	}

	private long getLongProperty(String key, Long defaultValue) {
		return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
	}

	/**
	 * The match on "true" ignores case, so "TRUE" gives true while "yes" or "1" gives false.
	 */
	private boolean isProperty(String key, boolean defaultValue) {
		return "true".equals(getProperty(key, String.valueOf(defaultValue)).toLowerCase());
	}

	private String getProperty(String key) {
		return getProperty(key, null);
	}

	private String getProperty(String key, String defaultValue) {
		String property;
		synchronized (MUTEX) {
			property = properties.getProperty(key, defaultValue);
		}
		return property;
	}

	private void gravarProperty(String key, boolean value) {
		gravarProperty(key, String.valueOf(value));
	}

	/**
	 * Starts from a fresh read of the file rather than the cached copy, so keys edited on disk
	 * since the last load are kept. The reload afterwards makes the cache match what was written.
	 * Any failure, I/O included, becomes a ConfiguracaoException.
	 */
	private void gravarProperty(String key, String value) {
		if (logger.isDebugEnabled()) {
			logger.debug("Entrando no Método: gravarProperty(" + key + ", String value)");
		}
		synchronized (MUTEX) {
			try {
				Properties props = carregaConfiguracoes();
				props.setProperty(key, value);
				try (FileOutputStream out = new FileOutputStream(FuncoesUtil.getPath("resulthboss.properties"))) {
					props.store(out, "Parâmetros do Resulth Boss");
				}
				recarregaConfiguracoes();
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
	 * A missing file is not an error: it yields empty Properties, so every getter returns its
	 * default. Other read failures raise ConfiguracaoException.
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

	/**
	 * Login and password fall back to built-in defaults. The URL has no default and is null when
	 * its key is absent.
	 */
	private class ParametroBancoDadosImpl implements ParametroBancoDados {

		private static final String CHAVE_SENHA = "resulthboss.database.senha";
		private static final String CHAVE_LOGIN = "resulthboss.database.login";
		private static final String CHAVE_URL = "resulthboss.database.caminho";

		@Override
		public String getUrl() {
			return getProperty(CHAVE_URL);
		}

		@Override
		public void setUrl(String url) {
			gravarProperty(CHAVE_URL, url);
		}

		@Override
		public String getLogin() {
			return getProperty(CHAVE_LOGIN, "SYSDBA");
		}

		@Override
		public void setLogin(String login) {
			gravarProperty(CHAVE_LOGIN, login);
		}

		@Override
		public String getSenha() {
			return getProperty(CHAVE_SENHA, "masterkey");
		}

		@Override
		public void setSenha(String senha) {
			gravarProperty(CHAVE_SENHA, senha);
		}

	}

	private class ParametroSincronizacaoImpl implements ParametroSincronizacao {

		private static final String CHAVE_SINCRONIZOU = "resulthboss.dadosbase.sincronizou";

		@Override
		public int getIntervalo() {
			return getIntegerProperty("resulthboss.intervalo", 1);
		}

		@Override
		public boolean isExibeAlerta() {
			return isProperty("resulthboss.exibealerta", true);
		}

		@Override
		public boolean isIniciaComWindows() {
			return isProperty("resulthboss.iniciacomwindows", true);
		}

		@Override
		public boolean isSincronizouDadosBase() {
			// This is the only writable value in the view, and it reads as false until
			// setSincronizouDadosBase stores a value.
			return isProperty(CHAVE_SINCRONIZOU, false);
		}

		@Override
		public void setSincronizouDadosBase(boolean sincronizou) {
			gravarProperty(CHAVE_SINCRONIZOU, sincronizou);
		}
	}

	/**
	 * Public, yet still an inner class that needs an enclosing PropertyService to read from; the
	 * timeout default is 20000 ms.
	 */
	public class ParametroJMSImpl implements ParametroJMS {

		@Override
		public String getUrl() {
			return getProperty("resulthboss.jms.server",
					"failover:(tcp://mq1.mensageria.example:61616,tcp://mq2.mensageria.example:61616)?initialReconnectDelay=100");
		}

		@Override
		public long getTimeOut() {
			return getLongProperty("resulthboss.jms.timeout", 20000L);
		}
	}

	private class ParametroWSImpl implements ParametroWS {

		@Override
		public String getUrl() {
			return getProperty("resulthboss.webservice.server", "http://servicos.example:2020");
		}

		@Override
		public long getTimeOut() {
			return getLongProperty("resulthboss.webservice.timeout", 15000L);
		}
		
	}

}
