/*
 * Loads users from CADUSUA, either one by login or all of them, and works out which branches each
 * may use. find and all fetch the full branch list from FilialDao before querying and pass it to
 * the two-argument fillObject, because the one-argument version throws
 * UnsupportedOperationException. A user with an empty CODEMPRESA gets every branch; any other user
 * gets only their own.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.model.entity.Usuario;
import com.ats.resulthboss.util.CriptografiaUtil;
import com.ats.resulthboss.util.FuncoesUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UsuarioDao extends GenericEntityDAO<Usuario>{
	@Override
	public String getSQLFind() {
		return "SELECT USUARIO, NOME, SENHA, CODEMPRESA, USAGESTOR "
				+ "FROM CADUSUA WHERE USUARIO = ?";
	}
	
    @Override
    public String getSQLAll() {
        return "SELECT USUARIO, NOME, SENHA, CODEMPRESA, USAGESTOR FROM CADUSUA";
    }
    
    /**
     * Returns null when the login has no row and maps only the first row otherwise; the branch
     * list is loaded even when no user matches.
     */
    @Override
    public Usuario find(final Usuario filter) {

        logger.debug("Entrando no Método: find(T filter)");

        List<String> idsFiliais = new FilialDao().todasFilias();
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLFind());
            fillParameterPrimaryKey(statement, filter);
            
            ResultSet result = statement.executeQuery();
            
            logger.debug("Saindo do Método: find(T filter)");

            if (!result.next()) {
                return null;
            }
            return fillObject(result, idsFiliais);
        } catch (SQLException ex) {
            logger.error("Erro no Método: find(T filter)", ex);
            throw new RuntimeException("Erro ao tentar buscar registro no banco de dados.", ex);
        } finally {
            closeStatement(statement);
        }

    }
    
    @Override
    public List<Usuario> all() {
        logger.debug("Entrando no Método: all()");
        List<Usuario> list = new ArrayList<Usuario>();
        List<String> idsFiliais = new FilialDao().todasFilias();
        PreparedStatement statement = null;
        try {
            statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAll());
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                list.add(fillObject(result, idsFiliais));
            }
            logger.debug("Saindo do Método: all()");
            return list;
        } catch (SQLException exception) {
            logger.error("Erro no método: all()", exception);
            throw new RuntimeException("Erro ao tentar buscar todos os registros no banco de dados.", exception);
        } finally {
            closeStatement(statement);
        }
    }
    
    
    /**
     * The value read from SENHA passes through CriptografiaUtil.trocaCriptografia before it is set
     * on the entity.
     */
    public Usuario fillObject(final ResultSet result, List<String> idsFiliais) throws SQLException {
      Usuario entity = new Usuario();
        entity.setLogin(result.getString("USUARIO"));
        entity.setNome(result.getString("NOME"));
        entity.setSenha(CriptografiaUtil.trocaCriptografia(result.getString("SENHA")));


        // USAGESTOR counts as true only when its trimmed value equals "1": ' 1 ' gives true, while
        // '0', 'S' or an empty value give false.
        if (FuncoesUtil.empty(result.getString("USAGESTOR")) || !result.getString("USAGESTOR").trim().equals("1")) {
            entity.setUsaGestor(false);

        } else {
            entity.setUsaGestor(true);
        }

        // Within all(), every user without CODEMPRESA receives the list from the single
        // todasFilias call made before the loop.
        if (FuncoesUtil.empty(result.getString("CODEMPRESA"))) {
            entity.setIdFiliais(idsFiliais);
        } else {
            List<String> filiais = new ArrayList<String>();
            filiais.add(result.getString("CODEMPRESA"));
            entity.setIdFiliais(filiais);
        }
        return entity;
    }

    /**
     * Always throws, because mapping needs the branch list; callers must use the two-argument
     * overload.
     */
    @Override
    @Deprecated
    public Usuario fillObject(ResultSet result) throws SQLException {
        logger.debug("Entrando no Método: fillObject(ResultSet result) throws SQLException");
        throw new UnsupportedOperationException("Operação não suportada.");
    }

    /**
     * Binds the login to the single placeholder in getSQLFind.
     */
    @Override
    public void fillParameterPrimaryKey(PreparedStatement statement, Usuario filter) throws SQLException {
        statement.setString(1, filter.getLogin());
    }
	
}
