package com.ats.resulthboss.configuration;

/**
 * Database connection settings. Implementations may be read-only and throw
 * UnsupportedOperationException from the setters.
 */
public interface ParametroBancoDados {

	/**
	 * Obtém a URL ou o endereço do banco de dados
	 */
	String getUrl();

	/**
	 * Configura a URL ou o endereço do banco de dados
	 * 
	 * @param url
	 *            URL ou o endereço do banco de dados
	 */
	void setUrl(String url);

	/**
	 * Obtém o nome de usuário para se conectar ao banco de dados
	 */
	String getLogin();

	/**
	 * Configura o nome de usuário para se conectar ao banco de dados
	 * 
	 * @param login
	 *            o nome de usuário para se conectar ao banco de dados
	 */
	void setLogin(String login);

	/**
	 * Obtém a senha para se conectar ao banco de dados
	 */
	String getSenha();

	/**
	 * Configura a senha para se conectar ao banco de dados
	 * 
	 * @param senha
	 *            a senha para se conectar ao banco de dados
	 */
	void setSenha(String senha);
}
