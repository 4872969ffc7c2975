/*
 * Starts the synchronizer in the mode picked from the command-line options and, in the normal and
 * headless modes, runs a background thread that calls SincronizadorBo.sincroniza once per
 * configured interval. Tray commands reach listeners registered in montarTrayIcon. Each listener
 * either flips the shared volatile pararSincronizacao flag or hands a database update, cache
 * cleanup or manual sync to its own single-thread executor. After state changes, atualizaMenu
 * rebuilds the command list and queues it on the tray server, and user messages are queued through
 * exibeMensagem. Both the database update and the cache cleanup try to restart the Windows service
 * and then end the JVM.
 */
package com.ats.resulthboss;

import com.ats.resulthboss.bo.SincronizadorBo;
import com.ats.resulthboss.configuration.AppConfig;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.configuration.WindowsService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.dao.AtualizaBaseDados;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.enumeration.ModoAplicacao;
import com.ats.resulthboss.swing.DialogFactory;
import com.ats.resulthboss.tray.TrayClient;
import com.ats.resulthboss.tray.TrayClientMessage;
import com.ats.resulthboss.tray.TrayMessage;
import com.ats.resulthboss.tray.TrayServer;
import com.ats.resulthboss.ws.LimpaCacheWS;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class App {
	private static Logger logger = Logger.getLogger(App.class);
	/**
	 * Seconds between scheduled sync runs. The sync thread replaces the starting value of 60 with
	 * the configured one. After a failed run the loop waits five times this value, so 300 seconds
	 * at 60.
	 */
	private static int intervalo = 60;
	private static String VERSAO_APLICATIVO = "05.01cc";
	private static String version = "26.01bb";
	/**
	 * Written by the pause and continue commands and read by the sync loop and the cache cleanup
	 * on other threads, so it is volatile. Cache cleanup only proceeds while this is true.
	 */
	private static volatile boolean pararSincronizacao = false;
	/**
	 * Only atualizaMenu assigns it, and only to false, when the schema check fails. While it is
	 * false the loop skips every run, and the update path exits the process instead of resetting
	 * it.
	 */
	private static boolean baseDadosAtualizada  = true; 
	private static SincronizadorBo sincronizadorBo; 
	private static AtualizaBaseDados atualizaBD = new AtualizaBaseDados();
	private static SincronizacaBossDao sincDao = SincronizacaBossDao.instance();
	
	/**
	 * Set only by iniciaAplicacaoBandeja.
	 */
	private static boolean modoBandeja;

	/** Se está rodando em modo bandeja */
	public static boolean isModoBandeja() {
		return modoBandeja;
	}

	/**
	 * When the system tray is unsupported, no listener is registered and only a warning is logged.
	 * Each long task gets a single-thread executor owned by its listener, so a repeated request of
	 * the same kind queues behind the first instead of running in parallel.
	 */
	public static void montarTrayIcon() throws AWTException {
		logger.debug("Entrando no Método: montarTrayIcon() throws AWTException");
		if(!SystemTray.isSupported()) {
			logger.warn("Tray icon não suportado.");
		} else {
			TrayServer.instance().putListener(TrayClientMessage.Comando.INICIO_CLIENT, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A client that connects gets the current menu straight away.
					logger.info("Cliente de bandeja conectou");
					atualizaMenu();
				}
			});
			TrayServer.instance().putListener(TrayClientMessage.Comando.ATUALIZAR_BASE, new ActionListener() {
				
				// The update runs on its own thread, so the client's request returns and its success
				// message can be shown during the pause below.
				private Executor executor = Executors.newSingleThreadExecutor();
				
				@Override
				public void actionPerformed(ActionEvent e) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							logger.debug("Atualizar Base de dados");
							try {
								// A false result from checaConexao becomes a RuntimeException,
								// which the catch below turns into an error message, leaving the
								// process running.
								if(!(atualizaBD.checaConexao())) {
									throw new RuntimeException("Existem múltiplos usuários conectados ao banco.\nCertifique-se de que todas as conexões foram encerradas antes de atualizar a base de dados.");
								}else {
									atualizaBD.atualizaBaseDados();
									// The success alert is queued before the 10-second pause, so
									// it is already waiting before the restart and the exit.
									if(isExibeAlerta()) {
										exibeMensagem("Base da dados atualizada com sucesso! \nA aplicação será finalizada para que as alterações surtam efeito.", TrayMessage.Severidade.INFORMACAO);
									}
									logger.debug("Base de dados atualizada com sucesso. Aplicação será finalizada.");
							
									// Pequena pausa antes de reiniciar o serviço
			                        try {
			                            Thread.sleep(10000L);
			                        } catch (InterruptedException e1) {
			                            logger.error("Thread interrompida: " + e1.getMessage());
			                            throw new RuntimeException("Thread interrompida: " + e1.getMessage(), e1);
			                        }

			                        try {
			                            // A failed restart is only logged, so the exit below still
			                            // happens.
			                            new WindowsService().reiniciaServico();
			                        } catch (Exception ex) {
			                            logger.warn("Problema ao tentar reiniciar o serviço.", ex);
			                        }

			                        //garantir que a JVM seja finalizada mesmo se o serviço não estiver instalado.
			                        System.exit(0);
								}
							} catch (RuntimeException e2) {
								// This catches failures from the check, from the update and from
								// an interrupted pause. The menu is not rebuilt afterwards.
								String mensagem = "Não foi possível atualizar a base de dados:" + e2.getLocalizedMessage();
								logger.error(mensagem, e2);
								exibeMensagem(mensagem + " Por favor entre em contato com a Central de Atendimento.", TrayMessage.Severidade.ERRO);
							}
						}
					});
				}
			});
			TrayServer.instance().putListener(TrayClientMessage.Comando.LIMPAR_CACHE, new ActionListener(){
				
				// This is a separate executor, so cleanup never waits behind the database update
				// or a manual sync.
				private Executor executor = Executors.newSingleThreadExecutor();
				
				@Override
				protected void finalize() throws Throwable {
					if(isExibeAlerta()){
						exibeMensagem("Limpeza da cache efetuada com sucesso. Sincronize os dados novamente.", TrayMessage.Severidade.INFORMACAO);
					}
					super.finalize();
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					
					executor.execute(new Runnable() {
						
						@Override
						public void run() {
							try {
								
								// Two preconditions are checked in this order: the permission flag
								// from the database, then that sync is paused. Either failure
								// alerts the user and returns with nothing changed.
								if (!sincDao.verificaLimpaCache()) {
									exibeMensagem("Você não tem autorização para limpar o cache do sincronizador.", TrayMessage.Severidade.ALERTA);
									return;
								}

								if (!pararSincronizacao) {
									exibeMensagem("Paralize a sincronização e tente novamente.", TrayMessage.Severidade.ALERTA);
									return;
								}

								Thread.currentThread().setName("Limpar cache");

								logger.debug("Limpar cache");
								if (isExibeAlerta()) {
									exibeMensagem("Limpando cache, aguarde...", TrayMessage.Severidade.INFORMACAO);
								}

								// The steps run in order: reset the local sync state, ask the web
								// service to clear using a token from a fresh DAO, clear the
								// base-data flag, then disable the cleanup flag. iniciaAplicacao
								// calls liberaLimpaCacheResulthBoss on every start.
								sincronizadorBo.resetaSincronizacao();
								new LimpaCacheWS().limpaSincronizacaoWS(new SincronizacaBossDao().getToken());
								// Limpa o flag de sincronização do cadastros base pois fez uma limpeza geral no sistema.
								PropertyService.instance().sincro().setSincronizouDadosBase(false);
								sincDao.desabilitaLimpaCache();
	
								if (isExibeAlerta()) {
									exibeMensagem("Cache limpa com sucesso, a aplicação será finalizada.", TrayMessage.Severidade.INFORMACAO);
								}
	
								// Pequena pausa antes de reiniciar o serviço
		                        try {
		                            Thread.sleep(10000L);
		                        } catch (InterruptedException e1) {
		                            logger.error("Thread interrompida: " + e1.getMessage());
		                            throw new RuntimeException("Thread interrompida: " + e1.getMessage(), e1);
		                        }
	
		                        try {
		                            new WindowsService().reiniciaServico();
		                        } catch (Exception ex) {
		                            logger.warn("Problema ao tentar reiniciar o serviço.", ex);
		                        }

								// This message is queued only after the restart attempt,
								// immediately before the exit.
								if (isExibeAlerta()) {
									exibeMensagem("Limpeza de cache concluída.", TrayMessage.Severidade.INFORMACAO);
								}

	   		                   //garantir que a JVM seja finalizada mesmo se o serviço não estiver instalado.
		                       System.exit(0);
								
							} catch (Exception e) {
								// This catches any failure, including an interrupted pause. The
								// process keeps running and the flags already changed stay
								// changed.
								e.printStackTrace();
								logger.error("Erro durante a limpeza do cache.", e);
								exibeMensagem("Erro durante a limpeza da cache.", TrayMessage.Severidade.ERRO);
							}
						}
					});
				}
			});
			TrayServer.instance().putListener(TrayClientMessage.Comando.SINCRONIZACAO_MANUAL, new ActionListener() {
				
				// Manual sync runs even while paused or with an outdated schema. Unlike the
				// scheduled loop, it does not check ConnectionFactory.isSincronizando.
				private Executor executor = Executors.newSingleThreadExecutor();
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					executor.execute(new Runnable() {
						
						@Override
						public void run() {
							try {
								
								Thread.currentThread().setName("Sincronização manual");
								
								logger.debug("Sincronizar agora");
								if(isExibeAlerta()){
									exibeMensagem("Iniciando a sincronização...", TrayMessage.Severidade.INFORMACAO);
								}
								// This covers a request that arrives before the sync thread has
								// created the shared instance. That thread later assigns its own
								// instance.
								if (sincronizadorBo == null) {
									sincronizadorBo = new SincronizadorBo();
								}
								sincronizadorBo.sincroniza();
								if(isExibeAlerta()) {
									exibeMensagem("Sincronização manual executada com sucesso.", TrayMessage.Severidade.INFORMACAO);
								}
							} catch (Throwable e) {
								logger.error("Erro durante a sincronização manual.", e);
								exibeMensagem("Não foi possível realizar a sincronização manual:\n"+e.getMessage(), TrayMessage.Severidade.ERRO);
							}
						}
					});
				}
			});
			TrayServer.instance().putListener(TrayClientMessage.Comando.PARALISAR_SINCRONIZACAO, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.debug("Paralisando a sincronização");
					if(isExibeAlerta()) {
						exibeMensagem("Paralisando a sincronização...", TrayMessage.Severidade.INFORMACAO);
					}
					// The loop reads the flag only before each run. A run already in progress
					// finishes, and the next wake-up skips.
					pararSincronizacao = true;
					atualizaMenu();
				}
			});
			TrayServer.instance().putListener(TrayClientMessage.Comando.CONTINUAR_SINCRONIZACAO, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.info("Continuando a sincronização");
					if(isExibeAlerta()) {
						exibeMensagem("Continuando a sincronização...", TrayMessage.Severidade.INFORMACAO);
					}
					pararSincronizacao = false;
					atualizaMenu();
				}
			});
			TrayServer.instance().putListener(TrayClientMessage.Comando.FECHAR, new ActionListener() {
				
				// The exit runs 2 seconds after the command on this scheduler's thread, so
				// actionPerformed returns at once.
				private ScheduledExecutorService agendador = Executors.newScheduledThreadPool(1);

				@Override
				public void actionPerformed(ActionEvent e) {
					logger.debug("Preparando para fechar aplicação");
					agendador.schedule(new Runnable() {
						@Override
						public void run() {
							logger.debug("Fechando Aplicação");
							System.exit(0);
						}
					}, 2, TimeUnit.SECONDS);
				}
			});
			// Mostra tray icon.
			atualizaMenu();
		}
		logger.debug("Saindo do Método: montarTrayIcon() throws AWTException");
	}

	/**
	 * With an up-to-date schema the menu is manual sync, pause or continue (depending on the
	 * flag), clear cache, and close. Otherwise it is update base and close. Because of the finally
	 * block, a throwing checaBaseDados still sends a menu holding only FECHAR before the exception
	 * propagates.
	 */
	private static void atualizaMenu() {
		List<TrayClientMessage.Comando> comandos = new ArrayList<>();
		try {
			if(!atualizaBD.checaBaseDados()) {
				baseDadosAtualizada = false;
				logger.debug("Base de dados desatualizada");
				comandos.add(TrayClientMessage.Comando.ATUALIZAR_BASE);
			} else {
				comandos.add(TrayClientMessage.Comando.SINCRONIZACAO_MANUAL);
				comandos.add(pararSincronizacao ? TrayClientMessage.Comando.CONTINUAR_SINCRONIZACAO : TrayClientMessage.Comando.PARALISAR_SINCRONIZACAO);
				comandos.add(TrayClientMessage.Comando.LIMPAR_CACHE);
			}

		} finally {
			comandos.add(TrayClientMessage.Comando.FECHAR);
			TrayServer.instance().add(TrayMessage.atualizaMenu(comandos));
		}

	}

	/**
	 * Only startup work runs here. The sync loop runs on a non-daemon thread that keeps the JVM
	 * alive after main returns. Any Throwable during startup, including an option parse error, is
	 * logged as fatal, queued as a message, and ends the process with status 1.
	 */
	public static void main(String[] args) throws JMSException {

		logger.info("Iniciando Sincronizador, versão: " + version);

		ModoAplicacao modo = null;
		try {
			modo = processaArgumentosLinhaComando(args);
			// processaArgumentosLinhaComando never returns null: it falls back to NORMAL. By the
			// time AJUDA arrives here, the help text has already been printed.
			switch (modo) {

			case NORMAL:
				iniciaAplicacaoNormal();
				break;
			case BANDEJA:
				iniciaAplicacaoBandeja();
				break;
			case HEADLESS:
				iniciaAplicacaoHeadless();
				break;
			case AUTO_CONFIGURACAO:
				configuraAutomaticamente();
				break;
			case CONFIGURACAO:
				exibeDialogoConfiguracao();
				break;
			case AJUDA:
				break;
			default:
				throw new RuntimeException("Opção desconhecida: " + modo);
			}
		} catch (Throwable e) {
			String msg = "Erro fatal durante a inicialização da aplicação.";
			logger.fatal(msg, e);
			exibeMensagem(msg + '\n' + e.getMessage(), TrayMessage.Severidade.ERRO);
			// Only in these modes can a tray server hold queued messages. For example, the loop
			// polls once per second and gives up after 10 seconds if the queue is still not empty.
			// modo is still null when parsing failed, so that case skips the wait.
			if (TrayServer.isInstanciado() && (modo == ModoAplicacao.NORMAL || modo == ModoAplicacao.HEADLESS)) {
				logger.debug("Aguardando o client de bandeja receber as mensagens.");
				long tempoLimite = System.currentTimeMillis() + (10 * 1000);
				while (!TrayServer.instance().isFilaVazia() && System.currentTimeMillis() < tempoLimite) {
					aguardaSegundos(1L);
				}
				if (!TrayServer.instance().isFilaVazia()) {
					logger.warn("Não foi possível avisar o client de bandeja sobre o erro.");
				}
				logger.error("Sistema finalizado com erros.");
			}
			System.exit(1);
		}
	}

	/**
	 * Normal mode starts both the tray server and the tray client in this process, while headless
	 * mode starts only the server.
	 */
	private static void iniciaAplicacaoNormal() throws AWTException {
		logger.info("Iniciando a aplicação em modo normal");
		TrayServer.instance();
		TrayClient.instance();
		iniciaAplicacao();
	}

	private static void iniciaAplicacaoHeadless() throws AWTException {
		logger.info("Iniciando a aplicação em modo headless");
		TrayServer.instance();
		iniciaAplicacao();
	}

	/**
	 * This mode creates only the tray client and starts no synchronization in this process.
	 */
	private static void iniciaAplicacaoBandeja() {
		logger.info("Iniciando a aplicação em modo bandeja");
		modoBandeja = true;
		TrayClient.instance();
	}

	private static void iniciaAplicacao() throws AWTException {
		logger.info("Iniciando aplicação " + VERSAO_APLICATIVO);
		montarTrayIcon();
		// This call matters when the tray is unsupported, because it is the one that runs
		// checaBaseDados and sets baseDadosAtualizada before the sync thread reads it.
		atualizaMenu();
		// Without a connection the process ends with an error, after an alert when alerts are on.
		if (ConnectionFactory.getInstance().getConnection() != null) {

			new Thread("Sincronização agendada") {
				@Override
				public void run() {
					AbstractApplicationContext context = null;
					try {
						
						logger.info("Iniciando app. Banco: " + PropertyService.instance().banco().getUrl() + ", Queue: " + sincDao.getQueue());
						
						// Verifica se a base do Resulth está atualizada para o sincronizador
						if(!atualizaBD.checaAtualizaBDResulth()){
							exibeMensagem("É necessário atualizar a base de dados do Resulth para usar o Sincronizador.\nO Sincronizador será finalizado.", TrayMessage.Severidade.ALERTA);
							try {
								sleep(10 * 1000);
							} catch (InterruptedException e) {
								logger.error("Erro no delay.", e);
							}
							System.exit(0);
						}
						
						sincronizadorBo = new SincronizadorBo();
						// The context is closed in finally only when a Throwable escapes, because
						// the loop itself never ends.
						context = new AnnotationConfigApplicationContext(AppConfig.class);
						// The interval is read once, when the thread starts.
						intervalo = PropertyService.instance().sincro().getIntervalo();
						if(!baseDadosAtualizada) {
							exibeMensagem("É necessário atualizar a base de dados para continuar usando a aplicação.", TrayMessage.Severidade.ALERTA);
						}

						while (true) {
							try {
								// A run needs all three conditions: not paused, no sync in
								// progress, and an up-to-date schema. A paused loop keeps waking
								// every interval and doing nothing.
								if (!pararSincronizacao && !ConnectionFactory.getInstance().isSincronizando() && baseDadosAtualizada) {
									sincronizadorBo.sincroniza();
								}
								try {
									// This converts seconds to milliseconds in int arithmetic, so
									// 60 gives 60000.
									sleep(intervalo * 1000);
								} catch (InterruptedException e) {
									logger.error("Erro no delay.", e);
								}

							} catch (Exception e) {
								// Failures are logged and the loop carries on after a longer wait,
								// 5000 ms per interval second.
								logger.error("Falha durante a execução periódica.", e);
								try {
									sleep((intervalo * 5000));
								} catch (InterruptedException e2) {
									logger.error("Erro no delay.", e2);
								}
							}
						}
					} catch (Throwable e) {
						logger.fatal("Erro fatal na inicialização da Thread de execução periódica.", e);
					} finally {
						if (context != null && context.isActive()) {
							context.close();
						}
					}
				}
			}.start();
		} else {
			// With alerts off, the process exits at once without a message.
			if (isExibeAlerta()) {
				exibeMensagem("Erro ao tentar conectar no banco de dados Firebird: " + PropertyService.instance().banco().getUrl() + ".", TrayMessage.Severidade.ERRO);
				//dar tempo para a mensagem ser vista
				try {
					Thread.sleep(15 * 1000);
				} catch (InterruptedException e) {
					logger.error("Erro no delay.", e);
				}
			}
			System.exit(1);
		}
		
		// This runs right after the thread starts, without waiting for it.
		try {
			// Libera o flag de limpeza de cache.
			sincDao.liberaLimpaCacheResulthBoss();
		} catch (Exception e) {
			// A failure here is only logged, so startup completes anyway.
			logger.error("Erro ao liberar a limpeza de cache.", e);
		}
	}

	private static void exibeDialogoConfiguracao() {
		DialogFactory.instance().exibeDialogoConfiguracao();
	}
	
	private static void configuraAutomaticamente() {
		DialogFactory.instance().exibeDialogoConfiguracaoAutomatica();
	}
	
	/**
	 * The first mode, in enum declaration order, whose non-null option appears wins, so two
	 * options resolve to the earlier-declared mode. Empty arguments give NORMAL. An unknown option
	 * makes DefaultParser throw ParseException, which main reports as fatal.
	 */
	static private ModoAplicacao processaArgumentosLinhaComando(String[] args) throws ParseException {
		Options options = new Options().addOption(ModoAplicacao.AJUDA.getOpcao(), "Exibe esta mensagem")
				.addOption(ModoAplicacao.CONFIGURACAO.getOpcao(), "Exibe a tela de configuração.")
				.addOption(ModoAplicacao.AUTO_CONFIGURACAO.getOpcao(), "Tenta configurar o sistema automaticamente.")
				.addOption(ModoAplicacao.HEADLESS.getOpcao(), "Roda sem a interface visual.")
				.addOption(ModoAplicacao.BANDEJA.getOpcao(), "Exibe somente a bandeja.");

		CommandLineParser parser = new DefaultParser();
		CommandLine cmdLine = parser.parse(options, args);
		for (ModoAplicacao modo : ModoAplicacao.values()) {
			if (modo.getOpcao() != null && cmdLine.hasOption(modo.getOpcao())) {
				if (modo == ModoAplicacao.AJUDA) {
					exibeAjuda(options);
				}
				return modo;
			}
		}
		return ModoAplicacao.NORMAL;
	}

	private static void exibeAjuda(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar ResulthBossSincronizador.jar", options);
	}

	/**
	 * Envia a mensagem por meio do tray icon para o cliente de tray.
	 *
	 * @param texto Mensagem que se deseja exibir.
	 * @param severidade Severidade da mensagem.
	 */
	private static void exibeMensagem(String texto, TrayMessage.Severidade severidade) {
		// This never throws. When isInstanciado reports false, such as in tray-only mode, the
		// message goes only to the log as a warning.
		try {
			if (TrayServer.isInstanciado()) {
				TrayServer.instance().add(TrayMessage.mensagem(severidade, texto));
			} else {
				logger.warn(MessageFormat.format("Servidor não inicializado. Mensagem: ({0}) {1}", severidade, texto));
			}
		} catch (Exception e) {
			logger.error("Erro ao exibir a mensagem " + texto, e);
		}
	}

	private static boolean isExibeAlerta() {
		// The setting is looked up on every call rather than cached.
		return PropertyService.instance().sincro().isExibeAlerta();
	}

	private static void aguardaSegundos(long segundos) {
		try {
			// An interruption is logged as a warning and ends the wait early.
			Thread.sleep(TimeUnit.SECONDS.toMillis(segundos));
		} catch (InterruptedException e) {
			logger.warn("Pausa interrompida.", e);
		}

	}

}
