/*
 * Static helpers shared by the rest of the program. They cover emptiness tests and null-to-default
 * conversions for common types, JSON conversion through a new Jackson ObjectMapper per call,
 * Windows registry edits run as reg commands through Runtime.exec, and duplicate and validity
 * checks over entity lists before records are added. No state is shared apart from the logger. If
 * trocaDescricaoFormaDePagamento runs before agrupaFormaPagamento, entries whose codes become
 * "OUTROS" are then summed into one entry.
 */
package com.ats.resulthboss.util;

import com.ats.resulthboss.model.entity.AbstractEntityGestor;
import com.ats.resulthboss.model.entity.Cheque;
import com.ats.resulthboss.model.entity.Documento;
import com.ats.resulthboss.model.entity.FechamentoCaixa;
import com.ats.resulthboss.model.entity.Filial;
import com.ats.resulthboss.model.entity.FormaPagamentoFechamento;
import com.ats.resulthboss.model.entity.ResultadoVenda;
import com.ats.resulthboss.model.entity.SaldoBanco;
import com.ats.resulthboss.model.entity.Usuario;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class FuncoesUtil {

	private static Logger logger = Logger.getLogger(FuncoesUtil.class);

	public static boolean empty(String s) {
		// Whitespace-only strings also count as empty: "  " trims to "" and gives true.
		return (s == null || "".equals(s.trim()));
	}

	public static boolean empty(Date date) {
		return (date == null);
	}

	public static boolean empty(Integer valor) {
		// Zero counts as empty, the same as null.
		return (valor == null || valor == 0);
	}

	public static boolean empty(BigDecimal valor) {
		// doubleValue is compared so that 0, 0.00 and 0E+2 all count as empty, whatever their
		// scale.
		return (valor == null || valor.doubleValue() == 0);
	}

	public static boolean empty(Collection<?> lista) {
		return (lista == null || lista.size() <= 0);
	}

	/**
	 * A List argument picks this more specific overload over the Collection one; both give the
	 * same answer.
	 */
	public static boolean empty(List<?> lista) {
		return (lista == null || lista.size() <= 0);
	}

	public static boolean empty(Object[] array) {
		return (array == null || array.length <= 0);
	}

	public static boolean empty(Enum<?> valor) {
		return (valor == null);
	}

	/**
	 * Catch-all for types with no overload of their own, such as Long, where only null counts as
	 * empty and 0L does not.
	 */
	public static boolean empty(Object object) {
		return (object == null);
	}

	public static boolean booleanNotNull(Boolean value) {
		// A null Boolean reads as false.
		return booleanNotNull(value, false);
	}

	public static boolean booleanNotNull(Boolean value, boolean valueDefault) {
		return (value == null ? valueDefault : value);
	}

	public static int intNotNull(Integer value) {
		return (value == null ? 0 : value);
	}

	public static long longNotNull(Long value) {
		return (value == null ? 0 : value);
	}

	public static BigDecimal bigDecNotNull(BigDecimal value) {
		return (value == null ? BigDecimal.ZERO : value);
	}

	public static BigDecimal currency(BigDecimal value) {
		// Null becomes 0.00, 10.005 becomes 10.01, and 2 becomes 2.00.
		return bigDecNotNull(value).setScale(2, RoundingMode.HALF_UP);
	}

	public static String strNotNull(String text) {
		return (text == null ? "" : text);
	}

	public static <T> List<T> listNotNull(List<T> value) {
		// On null a new mutable empty collection comes back, so additions to it do not reach the
		// caller's field. A non-null argument is returned as the same instance; the next two
		// methods follow the same rule.
		return (value == null ? new ArrayList<T>() : value);
	}

	public static <T> Collection<T> collectionNotNull(Collection<T> value) {
		return (value == null ? new ArrayList<T>() : value);
	}

	public static <T> Set<T> setNotNull(Set<T> value) {
		return (value == null ? new HashSet<T>() : value);
	}

	public static URL getURL(String file) {
		// The leading slash makes the lookup start at the classpath root, not at this class's
		// package. Class.getResource gives null when the resource is absent.
		return FuncoesUtil.class.getResource("/" + file);
	}

	public static String getPath(String file) {
		// Resolves the name against the JVM working directory, e.g. "dados.json" becomes user.dir
		// plus a separator plus "dados.json".
		return Paths.get(getPath(), file).toString();
	}

	public static String getPath() {
		return System.getProperty("user.dir");
	}

	public static String getJSON(Object obj) {
		String json = null;
		ObjectMapper mapper = new ObjectMapper();
		try {

			// On any serialization error the stack trace is printed and null is returned, so
			// callers must handle a null result.
			json = mapper.writeValueAsString(obj);

		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The raw Class parameter means callers cast the result; null comes back when parsing or
	 * mapping fails.
	 */
	public static Object fromJson(String json, Class objectClass) {
		Object obj = null;

		try {
			JsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(json);
			obj = jp.readValueAs(objectClass);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Prepends one pad character per pass until the length is reached, e.g. ("42", 5, '0') gives
	 * "00042". Strings already at or over the length come back unchanged, and a null string throws
	 * NullPointerException.
	 */
	public static String leftPad(String originalString, int length, char padCharacter) {
		String paddedString = originalString;
		while (paddedString.length() < length) {
			paddedString = padCharacter + paddedString;
		}
		return paddedString;
	}

	/**
	 * Método de inclusão de REGISTRO no Windows.
	 */
	public static final void incluirRegistro(String strLocalizacao, String strChave, String strTipo, String strValor) {
		try {
			// Runtime.exec(String) splits the command on whitespace. That is why spaces in the key
			// become underscores, since each part must reach reg as a single token.
			String linhaComando = "reg add " + strLocalizacao + " /v " + strChave.replace(" ", "_") + " /t " + strTipo
					+ " /d " + strValor;
			logger.debug(linhaComando);

			Process process = Runtime.getRuntime().exec(linhaComando);
			// The process gets about one second and is then destroyed; its exit code and output
			// are never read.
			Thread.sleep(1000);
			process.destroy();
			logger.debug("Reg.exe destruido.");
		} catch (Exception ex) {
			// Any exception, including an interrupt during the sleep, is only logged, so callers
			// get no signal of failure.
			logger.error("Erro ao incluir no registro do Windows", ex);
		}
	}

	/**
	 * Método de remoção de REGISTRO do Windows.
	 */
	public static final void removeRegistro(String strLocalizacao, String strChave) {
		try {
			// Uses the same key rule as incluirRegistro; the process is started, and the method
			// returns without waiting for it.
			String linhaComando = "reg delete " + strLocalizacao + " /v " + strChave.replace(" ", "_");

			Runtime.getRuntime().exec(linhaComando);
		} catch (IOException ex) {
			logger.error("Error");
		}
	}

	/**
	 * The answer means "not a duplicate": true when no closing in the list has the same date,
	 * false when one does. Objects.equals counts two null dates as equal.
	 */
	public static boolean verificaFechamentoDuplicado(List<FechamentoCaixa> lista, FechamentoCaixa fechamento) {
		for (FechamentoCaixa fech : lista) {
			if (Objects.equals(fech.getDataFechamento(), fechamento.getDataFechamento())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like the three checks that follow, true means no entry in the list carries this chaveERP
	 * yet. A null chaveERP matches entries whose key is also null.
	 */
	public static boolean verificaFilialDuplicado(List<Filial> lista, String chaveERP) {
		for (Filial filial : lista) {
			if (Objects.equals(filial.getChaveERP(), chaveERP)) {
				return false;
			}
		}
		return true;
	}

	public static boolean verificaDocumentoDuplicado(List<Documento> lista, String chaveERP) {
		for (Documento documento : lista) {
			if (Objects.equals(documento.getChaveERP(), chaveERP)) {
				return false;
			}
		}
		return true;
	}

	public static boolean verificaChequeDuplicado(List<Cheque> lista, String chaveERP) {
		for (Cheque ch : lista) {
			if (Objects.equals(ch.getChaveERP(), chaveERP)) {
				return false;
			}
		}
		return true;
	}

	public static boolean verificaUsuarioDuplicado(List<Usuario> lista, String chaveERP) {
		for (Usuario usuario : lista) {
			if (Objects.equals(usuario.getChaveERP(), chaveERP)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rewrites short codes in place and returns the same instance, e.g. "CHV" becomes "CHEQUE A
	 * VISTA", and LCV, LCP, LIQCDT and BAN all become "OUTROS". Unknown codes stay unchanged, and
	 * a null description throws NullPointerException.
	 */
	public static FormaPagamentoFechamento trocaDescricaoFormaDePagamento(FormaPagamentoFechamento entity) {

		if (entity.getDescricao().equals("DIN")) {
			entity.setDescricao("DINHEIRO");
		} else if (entity.getDescricao().equals("CHV")) {
			entity.setDescricao("CHEQUE A VISTA");
		} else if (entity.getDescricao().equals("CHP")) {
			entity.setDescricao("CHEQUE A PRAZO");
		} else if (entity.getDescricao().equals("TROCOCHV")) {
			entity.setDescricao("TROCO DE CHEQUE A VISTA");
		} else if (entity.getDescricao().equals("TROCOCHP")) {
			entity.setDescricao("TROCO DE CHEQUE A PRAZO");
		} else if (entity.getDescricao().equals("LCV") || entity.getDescricao().equals("LCP")
				|| entity.getDescricao().equals("LIQCDT") || entity.getDescricao().equals("BAN")) {
			entity.setDescricao("OUTROS");
		}
		return entity;
	}

	/**
	 * Merges entries with equal descriptions by adding their values into the first entry seen,
	 * which keeps its place. E.g. [DIN 10, CHV 5, DIN 3] gives [DIN 13, CHV 5]. The first entry's
	 * object is changed, so the input list's items are altered too.
	 */
	public static List<FormaPagamentoFechamento> agrupaFormaPagamento(List<FormaPagamentoFechamento> lista) {
		List<FormaPagamentoFechamento> resposta = new ArrayList<>();
		boolean flag = false;
		for (FormaPagamentoFechamento forma : lista) {
			for (FormaPagamentoFechamento forma2 : resposta) {
				// resposta only holds distinct descriptions, so at most one entry can match here.
				if (forma.getDescricao().equals(forma2.getDescricao())) {
					forma2.setValorFechamentoForma(
							forma2.getValorFechamentoForma().add(forma.getValorFechamentoForma()));
					flag = true;
				}
			}
			if (!flag) {
				resposta.add(forma);
			}
			// Resets the flag so that the next input item is judged on its own.
			flag = false;
		}
		return resposta;
	}

	/**
	 * Returns false at the first entry whose filial key is null or "", and true for an empty list.
	 */
	public static boolean validaResultadoVenda(List<ResultadoVenda> lista) {
		for (ResultadoVenda resultado : lista) {
			if (resultado.getChaveFilialERP() == null || "".equals(resultado.getChaveFilialERP())) {
				logger.debug("ChaveFilialERP nula.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Rejects a null or empty batch, any new entry with a null filial key, and any new entry whose
	 * periodo and filial key both match an existing entry. Unlike the one-argument version, an
	 * empty-string key is not rejected.
	 */
	public static boolean validaResultadoVenda(List<ResultadoVenda> lista, List<ResultadoVenda> add) {
		if (add == null || add.isEmpty()) {
			return false;
		}
		for (ResultadoVenda novoResultado : add) {
			if (novoResultado.getChaveFilialERP() == null) {
				logger.debug("ChaveFilialERP nula.");
				return false;
			}
		}
		for (ResultadoVenda resultado : lista) {
			for (ResultadoVenda novoResultado : add) {
				// Existing entries need a non-null periodo and filial key, or this comparison
				// throws NullPointerException.
				if (resultado.getPeriodo().equals(novoResultado.getPeriodo())
						&& resultado.getChaveFilialERP().equals(novoResultado.getChaveFilialERP())) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean validaSaldoBanco(List<SaldoBanco> lista, SaldoBanco add) {
		// A null record or a blank filial key is refused before the list is scanned.
		if (add == null || add.getChaveFilialERP() == null || "".equals(add.getChaveFilialERP())) {
			return false;
		}
		for (SaldoBanco saldo : lista) {
			// The key comparison allows nulls, but each existing saldo needs a non-null date for
			// equals to be called.
			if (Objects.equals(saldo.getChaveFilialERP(), add.getChaveFilialERP())
					&& saldo.getDataSaldo().equals(add.getDataSaldo())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Guava's transform gives a lazy view: ids are read at each iteration, so they reflect later
	 * changes to origem. Null entities give null ids.
	 */
	public static Iterable<Long> iterableIds(Iterable<? extends AbstractEntityGestor> origem) {
		return Iterables.transform(origem, new Function<AbstractEntityGestor, Long>() {
			@Override
			public Long apply(AbstractEntityGestor entity) {
				return (entity == null ? null : entity.getId());
			}

		});
	}

	public static double toFixed(double n, int decimais) {
		double mul = Math.pow(10, decimais);
		// Scales, rounds to the nearest long and scales back. The 1e-7 added before rounding lifts
		// values that fall just under .5 in binary: for 1.005 with 2 places, 100.49999999999999
		// becomes 100.5000001, which rounds to 101, giving 1.01.
		return Math.round(n * mul + 0.0000001d) / mul;
	}
}
