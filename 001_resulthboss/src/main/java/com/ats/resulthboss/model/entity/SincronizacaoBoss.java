/*
 * Records one synchronisation item: up to six string keys, the operation type, the entity it
 * concerns and a synchronised flag, on top of the token and ERP key inherited from
 * AbstractEntityGestor. The setters for the first four keys trim non-empty input, while the fifth
 * and sixth keys are stored unchanged.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.enumeration.TipoOperacao;
import com.ats.resulthboss.util.FuncoesUtil;

public class SincronizacaoBoss extends AbstractEntityGestor {

	private static final long serialVersionUID = -1399897163266023202L;

	private String chave1;
	private String chave2;
	private String chave3;
	private String chave4;
	private String chave5;
	private String chave6;
	private TipoOperacao tipo;
	private boolean sincronizado;
	private Entidade entidade;

	/**
	 * The keys, chaveERP and token start as empty strings rather than null, and sincronizado
	 * starts as false; tipo and entidade remain null.
	 */
	public SincronizacaoBoss() {
		this.chave1 = "";
		this.chave2 = "";
		this.chave3 = "";
		this.chave4 = "";
		this.chave5 = "";
		this.chave6 = "";
		this.sincronizado = false;
		// dados para api jax
		setChaveERP("");
		setToken("");
	}

	/**
	 * Copies sinc field by field without going through the trimming setters, except that chave1
	 * takes the chaveERP argument. The inherited chaveERP and token are still copied from sinc.
	 */
	public SincronizacaoBoss(SincronizacaoBoss sinc, String chaveERP) {
		this.chave1 = chaveERP;
		this.chave2 = sinc.chave2;
		this.chave3 = sinc.chave3;
		this.chave4 = sinc.chave4;
		this.chave5 = sinc.chave5;
		this.chave6 = sinc.chave6;
		this.setTipo(sinc.getTipo());
		this.entidade = sinc.entidade;
		this.sincronizado = sinc.sincronizado;
		// dados para api jax
		setChaveERP(sinc.getChaveERP());
		setToken(sinc.getToken());
	}

	public String getChave1() {
		return chave1;
	}

	public void setChave1(String chave1) {
		// FuncoesUtil.empty decides what is left alone, so trim() is called only on values it
		// treats as non-empty.
		this.chave1 = !FuncoesUtil.empty(chave1) ? chave1.trim() : chave1;
	}

	public String getChave2() {
		return chave2;
	}

	public void setChave2(String chave2) {
		this.chave2 = !FuncoesUtil.empty(chave2) ? chave2.trim() : chave2;
	}

	public String getChave3() {
		return chave3;
	}

	public void setChave3(String chave3) {
		this.chave3 = !FuncoesUtil.empty(chave3) ? chave3.trim() : chave3;
	}

	public String getChave4() {
		return chave4;
	}

	public String getChave5() {
		return chave5;
	}

	public void setChave5(String chave5) {
		this.chave5 = chave5;
	}

	public String getChave6() {
		return chave6;
	}

	public void setChave6(String chave6) {
		this.chave6 = chave6;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setChave4(String chave4) {
		this.chave4 = !FuncoesUtil.empty(chave4) ? chave4.trim() : chave4;
	}

	public TipoOperacao getTipo() {
		return tipo;
	}

	public void setTipo(TipoOperacao tipo) {
		this.tipo = tipo;
	}	

	public boolean isSincronizado() {
		return sincronizado;
	}

	public void setSincronizado(boolean sincronizado) {
		this.sincronizado = sincronizado;
	}

	public Entidade getEntidade() {
		return entidade;
	}

	public void setEntidade(Entidade entidade) {
		this.entidade = entidade;
	}

}
