/*
 * Static helpers that turn null or empty values into defaults, round money values, build file
 * paths, convert objects to and from JSON with Jackson, and run Windows reg commands. They also
 * check entity lists before an item is added: the duplicate and validation methods return true
 * when the item may be added and false on a match or a missing key. trocaDescricaoFormaDePagamento
 * rewrites payment codes into labels, so agrupaFormaPagamento can then merge entries that end up
 * with the same label. The only shared state is the logger.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class FuncoesUtil {

    /**
     * Used only by the registry methods and the result validation methods, not by the JSON
     * helpers.
     */
    private static Logger logger = Logger.getLogger(FuncoesUtil.class);

    public static boolean empty(String s) {
        return s == null || "".equals(s.trim());
    }

    public static boolean empty(Date date) {
        return date == null;
    }

    public static boolean empty(Integer valor) {
        // Zero counts as empty, so empty(0) is true, the same as empty(null).
        return valor == null || valor == 0;
    }

    public static boolean empty(BigDecimal valor) {
        // Compares through doubleValue, so scale is ignored: 0, 0.00 and 0E-10 are all empty.
        return valor == null || valor.doubleValue() == 0;
    }

    public static boolean empty(Collection<?> lista) {
        return lista == null || lista.size() <= 0;
    }

    public static boolean empty(List<?> lista) {
        return lista == null || lista.size() <= 0;
    }

    public static boolean empty(Object[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean empty(Enum<?> valor) {
        return valor == null;
    }

    /**
     * Overloads are chosen by static type, so a blank String or an empty list passed as Object is
     * only checked for null here.
     */
    public static boolean empty(Object object) {
        return object == null;
    }

    public static int size(Collection<?> lista) {
        return lista == null ? 0 : lista.size();
    }

    public static boolean booleanNotNull(Boolean value) {
        return booleanNotNull(value, false);
    }

    public static boolean booleanNotNull(Boolean value, boolean valueDefault) {
        return value == null ? valueDefault : value.booleanValue();
    }

    public static int intNotNull(Integer value) {
        return value == null ? 0 : value;
    }

    public static long longNotNull(Long value) {
        return value == null ? 0 : value;
    }

    public static BigDecimal bigDecNotNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static BigDecimal currency(BigDecimal value) {
        // Null becomes 0.00, and HALF_UP rounds 2.345 to 2.35 and 2.344 to 2.34.
        return bigDecNotNull(value).setScale(2, RoundingMode.HALF_UP);
    }

    public static String strNotNull(String s) {
        return s == null ? "" : s;
    }

    public static <T> List<T> listNotNull(List<T> value) {
        // When given null, this returns a new mutable list, so items added to it do not reach
        // whatever held the null.
        return value == null ? new ArrayList<T>() : value;
    }

    public static <T> Collection<T> collectionNotNull(Collection<T> value) {
        return value == null ? new ArrayList<T>() : value;
    }

    public static <T> Set<T> setNotNull(Set<T> value) {
        return value == null ? new HashSet<T>() : value;
    }

    public static URL getURL(String file) {
        // The leading slash makes the lookup relative to the classpath root, and Class.getResource
        // returns null when the resource is absent.
        return FuncoesUtil.class.getResource("/" + file);
    }

    public static String getPath(String file) {
        // Resolves against the working directory: with user.dir set to /app, "x.json" gives
        // /app/x.json.
        return Paths.get(getPath(), file).toString();
    }

    public static String getPath() {
        return System.getProperty("user.dir");
    }

    /**
     * Returns null when serialization fails, and the exception goes to stderr rather than to the
     * logger.
     */
    public static String getJSON(Object obj) {
        String json = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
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
     * Takes a raw Class and returns Object, so callers must cast. It returns null when parsing
     * fails.
     */
    public static Object fromJson(String json, Class objectClass) {
        Object obj = null;
        try {
            JsonFactory f = new MappingJsonFactory();
            JsonParser jp = f.createJsonParser(json);
            obj = jp.readValueAs(objectClass);
        } catch (org.codehaus.jackson.JsonGenerationException e) {
            e.printStackTrace();
        } catch (org.codehaus.jackson.map.JsonMappingException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public static String leftPad(String originalString, int length, char padCharacter) {
        String paddedString = originalString;
        // Adds one pad character per pass, so leftPad("7", 3, '0') gives "007". A string already
        // at least length long comes back unchanged, and a null string throws
        // NullPointerException.
        while (paddedString.length() < length) {
            paddedString = padCharacter + paddedString;
        }
        return paddedString;
    }

    /**
     * Spaces in the key become underscores before the command line is built, and any exception,
     * including an interrupt during the wait, is logged and swallowed.
     */
    public static final void incluirRegistro(String strLocalizacao, String strChave, String strTipo, String strValor) {

        try {
            String linhaComando = "reg add " + strLocalizacao + " /v " + strChave.replace(" ", "_") + " /t " + strTipo + " /d "
                    + strValor;
            logger.debug(linhaComando);
            Process process = Runtime.getRuntime().exec(linhaComando);
            // Waits a fixed second and then destroys the process, whether or not reg has finished.
            Thread.sleep(1000);
            process.destroy();
            logger.debug("Reg.exe destruido.");
        } catch (Exception ex) {
            logger.error("Erro ao incluir no registro do Windows", ex);
        }
    }

    public static final void removeRegistro(String strLocalizacao, String strChave) {

        try {
            // The process is started but never waited on, and only IOException is caught.
            Runtime.getRuntime().exec("reg delete " + strLocalizacao + " /v " + strChave.replace(" ", "_"));
        } catch (IOException ex) {
            logger.error("Error");
        }
    }

    /**
     * True means no entry has the same closing date. Objects.equals counts two null dates as
     * equal, and an empty list gives true.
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
     * The same pattern keyed on chaveERP, so a null key matches any branch whose key is also null.
     */
    public static boolean verificaFilialDuplicado(List<Filial> lista, String chaveERP) {

        for (Filial filial : lista) {
            if (Objects.equals(filial.getChaveERP(), chaveERP)) {
                return false;
            }
        }

        return true;

    }

    /**
     * The same null-safe key match as the branch check, over documents.
     */
    public static boolean verificaDocumentoDuplicado(List<Documento> lista, String chaveERP) {

        for (Documento documento : lista) {
            if (Objects.equals(documento.getChaveERP(), chaveERP)) {
                return false;
            }
        }

        return true;

    }

    /**
     * The same null-safe key match, over cheques.
     */
    public static boolean verificaChequeDuplicado(List<Cheque> lista, String chaveERP) {

        for (Cheque ch : lista) {
            if (Objects.equals(ch.getChaveERP(), chaveERP)) {
                return false;
            }
        }

        return true;

    }

    /**
     * The same null-safe key match, over users.
     */
    public static boolean verificaUsuarioDuplicado(List<Usuario> lista, String chaveERP) {

        for (Usuario usuario : lista) {
            if (Objects.equals(usuario.getChaveERP(), chaveERP)) {
                return false;
            }
        }

        return true;

    }

    // retorna a forma de pagamento recebida com a descrição trocada
    public static FormaPagamentoFechamento trocaDescricaoFormaDePagamento(FormaPagamentoFechamento entity) {

        // Changes the given entity in place. Codes not listed keep their description, and a null
        // description throws NullPointerException. LCV, LCP, LIQCDT and BAN all become OUTROS, so
        // grouping later merges them into one entry.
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
        } else if (entity.getDescricao().equals("LCV") || entity.getDescricao().equals("LCP") || entity.getDescricao().equals("LIQCDT")
                || entity.getDescricao().equals("BAN")) {
            entity.setDescricao("OUTROS");
        }

        return entity;
    }

    // se houver a descri de formas duplicadas, agrupa somando os valores
    public static List<FormaPagamentoFechamento> agrupaFormaPagamento(List<FormaPagamentoFechamento> lista) {
        // Each description keeps its first entity, and later matches add their value into it,
        // which changes that first object. For example, DIN 10, OUTROS 5, DIN 3 gives DIN 13 and
        // OUTROS 5, in order of first appearance.
        List<FormaPagamentoFechamento> resposta = new ArrayList<FormaPagamentoFechamento>();
        boolean flag = false;

        for (FormaPagamentoFechamento forma : lista) {
            for (FormaPagamentoFechamento forma2 : resposta) {
                if (forma.getDescricao().equals(forma2.getDescricao())) {
                    forma2.setValorFechamentoForma(forma2.getValorFechamentoForma().add(forma.getValorFechamentoForma()));
                    flag = true;
                }
            }
            if (!flag) {
                resposta.add(forma);
            }
            // Reset for each outer element, so a match for one description does not suppress
            // adding the next one.
            flag = false;
        }
        return resposta;
    }

    public static boolean validaResultadoVenda(List<ResultadoVenda> lista) {

        for (ResultadoVenda resultado : lista) {
            // Returns false at the first result whose branch key is null or exactly "". Whitespace
            // keys pass, and an empty list returns true.
            if (resultado.getChaveFilialERP() == null || "".equals(resultado.getChaveFilialERP())) {
                logger.debug("ChaveFilialERP nula.");
                return false;
            } else {
                continue;
            }
        }
        return true;

    }

    public static boolean validaResultadoVenda(List<ResultadoVenda> lista, List<ResultadoVenda> add) {

        // An empty or null batch is rejected outright, before any key check.
        if (add == null || add.isEmpty()) {
            return false;
        }

        for (ResultadoVenda novoResultado : add) {

            // Only null keys are rejected here, unlike the one-argument overload, which also
            // rejects "".
            if (novoResultado.getChaveFilialERP() == null) {
                logger.debug("ChaveFilialERP nula.");
                return false;
            }
        }

        for (ResultadoVenda resultado : lista) {
            for (ResultadoVenda novoResultado : add) {
                // Rejects the batch when any existing result shares both period and branch key
                // with a new one. The existing entries' periods and keys must not be null, or
                // equals throws.
                if (resultado.getPeriodo().equals(novoResultado.getPeriodo()))
                    if (resultado.getChaveFilialERP().equals(novoResultado.getChaveFilialERP())) {
                        return false;
                    }
            }
        }
        return true;

    }

    public static boolean validaSaldoBanco(List<SaldoBanco> lista, SaldoBanco add) {

        // Rejects a null balance or one with a null or "" branch key before the list is scanned.
        if (add == null || add.getChaveFilialERP() == null || "".equals(add.getChaveFilialERP())) {
            return false;
        }

        for (SaldoBanco saldo : lista) {
            // The key compare is null-safe, but the date compare calls equals, so a matching
            // existing entry needs a non-null date.
            if (Objects.equals(saldo.getChaveFilialERP(), add.getChaveFilialERP()))
                if (saldo.getDataSaldo().equals(add.getDataSaldo())) {
                    return false;
                }
        }
        return true;

    }

    public static Iterable<Long> iterableIds(Iterable<? extends AbstractEntityGestor> origem) {
        // Returns a lazy view: ids are read again on each iteration, and a null entity maps to a
        // null id.
        return Iterables.transform(origem, new Function<AbstractEntityGestor, Long>() {

            @Override
            public Long apply(AbstractEntityGestor entity) {
                return entity == null ? null : entity.getId();
            }
        });
    }

    // Arredonda um numero para a quantidade de casas decimais informada.
    public static double toFixed(double n, int decimais) {
        double mul = Math.pow(10, decimais);
        // The small offset pushes values stored just below a half up to it: 1.005 * 100 is
        // 100.49999999999999 in double, so with two decimals it rounds to 101 and gives 1.01.
        return Math.round((n * mul) + 0.0000001) / mul;

    }
    
    /**
     * StringUtils.isBlank treats null, "" and whitespace as blank, so this returns the first
     * argument with visible text, or null if there is none.
     */
    public static String coalesceBlanks(String...strings) {
        for (String string : strings) {
            if (!StringUtils.isBlank(string))
                return string;
        }
        return null;
    }
}
