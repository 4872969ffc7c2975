/*
 * Lets the application run under Apache Commons Daemon. start runs App.main with the headless
 * option on a background thread so that start itself returns at once, and stop ends the whole JVM.
 * The static inicia and paralisa methods are an alternative entry pair that keeps the single
 * running instance in a static field.
 */
package com.ats.resulthboss;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonApp implements Daemon {

    private static final Logger logger = LoggerFactory.getLogger(DaemonApp.class);
    private static DaemonApp instance;
    /**
     * App.main in headless mode returns after starting its own sync thread, so this task ends soon
     * after start-up.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void destroy() {
        logger.info("Destruindo o serviço.");
    }

    @Override
    public void init(DaemonContext ctx) throws DaemonInitException, Exception {
        logger.info("Serviço iniciado com os argumentos: {}", (Object[]) ctx.getArguments());
    }

    @Override
    public void start() throws Exception {
        logger.info("Iniciando o serviço.");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("Serviço Windows");
                try {
                    App.main(new String[]{"-headless"});
                    logger.info("Aplicação finalizada.");
                } catch (Throwable e) {
                    logger.error("Erro ao executar o aplicativo.", e);
                }
            }
        });
    }

    @Override
    public void stop() throws Exception {
        logger.info("Paralisando o serviço.");
        // System.exit does not return normally, so the following log line is not reached and
        // neither are later steps in paralisa.
        System.exit(0);
        logger.info("Serviço paralisado.");
    }

    public static void inicia(String[] args) {
        logger.debug("Invocou inicia({})", Arrays.toString(args));
        try {
            instance = new DaemonApp();
            instance.start();
        } catch (Exception e) {
            logger.error("Erro ao iniciar o serviço.", e);
        }
    }

    public static void paralisa(String[] args) {
        logger.debug("Invocou paralisa({})", Arrays.toString(args));
        try {
            // A call before inicia, or after a failed start, only logs a warning.
            if (instance == null) {
                logger.warn("Serviço já paralisado.");
            } else {
                instance.stop();
                instance = null;
            }
        } catch (Exception e) {
            logger.error("Erro ao paralisar o serviço.", e);
        }
    }
}
