/*
 * Carries what the service sends to the tray, chosen by tipo: either a balloon text with a
 * severity, or a new list of menu commands. Each static factory fills only the fields its type
 * uses and leaves the rest null, and the no-arg constructor with setters lets Jackson build it.
 */
package com.ats.resulthboss.tray;

import com.ats.resulthboss.tray.TrayClientMessage.Comando;

import java.awt.TrayIcon.MessageType;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TrayMessage {
	private Tipo tipo;
	private Severidade severidade;
	private String texto;
	private List<Comando> opcoesMenu;

	public static TrayMessage mensagem(Severidade severidade, String texto) {
		TrayMessage message = new TrayMessage();
		message.setTipo(Tipo.EXIBE_MENSAGEM);
		message.setSeveridade(severidade);
		message.setTexto(texto);
		return message;
	}

	/**
	 * Copies the collection into an array, so later changes to opcoes do not reach the message;
	 * the varargs overload wraps that array in a fixed-size Arrays.asList view.
	 */
	public static TrayMessage atualizaMenu(Collection<Comando> opcoes) {
		return atualizaMenu(opcoes.toArray(new Comando[opcoes.size()]));
	}

	public static TrayMessage atualizaMenu(Comando... opcoes) {
		TrayMessage message = new TrayMessage();
		message.setTipo(Tipo.ATUALIZA_MENU);
		message.setOpcoesMenu(Arrays.asList(opcoes));
		return message;
	}

	public static TrayMessage deInformacao(String texto) {
		return TrayMessage.mensagem(Severidade.INFORMACAO, texto);
	}

	public static TrayMessage deAlerta(String texto) {
		return TrayMessage.mensagem(Severidade.ALERTA, texto);
	}

	public static TrayMessage deErro(String texto) {
		return TrayMessage.mensagem(Severidade.ERRO, texto);
	}

	public TrayMessage() {
	}

	public Tipo getTipo() {
		return tipo;
	}

	public void setTipo(Tipo tipo) {
		this.tipo = tipo;
	}

	public Severidade getSeveridade() {
		return severidade;
	}

	public void setSeveridade(Severidade severidade) {
		this.severidade = severidade;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public List<Comando> getOpcoesMenu() {
		return opcoesMenu;
	}

	public void setOpcoesMenu(List<Comando> opcoesMenu) {
		this.opcoesMenu = opcoesMenu;
	}

	public static enum Tipo {
		EXIBE_MENSAGEM,
		ATUALIZA_MENU;
	}

	/**
	 * Each severity maps to the AWT MessageType that sets the icon of the tray balloon.
	 */
	public static enum Severidade {
		INFORMACAO(MessageType.INFO),
		ALERTA(MessageType.WARNING),
		ERRO(MessageType.ERROR);

		private final MessageType messageType;

		private Severidade(MessageType messageType) {
			this.messageType = messageType;
		}

		public MessageType getMessageType() {
			return messageType;
		}
	}
}
