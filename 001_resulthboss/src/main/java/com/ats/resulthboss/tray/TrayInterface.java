/*
 * Declares the JAX-RS endpoints at the root: POST mensagem takes a tray command, GET mensagem
 * returns the next queued message, and a plain-text GET returns a status line.
 */
package com.ats.resulthboss.tray;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
public interface TrayInterface {

	@Path("mensagem")
	@POST
	@Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
	public void recebeMensagem(TrayClientMessage message);

	@Path("mensagem")
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
	public TrayMessage getMensagem();

	@GET
	@Produces(MediaType.TEXT_PLAIN + "; charset=UTF-8")
	public String getDefault();

}
