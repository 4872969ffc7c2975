/*
 * Shows a system tray icon whose image, tooltip and popup menu mirror the state of a local sync
 * service reached over HTTP at localhost:4759. A background thread loops forever: it posts an
 * INICIO_CLIENT command until one succeeds, then repeatedly GETs messages and applies them as menu
 * updates or balloon messages, and after two consecutive failed receives it returns to
 * reconnecting. The flags conectado and problemaConexao must be set before each menu rebuild,
 * because they choose the icon, the tooltip and the "Iniciando..." header. Rebuilds and popup
 * handling lock on trayIcon, which is shared with GerenciadorMenu. Choosing FECHAR sends the
 * command and ends the JVM two seconds later.
 */
package com.ats.resulthboss.tray;

import com.ats.resulthboss.App;
import com.ats.resulthboss.configuration.WindowsService;
import com.ats.resulthboss.connection.ConnectionFactory;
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
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por exibir o ícone e menu na barra de tarefas.
 */
public class TrayClient {

	private static final Logger logger = LoggerFactory.getLogger(TrayClient.class);

	private static final Color LARANJA_ESCURO = Color.ORANGE.darker().darker();
	/**
	 * The only option offered while disconnected, so the user can still close the tray.
	 */
	private static final List<TrayClientMessage.Comando> MENU_OFFLINE = Arrays.asList(TrayClientMessage.Comando.FECHAR);
	/**
	 * Failed connection attempts tolerated before the user is warned; with the 2-second delay the
	 * warning comes after roughly 14 seconds of sleeping.
	 */
	private static final int MAXIMO_TENTATIVAS_CONEXAO_INICIAL = 7;
	private static final int DELAY_CONEXAO_INICIAL = 2;
	/**
	 * Consecutive receive failures tolerated; any successful receive resets the count.
	 */
	private static final int MAXIMO_TENTATIVAS_MENSAGEM = 2;
	private static final int DELAY_ERRO_MENSAGEM = 2;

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
	private boolean conectado;
	private boolean problemaConexao;
	/**
	 * The service's last menu, shown again on each reconnection.
	 */
	private List<TrayClientMessage.Comando> opcoesMenu = MENU_OFFLINE;

	/**
	 * Used only by preparaFinalizacao to delay the exit.
	 */
	private ScheduledExecutorService agendador = Executors.newScheduledThreadPool(1);

	private TrayClient() {
		windowsService = new WindowsService();

		try {
			ResourceConfig config = new ResourceConfig(JacksonFeature.class);
			client = ClientBuilder.newClient(config);
			// In tray mode the Windows service is asked to start before the icon is built; a
			// failure there is only logged.
			if (App.isModoBandeja()) {
				tentaIniciarServico();
			}
			montarTrayIcon();
		} catch (AWTException e) {
			throw new RuntimeException("Problema ao montar o ícone da bandeja", e);
		}
		// Without a system tray there is no icon to drive, so no communication thread is started.
		if (trayIcon == null) {
			return;
		}

		new Thread("Comunicação com o service") {
			@Override
			public void run() {
				// The loop never ends: any exception is logged and the cycle restarts with a fresh
				// connection attempt.
				while (true) {
					try {
						tentaConectarAteConseguir();
						recebeMensagensAteDarProblema();
					} catch (Exception e) {
						logger.error("Erro durante a comunicação com o serviço.", e);
					}
				}
			}
		}.start();
	}

	/**
	 * Lazily creates the single instance; the first call builds the icon and starts the
	 * communication thread.
	 */
	public static TrayClient instance() {
		if (instance == null) {
			instance = new TrayClient();
		}
		return instance;
	}
	
	/**
	 * Tenta efetuar uma conexão com o serviço local. Se não conseguir
	 * estabelecer a conexão na primeira X vezes, alerta o usuário específicamente
	 * da não conexão.
	 * 
	 * Oculta imediatamente o menu para que o usuário não consiga acioná-lo. O
	 * próximo menu a ser exibido é decidido nos métodos {@link #menuConectado()} e
	 * {@link #menuOffline()}.
	 */
	private void tentaConectarAteConseguir() {
		menuOffline();

		boolean alertouUsuario = false;
		int tentativasRestantesAntesDeAlertarUsuario = MAXIMO_TENTATIVAS_CONEXAO_INICIAL;
		boolean conseguiuConexao = false;
		while (!conseguiuConexao) {
			try {
				// The INICIO_CLIENT post also serves as the liveness probe. Only a thrown
				// exception counts as failure, because the response status is not checked.
				enviaMensagem(TrayClientMessage.comando(TrayClientMessage.Comando.INICIO_CLIENT));
				conseguiuConexao = true;
				menuConectado();
			} catch (Exception e) {
				logger.warn("Problema ao verificar se o serviço está no ar: {}", e.getMessage());
				logger.trace("Problema ao conectar ao serviço.", e);
				aguardaSegundos(DELAY_CONEXAO_INICIAL);
				// Pre-decrement trace: starting at 7, the seventh failure brings the counter to 0
				// and raises the alert. alertouUsuario keeps it to one alert per reconnection
				// round, while retries continue.
				if (!alertouUsuario && --tentativasRestantesAntesDeAlertarUsuario <= 0) {
					logger.warn("Excedido o número de tentativas; alertando o usuário.");
					alertouUsuario = true;
					menuProblemaConexao();
					exibeMensagem("O serviço de sincronização aparenta estar fora do ar.",
							TrayMessage.Severidade.ALERTA);
				}
			}
		}
		logger.info("Obteve-se sucesso ao conectar ao serviço de sincronização.");
		// The recovery balloon is shown only when the outage warning was shown earlier.
		if (alertouUsuario) {
			exibeMensagem("O serviço de sincronização aparenta ter voltado ao ar.",
					TrayMessage.Severidade.INFORMACAO);
		}
	}

	/**
	 * Tenta receber por um número X de vezes a comunicação com o serviço. Quando as
	 * tentativas são esgotadas, acaba retornando e voltando ao {@link #tentaConectarAteConseguir()}.
	 */
	private void recebeMensagensAteDarProblema() {
		int tentativasRestantes = MAXIMO_TENTATIVAS_MENSAGEM;
		while (tentativasRestantes > 0) {
			try {
				logger.debug("Recebendo mensagem.");
				TrayMessage message = recebeMensagem();
				logger.debug("Mensagem recebida.");
				// A successful receive after an error switches back to the connected menu. This
				// reapplies opcoesMenu, the options of the last ATUALIZA_MENU message.
				if (!conectado) {
					menuConectado();
				}
				// A success resets the budget, so only consecutive failures end the loop. For
				// example, fail, succeed, fail never returns.
				tentativasRestantes = MAXIMO_TENTATIVAS_MENSAGEM;
				trataMensagem(message);
			} catch (Exception e) {
				tentativasRestantes--;
				logger.error("Erro ao receber a mensagem da bandeja. Tentativas restantes: " + tentativasRestantes, e);
				if (conectado) {
					// Only the first failure of a streak switches the menu, since menuOffline
					// clears conectado.
					menuOffline();
				}
				aguardaSegundos(DELAY_ERRO_MENSAGEM);
			}
		}
	}

	private void montarTrayIcon() throws AWTException {
		logger.debug("Entrando no Método: montarTrayIcon() throws AWTException");

		// Returning leaves trayIcon null, which the constructor checks before starting the
		// communication thread.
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
		// Must come after trayIcon is created, because GerenciadorMenu's constructor registers its
		// listener on trayIcon.
		montaMenu();
		tray.add(trayIcon);

		// Rebuilds the menu and the tooltip with the offline flags before any contact with the
		// service.
		menuOffline();

		logger.debug("Saindo do Método: montarTrayIcon() throws AWTException");
	}

	/**
	 * Outras características como cores e bordas não características da bandeja são
	 * definidas no {@link #trocaOpcoesMenu(List)}.
	 */
	private void montaMenu() {
		menu = new JPopupMenu();
		// Contorna um problema conhecido com o JPopupMenu que não é posicionado corretamente na bandeja
		gerenciadorMenu = new GerenciadorMenu();
	}
	
	/**
	 * Returns a square icon of tamanho pixels per side, scaled smoothly.
	 */
	private ImageIcon criaIcone(Image imagem, int tamanho) {
		Image newimg = imagem.getScaledInstance(tamanho, tamanho, java.awt.Image.SCALE_SMOOTH);
		return new ImageIcon(newimg);
	}

	/**
	 * Example: disconnected with a connection problem gives three lines: the application name,
	 * "Conectando ao serviço..." and the outage notice.
	 */
	private String montaToolTip() {
		StringBuilder sb = new StringBuilder(ConnectionFactory.getInstance().getNomeAplicacao());
		if (!conectado) {
			sb.append('\n').append(informacaoAdicional());
		}
		return sb.toString();
	}

	private String informacaoAdicional() {
		List<String> lista = new ArrayList<String>(2);
		if (!conectado) {
			lista.add("Conectando ao serviço...");
			if (problemaConexao) {
				lista.add("O serviço aparenta estar fora do ar.");
			}
		}
		// When connected the list is empty and the join yields an empty string.
		return StringUtils.join(lista, '\n');
	}

	private void trataMensagem(TrayMessage message) {
		// Any type other than the two handled ones is ignored.
		switch (message.getTipo()) {
		case ATUALIZA_MENU:
			atualizaMenu(message);
			break;
		case EXIBE_MENSAGEM:
			exibeMensagem(message);
			break;
		}
	}

	private void menuOffline() {
		conectado = false;
		problemaConexao = false;
		// The service's last menu in opcoesMenu is kept, so reconnecting can restore it.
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
		// Reuses the last menu sent by the service, or MENU_OFFLINE if no ATUALIZA_MENU has
		// arrived yet.
		atualizaMenu(opcoesMenu);
	}

	private void atualizaMenu(TrayMessage message) {
		// Stores the options before applying them, so a later reconnection restores this menu.
		opcoesMenu = message.getOpcoesMenu();
		atualizaMenu(opcoesMenu);
	}
	
	private void atualizaMenu(List<TrayClientMessage.Comando> opcoes) {
		logger.info("Atualizando menu para {}", opcoes);
		// Locking on trayIcon keeps a rebuild from interleaving with the popup being opened,
		// hidden or timed out by GerenciadorMenu.
		synchronized (trayIcon) {
			trocaOpcoesMenu(opcoes);
			trocaIcone(opcoes);
			trocaToolTip();
		}
	}

	private void trocaToolTip() {
		trayIcon.setToolTip(montaToolTip());
	}

	private void trocaIcone(List<TrayClientMessage.Comando> opcoes) {
		Image icone;

		if (conectado) {
			// While connected, the stop image is shown when the service offers
			// CONTINUAR_SINCRONIZACAO; otherwise the play image is shown.
			icone = opcoes.contains(TrayClientMessage.Comando.CONTINUAR_SINCRONIZACAO) ? imageStop : imagePlay;
		} else {
			icone = problemaConexao ? imageErroConexao : imageOffline;
		}
		trayIcon.setImage(icone);
	}

	private void trocaOpcoesMenu(List<TrayClientMessage.Comando> opcoes) {
		// Hides the popup before clearing it, so it is never shown half rebuilt.
		gerenciadorMenu.fecha();
		menu.removeAll();
		if (!conectado) {
			// The header label appears only while disconnected, above the commands.
			JLabel label = new JLabel("Iniciando...", new ImageIcon(imageOfflineMenu), JLabel.LEFT);
			label.setForeground(LARANJA_ESCURO);
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			panel.add(label);
			menu.add(panel);
		}
		for (final TrayClientMessage.Comando comando : opcoes) {
			menu.add(criaOpcao(comando));
		}
	}

	private JMenuItem criaOpcao(final TrayClientMessage.Comando comando) {
		JMenuItem item = new JMenuItem(comando.getDescricao());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				logger.info("Clicou na opção de menu {}", comando);
				clicouOpcaoMenu(comando);
			}
		});
		return item;
	}

	private void exibeMensagem(TrayMessage message) {
		exibeMensagem(message.getTexto(), message.getSeveridade());
	}

	private void exibeMensagem(String texto, TrayMessage.Severidade severidade) {
		// The balloon title is fixed; the severity supplies the AWT message type.
		trayIcon.displayMessage("Sincronizador Resulth Boss", texto, severidade.getMessageType());
	}

	private void clicouOpcaoMenu(TrayClientMessage.Comando comando) {
		try {
			if (comando == TrayClientMessage.Comando.FECHAR) {
				exibeMensagem("Fechando...", TrayMessage.Severidade.INFORMACAO);
			}
			// Hides the popup before the blocking HTTP call.
			gerenciadorMenu.fecha();
			enviaMensagem(TrayClientMessage.comando(comando));
		} catch (Exception e) {
			logger.error("Erro ao enviar o comando do menu.", e);
		} finally {
			// Runs in finally, so the exit is scheduled even if sending FECHAR fails.
			if (comando == TrayClientMessage.Comando.FECHAR) {
				preparaFinalizacao();
			}
		}
	}

	private void enviaMensagem(TrayClientMessage message) {
		// Same port as TrayServer.PORTA.
		WebTarget target = client.target("http://localhost:4759/");
		// Closing the response frees the connection; the status is ignored.
		target.path("mensagem").request(MediaType.APPLICATION_JSON).post(Entity.entity(message, MediaType.APPLICATION_JSON)).close();
	}

	private TrayMessage recebeMensagem() {
		WebTarget target = client.target("http://localhost:4759/");
		// get with a class throws for a non-success status, which the receive loop counts as a
		// failure.
		return target.path("mensagem").request(MediaType.APPLICATION_JSON).get(TrayMessage.class);
	}

	private void preparaFinalizacao() {
		logger.debug("Preparando para fechar aplicação");
		agendador.schedule(new Runnable() {
			@Override
			public void run() {
				logger.debug("Fechando Aplicação");
				// The 2-second delay gives the "Fechando..." balloon and the FECHAR request time
				// before the JVM ends.
				System.exit(0);
			}
		}, 2, TimeUnit.SECONDS);
	}

	private void tentaIniciarServico() {
		try {
			WindowsService.StatusServico status = windowsService.statusServico();
			// The service is started only when it is installed and not already running.
			if (status == WindowsService.StatusServico.NAO_ENCONTRADO) {
				logger.warn("O serviço do sincronizador não está instalado.");
				return;
			}
			if (status == WindowsService.StatusServico.EM_EXECUCAO) {
				logger.info("O serviço do sincronizador já está em execução.");
				return;
			}
			windowsService.iniciaServico();
		} catch (Exception e) {
			logger.error("Falhou em tentar iniciar serviço.", e);
		}
	}
	
	private void aguardaSegundos(long segundos) {
		try {
			// An interruption is logged and ends the pause early.
			Thread.sleep(TimeUnit.SECONDS.toMillis(segundos));
		} catch (InterruptedException e) {
			logger.warn("Erro durante a pausa.", e);
		}
	}
	
	/**
	 * Shows the popup at a computed position when the tray icon is clicked, and hides it 3 seconds
	 * after the cursor leaves unless the cursor comes back first.
	 */
	private class GerenciadorMenu {

		private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

		private ScheduledFuture<?> scheduledFuture;

		private MouseListener listenerBandeja = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				logger.info("Abrindo o pop-up.");
				synchronized (trayIcon) {
					// Cancels any pending hide before reopening.
					fecha();
					posicionaMenu(e);
					menu.setVisible(true);
					// The second positioning runs after the menu is visible, when menu.getHeight
					// reflects its displayed size.
					posicionaMenu(e); // Devido a um bug conhecido
					agendaFechamento();
				}
			}

			/**
			 * CONTORNA UM BUG conhecido ao mostrar o menu.
			 */
			private void posicionaMenu(MouseEvent e) {
				GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				int alturaTela = gd.getDisplayMode().getHeight();
				int alturaMenu = menu.getHeight();
				int alturaIcone = trayIcon.getSize().height;
				int larguraIcone = trayIcon.getSize().width;
				int mouseX = e.getXOnScreen();
				int mouseY = e.getYOnScreen();
				// Example: screen height 1080, click at (10, 1060), menu 120 tall, icon 24×24.
				// That is the lower half, so y = 1060 − 120 − 8 = 932 and x = max(0, 10 − 24) = 0.
				boolean estaNaParteSuperior = mouseY < alturaTela / 2;
				int posicaoX = Math.max(0, mouseX - larguraIcone);
				int posicaoY = estaNaParteSuperior ? mouseY : mouseY - alturaMenu - alturaIcone / 3;
				menu.setLocation(posicaoX, posicaoY);
			}
		};

		private MouseListener listenerMenu = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				logger.trace("Cursor do mouse entrou no menu.");
				// Entering the menu cancels the pending hide, so it stays open while in use.
				cancelaFechamento();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				logger.trace("Cursor do mouse saiu do menu.");
				agendaFechamento();
			}
		};

		private GerenciadorMenu() {
			trayIcon.addMouseListener(listenerBandeja);
			menu.addMouseListener(listenerMenu);
		}

		/**
		 * Restarts the 3-second timer, replacing any hide already pending.
		 */
		private void agendaFechamento() {
			synchronized (trayIcon) {
				cancelaFechamento();
				scheduledFuture = executor.schedule(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						menu.setVisible(false);
						return null;
					}
				}, 3, TimeUnit.SECONDS);
			}
		}

		private void cancelaFechamento() {
			synchronized (trayIcon) {
				if (scheduledFuture != null) {
					// cancel(false) does not interrupt a hide that is already running.
					scheduledFuture.cancel(false);
					scheduledFuture = null;
				}
				scheduledFuture = null;
			}
		}

		/**
		 * Called before each menu rebuild and on each option click.
		 */
		public void fecha() {
			synchronized (trayIcon) {
				cancelaFechamento();
				menu.setVisible(false);
			}
		}
	}
}
