/*
 * Carries a command from the tray client to the service as a JSON body. comando() builds one with
 * tipo COMANDO, and the no-arg constructor and setters let Jackson fill it when reading the
 * request.
 */
package com.ats.resulthboss.tray;

import java.text.MessageFormat;

public class TrayClientMessage {
	private Tipo tipo;
	private Comando comando;

	public static TrayClientMessage comando(Comando comando) {
		TrayClientMessage mensagem = new TrayClientMessage();
		mensagem.setTipo(Tipo.COMANDO);
		mensagem.setComando(comando);
		return mensagem;
	}

	public TrayClientMessage() {
	}

	public Tipo getTipo() {
		return tipo;
	}

	public void setTipo(Tipo tipo) {
		this.tipo = tipo;
	}

	public Comando getComando() {
		return comando;
	}

	public void setComando(Comando comando) {
		this.comando = comando;
	}

	@Override
	public String toString() {
		return MessageFormat.format("(tipo: {0}, comando: {1})", tipo, comando);
	}

	public static enum Tipo {
		COMANDO;
	}

	/**
	 * Descriptions are used as the tray's menu item labels. INICIO_CLIENT is posted when the
	 * client connects, and FECHAR also ends the tray process.
	 */
	public static enum Comando {
		INICIO_CLIENT("Client iniciando"),
		ATUALIZAR_BASE("Atualizar Base de dados"),
		SINCRONIZACAO_MANUAL("Sincronizar agora"),
		PARALISAR_SINCRONIZACAO("Paralisar Sincronização"),
		CONTINUAR_SINCRONIZACAO("Continuar Sincronização"),
		LIMPAR_CACHE("Limpar cache"),
		FECHAR("Fechar");

		final String descricao;

		private Comando(String descricao) {
			this.descricao = descricao;
		}

		public String getDescricao() {
			return descricao;
		}
	}
}
