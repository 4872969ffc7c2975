/*
 * Sends JSON requests to a REST web service over HttpURLConnection and maps the responses back to
 * objects with Jackson. Each public call builds the URL, opens a connection with the configured
 * connect timeout and, in most cases, a Basic Authorization header taken from ConnectionFactory.
 * It writes any JSON body through montarStream, then reads the reply with an inputStreamToString
 * overload and converts it with fromJson or jsonToArrayList. On a 403, atualizaTokenSeguranca
 * checks the stored token against the server and saves or disables the authorization. The call
 * that got the 403 still goes on with that response. Failures are reported in different ways: some
 * methods return null or false and log, and others throw ResulthWsException.
 */
package com.ats.resulthboss.util;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.dao.AutorizacaoDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.enumeration.Method;
import com.ats.resulthboss.exception.ResulthWsException;
import com.ats.resulthboss.model.entity.Autorizacao;
import com.ats.resulthboss.ws.AutorizacaoWS;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class ClientWSUtil {

    /**
     * isSucesso treats only this status (200) and the next one (204) as success.
     */
    private static int RESPONSE_SUCESS1_CODE = HttpURLConnection.HTTP_OK;
    private static int RESPONSE_SUCESS2_CODE = HttpURLConnection.HTTP_NO_CONTENT;
    /**
     * When a non-success response comes with this status, the body is logged as the server's
     * reason; postObject also throws with it.
     */
    private static int RESPONSE_ERROR_CODE = 412; //PRECONDITION FAILED
    /**
     * Every method checks for this status and refreshes the token except postObjetReturn and
     * postObjet.
     */
    private static int AUTH_ERROR_CODE = 403; //Forbidden
    private static Logger logger = Logger.getLogger(ClientWSUtil.class);

    /**
     * Returns true only when the DELETE gets 200 or 204 with an empty body; any other outcome,
     * including I/O failure, is logged and gives false.
     */
    public static boolean deleteObject(Class clazz, String urlWebService, String... parametros) {
        boolean retorno = false;
        HttpURLConnection connection = null;
        try {
            // Each parameter becomes one path segment, and only spaces are escaped. For example, a
            // base of ".../item" with "A B" and "7" gives ".../item/A%20B/7"; values that
            // FuncoesUtil.empty rejects add nothing.
            for (String parametro : parametros) {
                if (!FuncoesUtil.empty(parametro)) {
                    urlWebService = urlWebService + "/" + parametro.replaceAll(" ", "%20");
                }
            }
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.DELETE.getLabel());
            connection.setConnectTimeout(getTimeOut());
            connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            connection.connect();
            // The refreshed token only helps later calls; this request keeps its 403 and continues
            // below.
            if (connection.getResponseCode() == AUTH_ERROR_CODE) {
                atualizaTokenSeguranca();
                logger.error("Erro de autenticação ao efetuar o POST no webservice. Token de segurança atualizado.");
            }
            // This reads the success stream directly; for an error status HttpURLConnection throws
            // IOException here, and the catch turns that into false.
            String responseJson = inputStreamToString(connection.getInputStream());
            // Both conditions must hold, so a 200 that carries any text still counts as failure.
            retorno = FuncoesUtil.empty(responseJson) && isSucesso(connection);
            if (!retorno) {
                if (connection != null && connection.getResponseCode() == RESPONSE_ERROR_CODE && responseJson != null) {
                    logger.error("Erro ao tentar efetuar o DELETE no webservice. Motivo: " + responseJson);
                }
            }
        } catch (IOException e) {
            // MalformedURLException from a bad URL is also an IOException, so it ends here too.
            retorno = false;
            logger.error("Erro ao tentar efetuar o DELETE no webservice.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return retorno;
    }
    
    

    /**
     * GETs a single resource and binds the body to clazz, returning null when the body is empty.
     * Unlike the list variant, any non-success status or I/O failure is thrown as
     * ResulthWsException.
     */
    public static Object getObjetReturn(Class clazz, String urlWebService, String... parametros) {
        Object entity = null;
        HttpURLConnection connection = null;
        try {
            for (String parametro : parametros) {
                if (!FuncoesUtil.empty(parametro)) {
                    urlWebService = urlWebService + "/" + parametro.replaceAll(" ", "%20");
                }
            }
            logger.debug("URL: " + urlWebService);
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.GET.getLabel());
            connection.setConnectTimeout(getTimeOut());
            // Autorizacao lookups are sent without the Authorization header; every other class
            // gets it.
            if (clazz != Autorizacao.class) {
                connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            }
            connection.connect();
            if (connection.getResponseCode() == AUTH_ERROR_CODE) {
                atualizaTokenSeguranca();
                logger.error("Erro de autenticação ao efetuar o POST no webservice. Token de segurança atualizado.");
            }
            // The connection overload reads the error stream for non-success statuses, so the
            // server's text reaches the exception message below instead of surfacing as an
            // IOException.
            String jsonReturn = inputStreamToString(connection);
            // The guard tests trace but the body is logged at debug, so it appears only when trace
            // is enabled.
            if (logger.isTraceEnabled()) {
                logger.debug("Retorno: " + jsonReturn);
            }
            // An error body is also handed to fromJson; on any status other than 200 or 204 the
            // exception below discards whatever that produced.
            if (!FuncoesUtil.empty(jsonReturn)) {
                entity = fromJson(jsonReturn, clazz);
            }
            if (connection != null && !isSucesso(connection)) {
                throw new ResulthWsException("Erro ao tentar efetuar o GET no webservice. Motivo: " + jsonReturn);
            }
        } catch (IOException e) {
            // I/O failures, a malformed URL included, are rethrown wrapped rather than swallowed.
            throw new ResulthWsException("Erro ao tentar efetuar o GET no webservice.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return entity;
    }

    /**
     * GETs a JSON array and binds each element to clazz. Returns null on an empty body, on a
     * Jackson failure (jsonToArrayList returns null) or on I/O failure.
     */
    public static List<Object> getListObjetReturn(Class clazz, String urlWebService, String... parametros) {
        List<Object> list = null;
        HttpURLConnection connection = null;
        try {
            for (String parametro : parametros) {
                if (!FuncoesUtil.empty(parametro)) {
                    urlWebService = urlWebService + "/" + parametro.replaceAll(" ", "%20");
                }
            }
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.GET.getLabel());
            connection.setConnectTimeout(getTimeOut());
            connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            connection.connect();
            if (connection.getResponseCode() == AUTH_ERROR_CODE) {
                atualizaTokenSeguranca();
                logger.error("Erro de autenticação ao efetuar o POST no webservice. Token de segurança atualizado.");
            }
            // An error status throws from getInputStream, so the 403 and 412 cases usually end in
            // the catch with a null result.
            String jsonReturn = inputStreamToString(connection.getInputStream());
            if (!FuncoesUtil.empty(jsonReturn)) {
                list = jsonToArrayList(jsonReturn, clazz);
            }
            if (connection != null && connection.getResponseCode() == RESPONSE_ERROR_CODE && jsonReturn != null) {
                logger.error("Erro ao tentar efetuar o GET no webservice. Motivo: " + jsonReturn);

            }
        } catch (IOException e) {
            list = null;
            logger.error("Erro ao tentar efetuar o GET no webservice.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return list;
    }

    /**
     * Uses JSON as both content type and Accept, and UTF-8 to encode the body.
     */
    public static Object postObjectReturn(Object objectSend, Class clazz,
            String urlWebService) {
        return postObjectReturn(objectSend, clazz, urlWebService, "application/json", "UTF-8");
    }

    /**
     * POSTs objectSend as JSON and binds the reply to clazz; returns null on an empty body, on a
     * mapping failure or on I/O failure.
     */
    public static Object postObjectReturn(Object objectSend, Class clazz,
            String urlWebService, String contentType, String charset) {

        Object objetoRetorno = null;
        HttpURLConnection connection = null;
        try {
            // toJson returns null when serialization fails, and the length call below then throws
            // NullPointerException, which the IOException catch does not handle.
            String requestJson = toJson(objectSend);
            logger.debug("requestJson: " + requestJson);
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.POST.getLabel());
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(getTimeOut());
            // All request properties must be set before montarStream, because getOutputStream
            // opens the connection and later header changes would throw IllegalStateException.
            connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", contentType);
            connection.setRequestProperty("Content-Length", Integer.toString(requestJson.length()));
            // The body is written and closed before connect(); the connection is already open at
            // that point, so connect() has no further effect.
            montarStream(connection, requestJson, charset);
            connection.connect();
            if (connection.getResponseCode() == AUTH_ERROR_CODE) {
                atualizaTokenSeguranca();
                logger.error("Erro de autenticação ao efetuar o POST no webservice. Token de segurança atualizado.");
            }
            // This is the success stream, so an error status throws here and the method returns
            // null from the catch.
            String responseJson = inputStreamToString(connection.getInputStream());
            if (!FuncoesUtil.empty(responseJson)) {
                objetoRetorno = fromJson(responseJson, clazz);
            }
            if (connection != null && connection.getResponseCode() == RESPONSE_ERROR_CODE && responseJson != null) {
                logger.error("Erro ao tentar efetuar o POST no webservice. Motivo: " + responseJson);
                logger.debug("requestJson: " + requestJson);
            }
        } catch (IOException e) {
            objetoRetorno = null;
            logger.error("Erro ao tentar efetuar o POST no webservice.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return objetoRetorno;
    }

    /**
     * Same defaults as the postObjectReturn overload: JSON content type and UTF-8 body.
     */
    public static boolean postObject(Object objectSend, Class clazz,
            String urlWebService) {
        return postObject(objectSend, clazz, urlWebService, "application/json", "UTF-8");
    }

    /**
     * Returns true only for 200 or 204 with an empty body. A 412 carrying text throws with the
     * server's message, other failures return false, and I/O errors are thrown wrapped.
     */
    public static boolean postObject(Object objectSend, Class clazz,
            String urlWebService, String contentType, String charset) {

        boolean retorno = false;
        HttpURLConnection connection = null;
        try {
            String requestJson = toJson(objectSend);
            logger.debug("URL \"" + urlWebService + "\" POST JSON: " + requestJson);
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.POST.getLabel());
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(getTimeOut());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            connection.setRequestProperty("Accept", contentType);
            connection.setRequestProperty("Content-Length", Integer.toString(requestJson.length()));
            montarStream(connection, requestJson, charset);
            connection.connect();
            
            if (connection.getResponseCode() == AUTH_ERROR_CODE) {
                atualizaTokenSeguranca();
                logger.error("Erro de autenticação ao efetuar o POST no webservice. Token de segurança atualizado.");
            }
            
            // Reads the error stream on failure, so a 412 reply's text is available for the check
            // below instead of causing an IOException.
            String responseJson = inputStreamToString(connection);
            retorno = FuncoesUtil.empty(responseJson) && isSucesso(connection);
            if (!retorno) {
                if (connection != null && connection.getResponseCode() == RESPONSE_ERROR_CODE && responseJson != null) {
                    logger.error("Erro ao tentar efetuar o POST no webservice. Motivo: " + responseJson);
                    logger.debug("requestJson: " + requestJson);
                    // This is the only rejection that is thrown; any other non-success status, or
                    // a 200 with a body, returns false quietly.
                    throw new ResulthWsException("Erro ao enviar dados para o webservice: " + responseJson);
                }
            }
        } catch (IOException e) {
            retorno = false;
            // Unlike most sibling methods, I/O failures here reach the caller, so a false return
            // always means a completed exchange.
            throw new ResulthWsException("Erro de I/O ao tentar efetuar o POST no webservice.", e);
        } finally {
            if (connection != null) {
                // The guard stops an exception from disconnect from replacing the method's result
                // or an exception already being thrown.
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    logger.warn("Erro ao desconectar", e);
                }
            }
        }
        return retorno;
    }

    /**
     * getErrorStream can be null when the server sent no body, and the InputStream overload turns
     * that into an empty string.
     */
    private static String inputStreamToString(HttpURLConnection connection) throws IOException {
        boolean sucesso = isSucesso(connection);
        return sucesso ? inputStreamToString(connection.getInputStream()) : inputStreamToString(connection.getErrorStream());
    }

    /**
     * HttpURLConnection caches the response code after the first call, so calling getResponseCode
     * repeatedly here and in the callers sends nothing more.
     */
    private static boolean isSucesso(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode() == RESPONSE_SUCESS1_CODE || connection.getResponseCode() == RESPONSE_SUCESS2_CODE;
    }

    /**
     * Same JSON and UTF-8 defaults as the other overloads.
     */
    public static Object postObjetReturn(List<Object> objectSend, Class clazz,
            String urlWebService) {
        return postObjetReturn(objectSend, clazz, urlWebService, "application/json", "UTF-8");
    }

    /**
     * Sends the serialized list as the body of a request using Method.GET's label, and binds the
     * reply to clazz. There is no 403 refresh; the result is null on an empty body, a mapping
     * failure or I/O failure.
     */
    public static Object postObjetReturn(List<Object> objectSend, Class clazz,
            String urlWebService, String contentType, String charset) {

        Object objetoRetorno = null;
        HttpURLConnection connection = null;
        try {
            String requestJson = toJson(objectSend);
            logger.debug("requestJson: " + requestJson);
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.GET.getLabel());
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(getTimeOut());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            connection.setRequestProperty("Accept", contentType);
            connection.setRequestProperty("Content-Length", Integer.toString(requestJson.length()));
            montarStream(connection, requestJson, charset);
            connection.connect();
            // Error statuses throw here and end in the catch, which logs them and returns null.
            String responseJson = inputStreamToString(connection.getInputStream());
            if (!FuncoesUtil.empty(responseJson)) {
                objetoRetorno = fromJson(responseJson, clazz);
            }
            if (connection != null && connection.getResponseCode() == RESPONSE_ERROR_CODE && responseJson != null) {
                logger.error("Erro ao tentar efetuar o GET no webservice. Motivo: " + responseJson);
                logger.debug("requestJson: " + requestJson);
            }
        } catch (IOException e) {
            objetoRetorno = null;
            logger.error("Erro ao tentar efetuar o GET no webservice.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return objetoRetorno;
    }

    /**
     * Same JSON and UTF-8 defaults as the other overloads.
     */
    public static boolean postObjet(List<Object> objectSend, Class clazz,
            String urlWebService) {
        return postObjet(objectSend, clazz, urlWebService, "application/json", "UTF-8");
    }

    /**
     * Sends the list like postObjetReturn but only reports success: true needs 200 or 204 with an
     * empty body, and every failure is logged and gives false.
     */
    public static boolean postObjet(List<Object> objectSend, Class clazz,
            String urlWebService, String contentType, String charset) {

        boolean retorno = false;
        HttpURLConnection connection = null;
        try {
            String requestJson = toJson(objectSend);
            logger.debug("requestJson: " + requestJson);
            URL url = new URL(urlWebService);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Method.GET.getLabel());
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(getTimeOut());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Authorization", "Basic " + ConnectionFactory.getInstance().getTokenAuth());
            connection.setRequestProperty("Accept", contentType);
            connection.setRequestProperty("Content-Length", Integer.toString(requestJson.length()));
            montarStream(connection, requestJson, charset);
            connection.connect();
            String responseJson = inputStreamToString(connection.getInputStream());
            retorno = FuncoesUtil.empty(responseJson) && isSucesso(connection);
            if (!retorno) {
                if (connection != null && connection.getResponseCode() == RESPONSE_ERROR_CODE && responseJson != null) {
                    logger.error("Erro ao tentar efetuar o GET no webservice. Motivo: " + responseJson);
                    logger.debug("requestJson: " + requestJson);
                }

            }
        } catch (IOException e) {
            retorno = false;
            logger.error("Erro ao tentar efetuar o GET no webservice.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return retorno;
    }

    /**
     * The text is encoded with the given charset, so an unknown charset name throws
     * UnsupportedEncodingException, an IOException the callers already catch. Closing the stream
     * completes the body before the response is read.
     */
    private static void montarStream(HttpURLConnection connection, String json, String charset) throws IOException {
        DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
        stream.write(json.getBytes(charset));
        stream.flush();
        stream.close();
    }

    /**
     * Always decodes as UTF-8, whatever charset was used for the request, and returns an empty
     * string for a null stream. The stream is closed even when a read fails.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                // Reads in chunks of up to 1024 chars; for example, a 2500-char body comes in as
                // 1024, 1024 and 452, and then -1 ends the loop.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Looks up the locally stored token through AutorizacaoWS.findRegister. A null answer means
     * the server rejected it, so desabilitaLiberacaoResulthBoss is called; otherwise the returned
     * Autorizacao is saved with AutorizacaoDao.update.
     */
    private static void atualizaTokenSeguranca() {
        String token = new SincronizacaBossDao().getToken();
        Autorizacao autorizacao = new AutorizacaoWS().findRegister(token);

        if (autorizacao == null) {
            logger.error(MessageFormat.format("O servidor não reconhece o token \"{0}\"; autorização será considerada desabilitada até que o servidor reconheça o token.", token));
            new SincronizacaBossDao().desabilitaLiberacaoResulthBoss();
        } else {
            new AutorizacaoDao().update(autorizacao);
        }
    }

    /**
     * Returns null when Jackson cannot serialize obj; the error only goes to standard error, not
     * to the logger.
     */
    public static String toJson(Object obj) {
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
     * Binds the first JSON value in the text to objectClass and returns null on any parse or
     * mapping error, which is printed to standard error.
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
     * Building the collection type binds each element to objectClass; with plain List.class
     * Jackson would give generic maps. Returns null on failure.
     */
    public static List<Object> jsonToArrayList(String json, Class objectClass) {
        List<Object> list = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            list = mapper.readValue(
                    json,
                    mapper.getTypeFactory().constructCollectionType(
                    List.class, objectClass));
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The configured value is cast to int and used only as the connect timeout, so reads keep the
     * connection's default read timeout.
     */
    private static int getTimeOut() {
        return (int) PropertyService.instance().ws().getTimeOut();
    }
}
