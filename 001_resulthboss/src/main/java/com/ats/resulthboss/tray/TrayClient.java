/*
 * Runs the tray side of a tray/service pair: it builds a system-tray icon with a popup menu and
 * talks to a local HTTP endpoint through a JAX-RS client. A background thread posts INICIO_CLIENT
 * until the service answers, then repeatedly fetches messages and applies each one, either
 * rebuilding the menu or showing a balloon. The flags conectado and problemaConexao, together with
 * the last options received, decide the icon, tooltip and menu entries. Menu rebuilds lock on
 * trayIcon, the same lock the inner GerenciadorMenu uses around the popup's auto-close timer, and
 * clicking an option posts that command back.
 */
package com.ats.resulthboss.tray;

import static com.ats.resulthboss.tray.TrayClientMessage.comando;

import com.ats.resulthboss.App;
import com.ats.resulthboss.configuration.WindowsService;
import com.ats.resulthboss.configuration.WindowsService.StatusServico;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.tray.TrayClientMessage.Comando;
import com.ats.resulthboss.tray.TrayMessage.Severidade;
import com.ats.resulthboss.util.FuncoesUtil;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayClient {

	private static final Logger logger = LoggerFactory.getLogger(TrayClient.class);
	private static final Color LARANJA_ESCURO = Color.ORANGE.darker().darker();
	/**
	 * While offline only FECHAR is offered, so the user can still close the tray when no service
	 * answers.
	 */
	private static final List<Comando> MENU_OFFLINE = Arrays.asList(Comando.FECHAR);

	/**
	 * With 7 attempts and a 2-second pause after each failure, the user is alerted after about 14
	 * seconds of pauses without a reply to INICIO_CLIENT.
	 */
	private static final int MAXIMO_TENTATIVAS_CONEXAO_INICIAL = 7;
	private static final int DELAY_CONEXAO_INICIAL = 2; // Em segundos.

	/**
	 * Two consecutive failed receives end the receive loop and send the thread back to
	 * reconnecting; any successful receive resets the count.
	 */
	private static final int MAXIMO_TENTATIVAS_MENSAGEM = 2;
	private static final int DELAY_ERRO_MENSAGEM = 2; // Em segundos.

	/**
	 * Created on the first call to instance().
	 */
	private static TrayClient instance;

	private Image imageOffline;
	private Image imageOfflineMenu;
	private Image imageErroConexao;
	private Image imagePlay;
	private Image imageStop;
	private TrayIcon trayIcon;
	private JPopupMenu menu;
	private GerenciadorMenu gerenciadorMenu;
	private Client client;
	private WindowsService windowsService;

	// Flags.
	private boolean conectado;
	/**
	 * Only read while conectado is false, where it selects the error icon and the extra outage
	 * line in the tooltip.
	 */
	private boolean problemaConexao;

	/**
	 * Last options received from the service; menuConectado reapplies them after a reconnect, and
	 * they stay MENU_OFFLINE until the first ATUALIZA_MENU arrives.
	 */
	private List<Comando> opcoesMenu = MENU_OFFLINE;
	/**
	 * Used only to run the delayed System.exit after FECHAR.
	 */
	private ScheduledExecutorService agendador = Executors.newScheduledThreadPool(1);

	/**
	 * In tray mode the Windows service is started before the icon is built; an AWTException is
	 * rethrown unchecked. Without system-tray support trayIcon stays null and no communication
	 * thread is started.
	 */
	private TrayClient() {
		windowsService = new WindowsService();

		try {
			ResourceConfig config = new ResourceConfig(JacksonFeature.class);
			client = ClientBuilder.newClient(config);

			if (App.isModoBandeja())
				tentaIniciarServico();

			montarTrayIcon();
		} catch (AWTException e) {
			throw new RuntimeException("Problema ao montar o ícone da bandeja", e);
		}

		if (trayIcon == null)
			return;

		// Loops forever: reconnect, receive until two consecutive failures, then reconnect again;
		// exceptions are only logged so the loop keeps running.
		new Thread("Comunicação com o service") {

			@Override
			public void run() {
				while (true)
					try {
						tentaConectarAteConseguir();
						recebeMensagensAteDarProblema();
					} catch (Exception e) {
						logger.error("Erro durante a comunicação com o serviço.", e);
					}
			}

		}.start();

	}

	public static TrayClient instance() {
		if (instance == null)
			instance = new TrayClient();

		return instance;
	}

	/**
	 * Blocks until a POST of INICIO_CLIENT succeeds, retrying every DELAY_CONEXAO_INICIAL seconds;
	 * the menu is set offline first so options from a previous connection are not offered while
	 * waiting.
	 */
	private void tentaConectarAteConseguir() {
		menuOffline();

		boolean alertouUsuario = false;
		int tentativasRestantesAntesDeAlertarUsuario = MAXIMO_TENTATIVAS_CONEXAO_INICIAL;

		boolean conseguiuConexao = false;
		while (!conseguiuConexao) {
			try {
				enviaMensagem(comando(Comando.INICIO_CLIENT));
				conseguiuConexao = true;
				menuConectado();
			} catch (Exception e) {
				logger.warn("Problema ao verificar se o serviço está no ar: {}", e.getMessage());
				logger.trace("Problema ao conectar ao serviço.", e);

				aguardaSegundos(DELAY_CONEXAO_INICIAL);

				// The pre-decrement runs only while no alert has been shown, so the alert fires
				// once, on the seventh failure, and the counter stops changing after that.
				if (!alertouUsuario && --tentativasRestantesAntesDeAlertarUsuario <= 0) {
					logger.warn("Excedido o número de tentativas; alertando o usuário.");
					alertouUsuario = true;
					menuProblemaConexao();
					exibeMensagem("O serviço de sincronização aparenta estar fora do ar.", Severidade.ALERTA);
				}
			}
		}

		// Conseguiu conectar.
		logger.info("Obteve-se sucesso ao conectar ao serviço de sincronização.");

		// The recovery balloon appears only if the outage alert was shown during this same call.
		if (alertouUsuario)
			exibeMensagem("O serviço de sincronização aparenta ter voltado ao ar.", Severidade.INFORMACAO);
	}

	/**
	 * Each GET waits on the server until a message is queued, so this is a long-poll loop. It
	 * returns after two consecutive failures: fail, fail counts 2, 1, 0 and exits, while fail,
	 * success, fail never exits.
	 */
	private void recebeMensagensAteDarProblema() {
		// Neste ponto já está conectado ao serviço.
		int tentativasRestantes = MAXIMO_TENTATIVAS_MENSAGEM;
		while (tentativasRestantes > 0) {
			try {
				logger.debug("Recebendo mensagem.");
				TrayMessage message = recebeMensagem();
				logger.debug("Mensagem recebida.");

				// The first successful receive after a failure restores the connected menu with
				// the last known options.
				if (!conectado)
					menuConectado();

				tentativasRestantes = MAXIMO_TENTATIVAS_MENSAGEM;

				trataMensagem(message);
			} catch (Exception e) {
				tentativasRestantes--;
				logger.error("Erro ao receber a mensagem da bandeja. Tentativas restantes: " + tentativasRestantes, e);
				// Switches to the offline menu only on the first failure, since later failures
				// find conectado already false.
				if (conectado)
					menuOffline();

				aguardaSegundos(DELAY_ERRO_MENSAGEM);
			}
		}
	}

	private void montarTrayIcon() throws AWTException {
		logger.debug("Entrando no Método: montarTrayIcon() throws AWTException");

		// Returning here leaves trayIcon null, which the constructor treats as having no tray.
		if (!SystemTray.isSupported()) {
			logger.warn("Tray icon não suportado.");
			return;
		}

		SystemTray tray = SystemTray.getSystemTray();
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		imageOffline = toolkit.getImage(FuncoesUtil.getURL("playback_offline.gif"));
		imageOfflineMenu = toolkit.getImage(FuncoesUtil.getURL("playback_offline_menu.gif"));
		imageErroConexao = toolkit.getImage(FuncoesUtil.getURL("playback_erro_conexao.gif"));
		imagePlay = toolkit.getImage(FuncoesUtil.getURL("playback_play.png"));
		imageStop = toolkit.getImage(FuncoesUtil.getURL("playback_stop.png"));

		trayIcon = new TrayIcon(imageOffline, montaToolTip());
		trayIcon.setImageAutoSize(true);

		// montaMenu must come after the icon exists, because GerenciadorMenu registers its mouse
		// listener on trayIcon.
		montaMenu();

		tray.add(trayIcon);
		// Applies the offline menu, icon and tooltip at once; atualizaMenu locks on trayIcon, so
		// it cannot run before the icon is created.
		menuOffline();

		logger.debug("Saindo do Método: montarTrayIcon() throws AWTException");
	}

	private void montaMenu() {
		menu = new JPopupMenu();
		gerenciadorMenu = new GerenciadorMenu();
	}

	private ImageIcon criaIcone(Image imagem, int tamanho) {
		Image newimg = imagem.getScaledInstance(tamanho, tamanho, Image.SCALE_SMOOTH);
		return new ImageIcon(newimg);
	}

	/**
	 * Application name alone when connected; otherwise it is followed by a newline, the connecting
	 * line and, if problemaConexao, the outage line.
	 */
	private String montaToolTip() {
		StringBuilder sb = new StringBuilder(ConnectionFactory.getInstance().getNomeAplicacao());

		if (!conectado)
			sb.append('\n').append(informacaoAdicional());

		return sb.toString();
	}

	private String informacaoAdicional() {
		List<String> lista = new ArrayList<>(2);

		if (!conectado) {
			lista.add("Conectando ao serviço...");

			if (problemaConexao)
				lista.add("O serviço aparenta estar fora do ar.");
		}

		return StringUtils.join(lista, '\n');
	}

	/**
	 * getTipo() must not be null, because a switch on a null enum throws NullPointerException; the
	 * receive loop then counts that as a failed attempt.
	 */
	private void trataMensagem(TrayMessage message) {
		switch (message.getTipo()) {
		case ATUALIZA_MENU:
			atualizaMenu(message);
			break;

		case EXIBE_MENSAGEM:
			exibeMensagem(message);
			break;
		}
	}

	/**
	 * The three menu* methods set the flags before calling atualizaMenu, because trocaOpcoesMenu,
	 * trocaIcone and montaToolTip all read them.
	 */
	private void menuOffline() {
		conectado = false;
		problemaConexao = false;
		atualizaMenu(MENU_OFFLINE);
	}

	private void menuProblemaConexao() {
		conectado = false;
		problemaConexao = true;
		atualizaMenu(MENU_OFFLINE);
	}

	private void menuConectado() {
		conectado = true;
		problemaConexao = false;
		atualizaMenu(opcoesMenu);
	}

	/**
	 * Keeps the options so a later menuConectado can reapply them after a reconnect.
	 */
	private void atualizaMenu(TrayMessage message) {
		opcoesMenu = message.getOpcoesMenu();
		atualizaMenu(opcoesMenu);
	}

	private void atualizaMenu(List<Comando> opcoes) {
		logger.info("Atualizando menu para {}", opcoes);

		// This lock is shared with GerenciadorMenu's open, close and scheduling code, so a rebuild
		// does not interleave with them.
		synchronized (trayIcon) {
			trocaOpcoesMenu(opcoes);
			trocaIcone(opcoes);
			trocaToolTip();
		}
	}

	private void trocaToolTip() {
		trayIcon.setToolTip(montaToolTip());
	}

	/**
	 * When connected, imageStop is used if the options include CONTINUAR_SINCRONIZACAO and
	 * imagePlay otherwise; when disconnected, the error image is used if problemaConexao is set
	 * and the offline image otherwise.
	 */
	private void trocaIcone(List<Comando> opcoes) {
		Image icone;

		if (conectado) {
			icone = opcoes.contains(Comando.CONTINUAR_SINCRONIZACAO) ? imageStop : imagePlay;
		} else {
			icone = problemaConexao ? imageErroConexao : imageOffline;
		}

		trayIcon.setImage(icone);
	}

	/**
	 * Hides the popup and cancels its pending auto-close before replacing the items. When
	 * disconnected, an unclickable orange "Iniciando..." header comes before the options.
	 */
	private void trocaOpcoesMenu(List<Comando> opcoes) {
		gerenciadorMenu.fecha();
		menu.removeAll();

		if (!conectado) {
			JLabel label = new JLabel("Iniciando...", new ImageIcon(imageOfflineMenu), JLabel.LEFT);
			label.setForeground(LARANJA_ESCURO);

			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			panel.add(label);

			menu.add(panel);
		}

		for (Comando comando : opcoes)
			menu.add(criaOpcao(comando));
	}

	/**
	 * Each item captures its command and posts it to the service on click; the listener runs on
	 * the AWT event thread, so the HTTP call blocks that thread while it runs.
	 */
	private JMenuItem criaOpcao(Comando comando) {
		JMenuItem item = new JMenuItem(comando.getDescricao());

		item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent ev) {
				logger.info("Clicou na opção de menu {}", comando);
				clicouOpcaoMenu(comando);
			}

		});

		return item;
	}

	private void exibeMensagem(TrayMessage message) {
		exibeMensagem(message.getTexto(), message.getSeveridade());
	}

	/**
	 * The balloon title is fixed; severidade only chooses the AWT MessageType.
	 */
	private void exibeMensagem(String texto, Severidade severidade) {
		trayIcon.displayMessage("Sincronizador Resulth Boss", texto, severidade.getMessageType());
	}

	/**
	 * The finally block schedules the exit for FECHAR even when the POST fails, so closing still
	 * works while the service is down.
	 */
	private void clicouOpcaoMenu(Comando comando) {
		try {
			if (comando == Comando.FECHAR)
				exibeMensagem("Fechando...", Severidade.INFORMACAO);

			gerenciadorMenu.fecha();
			enviaMensagem(comando(comando));
		} catch (Exception e) {
			logger.error("Erro ao enviar o comando do menu.", e);
		} finally {
			if (comando == Comando.FECHAR)
				preparaFinalizacao();
		}
	}

	/**
	 * Posts the message as JSON to the mensagem path on local port 4759 and closes the response,
	 * since its body is not read.
	 */
	private void enviaMensagem(TrayClientMessage message) {
		WebTarget target = client.target("http://localhost:4759/");
		target.path("mensagem").request("application/json").post(Entity.entity(message, "application/json")).close();
	}

	/**
	 * Same path read with GET; the server blocks until a message is queued, so this call can wait
	 * a long time.
	 */
	private TrayMessage recebeMensagem() {
		WebTarget target = client.target("http://localhost:4759/");
		return target.path("mensagem").request("application/json").get(TrayMessage.class);
	}

	/**
	 * Exit runs 2 seconds later on agendador instead of right away, so clicouOpcaoMenu returns
	 * first.
	 */
	private void preparaFinalizacao() {
		logger.debug("Preparando para fechar aplicação");
		agendador.schedule(new Runnable() {

			@Override
			public void run() {
				logger.debug("Fechando Aplicação");
				System.exit(0);
			}

		}, 2, TimeUnit.SECONDS);

	}

	/**
	 * Starts the service only when it is installed and not already running; any failure is logged
	 * and the tray starts anyway.
	 */
	private void tentaIniciarServico() {
		try {
			StatusServico status = windowsService.statusServico();

			if (status == StatusServico.NAO_ENCONTRADO) {
				logger.warn("O serviço do sincronizador não está instalado.");
				return;
			}

			if (status == StatusServico.EM_EXECUCAO) {
				logger.info("O serviço do sincronizador já está em execução.");
				return;
			}

			windowsService.iniciaServico();
		} catch (Exception e) {
			logger.error("Falhou em tentar iniciar serviço.", e);
		}
	}

	/**
	 * An interrupt ends the pause early and is only logged.
	 */
	private void aguardaSegundos(long segundos) {
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(segundos));
		} catch (InterruptedException e) {
			logger.warn("Erro durante a pausa.", e);
		}
	}

	/**
	 * Shows the popup at the click point and hides it 3 seconds after it opens or after the cursor
	 * leaves it, unless the cursor comes back first. It shares the trayIcon lock with
	 * atualizaMenu, and the scheduled hide runs on its own executor thread.
	 */
	private class GerenciadorMenu {

		private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		private ScheduledFuture<?> scheduledFuture;

		private MouseListener listenerBandeja = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				logger.info("Abrindo o pop-up.");

				// fecha first cancels any pending close left from an earlier opening.
				synchronized (trayIcon) {
					fecha();

					// Positioned both before and after setVisible, because the menu's height may
					// not reflect its laid-out size until it is shown, and the lower placement
					// depends on that height.
					posicionaMenu(e);
					menu.setVisible(true);
					posicionaMenu(e);
					agendaFechamento();
				}

			}

			// Opens downward from the cursor in the top half of the screen and above it in the
			// bottom half. Example: screen height 1080, click y 1060, menu 120, icon 24 gives y =
			// 1060 - 120 - 8 = 932.
			private void posicionaMenu(MouseEvent e) {
				GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				int alturaTela = gd.getDisplayMode().getHeight();

				int alturaMenu = menu.getHeight();
				int alturaIcone = trayIcon.getSize().height;
				int larguraIcone = trayIcon.getSize().width;

				int mouseX = e.getXOnScreen();
				int mouseY = e.getYOnScreen();

				boolean estaNaParteSuperior = mouseY < alturaTela / 2;

				// Shifts left by one icon width, clamped at 0; a click at x 10 with a 16-pixel
				// icon gives x 0.
				int posicaoX = Math.max(0, mouseX - larguraIcone);
				int posicaoY = estaNaParteSuperior ? mouseY : mouseY - alturaMenu - (alturaIcone / 3);

				menu.setLocation(posicaoX, posicaoY);
			}

		};

		/**
		 * Hovering keeps the popup open, and leaving restarts the 3-second countdown.
		 */
		private MouseListener listenerMenu = new MouseAdapter() {

			@Override
			public void mouseEntered(@SuppressWarnings("unused") MouseEvent e) {
				logger.debug("Cursor do mouse entrou no menu.");
				cancelaFechamento();
			}

			@Override
			public void mouseExited(@SuppressWarnings("unused") MouseEvent e) {
				logger.debug("Cursor do mouse saiu do menu.");
				agendaFechamento();
			}

		};

		/**
		 * The listeners are registered once, here, and stay for the life of the icon and menu.
		 */
		private GerenciadorMenu() {
			trayIcon.addMouseListener(listenerBandeja);
			menu.addMouseListener(listenerMenu);
		}

		/**
		 * Replaces any pending close with a new 3-second one, so repeated opens or exits restart
		 * the countdown instead of adding more closes.
		 */
		private void agendaFechamento() {
			synchronized (trayIcon) {
				cancelaFechamento();

				scheduledFuture = executor.schedule(new Callable<Object>() {

					@Override
					public Object call() throws Exception {
						menu.setVisible(false);
						return null;
					}

				}, 3, TimeUnit.SECONDS);
			}
		}

		/**
		 * cancel(false) stops a close that has not started yet and does not interrupt one already
		 * running.
		 */
		private void cancelaFechamento() {
			synchronized (trayIcon) {
				if (scheduledFuture != null) {
					scheduledFuture.cancel(false);
					scheduledFuture = null;
				}

				scheduledFuture = null;
			}
		}

		public void fecha() {
			synchronized (trayIcon) {
				cancelaFechamento();
				menu.setVisible(false);
			}
		}

	}

}
