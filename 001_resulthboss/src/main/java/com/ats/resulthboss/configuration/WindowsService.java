/*
 * Queries and controls a Windows service by running external commands through Apache Commons Exec.
 * Status comes from parsing the text printed by sc query. Start and stop either call sc with a
 * given service name or run the service executable with a stop or start verb for the default
 * service. Every command goes through executaLinhaComando, and the public methods wrap failures in
 * WindowsServiceException.
 */
package com.ats.resulthboss.configuration;

import com.ats.resulthboss.exception.WindowsServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsService {

	/**
	 * Nome do serviço do Windows
	 */
	private static final String NOME_SERVICO = "ResulthBossSincronizador";

	/**
	 * Matches the STATE line that sc prints, such as ": 1 STOPPED", with whitespace required after
	 * the colon, the code and the state name.
	 */
	private static final Pattern REGEX_PARADO = Pattern.compile(":\\s+1\\s+STOPPED\\s+");

	private static final Pattern REGEX_EM_EXECUCAO = Pattern.compile(":\\s+4\\s+RUNNING\\s+");

	public enum StatusServico {

		NAO_ENCONTRADO,

		DESCONHECIDO,

		PARADO,

		EM_EXECUCAO;

	}

	private static final Logger logger = LoggerFactory.getLogger(WindowsService.class);

	public StatusServico statusServico() {
		return statusServico(NOME_SERVICO);
	}

	/**
	 * Pending states such as START_PENDING match neither pattern and map to DESCONHECIDO.
	 */
	public StatusServico statusServico(final String nomeServico) {
		try {
			ByteArrayOutputStream bout = executaSC("query", nomeServico);
			String texto = bout.toString();
			logger.trace("Texto do status do serviço {}:\n{}", nomeServico, texto);
			if (REGEX_PARADO.matcher(texto).find()) {
				return StatusServico.PARADO;
			} else if (REGEX_EM_EXECUCAO.matcher(texto).find()) {
				return StatusServico.EM_EXECUCAO;
			} else {
				return StatusServico.DESCONHECIDO;
			}
		} catch (ExecuteException e) {
			// sc exits with 1060 when no such service is installed. That case is reported as
			// NAO_ENCONTRADO instead of an error, while any other exit code is rethrown.
			if (1060 == e.getExitValue()) {
				// SERVICE_DOES_NOT_EXIST
				logger.debug("O serviço {} não está no ar.", nomeServico);
				logger.trace("Exceção lançada", e);
				return StatusServico.NAO_ENCONTRADO;
			}
			throw new WindowsServiceException("Erro ao tentar obter o status do serviço " + nomeServico, e);
		} catch (Exception e) {
			throw new WindowsServiceException("Erro ao tentar obter o status do serviço " + nomeServico, e);
		}
	}

	/**
	 * Runs the executable through cmd with its stop verb, so cmd must be able to resolve it.
	 * Unlike the sc overload, it takes no service name.
	 */
	public void paralisaServico() {
		try {
			executaProcrun("stop");
		} catch (IOException e) {
			throw new WindowsServiceException("Erro ao paralisar o serviço.", e);
		}
	}

	public void paralisaServico(final String nomeServico) {
		try {
			executaSC("stop", nomeServico);
		} catch (IOException e) {
			throw new WindowsServiceException("Erro ao paralisar o serviço " + nomeServico, e);
		}
	}

	public void iniciaServico() {
		try {
			executaProcrun("start");
		} catch (IOException e) {
			throw new WindowsServiceException("Erro ao iniciar o serviço.", e);
		}
	}

	public void iniciaServico(final String nomeServico) {
		try {
			executaSC("start", nomeServico);
		} catch (IOException e) {
			throw new WindowsServiceException("Erro ao iniciar o serviço " + nomeServico, e);
		}
	}

	public void reiniciaServico() {
		try {
			// The && makes cmd run start only if stop exited successfully.
			executaLinhaComando("cmd /c ResulthBossSincronizador.exe stop && ResulthBossSincronizador.exe start");
		} catch (IOException e) {
			throw new WindowsServiceException("Erro ao reiniciar o serviço.", e);
		}
	}

	public void reiniciaServico(final String nomeServico) {
		// sc start fails on a running service, so the service is stopped first. A service in a
		// pending state is not stopped. sc stop returns while the service is still stopping, so
		// start waits, up to 60 s, until the service reports STOPPED.
		if (statusServico(nomeServico) == StatusServico.EM_EXECUCAO) {
			paralisaServico(nomeServico);
			// If 60 polls pass without reaching STOPPED, start is still attempted, and any sc
			// failure surfaces as WindowsServiceException.
			for (int espera = 0; espera < 60 && statusServico(nomeServico) != StatusServico.PARADO; espera++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new WindowsServiceException("Erro ao reiniciar o serviço " + nomeServico, e);
				}
			}
		}
		iniciaServico(nomeServico);
	}

	private ByteArrayOutputStream executaProcrun(String comando) throws ExecuteException, IOException {
		return executaLinhaComando(MessageFormat.format("cmd /c ResulthBossSincronizador.exe {0}", comando));
	}

	private ByteArrayOutputStream executaSC(String comando, final String nomeServico) throws ExecuteException, IOException {
		// The name is wrapped in double quotes so that a name containing spaces reaches sc as one
		// argument.
		return executaLinhaComando(MessageFormat.format("sc {0} \"{1}\"", comando, nomeServico));
	}

	private ByteArrayOutputStream executaLinhaComando(String line) throws ExecuteException, IOException {
		ByteArrayOutputStream bout = null;
		try {
			CommandLine cmdLine = CommandLine.parse(line);
			bout = new ByteArrayOutputStream();
			DefaultExecutor executor = new DefaultExecutor();
			// A PumpStreamHandler given one stream sends both stdout and stderr into bout, so
			// callers parse everything the command printed.
			executor.setStreamHandler(new PumpStreamHandler(bout));
			// Blocks until the process ends. Any exit value other than 0 counts as failure and
			// throws ExecuteException.
			executor.execute(cmdLine);
			return bout;
		} catch (ExecuteException e) {
			// Whitespace is collapsed so that multi-line command output fits on one log line.
			logger.warn("Erro ao executar {}: {}", line, bout == null ? null : bout.toString().replaceAll("\\s+", " ").trim());
			throw e;
		}
	}

}
