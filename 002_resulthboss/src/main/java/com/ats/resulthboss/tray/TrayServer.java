/*
 * Serves the tray channel on localhost:4759 through a Jersey configuration on the JDK HTTP server,
 * using a FIFO queue of TrayMessage and a map from command to ActionListener. Producers enqueue
 * with add, and getMensagem blocks in take until a message arrives. recebeMensagem dispatches an
 * incoming command to the listener registered for it through putListener.
 */
package com.ats.resulthboss.tray;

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
	private final BlockingQueue<TrayMessage> filaMensagens = new LinkedBlockingQueue<TrayMessage>();
	private final Map<TrayClientMessage.Comando, ActionListener> listeners = new HashMap<TrayClientMessage.Comando, ActionListener>();

	private TrayServer() {
		URI baseUri = UriBuilder.fromUri(HOST).port(PORTA).build();
		ResourceConfig config = new ResourceConfig(TrayInterfaceImpl.class, GenericExceptionMapper.class, JacksonFeature.class).packages("com.fasterxml.jackson.jaxrs.json");
		server = JdkHttpServerFactory.createHttpServer(baseUri, config);
	}
	
	/**
	 * Synchronized lazy singleton; the first call creates the HTTP server.
	 */
	public static synchronized TrayServer instance() {
		if (instance == null) {
			instance = new TrayServer();
		}
		return instance;
	}
	
	/**
	 * Lets callers check without creating the server as a side effect.
	 */
	public static boolean isInstanciado() {
		return instance != null;
	}

	public void add(TrayMessage mensagem) {
		filaMensagens.add(mensagem);
	}

	public TrayMessage getMensagem() {
		try {
			// Blocks with no time limit; an interruption is rethrown as RuntimeException.
			return filaMensagens.take();
		} catch (InterruptedException e) {
			throw new RuntimeException("Erro ao receber mensagem.", e);
		}
	}

	public void recebeMensagem(TrayClientMessage mensagem) {
		logger.info("Recebida a mensagem {}", mensagem);
		// The listener gets a null event, so it must not read it.
		listeners.get(mensagem.getComando()).actionPerformed(null);
	}
	
	public void putListener(TrayClientMessage.Comando comando, ActionListener listener) {
		// Putting again for the same command replaces the previous listener.
		listeners.put(comando, listener);
	}
	
	public boolean isFilaVazia() {
		return filaMensagens.isEmpty();
	}
}
