/*
 * Forwards each endpoint to the TrayServer singleton, so getMensagem holds the request open until
 * a message is queued.
 */
package com.ats.resulthboss.tray;

public class TrayInterfaceImpl implements TrayInterface {

	@Override
	public String getDefault() {
		return "Sincronizador Resulth Boss em execução.";
	}

	@Override
	public TrayMessage getMensagem() {
		return TrayServer.instance().getMensagem();
	}

	@Override
	public void recebeMensagem(TrayClientMessage mensagem) {
		TrayServer.instance().recebeMensagem(mensagem);
	}

}
