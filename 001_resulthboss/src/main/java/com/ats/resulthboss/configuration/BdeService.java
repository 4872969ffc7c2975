package com.ats.resulthboss.configuration;

import com.ats.resulthboss.exception.BdeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the binary BDE configuration file into nested maps: containers become maps and variables
 * become string values.
 */
public class BdeService {

	private static final Logger logger = LoggerFactory.getLogger(BdeService.class);

	/**
	 * Byte nulo, usado como separador e como marca de contêiner
	 */
	private static final int BDE_NUL = 0x0;

	/**
	 * Código que indica uma variável
	 */
	private static final int BDE_VAR = 0x1;

	/**
	 * Código que marca o fim de um contêiner
	 */
	private static final int BDE_EOB = 0x2;

	/**
	 * Código que marca o início de uma nova entrada
	 */
	private static final int BDE_NEW = 0x3;

	/**
	 * Código que indica atribuição de valor a uma variável
	 */
	private static final int BDE_EQU = 0x4;

	/**
	 * O arquivo IDAPI32.CFG é um arquivo binário estruturado em contêineres similar a um arquvo XML. Cada entrada
	 * começa com 03h, 00h. Os contêineres seguem com 00h e o nome do contêiner; na sequência é colocado 01h, 00h e,
	 * no final do contêiner, um 02h, 00h. As variáveis seguem com 01h, o nome da variável, 04h e o valor da variável.
	 * Tanto o nome da variável quanto seu valor são células precedidas por 00h e terminadas por 00h.
	 *
	 * @return Mapa que representa a estrutura do arquivo IDAPI32.CFG
	 */
	public Map<String, Object> leConfiguracao() throws BdeException {
		// Any read or format failure, including a missing file, surfaces as BdeException.
		try {
			String caminho = getCaminhoConfigBDE();
			try (InputStream in = new FileInputStream(caminho)) {
				return parse(in);
			}
		} catch (IOException e) {
			throw new BdeException("Erro ao ler a configuração do BDE: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses a stream positioned at the first entry. An empty stream yields an empty root map.
	 */
	public Map<String, Object> parse(InputStream in) throws IOException {
		// The stack top receives new keys; index 0 holds the root map that is returned at the end.
		Stack<Map<String, Object>> pilha = new Stack<>();
		pilha.push(new HashMap<>());
		int ch = in.read();
		// Every entry must start with bytes 03h, 00h. End of stream is accepted only at an entry
		// boundary.
		while (!fim(ch)) {
			if (BDE_NEW != ch) {
				throw new IOException(String.format("Unexpected byte at the beginning of line. Expected %d, actual value is %d", BDE_NEW, ch));
			}
			ch = in.read();
			if (BDE_NUL != ch) {
				throw new IOException(String.format("Unexpected second byte at the beginning of line. Expected %d, actual value %d", BDE_NUL, ch));
			}
			ch = in.read();
			switch (ch) {
				case BDE_NUL:
					// marca o início de um contêiner
					String str = leString(in); // nome do contêiner
					// aguarda aparecer "01, 00"
					ch = in.read();
					if (BDE_VAR != ch) {
						throw new IOException(String.format("Unexpected byte at the end of contrainer name. Expected %d, actual value is %d", BDE_VAR, ch));
					}
					ch = in.read();
					if (BDE_NUL != ch) {
						throw new IOException(String.format("Unexpected second byte after the end of contrainer name. Expected %d, actual value is %d", BDE_NUL, ch));
					}
					logger.trace("Container BDE \"{}\"", str);
					Map<String, Object> novoNivel = new HashMap<>();
					// coloca o nível acima como pai do novo nível
					pilha.peek().put(str, novoNivel);
					// e agora o novo nível fica como último da fila
					pilha.push(novoNivel);
					break;
				case BDE_VAR:
					// marca o início de uma variável
					str = leString(in); // nome da variável
					// aguarda aparecer "04" agora
					ch = in.read();
					if (BDE_EQU != ch) {
						throw new IOException(String.format("Unexpected byte between variable name and value. Expected %d, actual value %d", BDE_EQU, ch));
					}
					String value = leString(in); // valor da variável
					logger.trace("Variável BDE \"{}\" = \"{}\"", str, value);
					// A repeated variable name in the same container overwrites the previous
					// value.
					pilha.peek().put(str, value);
					break;
				default:
					throw new IOException(String.format("Unexpected byte in main parser loop: %d", ch));
			}
			// Skips bytes up to the next 03h or end of stream. Each 02h, 00h met on the way closes
			// one container, so several may close in a row.
			do {
				ch = in.read();
				if (BDE_EOB == ch) {
					logger.trace("Fim container BDE");
					pilha.pop();
					ch = in.read();
					if (BDE_NUL != ch) {
						throw new IOException(String.format("Unexpected byte at the end of line. Expected %d, actual value is %d", BDE_NUL, ch));
					}
				}
			} while (!fim(ch) && BDE_NEW != ch);
		}
		// Containers still open at end of stream are kept as they are inside the root.
		return pilha.get(0);
	}

	public ParametroBancoDados leParametroBancoDados() throws BdeException {
		return getParametroBancoDados(leConfiguracao());
	}

	/**
	 * Read-only view where the setters throw. The URL comes from DATABASES > RESULTH > DB OPEN >
	 * SERVER NAME and is null if any level is absent. Login and password are the application's
	 * settings.
	 */
	public ParametroBancoDados getParametroBancoDados(final Map<String, Object> cfg) {
		return new ParametroBancoDados() {

			@Override
			public String getUrl() {
				return (String) getParametro(cfg, "DATABASES", "RESULTH", "DB OPEN", "SERVER NAME");
			}

			@Override
			public void setUrl(String url) {
				throw new UnsupportedOperationException("Este objeto é somente para leitura.");
			}

			@Override
			public String getSenha() {
				return PropertyService.instance().banco().getSenha();
			}

			@Override
			public void setSenha(String senha) {
				throw new UnsupportedOperationException("Este objeto é somente para leitura.");
			}

			@Override
			public String getLogin() {
				return PropertyService.instance().banco().getLogin();
			}

			@Override
			public void setLogin(String login) {
				throw new UnsupportedOperationException("Este objeto é somente para leitura.");
			}
		};
	}

	/**
	 * Walks nested maps by key. A missing key at any level yields null, and reaching a non-map
	 * before the last key throws. Example: the path "DATABASES", "RESULTH" on a map without
	 * DATABASES returns null.
	 */
	public Object getParametro(Map<String, Object> cfg, String... chavesCaminho) {
		Object atual = cfg;
		for (String chave : chavesCaminho) {
			if (atual == null) {
				return null;
			}
			if (!(atual instanceof Map)) {
				throw new InvalidParameterException("Chave não é um container: " + chave);
			}
			atual = ((Map) atual).get(chave);
		}
		return atual;
	}

	private boolean fim(int ch) {
		return ch == -1;
	}

	/**
	 * Reads one cell: a leading 00h, then bytes up to the next 00h. Each byte becomes one char, so
	 * text is read as Latin-1 and is not decoded as multibyte.
	 */
	private String leString(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch = in.read();
		if (BDE_NUL != ch) {
			throw new IOException(String.format("Error: leading %d expected, %d found", BDE_NUL, ch));
		}
		do {
			ch = in.read();
			if (fim(ch)) {
				throw new IOException("Unexpected end of file in string parser");
			}
			// Leaves the terminating 00h out of the result.
			if (ch > 0) {
				sb.append((char) ch);
			}
		} while (BDE_NUL != ch);
		return sb.toString();
	}

	private String getCaminhoConfigBDE() throws IOException {
		return new File(getCaminhoProgramFiles(), "Borland/Common Files/BDE/IDAPI32.CFG").toString();
	}

	/**
	 * Tries the 32-bit program folder first and falls back to ProgramFiles.
	 */
	private String getCaminhoProgramFiles() throws IOException {
		try {
			String caminho = System.getenv("ProgramFiles(X86)");
			if (caminho == null) {
				caminho = System.getenv("ProgramFiles");
			}
			if (caminho == null) {
				throw new IOException("Não foi possível encontrar a pasta de arquivos de programas.");
			}
			return caminho;
		} catch (SecurityException e) {
			throw new IOException("Sistema parece não ter acesso à pasta de arquivos de programas.", e);
		}
	}

}
