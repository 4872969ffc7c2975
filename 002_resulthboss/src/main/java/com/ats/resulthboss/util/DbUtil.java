package com.ats.resulthboss.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Métodos utilitários relativos ao banco (de dados)
 * 
 */
public class DbUtil {

    private static final Logger logger = LoggerFactory.getLogger(DbUtil.class);

    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private DbUtil() {
    }

    /**
     * Fecha o ResultSet.
     * @param rs
     */
    public static void fecha(ResultSet rs) {
        if (rs == null) return;
        
        try {
            rs.close();
        } catch (Exception e) {
            // Engole a exceção
            logger.trace("Erro ao fechar o ResultSet", e);
        }
    }
    
    /**
     * Fecha o PreparedStatement.
     * @param ps 
     */
    public static void fecha(PreparedStatement ps) {
        if (ps == null) return;
        
        try {
            ps.close();
        } catch (Exception e) {
            // Engole a exceção
            logger.trace("Erro ao fechar o PreparedStatement", e);
        }
    }

    /**
     * Fecha o Statement.
     * @param sm
     */
    public static void fecha(Statement sm) {
        if (sm == null) return;
        
        try {
            sm.close();
        } catch (Exception e) {
            // Engole a exceção
            logger.trace("Erro ao fechar o Statement", e);
        }
    }

    /**
     * Fecha o ResultSet e o Statement.
     * @param rs
     * @param ps
     */
    public static void fecha(ResultSet rs,
                             Statement ps) {
        // The result set is closed before its statement. Each close tolerates null and swallows
        // its own error, so the second close always runs.
        fecha(rs);
        fecha(ps);
    }

    /**
     * Torna a conexão transacional, através da alteração do autocommit para false e do isolamento para TRANSACTION_READ_COMMITED.
     * @param connection
     * @throws SQLException
     */
    public static void tornaTransacional(Connection connection) throws SQLException {
        // Isolation is set while autocommit is still on, so it applies before the transaction
        // starts; in JDBC, changing isolation inside an open transaction is driver-dependent. None
        // of these helpers commits; that is left to the caller.
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);              
        connection.setAutoCommit(false);
    }

    /**
     * Faz o rollback da conexão.
     * @param connection
     */
    public static void rollback(Connection connection) {
    	
    	// A null connection is ignored, so callers need not check it before rolling back.
    	if (connection == null) return;
    	
        try {
            connection.rollback();
        } catch (SQLException e) {
            //Engole a exceção
        	logger.trace("Erro ao dar rollback", e);
        }
    }
    
    /**
     * Verifica se um determinado campo já existe em uma tabela.
     * @param conn
     *            a conexão com o banco.
     * @param tabela
     *            o nome da tabela.
     * @param campo
     *            o nome do campo.
     * @return <code>TRUE</code> se o campo já existe e <code>FALSE</code> se não.
     */
    public static boolean isCampoExistente(Connection conn, String tabela, String campo) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Reads Firebird's system catalog. Names are upper-cased to match identifiers created
            // unquoted, so a name created quoted in mixed case is not found.
            String sql = "select rf.RDB$RELATION_NAME from RDB$RELATION_FIELDS rf \n"
                       + "where rf.RDB$RELATION_NAME = ? and rf.RDB$FIELD_NAME = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, tabela.toUpperCase());
            pstmt.setString(2, campo.toUpperCase());
            rs = pstmt.executeQuery();
            // True if at least one catalog row matches.
            return rs.next();
        } catch (Exception e) {
            throw new IllegalStateException(MessageFormat.format("Erro ao verificar se o campo \"{0}\" existe na tabela \"{1}\": {2}", campo, tabela, e.getLocalizedMessage()), e);
        } finally {
            fecha(rs, pstmt);
        }
    }
    
    /**
     * Cria um campo em uma tabela.
     * @param conn
     *            a conexão com o banco.
     * @param tabela
     *            o nome da tabela.
     * @param campo
     *            o nome do campo.
     * @param tipo
     *            o tipo do campo.
     */
    public static void criaCampo(Connection conn, String tabela, String campo, String tipo) {
        PreparedStatement pstmt = null;
        try {
            // Identifiers cannot be bind parameters, so the DDL is built as text, e.g. ("CLIENTE",
            // "OBS", "VARCHAR(100)") gives "ALTER TABLE CLIENTE ADD OBS VARCHAR(100)".
            String sql = MessageFormat.format("ALTER TABLE {0} ADD {1} {2}", tabela, campo, tipo);
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(MessageFormat.format("Erro ao criar o campo \"{0}\" na tabela \"{1}\", com o tipo \"{2}\": {3}", campo, tabela, tipo, e.getLocalizedMessage()), e);
        } finally {
            fecha(pstmt);
        }
    }

    /**
     * Cria um campo em uma tabela se ele não existe ainda.
     * @param conn
     *            a conexão com o banco.
     * @param tabela
     *            o nome da tabela.
     * @param campo
     *            o nome do campo.
     * @param tipo
     *            o tipo do campo.
     */
    public static void criaCampoSePrecisar(Connection conn, String tabela, String campo, String tipo) {
       // Checking first lets this run repeatedly without failing on a column that already exists.
       if (isCampoExistente(conn, tabela, campo)) {
           logger.debug("O campo {} já existe na tabela {}.", campo, tabela);
           return;
       }
       
       logger.info("O campo {} ainda não existe na tabela {}; criando com o tipo {}...", campo, tabela, tipo);
       
       criaCampo(conn, tabela, campo, tipo);
    }

    /**
     * Drop a trigger.
     * @param conn
     *            a conexão com o banco.
     * @param nomeTrigger
     *            o nome da trigger.
     */
    public static void dropTrigger(Connection conn, String nomeTrigger) {
        PreparedStatement pstmt = null;
        try {
            // Fails with IllegalStateException if the trigger does not exist.
            String trigger = MessageFormat.format("DROP TRIGGER {0}", nomeTrigger);
            pstmt = conn.prepareStatement(trigger);
            pstmt.executeUpdate();
            
            logger.info("A trigger \"{}\" foi dropada com sucesso.", nomeTrigger);
        } catch (Exception e) {
        	String msg = MessageFormat.format("Erro ao dropar a trigger \"{0}\": {1}", nomeTrigger, e.getLocalizedMessage());            
        	logger.error(msg, e);
            throw new IllegalStateException(msg, e);
        } finally {
            fecha(pstmt);
        }
    }

    /**
     * Cria ou atualiza a trigger se já existe.
     * @param conn
     *            a conexão com o banco.
     * @param tabela
     *            o nome da tabela.
     * @param nomeTrigger
     *            o nome da trigger.
     * @param conteudo
     *            o conteúdo da trigger.
     */
    public static void criaAtualizaTrigger(Connection conn, String tabela, String nomeTrigger, String conteudo) {
        try {
            tentaCriarAtualizarTrigger(conn, tabela, nomeTrigger, conteudo);
        } catch (IllegalStateException e) {
            // Se deu erro, tenta dropar e recriar
            if (!e.getLocalizedMessage().contains("BLOB not found")) { // Não é um erro ligado a uma trigger irrecuperável
                throw e;
            }
            
            logger.warn("A trigger \"{}\" da tabela \"{}\" aparenta estar seriamente corrompida; tentando excluir para recriar...", nomeTrigger, tabela);
            
            // If recreation fails after the drop, the trigger is left absent and the second error
            // propagates.
            dropTrigger(conn, nomeTrigger);
            tentaCriarAtualizarTrigger(conn, tabela, nomeTrigger, conteudo);
        }
    }
    
    private static void tentaCriarAtualizarTrigger(Connection conn, String tabela, String nomeTrigger, String conteudo) {
        PreparedStatement pstmt = null;
        try {
            // conteudo is a format argument, not part of the pattern, so braces and quotes in the
            // trigger body reach the SQL unchanged. It must hold everything after "for <tabela>",
            // e.g. "ACTIVE BEFORE INSERT POSITION 0 AS BEGIN ... END".
            String trigger = MessageFormat.format("CREATE OR ALTER TRIGGER {0} for {1}\n{2}", nomeTrigger, tabela, conteudo);
            pstmt = conn.prepareStatement(trigger);
            pstmt.executeUpdate();
            
            logger.info("A trigger \"{}\" da tabela \"{}\" foi atualizada com sucesso.", nomeTrigger, tabela);
        } catch (Exception e) {
        	String msg = MessageFormat.format("Erro ao criar a trigger \"{0}\" da tabela \"{1}\": {2}", nomeTrigger, tabela, e.getLocalizedMessage());
        	logger.error(msg, e);
            throw new IllegalStateException(msg, e);
        } finally {
            fecha(pstmt);
        }
    }
}
