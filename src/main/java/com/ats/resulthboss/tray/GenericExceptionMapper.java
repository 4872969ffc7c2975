/*
 * Maps any Throwable the tray endpoints throw to an HTTP 500 with a plain-text body, after logging
 * it together with its stack trace.
 */
package com.ats.resulthboss.tray;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the tray client with the error of a failed request.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

	private static final Logger logger = LoggerFactory.getLogger(GenericExceptionMapper.class);

	@Override
	public Response toResponse(Throwable e) {
		logger.error("Erro ao atender o cliente de bandeja.", e);
		// String.valueOf turns a null message into the text "null", so the body is never missing;
		// the status is always 500, whatever the exception.
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN).build();
	}

}
