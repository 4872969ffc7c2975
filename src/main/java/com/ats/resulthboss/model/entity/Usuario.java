/*
 * A user bean with login, name, password, a flag and a list of branch ids, on top of the shared
 * entity fields.
 */
package com.ats.resulthboss.model.entity;

import java.util.List;

/**
 * ERP user (CADUSUA); its ERP key is the login.
 */
public class Usuario extends AbstractEntityGestor {

	private static final long serialVersionUID = -6287461913590824118L;

	private String login;
	private String nome;
	/**
	 * The password is carried exactly as set; CriptografiaUtil.trocaCriptografia also returns it
	 * as is.
	 */
	private String senha;
	private boolean usaGestor;
	/**
	 * The branch list stays null until it is set; a caller must handle null as well as empty.
	 */
	private List<String> idFiliais;

	public Usuario() {

	}

	/**
	 * This sets the login and the ERP key to the same value: new Usuario("VEND1") has both
	 * "VEND1". A later setLogin does not change chaveERP, so the two can then differ.
	 */
	public Usuario(String login) {
		this.login = login;
		this.setChaveERP(login);
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public boolean isUsaGestor() {
		return usaGestor;
	}

	public void setUsaGestor(boolean usaGestor) {
		this.usaGestor = usaGestor;
	}

	public List<String> getIdFiliais() {
		return idFiliais;
	}

	public void setIdFiliais(List<String> idFiliais) {
		this.idFiliais = idFiliais;
	}

}
