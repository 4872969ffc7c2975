/*
 * Builds the Swing dialogs used to set up the database connection, along with small factory
 * helpers for fields, buttons and panels. The manual dialog fills its fields from the parameter
 * object held by PropertyService. Its buttons browse for a database file, read BDE settings, test
 * the connection, or copy the field values back into that same shared object and close. The
 * automatic dialog shows a busy bar and reads the BDE settings once the window opens. It tests
 * them and copies them into the application parameters, and falls back to the manual dialog when
 * any step throws. The trataErro and acaoFechar wrappers add error reporting and closing around
 * each button's action.
 */
package com.ats.resulthboss.swing;

import com.ats.resulthboss.configuration.BdeService;
import com.ats.resulthboss.configuration.ParametroBancoDados;
import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.util.FuncoesUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class DialogFactory {

	private static Logger logger = Logger.getLogger(DialogFactory.class);
	/**
	 * Created when the class loads, so instance() returns this object without building a new one.
	 */
	private static DialogFactory instance = new DialogFactory();

	/**
	 * Private constructor that implements Singleton pattern.
	 */
	private DialogFactory() {}

	public static DialogFactory instance() {
		if (instance == null) {
			instance = new DialogFactory();
		}
		return instance;
	}

	public void exibeDialogoConfiguracao() {
		logger.info("Exibindo diálogo de configuração.");
		final JTextField		caminhoBancoField = texto(60);
		final JTextField		usuarioField = texto(20);
		final JPasswordField	senhaField = senha(20);

		final ParametroBancoDados parametro = PropertyService.instance().banco();
		caminhoBancoField.setText(parametro.getUrl());
		usuarioField.setText(parametro.getLogin());
		senhaField.setText(parametro.getSenha());

		final JButton procurarButton = botaoBaixo("...");
		final JButton autoConfigButton = botao("Auto");
		final JButton testarButton = botao("Testar");
		final JButton okButton = botao("Salvar");
		final JButton cancelButton = botao("Cancelar");

		final JComponent[] inputs = new JComponent[] {
			label("Caminho banco"), esquerda(caminhoBancoField, procurarButton),
			label("Usuário"), esquerda(usuarioField),
			label("Senha"), esquerda(senhaField),
			direita(testarButton, autoConfigButton, okButton, cancelButton),
		};

		final JDialog dialog = dialogo("Configuração Resulth Boss", vertical(inputs));

		// trataErro makes a RuntimeException from the file chooser show up as an alert, instead of
		// escaping the listener.
		procurarButton.addActionListener(trataErro(testarButton,
			"Erro ao tentar selecionar um arquivo de banco.",
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					dialogoSelecaoBanco(caminhoBancoField);
				}
			}));

		autoConfigButton.addActionListener(trataErro(testarButton,
				"Erro ao tentar configurar automaticamente.",
				new ActionListener() {
					// Created once with the listener and reused on every click of the Auto button.
					private BdeService bdeService = new BdeService();
					@Override
					public void actionPerformed(ActionEvent e) {
						// Only the text fields change here; the shared parameters stay as they
						// were until Salvar is pressed.
						final ParametroBancoDados param = bdeService.leParametroBancoDados();
						caminhoBancoField.setText(param.getUrl());
						usuarioField.setText(param.getLogin());
						senhaField.setText(param.getSenha());
						exibeInformacao(dialog, "Lidas as configurações do BDE.");
					}
				}));

		testarButton.addActionListener(trataErro(testarButton,
				"Erro ao testar a conexão ao banco.",
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The password field hands back a char array, which is turned into a
						// String for the connection test.
						ConnectionFactory.getInstance().testaConexao(
								caminhoBancoField.getText(),
								usuarioField.getText(),
								String.valueOf(senhaField.getPassword()));
						exibeInformacao(dialog, "Conexão ao banco foi bem sucedida.");
					}
				})
		);

		// acaoFechar runs this copy first and then closes the dialog, so the new values are in the
		// shared parametro object before it goes away.
		okButton.addActionListener(acaoFechar(dialog, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("Clicou no botão de salvar configurações.");
				parametro.setUrl(caminhoBancoField.getText());
				parametro.setLogin(usuarioField.getText());
				parametro.setSenha(String.valueOf(senhaField.getPassword()));
			}
		}));

		// A null action means Cancel only closes, leaving the shared parameters unchanged.
		cancelButton.addActionListener(acaoFechar(dialog, null));

		dialog.setVisible(true);
		logger.debug("Fechou diálogo de configuração.");
	}


	public void exibeDialogoConfiguracaoAutomatica() {
		logger.info("Exibindo diálogo de configuração automática.");

		final JComponent[] inputs = new JComponent[] {
			label("Configuração automática em andamento..."),
			emAndamento(),
		};

		final JDialog dialog = dialogo("Configuração Resulth Boss", vertical(inputs));

		// The work is tied to windowOpened, so it starts only after the progress dialog has been
		// shown.
		dialog.addWindowListener(new WindowAdapter() {
			private BdeService bde = new BdeService();

			@Override
			public void windowOpened(WindowEvent ev) {
				try {
					logger.info("Executando a configuração automática.");

					final ParametroBancoDados bancoBDE = bde.leParametroBancoDados();
					final ParametroBancoDados bancoApp = PropertyService.instance().banco();

					// The application parameters are overwritten only after the connection test
					// succeeds, so a failing test leaves them as they were.
					ConnectionFactory.getInstance().testaConexao(bancoBDE.getUrl(),
							bancoBDE.getLogin(), bancoBDE.getSenha());

					bancoApp.setUrl(bancoBDE.getUrl());
					bancoApp.setLogin(bancoBDE.getLogin());
					bancoApp.setSenha(bancoBDE.getSenha());
				}
				catch (Exception ex) {
					String mensagemErro = "Falhou-se em efetuar a configuração automática";
					logger.error(mensagemErro, ex);
					// With the message "timeout", the text reads: the fixed error sentence, a
					// colon, a blank line, "timeout", a blank line, then the note that manual
					// setup will follow.
					exibeAlerta(dialog, MessageFormat.format("{0}:\n\n{1}\n\nSerá invocada a configuração manual.", mensagemErro, ex.getMessage()));

					logger.debug("Passando para a configuração manual.");
					exibeDialogoConfiguracao();
				}
				finally {
					// Runs on both success and failure, so the progress dialog never stays open
					// after the attempt.
					fecha(dialog);
				}
			}
		});

		dialog.setVisible(true);
	}


	public void exibeInformacao(Component componentePai, String mensagem) {
		JOptionPane.showMessageDialog(componentePai, mensagem, "Informacao", JOptionPane.INFORMATION_MESSAGE);
	}


	public void exibeAlerta(Component componentePai, String mensagem) {
		JOptionPane.showMessageDialog(componentePai, mensagem, "Alerta", JOptionPane.WARNING_MESSAGE);
	}

	private JDialog dialogo(String titulo, JPanel conteudo) {
		JDialog dialog = new JDialog();
		dialog.setTitle(titulo);
		// Closing from the title bar disposes the window without running any button action, so
		// nothing is saved.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(padding(conteudo));
		dialog.pack();
		// A null reference centres the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		return dialog;
	}

	private void dialogoSelecaoBanco(JTextField caminhoBancoField) {
		JFileChooser chooser = new JFileChooser();
		String url = caminhoBancoField.getText();
		if (!FuncoesUtil.empty(url)) {
			try {
				String nomeArquivo = url.replaceAll("^(jdbc:)?(firebirdsql:)?(//(localhost|127.0.0.1)(:\\d+)?/|(localhost|127.0.0.1)(/\\d+)?:)?", "");
				File arq = new File(nomeArquivo);
				chooser.setSelectedFile(arq);
				chooser.setCurrentDirectory(arq.getParentFile());
			} catch (Exception ex) {
				logger.warn("Erro ao apontar o diálogo para a pasta.", ex);
			}
		}
		int resultado = chooser.showOpenDialog(caminhoBancoField);
		if (resultado == JFileChooser.APPROVE_OPTION) {
		    logger.info("Selecionado arquivo: " + chooser.getSelectedFile());
			// The absolute file path replaces whatever URL was in the field.
			caminhoBancoField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
		else {
			logger.info("Nenhum arquivo selecionado.");
		}
	}

	private ActionListener trataErro(final Component componentePai, final String mensagemErro, final ActionListener acao) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				try {
					acao.actionPerformed(ev);
				}
				catch (RuntimeException ex) {
					logger.error(mensagemErro, ex);
					exibeAlerta(componentePai, mensagemErro + '\n' + ex.getMessage());
				}
			}
		};
	}

	private ActionListener acaoFechar(final Window janela, final ActionListener acao) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (acao != null) {
					acao.actionPerformed(e);
				}
				// Runs after the wrapped action, so if that action throws, the window stays open.
				fecha(janela);
			}
		};
	}

	private void fecha(Window janela) {
		// Hides the window before disposing it, which frees its native resources.
		janela.setVisible(false);
		janela.dispose();
	}

	private JLabel label(String texto) {
		return new JLabel(texto);
	}

	private JButton botao(String texto) {
		return new JButton(texto);
	}

	/**
	 * Gives the button the height of a text field holding the same text, minus one pixel, so the
	 * "..." button lines up with the path field. The button keeps its own width.
	 */
	private JButton botaoBaixo(String texto) {
		JButton botao = botao(texto);
		JTextField campo = new JTextField(texto);

		botao.setPreferredSize(new Dimension(
	            botao.getPreferredSize().width,
	            campo.getPreferredSize().height - 1));

	    return botao;
	}

	private JTextField texto(int tamanho) {
		JTextField campo = new JTextField();
		campo.setColumns(tamanho);
		return campo;
	}

	private JPasswordField senha(int tamanho) {
		JPasswordField campo = new JPasswordField();
		campo.setColumns(tamanho);
		return campo;
	}

	private JProgressBar emAndamento() {
		JProgressBar progresso = new JProgressBar();
		progresso.setIndeterminate(true);
		return progresso;
	}

	private JPanel painel(LayoutManager layout, JComponent ... componentes) {
		JPanel panel = new JPanel(layout);
		for (JComponent comp : componentes) {
			panel.add(comp);
		}
		return panel;
	}

	private JPanel painelSemPadding(FlowLayout layout, JComponent ... componentes) {
		JPanel painel = painel(layout, componentes);
		// FlowLayout adds hgap at the row edges; a negative border of the same size cancels it.
		// With the default gap of 5, the border is -5 on the left and the right, so rows line up
		// with the labels above them.
		painel.setBorder(BorderFactory.createEmptyBorder(0, -layout.getHgap(), 0, -layout.getHgap()));
		return painel;
	}


	private JPanel padding(JComponent ... componentes) {
		// Uses FlowLayout's default gaps, which give the whole dialog content a margin.
		return painel(new FlowLayout(FlowLayout.LEFT), componentes);
	}

	/**
	 * Zero gaps in both directions, so the components touch.
	 */
	private JPanel compacto(JComponent ... componentes) {
		return painel(new FlowLayout(FlowLayout.LEFT, 0, 0), componentes);
	}


	private JPanel esquerdaDireita(JComponent esquerda, JComponent direita) {
		JPanel painel = new JPanel(new BorderLayout());
		painel.add(esquerda, BorderLayout.WEST);
		painel.add(direita, BorderLayout.EAST);
		return painel;
	}


	private JPanel esquerda(JComponent ... componentes) {
		return painelSemPadding(new FlowLayout(FlowLayout.LEFT), componentes);
	}


	private JPanel direita(JComponent ... componentes) {
		return painelSemPadding(new FlowLayout(FlowLayout.RIGHT), componentes);
	}


	private JPanel vertical(JComponent ... componentes) {
		JPanel painel = new JPanel();
		BoxLayout layout = new BoxLayout(painel, BoxLayout.Y_AXIS);

		painel.setLayout(layout);
		for (JComponent comp : componentes) {
			painel.add(comp);
			// BoxLayout positions each child by its alignmentX, so every child is set to the left
			// edge; mixed values would shift rows against each other.
			comp.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return painel;
	}

}
