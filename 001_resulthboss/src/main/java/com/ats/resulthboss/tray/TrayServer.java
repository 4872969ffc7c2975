/*
 * Hosts the local HTTP endpoint on port 4759 using Jersey on the JDK HTTP server, serving
 * TrayInterfaceImpl. Service code queues outgoing TrayMessages with add, and each GET from the
 * tray takes one, waiting while the queue is empty. Commands posted by the tray go to the
 * ActionListener registered for that Comando through putListener.
 */
package com.ats.resulthboss.tray;

import com.ats.resulthboss.tray.TrayClientMessage.Comando;
import com.sun.net.httpserver.HttpServer;

import java.awt.event.ActionListener;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayServer {
	private static final Logger logger = LoggerFactory.getLogger(TrayServer.class);

	private static final int PORTA = 4759;
	private static final String HOST = "http://localhost/";
	private static TrayServer instance;

	private HttpServer server;

	/**
	 * Unbounded and thread-safe: add never blocks, and take waits for an element.
	 */
	private final BlockingQueue<TrayMessage> filaMensagens = new LinkedBlockingQueue<>();
	/**
	 * Holds one listener per command; registering the same command again replaces the previous
	 * listener.
	 */
	private final Map<Comando, ActionListener> listeners = new HashMap<>();

	private TrayServer() {
		URI baseUri = UriBuilder.fromUri(HOST).port(PORTA).build();
		ResourceConfig config = new ResourceConfig(TrayInterfaceImpl.class, GenericExceptionMapper.class, JacksonFeature.class);
		config.packages("com.fasterxml.jackson.jaxrs.json");

		// createHttpServer also starts the server, so the endpoint is live once instance()
		// returns.
		server = JdkHttpServerFactory.createHttpServer(baseUri, config);
	}

	public static synchronized TrayServer instance() {
		if (instance == null)
			instance = new TrayServer();

		return instance;
	}

	public void add(TrayMessage mensagem) {
		filaMensagens.add(mensagem);
	}

	public TrayMessage getMensagem() {
		try {
			return filaMensagens.take();
		} catch (InterruptedException e) {
			// An interrupt while waiting becomes a RuntimeException for that request.
			throw new RuntimeException("Erro ao receber mensagem.", e);
		}
	}

	public void recebeMensagem(TrayClientMessage mensagem) {
		logger.info("Recebida a mensagem {}", mensagem);
		ActionListener listener = listeners.get(mensagem.getComando());
		// Listeners always receive a null event, so they must not read it.
		listener.actionPerformed(null);
	}

	public void putListener(Comando comando, ActionListener listener) {
		listeners.put(comando, listener);
	}

	public boolean isFilaVazia() {
		return filaMensagens.isEmpty();
	}

}
