/*
 * Starts a data synchronizer in the run mode chosen by command-line options. In normal and
 * headless mode it registers tray command handlers, publishes the tray menu and starts a
 * background thread that calls the synchronizer at a configured interval. Tray commands reach the
 * code through TrayServer listeners. Each handler either changes shared static state (the pause
 * flag or the synchronizer instance) or runs a database update, cache clearing, manual sync or
 * shutdown, and reports results by queuing messages on TrayServer. atualizaMenu rebuilds the
 * command list after each state change, and several paths end the process with System.exit after a
 * pause.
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
     * Seconds between scheduled sync runs. The default applies until the scheduled thread reads
     * the configured value. The loop sleeps intervalo * 1000 ms after a normal pass and intervalo
     * * 5000 ms after a failure, so 60 gives 60 s and 300 s.
     */
    private static int intervalo = 60;
    private static String version = "23.01ba";
    /**
     * Volatile because tray listener threads write it while the scheduled sync thread and the
     * cache-clearing thread read it.
     */
    private static volatile boolean pararSincronizacao = false;
    /**
     * Starts true and is set to false only by atualizaMenu when the database check fails. Nothing
     * here sets it back, so scheduled syncing stays off until the process restarts.
     */
    private static boolean baseDadosAtualizada = true;
    /**
     * Shared by the scheduled loop, manual sync and cache clearing. The scheduled thread assigns
     * it at start-up, or manual sync creates it on demand.
     */
    private static SincronizadorBo sincronizadorBo;
    private static AtualizaBaseDados atualizaBD = new AtualizaBaseDados();
    private static SincronizacaBossDao sincDao = new SincronizacaBossDao();
    /**
     * Set only by bandeja mode, which starts the tray client alone.
     */
    private static boolean modoBandeja;

    public static boolean isModoBandeja() {
        return modoBandeja;
    }

    /**
     * Registers one listener per tray command and then publishes the first menu. If SystemTray is
     * unsupported it returns before registering any listener, so no command is handled.
     */
    public static void montarTrayIcon() throws AWTException {
        logger.debug("Entrando no Método: montarTrayIcon() throws AWTException");
        if (!SystemTray.isSupported()) {
            logger.warn("Tray icon não suportado.");
            return;
        }

        // A client that connects after start-up would otherwise not know the current command set,
        // so the menu is sent again.
        TrayServer.instance().putListener(TrayClientMessage.Comando.INICIO_CLIENT, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.info("Cliente de bandeja conectou");
                atualizaMenu();
            }
        });

        TrayServer.instance().putListener(TrayClientMessage.Comando.ATUALIZAR_BASE, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.debug("Atualizar Base de dados");

                try {
                    // A false result means other connections are open. The exception is caught
                    // below and shown as an error instead of running the update.
                    if (!atualizaBD.checaConexao()) {
                        throw new RuntimeException("Existem múltiplos usuários conectados ao banco.\nCertifique-se de que todas as conexões foram encerradas antes de atualizar a base de dados.");
                    }

                    atualizaBD.atualizaBaseDados();
                    if (isExibeAlerta()) {
                        exibeMensagem("Base da dados atualizada com sucesso! \nA aplicação será finalizada para que as alterações surtam efeito.",
                                TrayMessage.Severidade.INFORMACAO);
                    }

                    logger.debug("Base de dados atualizada com sucesso. Aplicação será finalizada.");

                    // The 10 s pause gives the tray client time to show the success message before
                    // the service restart and exit.
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) {
                        logger.error("Thread interrompida: " + e1.getMessage());
                        throw new RuntimeException("Thread interrompida: " + e1.getMessage(), e1);
                    }
                    // A failed service restart is only logged; the process still exits so the
                    // updated schema takes effect on the next start.
                    try {
                        new WindowsService().reiniciaServico();
                    } catch (Exception ex) {
                        logger.warn("Problema ao tentar reiniciar o serviço.", ex);
                    }

                    System.exit(0);
                } catch (RuntimeException e2) {

                    // Catches a failed connection check, a failed update or an interrupted pause
                    // (wrapped as RuntimeException). The process keeps running with the menu
                    // unchanged.
                    String mensagem = "Não foi possível atualizar a base de dados:" + e2.getLocalizedMessage();
                    logger.error(mensagem, e2);
                    exibeMensagem(mensagem + " Por favor entre em contato com a Central de Atendimento.", TrayMessage.Severidade.ERRO);
                }
            }

        });
        TrayServer.instance().putListener(TrayClientMessage.Comando.LIMPAR_CACHE, new ActionListener() {
            // This listener has its own single-thread executor, so repeated requests queue one
            // after another and the work runs off the thread that delivers the command.
            private Executor executor = Executors.newSingleThreadExecutor();

            @Override
            protected void finalize() throws Throwable {
                if (isExibeAlerta()) {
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
                            // Two preconditions: permission from verificaLimpaCache and a paused
                            // synchronization. If either fails the user gets an alert and nothing
                            // is changed.
                            if (!sincDao.verificaLimpaCache()){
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
                                exibeMensagem("Limpando cache...", TrayMessage.Severidade.INFORMACAO);
                            }
                            // The order is to reset local sync state, call the cache web service
                            // with the stored token, mark base data as not synced so it is fetched
                            // again, and revoke the permission checked above. A failure at any
                            // step skips the later steps but does not undo the earlier ones.
                            sincronizadorBo.resetaSincronizacao();
                            new LimpaCacheWS().limpaSincronizacaoWS(new SincronizacaBossDao().getToken());
                            PropertyService.instance().sincro().setSincronizouDadosBase(false);
                            sincDao.desabilitaLimpaCache();
                            if (isExibeAlerta()) {
                                exibeMensagem("Cache limpa com sucesso, a aplicação será finalizada.", TrayMessage.Severidade.INFORMACAO);
                            }
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e1) {
                                logger.error("Thread interrompida: " + e1.getMessage());
                                throw new RuntimeException("Thread interrompida: " + e1.getMessage(), e1);
                            }
                            try {
                                new WindowsService().reiniciaServico();
                            } catch (Exception ex) {
                                logger.warn("Problema ao tentar reiniciar o serviço.", ex);
                            }

                            // Exiting forces a fresh start with the cleared state. main's start-up
                            // call to liberaLimpaCacheResulthBoss then runs again.
                            System.exit(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("Erro durante a limpeza do cache.", e);
                            exibeMensagem("Erro durante a limpeza da cache.", TrayMessage.Severidade.ERRO);
                        }
                    }
                });
            }
        });

        TrayServer.instance().putListener(TrayClientMessage.Comando.SINCRONIZACAO_MANUAL, new ActionListener() {
            // Same pattern as cache clearing: a private single-thread executor, so manual syncs
            // never overlap one another.
            private Executor executor = Executors.newSingleThreadExecutor();

            @Override
            public void actionPerformed(ActionEvent e) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.currentThread().setName("Sincronização manual");
                            logger.debug("Sincronizar agora");
                            if (isExibeAlerta()) {
                                exibeMensagem("Iniciando a sincronização...", TrayMessage.Severidade.INFORMACAO);
                            }

                            // Created here if the scheduled thread has not yet done so. Manual
                            // sync ignores the pause flag and the database check that gate the
                            // scheduled loop.
                            if (sincronizadorBo == null) {
                                sincronizadorBo = new SincronizadorBo();
                            }
                            sincronizadorBo.sincroniza();

                            if (isExibeAlerta()) {
                                exibeMensagem("Sincronização manual executada com sucesso.", TrayMessage.Severidade.INFORMACAO);
                            }
                        } catch (Throwable e) {
                            logger.error("Erro durante a sincronização manual.", e);
                            exibeMensagem("Não foi possível realizar a sincronização manual:\n" + e.getMessage(), TrayMessage.Severidade.ERRO);
                        }
                    }
                });
            }
        });

        TrayServer.instance().putListener(TrayClientMessage.Comando.PARALISAR_SINCRONIZACAO, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.debug("Paralisando a sincronização");
                if (isExibeAlerta()) {
                    exibeMensagem("Paralisando a sincronização...", TrayMessage.Severidade.INFORMACAO);
                }
                // Only the flag changes. A sync already running finishes, and the loop checks the
                // flag before each later pass.
                pararSincronizacao = true;
                atualizaMenu();
            }
        });

        TrayServer.instance().putListener(TrayClientMessage.Comando.CONTINUAR_SINCRONIZACAO, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.info("Continuando a sincronização");
                if (isExibeAlerta()) {
                    exibeMensagem("Continuando a sincronização...", TrayMessage.Severidade.INFORMACAO);
                }
                pararSincronizacao = false;
                atualizaMenu();
            }
        });

        TrayServer.instance().putListener(TrayClientMessage.Comando.FECHAR, new ActionListener() {
            // Scheduling the exit 2 seconds later lets actionPerformed return instead of ending
            // the process from inside the listener call.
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


        atualizaMenu();
        logger.debug("Saindo do Método: montarTrayIcon() throws AWTException");
    }

    /**
     * Builds the menu. An outdated database gives only ATUALIZAR_BASE and FECHAR. Otherwise the
     * menu has manual sync, then continue or pause depending on the flag, then cache clearing and
     * FECHAR. For example, paused with a current database gives SINCRONIZACAO_MANUAL,
     * CONTINUAR_SINCRONIZACAO, LIMPAR_CACHE, FECHAR.
     */
    private static void atualizaMenu() {
        List<TrayClientMessage.Comando> comandos = new ArrayList<>();
        try {

            if (!atualizaBD.checaBaseDados()) {
                baseDadosAtualizada = false;
                logger.debug("Base de dados desatualizada");
                comandos.add(TrayClientMessage.Comando.ATUALIZAR_BASE);
            } else {
                comandos.add(TrayClientMessage.Comando.SINCRONIZACAO_MANUAL);
                comandos.add(pararSincronizacao ? TrayClientMessage.Comando.CONTINUAR_SINCRONIZACAO : TrayClientMessage.Comando.PARALISAR_SINCRONIZACAO);
                comandos.add(TrayClientMessage.Comando.LIMPAR_CACHE);
            }

        } finally {
            // Because this is a finally block, a throwing database check still publishes a menu
            // with FECHAR alone before the exception propagates.
            comandos.add(TrayClientMessage.Comando.FECHAR);
            TrayServer.instance().add(TrayMessage.atualizaMenu(comandos));
        }
    }

    public static void main(String[] args) throws JMSException {
        logger.info("Iniciando Sincronizador, versão: " + version);
        ModoAplicacao modo = null;
        try {
            // Runs before argument parsing, so it happens in every mode, including help and
            // configuration.
            sincDao.liberaLimpaCacheResulthBoss();
            // modo stays null if parsing throws. The fatal handler below then skips the wait for
            // the tray queue.
            modo = processaArgumentosLinhaComando(args);
            switch (modo) {
                case NORMAL:
                    iniciaAplicacaoNormal();
                    break;
                case HEADLESS:
                    iniciaAplicacaoHeadless();
                    break;
                case BANDEJA:
                    iniciaAplicacaoBandeja();
                    break;
                case CONFIGURACAO:
                    exibeDialogoConfiguracao();
                    break;
                // Without a break, control falls into the AJUDA case and leaves the switch after
                // the automatic configuration dialog.
                case AUTO_CONFIGURACAO:
                    configuraAutomaticamente();
                case AJUDA:
                    break;
                default:
                    throw new RuntimeException("Opção desconhecida: " + modo);
            }
        } catch (Throwable e) {
            String msg = "Erro fatal durante a inicialização da aplicação.";
            logger.fatal(msg, e);
            exibeMensagem(msg + '\n' + e.getMessage(), TrayMessage.Severidade.ERRO);

            // Only normal and headless mode run a TrayServer, so only they poll once a second, for
            // up to 10 s, until the queue with the error message drains.
            if (modo == ModoAplicacao.NORMAL || modo == ModoAplicacao.HEADLESS) {
                logger.debug("Aguardando o client de bandeja receber as mensagens.");
                long tempoLimite = System.currentTimeMillis() + 10000;
                while (!TrayServer.instance().isFilaVazia() && System.currentTimeMillis() < tempoLimite) {
                    aguardaSegundos(1);
                }
                if (!TrayServer.instance().isFilaVazia()) {
                    logger.warn("Não foi possível avisar o client de bandeja sobre o erro.");
                }
                logger.error("Sistema finalizado com erros.");
            }
        }
    }

    /**
     * Normal mode starts server and client in one process. Headless starts only the server;
     * bandeja starts only the client and no sync machinery.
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

    private static void iniciaAplicacaoBandeja() {
        logger.info("Iniciando a aplicação em modo bandeja");
        modoBandeja = true;
        TrayClient.instance();
    }

    /**
     * montarTrayIcon already ends with atualizaMenu, so the menu is published twice. Without a
     * database connection the process alerts and exits with status 1.
     */
    private static void iniciaAplicacao() throws AWTException {
        montarTrayIcon();
        atualizaMenu();
        if (ConnectionFactory.getInstance().getConnection() != null) {
            new Thread("Sincronização agendada") {
                @Override
                public void run() {
                    AbstractApplicationContext context = null;
                    try {
                        logger.info("Iniciando app. Banco: " + PropertyService.instance().banco().getUrl() + ", Queue: " + sincDao.getQueue());
                        // An outdated database stops start-up entirely: an alert, a 10 s pause for
                        // delivery, then exit.
                        if (!atualizaBD.checaAtualizaBDResulth()) {
                            exibeMensagem("É necessário atualizar a base de dados do Resulth para usar o Sincronizador.\nO Sincronizador será finalizado.", TrayMessage.Severidade.ALERTA);
                            try {
                                sleep(10000);
                            } catch (InterruptedException e) {
                                logger.error("Erro no delay.", e);
                            }
                            System.exit(0);
                        }
                        sincronizadorBo = new SincronizadorBo();
                        // The Spring context is closed in the finally block. That happens only if
                        // a Throwable escapes, because the loop below does not end otherwise.
                        context = new AnnotationConfigApplicationContext(AppConfig.class);
                        intervalo = PropertyService.instance().sincro().getIntervalo();
                        if (!baseDadosAtualizada) {
                            exibeMensagem("É necessário atualizar a base de dados para continuar usando a aplicação.", TrayMessage.Severidade.ALERTA);
                        }
                        while (true) {
                            try {
                                // A pass runs only when the user has not paused, no sync is
                                // already in progress according to ConnectionFactory, and the
                                // database is current.
                                if (!pararSincronizacao && !ConnectionFactory.getInstance().isSincronizando() && baseDadosAtualizada) {
                                    sincronizadorBo.sincroniza();
                                }
                                try {
                                    sleep(intervalo * 1000);
                                } catch (InterruptedException e) {
                                    logger.error("Erro no delay.", e);
                                }
                            } catch (Exception e) {
                                logger.error("Falha durante a execução periódica.", e);
                                try {
                                    sleep(intervalo * 5000);
                                } catch (InterruptedException e2) {
                                    logger.error("Erro no delay.", e2);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        logger.fatal("Erro fatal na inicialiação da Thread de execução periódica.", e);
                    } finally {
                        if (context != null && context.isActive()) {
                            context.close();
                        }
                    }
                }
            }.start();
        } else {
            // With alerts disabled the process exits at once without telling the user. With alerts
            // enabled it waits 15 s so the message can be delivered.
            if (isExibeAlerta()) {
                exibeMensagem("Erro ao tentar conectar no banco de dados Firebird: " + PropertyService.instance().banco().getUrl() + ".", TrayMessage.Severidade.ERRO);
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    logger.error("Erro no delay.", e);
                }
            }
            System.exit(1);
        }
    }

    private static void exibeDialogoConfiguracao() {
        DialogFactory.instance().exibeDialogoConfiguracao();
    }

    private static void configuraAutomaticamente() {
        DialogFactory.instance().exibeDialogoConfiguracaoAutomatica();
    }

    /**
     * Each mode's option comes from the enum. The loop returns the first mode, in enum declaration
     * order, whose option is present, so that order decides when several are given. Modes with a
     * null option are skipped, no option yields NORMAL, and an unknown option makes DefaultParser
     * throw ParseException, which main treats as fatal.
     */
    private static ModoAplicacao processaArgumentosLinhaComando(String[] args) throws ParseException {
        Options options = new Options()
                .addOption(ModoAplicacao.AJUDA.getOpcao(), "Exibe esta mensagem")
                .addOption(ModoAplicacao.CONFIGURACAO.getOpcao(), "Exibe a tela de configuração.")
                .addOption(ModoAplicacao.AUTO_CONFIGURACAO.getOpcao(), "Tenta configurar o sistema automaticamente.")
                .addOption(ModoAplicacao.HEADLESS.getOpcao(), "Roda sem a interface visual.")
                .addOption(ModoAplicacao.BANDEJA.getOpcao(), "Exibe somente a bandeja.");

        CommandLineParser parser = new DefaultParser();
        CommandLine cmdLine = parser.parse(options, args);
        for (ModoAplicacao modo : ModoAplicacao.values()) {
            if (modo.getOpcao() != null && cmdLine.hasOption(modo.getOpcao())) {
                // Help is printed here and AJUDA is returned, and main then does nothing further.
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
     * Queues the message for the tray client. Failures are logged and not rethrown, so callers
     * inside catch blocks do not get a second exception.
     */
    private static void exibeMensagem(String texto, TrayMessage.Severidade severidade) {
        try {
            TrayServer.instance().add(TrayMessage.mensagem(severidade, texto));
        } catch (Exception e) {
            logger.error("Erro ao exibir a mensagem " + texto, e);
        }
    }

    /**
     * Every call reads the setting through PropertyService instead of caching it.
     */
    private static boolean isExibeAlerta() {
        return PropertyService.instance().sincro().isExibeAlerta();
    }

    /**
     * An interrupted pause is logged and the method returns early.
     */
    private static void aguardaSegundos(long segundos) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(segundos));
        } catch (InterruptedException e) {
            logger.warn("Pausa interrompida.", e);
        }
    }
}
