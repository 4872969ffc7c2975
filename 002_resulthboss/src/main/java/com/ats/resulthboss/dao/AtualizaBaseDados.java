/*
 * Brings a database schema up to the set of versioned updates this class knows about, and uses
 * marker rows in the SCRIPTS table to record which updates have already run. The constructor lists
 * every version key. checaBaseDados reads the markers that are present and collects the absent
 * keys, and atualizaBaseDados then runs the matching scriptXX methods, each of which writes its
 * own marker as its last step. The updates build and rebuild the GENRBOSS sequence, the
 * SINCRONIZACAOBOSS change-log table, its indexes and the *_RBOSS triggers that queue a row there
 * when a tracked table changes; they also re-mark queued rows as pending. Nearly every statement
 * runs on the shared connection from ConnectionFactory, most of them through
 * executaSQLAtualizacao. Since only checaBaseDados fills scriptsFaltando, it must be called on the
 * same instance before atualizaBaseDados.
 */
package com.ats.resulthboss.dao;

import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.exception.AtualizacaoEstruturaException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The three lists are never cleared, so calling checaBaseDados twice on one instance appends to
 * them again. Duplicate entries in scriptsFaltando do not change the indexOf tests in
 * atualizaBaseDados, so a second check still leads to each pending script running at most once per
 * atualizaBaseDados call.
 */
public class AtualizaBaseDados {

	/**
	 * These labels appear in three places: the constructor list, the dispatch in atualizaBaseDados
	 * and the marker each script inserts. The older labels are written as repeated literals
	 * instead, and each literal must be spelled the same in all three places, or the marker a
	 * script writes will never match the key checaBaseDados looks for.
	 */
	private static final String V_22_04_AD = "22.04ad";
	private static final String V_22_04_BB = "22.04bb";
	private static final String V_22_08_CE = "22.08ce";
	private static final String V_22_11_BD = "22.11bd";
	private static final String V_22_11_DA = "22.11da";
	private static final String V_23_12_CE = "23.12ce";
	
	final Logger logger = Logger.getLogger(getClass());

	/**
	 * Holds full marker keys (the prefix plus the version), in the order the constructor adds
	 * them. checaBaseDados keeps this order when it copies keys into scriptsFaltando, but
	 * atualizaBaseDados uses its own fixed sequence of if tests.
	 */
	final List<String> scriptsAtualizaBD = new ArrayList<String>();
	/**
	 * Holds the keys from scriptsAtualizaBD that have no matching SCRIPTS row. It stays empty
	 * until checaBaseDados runs, so calling atualizaBaseDados on a fresh instance runs nothing.
	 */
	final List<String> scriptsFaltando = new ArrayList<String>();
	/**
	 * Holds the raw SCRIPT values read back, including any row that matches the LIKE prefix but is
	 * not one of the known keys; such extra rows are simply never looked up.
	 */
	final List<String> scriptsPresentes = new ArrayList<String>();

	/**
	 * Each label passes through chaveVersao, so the list holds keys such as "ATUALIZANDO BOSS
	 * 21.11", which is the exact text registraExecucaoAtualizacao inserts later. A new update
	 * needs three things: an entry here, a branch in atualizaBaseDados, and a method that
	 * registers the same label.
	 */
	public AtualizaBaseDados() {
		scriptsAtualizaBD.add(chaveVersao("01.00"));
		scriptsAtualizaBD.add(chaveVersao("21.10dd"));
		scriptsAtualizaBD.add(chaveVersao("21.11"));
		scriptsAtualizaBD.add(chaveVersao("22.01"));
		scriptsAtualizaBD.add(chaveVersao("22.01dc"));
		scriptsAtualizaBD.add(chaveVersao("22.03dc"));
		scriptsAtualizaBD.add(chaveVersao(V_22_04_AD));
		scriptsAtualizaBD.add(chaveVersao(V_22_04_BB));
		scriptsAtualizaBD.add(chaveVersao(V_22_08_CE));
		scriptsAtualizaBD.add(chaveVersao(V_22_11_BD));
		scriptsAtualizaBD.add(chaveVersao(V_22_11_DA));
		scriptsAtualizaBD.add(chaveVersao(V_23_12_CE));
	}

	/**
	 * Returns true only when every known key already has a marker row. It loads the SCRIPTS rows
	 * that carry the common prefix, then walks scriptsAtualizaBD and copies each key whose exact
	 * string is absent into scriptsFaltando. Example: if the table holds only the 01.00 and
	 * 21.10dd markers, the other ten keys go into scriptsFaltando and the method returns false.
	 */
	public boolean checaBaseDados() {

		PreparedStatement statement = null;
		ResultSet result = null;

		try
		{
			// The finally block closes only the statement; under JDBC, closing a statement also
			// closes its current ResultSet. The connection comes from ConnectionFactory and stays
			// open for the calls that follow.
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLAtualizaBD());
			result = statement.executeQuery();

			while (result.next()) {
				scriptsPresentes.add(result.getString("SCRIPT"));
			}

			// indexOf compares with String.equals, so a stored marker that differs in case or
			// spacing counts as absent, and its script runs again.
			for (String script : scriptsAtualizaBD) {
				if (scriptsPresentes.indexOf(script) == -1) {
					scriptsFaltando.add(script);
				}
			}
			
			if(scriptsFaltando.isEmpty()){
				return true;
			} else{
				return false;
			}

		} catch (SQLException e) {
			// Any SQL failure, including a SCRIPTS table that does not exist, comes out as an
			// unchecked RuntimeException with the cause attached rather than as a false result.
			throw new RuntimeException("Erro na checagem da AtualizaBD.", e);
		}finally{
			closeStatement(statement);
		}

	}

	/**
	 * Reports whether LIBERARESULTHGESTOR appears in RDB$RELATIONS with RDB$FLAGS = 1. A count of
	 * exactly 1 returns true, and any other count returns false. COUNT(*) always yields one row,
	 * so the single next() call lands on it.
	 */
	public boolean checaAtualizaBDResulth(){

		PreparedStatement statement = null;
		ResultSet result = null;

		try
		{
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLChecaLiberaResulthGestor());

			result = statement.executeQuery();
			result.next();

			if(result.getInt("QNTD") == 1)
				return true;
			else
				return false;

		} catch (SQLException e) {
			throw new RuntimeException("Erro na checagem da AtualizaBDResulth.", e);
		}finally{
			closeStatement(statement);
		}

	}

	/**
	 * Runs each pending update in a fixed order, checking scriptsFaltando before each call. Order
	 * matters because later scripts alter the SINCRONIZACAOBOSS table and draw from the GENRBOSS
	 * sequence, both of which criaEstruturas creates. A failing script throws and ends the chain.
	 * Each script writes its marker last, so the failed script and every script after it stay
	 * pending and start from their first step on the next run.
	 */
	public void atualizaBaseDados() {
		logger.debug("Entrando no método atualizaBaseDados()");

		// The 01.00 branch builds the base objects that every later branch modifies or queries.
		if(scriptsFaltando.indexOf(chaveVersao("01.00")) != -1)
			criaEstruturas();

		if(scriptsFaltando.indexOf(chaveVersao("21.10dd")) != -1)
			script21_10dd();

		if(scriptsFaltando.indexOf(chaveVersao("21.11")) != -1)
			script21_11();

		if(scriptsFaltando.indexOf(chaveVersao("22.01")) != -1)
			script22_01();

		if(scriptsFaltando.indexOf(chaveVersao("22.01dc")) != -1)
			script22_01dc();
		
		if(scriptsFaltando.indexOf(chaveVersao("22.03dc")) != -1)
			script22_03dc();
		
		if(scriptsFaltando.indexOf(chaveVersao(V_22_04_AD)) != -1)
			script22_04ad();
		
		if(scriptsFaltando.indexOf(chaveVersao(V_22_04_BB)) != -1)
			script22_04bb();
		
		if(scriptsFaltando.indexOf(chaveVersao(V_22_08_CE)) != -1)
			script22_08ce();
		
		if(scriptsFaltando.indexOf(chaveVersao(V_22_11_BD)) != -1)
			script22_11bd();
		
		if(scriptsFaltando.indexOf(chaveVersao(V_22_11_DA)) != -1)
			script22_11da();
		
		if(scriptsFaltando.indexOf(chaveVersao(V_23_12_CE)) != -1)
			script23_12ce();
		
	}

	/**
	 * Builds the base objects one at a time, each behind an existence count, so objects already
	 * present are left alone. It creates the GENRBOSS sequence, then the SINCRONIZACAOBOSS table
	 * with its primary key, then one *_RBOSS trigger per tracked table, and writes the 01.00
	 * marker last. Each block turns its SQLException into a RuntimeException that names the
	 * object. The outer catch wraps that exception again with a general message, so the final
	 * message carries both texts.
	 */
	public void criaEstruturas() {

		logger.debug("Entrando no método criaEstruturas()");

		PreparedStatement statement = null;
		ResultSet result = null;
		try
		{

			try
			{
				logger.debug("Checando \"GENRBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteGenerator());
				result = statement.executeQuery();

				// The count query yields one row. A QNTD of 0 means no sequence has that exact
				// name, and only in that case is it created.
				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						logger.debug("Criando generator.");
						// The check statement is closed before the variable is reused, because
						// closeStatement in the finally block only sees whatever statement the
						// variable holds at the end.
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCriaGenerator());
						statement.execute();
						logger.debug("Generator criado com sucesso");
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação do generator \"GENRBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"SINCRONIZACAOBOSS\".");
				// Both the CREATE TABLE and the primary key run only when the table is absent, so
				// a table that already exists is not touched, whatever its current columns or
				// constraints.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTabela());
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						logger.debug("Criando \"SINCRONIZACAOBOSS\".");

						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateSincronizacaoBoss());
						statement.execute();

						logger.debug("Ajustando índices da  \"SINCRONIZACAOBOSS\".");

						statement.close();
						// The primary key on ID is added as a separate ALTER after CREATE TABLE.
						// Every trigger fills ID from GENRBOSS.
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLPrimaryKeySincronizacaoBoss());
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro no checagem/criação da tabela \"SINCRONIZACAOBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"FILIAIS_RBOSS\".");
				// getSQLExisteTrigger takes the entity's toString() value, appends _RBOSS and
				// compares both sides in upper case, matching the FILIAIS_RBOSS name that appears
				// in this block's messages.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.FILIAIS.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de filiais
						logger.debug("Criando \"FILIAIS_RBOSS\".");
						statement.close();
						// getSQLCreateTrigger supplies the first-generation body with plain CREATE
						// TRIGGER. Later updates replace several of these triggers with CREATE OR
						// ALTER versions.
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.FILIAIS));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"FILIAIS_RBOSS\".", e);
			}

			try
			{
				// The same check-then-create pattern repeats for each tracked table below. Each
				// block has its own catch, so an error message names the exact trigger that
				// failed, and blocks already completed are not repeated on rerun because their
				// counts will be nonzero.
				logger.debug("Checando \"CADUSUA_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.CADUSUA.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de CADUSUA
						logger.debug("Criando \"CADUSUA_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.CADUSUA));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"CADUSUA_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"COMPPROD_RBOSS\".");

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.COMPPROD.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de COMPPROD
						logger.debug("Criando \"COMPPROD_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.COMPPROD));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"COMPPROD_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"DOCUREC_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.DOCUREC.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de DOCUREC
						logger.debug("Criando \"DOCUREC_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.DOCUREC));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"DOCUREC_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"DOCUPAG_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.DOCUPAG.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de DOCUPAG
						logger.debug("Criando \"DOCUPAG_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.DOCUPAG));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"DOCUPAG_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"LIBERAPEDIDO_RBOSS\".");
				// LIBERAPEDIDO_RBOSS fires on insert only, so it is the one trigger here whose
				// rows always carry TIPO 'I'.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.LIBERAPEDIDO.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de LIBERAPEDIDO
						logger.debug("Criando \"LIBERAPEDIDO_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.LIBERAPEDIDO));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"LIBERAPEDIDO_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"SALDOST_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.SALDOST.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de SALDOST
						logger.debug("Criando \"SALDOST_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.SALDOST));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"SALDOST_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"MOVIBAN_RBOSS\".");
				// The first-generation MOVIBAN trigger skips rows whose CODEMPRESA is 'ZZ'; the
				// replacement from getSQL21_10dd keeps that filter.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.MOVIBAN.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de MOVIBAN
						logger.debug("Criando \"MOVIBAN_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.MOVIBAN));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"MOVIBAN_RBOSS\".", e);
			}
			
			try
			{
				logger.debug("Checando \"FECHACXAC_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.FECHACXAC.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de FECHACXAAC
						logger.debug("Criando \"FECHACXAC_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.FECHACXAC));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"FECHACXAAC_RBOSS\".", e);
			}
			

			try
			{
				logger.debug("Checando \"FECHAMENTOCXAECFC_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.FECHAMENTOCXAECFC.toString()));
				result = statement.executeQuery();

				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de FECHAMENTOCXAECFC_RBOSS
						logger.debug("Criando \"FECHAMENTOCXAECFC_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.FECHAMENTOCXAECFC));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"FECHAMENTOCXAECFC_RBOSS\".", e);
			}

			try
			{
				logger.debug("Checando \"PEDIDOC_RBOSS\".");
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLExisteTrigger(Entidade.PEDIDOC.toString()));
				result = statement.executeQuery();
				
				if (result.next()) {
					if (result.getInt("QNTD") == 0)
					{
						//Cria a Trigger deo arquivo de PEDIDOC
						logger.debug("Criando \"PEDIDOC_RBOSS\".");
						statement.close();
						statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLCreateTrigger(Entidade.PEDIDOC));
						statement.execute();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException("Erro na checagem/criação da trigger \"PEDIDOC_RBOSS\".", e);
			}

			try
			{
				logger.debug("Inserindo registro \"SCRIPT\".");
				// The 01.00 marker is written only after every object exists. A failure in any
				// block therefore leaves 01.00 pending so the whole method runs again, and its
				// existence checks skip what was already built.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLScriptAtualizaBD("01.00"));
				statement.execute();

			} catch (SQLException e) {
				throw new RuntimeException("Erro na inserção do registro \"SCRIPT\"  1.00. \n" + e.getMessage(), e);
			}

		}catch(RuntimeException e){
			// Catches the RuntimeExceptions thrown by the inner blocks and wraps them once more,
			// prefixing the general message to the inner one.
			throw new RuntimeException("Erro na checagem/criação da base de dados. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método criaEstruturas()");
			closeStatement(statement);
		}
	}

	/**
	 * Replaces the DOCUREC, DOCUPAG and MOVIBAN triggers with the getSQL21_10dd bodies, then
	 * writes the 21.10dd marker. Those bodies use CREATE OR ALTER, so the step works whether or
	 * not each trigger exists. Each block closes its own statement because the variable is reused;
	 * the finally block closes only the last one assigned.
	 */
	public void script21_10dd(){

		logger.debug("Entrando no método script21_10()");

		PreparedStatement statement = null;
		try {

			try
			{
				logger.debug("Atualizando \"DOCUREC_RBOSS\".");

				// getSQL21_10dd returns a CREATE OR ALTER body for each of these three entities,
				// so none of these three calls receives null.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQL21_10dd(Entidade.DOCUREC));
				statement.execute();

				statement.close();

			} catch (SQLException e) {
				throw new RuntimeException("Erro na atualização da trigger \"DOCUREC_RBOSS\".", e);
			}

			try
			{
				logger.debug("Atualizando \"DOCUPAG_RBOSS\".");

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQL21_10dd(Entidade.DOCUPAG));
				statement.execute();

				statement.close();

			} catch (SQLException e) {
				throw new RuntimeException("Erro na atualização da trigger \"DOCUPAG_RBOSS\".", e);
			}
			try
			{
				logger.debug("Atualizando \"MOVIBAN_RBOSS\".");

				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQL21_10dd(Entidade.MOVIBAN));
				statement.execute();

				statement.close();

			} catch (SQLException e) {
				throw new RuntimeException("Erro na atualização da trigger \"MOVIBAN_RBOSS\".", e);
			}

			try
			{
				logger.debug("Inserindo registro \"SCRIPT\".");
				// The marker goes in last. If any of the three trigger updates fails, the method
				// throws before reaching this step, and all three updates are reapplied on the
				// next run.
				statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLScriptAtualizaBD("21.10dd"));
				statement.execute();

			} catch (SQLException e) {
				throw new RuntimeException("Erro na inserção do registro \"SCRIPT\"  21.10dd. \n" + e.getMessage(), e);
			}
		}
		catch(RuntimeException e){
			throw new RuntimeException("Erro no script 21_10dd. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método script21_10dd()");
			closeStatement(statement);
		}

	}

	/**
	 * Widens SINCRONIZACAOBOSS.CHAVEERP. As the info log says, the dependent triggers must be
	 * removed first. The sequence is: drop each listed table's *_RBOSS trigger, reconnect, run the
	 * ALTER, recreate those triggers from the newest text available for each, apply the
	 * getSQL21_11 PREDATA, PRETERC and PEDIDOC bodies, touch every FILIAIS row, and write the
	 * marker. Any RuntimeException is rethrown as AtualizacaoEstruturaException with the script
	 * name prefixed.
	 */
	public void script21_11(){

		logger.debug("Entrando no método script21_11()");

		PreparedStatement statement = null;
		try {

			String descricaoAcao;

			logger.info("Removendo, temporariamente, triggers que estão impedindo a atualização das chaves de \"SINCRONIZACAOBOSS\" no FB 2.1");

			// This one array drives both the drops and the recreation, so an entity added here is
			// dropped and then rebuilt through getSQLRecriaTrigger21_11. Every entity currently
			// listed resolves to non-null SQL in that chain.
			final Entidade[] entidadesDependentes = {Entidade.CADUSUA, Entidade.COMPPROD,
					Entidade.DOCUREC, Entidade.PEDIDOC, Entidade.DOCUPAG, Entidade.FILIAIS, Entidade.LIBERAPEDIDO,
					Entidade.SALDOST, Entidade.MOVIBAN, Entidade.FECHACXAC, Entidade.FECHAMENTOCXAECFC};

			executaDropsTriggers(entidadesDependentes);

			// The ALTER and every step after it use whatever connection
			// ConnectionFactory.getConnection() returns once reconnect() has run. Keep this call
			// between the drops and the ALTER.
			ConnectionFactory.getInstance().reconnect();

			descricaoAcao = "Atualizando \"SINCRONIZACAOBOSS\".";
			executaSQLAtualizacao(getSQL21_11(Entidade.SINCRONIZACAOBOSS), descricaoAcao,
					"Erro na atualização da tabela \"SINCRONIZACAOBOSS\".");

			logger.info("Recriando triggers que estavem impedindo a atualização das chaves de \"SINCRONIZACAOBOSS\"");

			// recriaTriggers21_11 throws if any trigger in the array still exists. A drop that did
			// not take effect therefore stops the script before its marker is written.
			recriaTriggers21_11(entidadesDependentes);

			executaSQLAtualizacao(getSQL21_11(Entidade.PREDATA), "Criando trigger \"PREDATA_RBOSS\".",
					"Erro na criação da trigger \"PREDATA_RBOSS\".");

			executaSQLAtualizacao(getSQL21_11(Entidade.PRETERC), "Criando trigger \"PRETERC_RBOSS\".",
					"Erro na atualização da trigger \"PRETERC_RBOSS\".");

			// PEDIDOC was already rebuilt from this same getSQL21_11 text inside
			// recriaTriggers21_11. Because the body uses CREATE OR ALTER, this call replaces it
			// with identical SQL.
			executaSQLAtualizacao(getSQL21_11(Entidade.PEDIDOC), "Criando trigger \"PEDIDOC_RBOSS\".",
					"Erro na atualização da trigger \"PEDIDOC_RBOSS\".");

			// Setting NOMEEMPRESA to itself leaves the data unchanged but fires FILIAIS_RBOSS once
			// per row, which queues every company with TIPO 'A' and SINCRONIZADO 0.
			executaSQLAtualizacao("update FILIAIS set NOMEEMPRESA = NOMEEMPRESA",
					"Marcando todas as \"FILIAIS\" como pendentes de sincronização.",
					"Erro ao marcar as \"FILIAIS\" para sincronização.");

			registraExecucaoAtualizacao("21.11");

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 21_11. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método script21_11()");
			closeStatement(statement);
		}

	}

	/**
	 * Loads marcatodosUsuariosParaSincronizacao.sql from the classpath, runs it, and then writes
	 * the 22.01 marker. If the resource cannot be found, scriptSQL throws before any SQL runs.
	 */
	public void script22_01(){

		logger.debug("Entrando no método script22_01()");

		PreparedStatement statement = null;
		try {

			executaSQLAtualizacao(
				scriptSQL("marcatodosUsuariosParaSincronizacao"),
				"Marcar todos os registros de \"CADUSUA\" como pendentes de sincronização.");

			registraExecucaoAtualizacao("22.01");

		} catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_01. \n" + e.getMessage(), e);
		} finally{
			logger.debug("Saindo do método script22_01()");
			closeStatement(statement);
		}

	}


	/**
	 * Rebuilds two SINCRONIZACAOBOSS indexes and re-queues PEDIDOC. recriaIndice builds the index
	 * names from the enum constant name and the suffix, giving IDX_SINCRONIZACAOBOSS_CHAVE over
	 * ENTIDADE, CHAVE1 to CHAVE6 and ID, and IDX_SINCRONIZACAOBOSS_SINC over SINCRONIZADO,
	 * ENTIDADE and ID. The method is private, so atualizaBaseDados is the only way to reach it.
	 */
	private void script22_01dc(){

		logger.debug("Entrando no método script22_01dc()");

		PreparedStatement statement = null;
		try {

			recriaIndice(Entidade.SINCRONIZACAOBOSS, "CHAVE", "ENTIDADE",
					"CHAVE1", "CHAVE2", "CHAVE3", "CHAVE4", "CHAVE5", "CHAVE6", "ID");

			recriaIndice(Entidade.SINCRONIZACAOBOSS, "SINC", "SINCRONIZADO", "ENTIDADE", "ID");

			// PEDIDOC has no case in mandaRessincronizar, so it takes the default branch. This
			// call therefore only sets sincronizado to 0 on PEDIDOC rows that are already queued
			// and adds no new rows.
			mandaRessincronizar(Entidade.PEDIDOC);

			registraExecucaoAtualizacao("22.01dc");

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_01dc. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método script22_01()");
			closeStatement(statement);
		}

	}
	
	/**
	 * For SALDOST, mandaRessincronizar first runs the backfill resource that adds SALDOST rows
	 * absent from SINCRONIZACAOBOSS, then marks every SALDOST queue row as pending.
	 */
	private void script22_03dc(){

		logger.debug("Entrando no método script22_03dc()");

		PreparedStatement statement = null;
		try {

			mandaRessincronizar(Entidade.SALDOST);

			registraExecucaoAtualizacao("22.03dc");

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_03dc. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método 22_03dc()");
			closeStatement(statement);
		}

	}
	
	/**
	 * Runs SALDOST's backfill and pending mark a second time, this time together with DOCUPAG and
	 * DOCUREC, each of which has its own backfill resource. The marker is written only after all
	 * three entities succeed.
	 */
	private void script22_04ad() {

		logger.debug("Entrando no método script22_04ad()");

		PreparedStatement statement = null;
		try {
			mandaRessincronizar(Entidade.SALDOST);
			
			mandaRessincronizar(Entidade.DOCUPAG);
			
			mandaRessincronizar(Entidade.DOCUREC);
			
			registraExecucaoAtualizacao(V_22_04_AD);

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_04ad. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método 22_04ad()");
			closeStatement(statement);
		}

	}

	/**
	 * Reloads the PEDIDOC trigger from recriaTriggerPedidoC.sql before re-queuing. MOVIBAN falls
	 * to the default branch of mandaRessincronizar and is only re-marked, while PEDIDOC is
	 * re-marked after its trigger has been replaced.
	 */
	private void script22_04bb() {

		logger.debug("Entrando no método script22_04bb()");

		PreparedStatement statement = null;
		try {
			recriaTriggers(Entidade.PEDIDOC);

			mandaRessincronizar(Entidade.MOVIBAN);
			
			mandaRessincronizar(Entidade.PEDIDOC);

			registraExecucaoAtualizacao(V_22_04_BB);

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_04bb. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método 22_04bb()");
			closeStatement(statement);
		}

	}

	/**
	 * Runs the same DOCUPAG and DOCUREC backfill and pending mark again, under its own marker.
	 */
	private void script22_08ce() {

		logger.debug("Entrando no método script22_08ce()");

		PreparedStatement statement = null;
		try {
			mandaRessincronizar(Entidade.DOCUPAG);
			
			mandaRessincronizar(Entidade.DOCUREC);
			
			registraExecucaoAtualizacao(V_22_08_CE);

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_08ce. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método 22_08ce()");
			closeStatement(statement);
		}
	}

	/**
	 * Replaces COMPPROD_RBOSS with the getSQL22_11bd body. The two MessageFormat calls only insert
	 * the fixed label "Estoque Mínimo" into the log and error texts.
	 */
	private void script22_11bd() {
		logger.debug("Entrando no método script22_11bd()");

		PreparedStatement statement = null;
		try {			

			executaSQLAtualizacao(
					getSQL22_11bd(Entidade.COMPPROD),
					MessageFormat.format("Recriando trigger {0}.", "Estoque Mínimo"),
					MessageFormat.format("Erro ao recriar trigger {0}.", "Estoque Mínimo"));

			registraExecucaoAtualizacao(V_22_11_BD);

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_11bd. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método 22_11bd()");
			closeStatement(statement);
		}	
	}

	/**
	 * Backfills PREDATA and PRETERC and marks both as pending, installs the getSQL22_11da PRETERC
	 * trigger, and inserts one MOVIBAN row with TIPO 'I', SINCRONIZADO 0 and no key columns. That
	 * row's ID comes from NEXT VALUE FOR GENRBOSS, and its VERSIONERP is left null.
	 */
	private void script22_11da() {
		logger.debug("Entrando no método script22_11da()");

		PreparedStatement statement = null;
		try {
			mandaRessincronizar(Entidade.PREDATA);
			mandaRessincronizar(Entidade.PRETERC);
			
			executaSQLAtualizacao(
					getSQL22_11da(Entidade.PRETERC),
					MessageFormat.format("Recriando trigger {0}.", "PRETERC"),
					MessageFormat.format("Erro ao recriar trigger {0}.", "PRETERC"));

			executaSQLAtualizacao(
					"INSERT INTO SINCRONIZACAOBOSS(ID, TIPO, SINCRONIZADO, ENTIDADE) VALUES((NEXT VALUE FOR GENRBOSS), 'I', 0, 'MOVIBAN')",
					"Inserindo Registro MOVIBAN na SINCRONIZACAOBOSS");
			
			registraExecucaoAtualizacao(V_22_11_DA);

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 22_11da. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método 22_11da()");
			closeStatement(statement);
		}	
	}
	
	/**
	 * Rebuilds IDX_SINCRONIZACAOBOSS_CHAVEERP over CHAVEERP, ENTIDADE and ID, then reloads the
	 * listed triggers from resource files. Each of the ten listed entities has an explicit case in
	 * recriaTriggers, so this call never reaches its default branch.
	 */
	private void script23_12ce() {

		logger.debug("Entrando no método script23_12ce()");

		PreparedStatement statement = null;
		try {

			recriaIndice(Entidade.SINCRONIZACAOBOSS, "CHAVEERP", "CHAVEERP", "ENTIDADE", "ID");

			recriaTriggers(Entidade.PEDIDOC, Entidade.CADUSUA, Entidade.COMPPROD, Entidade.FECHACXAC,
					Entidade.FECHAMENTOCXAECFC, Entidade.FILIAIS, Entidade.LIBERAPEDIDO, Entidade.MOVIBAN,
					Entidade.PRETERC, Entidade.SALDOST);
			
			registraExecucaoAtualizacao(V_23_12_CE);

		}catch(RuntimeException e){
			throw new AtualizacaoEstruturaException("Erro no script 23_12ce. \n" + e.getMessage(), e);
		}finally{
			logger.debug("Saindo do método script23_12ce()");
			closeStatement(statement);
		}	
	}


	/**
	 * Loads trigger DDL from classpath resources. PEDIDOC reads recriaTriggerPedidoC.sql. The nine
	 * grouped entities read recriaTrigger.<lower-cased enum name>.sql; for example, SALDOST reads
	 * /atualizabasedados/recriaTrigger.saldost.sql. Any other entity takes the default branch,
	 * which passes the full entidades array to recriaTriggers21_11.
	 */
	private void recriaTriggers(Entidade... entidades) {
		for (Entidade entidade : entidades) {
			switch (entidade) {
			case PEDIDOC:
				executaSQLAtualizacao(
						scriptSQL("recriaTriggerPedidoC"),
						"Recriar o trigger de \"PEDIDOC\".");
				break;
			case COMPPROD:
			case FILIAIS:
			case CADUSUA:
			case FECHACXAC:
			case FECHAMENTOCXAECFC:
			case LIBERAPEDIDO:
			case SALDOST:
			case MOVIBAN:
			case PRETERC:
				executaSQLAtualizacao(
						scriptSQL("recriaTrigger." + entidade.name().toLowerCase()),
						"Recriar o trigger de \"" + entidade.name() + "\".");
				break;
			default:
				recriaTriggers21_11(entidades);
			}
		}
	}
	
	/**
	 * Expects each trigger to be gone already. If isTriggerPresente reports that a trigger still
	 * exists, it throws AtualizacaoEstruturaException naming that trigger; otherwise it runs the
	 * text chosen by getSQLRecriaTrigger21_11. isTriggerPresente also answers true when its count
	 * query yields no row, so that case throws here as well.
	 */
	private void recriaTriggers21_11(Entidade... entidades) {
		for (Entidade entidade : entidades) {
			final String nomeTrigger = nomeTrigger(entidade);
			if (isTriggerPresente(entidade)) {
				throw new AtualizacaoEstruturaException(MessageFormat.format(
						"Trigger {0} ainda existe.", nomeTrigger));
			} else {
				executaSQLAtualizacao(
						getSQLRecriaTrigger21_11(entidade),
						MessageFormat.format("Recriando trigger {0}.", nomeTrigger),
						MessageFormat.format("Erro ao recriar trigger {0}.", nomeTrigger));
			}
		}
	}

	/**
	 * Drops triggers in array order. An entity whose trigger is already gone only produces a
	 * warning, so a rerun after a partial earlier run proceeds past it.
	 */
	private void executaDropsTriggers(Entidade... entidades) {
		for (Entidade entidade : entidades) {
			executaDropTrigger(entidade);
		}
	}

	/**
	 * Picks the newest trigger text known for the entity by trying getSQL21_11, then
	 * getSQL21_10dd, then getSQLCreateTrigger, and returns the first non-null result. Example:
	 * DOCUREC has no getSQL21_11 case, so it gets the 21.10dd CREATE OR ALTER body. CADUSUA exists
	 * only in getSQLCreateTrigger, so it gets the plain CREATE TRIGGER. An entity found in none of
	 * the three yields null.
	 */
	private String getSQLRecriaTrigger21_11(Entidade entidade) {
		String sql = getSQL21_11(entidade);
		if (sql != null) {
			return sql;
		}

		sql = getSQL21_10dd(entidade);
		if (sql != null) {
			return sql;
		}

		sql = getSQLCreateTrigger(entidade);
		if (sql != null) {
			return sql;
		}

		return null;
	}

	/**
	 * Checks for the trigger before dropping it, so DROP TRIGGER is never issued for a trigger the
	 * count reports as absent.
	 */
	private void executaDropTrigger(Entidade entidade) {
		if (isTriggerPresente(entidade)) {
			final String nomeTrigger = nomeTrigger(entidade);
			executaDropTrigger(nomeTrigger);
			logger.debug("Efetuada remoção do trigger da entidade " + entidade);
		} else {
			logger.warn("Já foi apagado o trigger da entidade " + entidade);
		}
	}

	/**
	 * The trigger name is formatted straight into the DDL text, because JDBC parameters cannot
	 * stand in for identifiers.
	 */
	private void executaDropTrigger(final String nomeTrigger) {
		executaSQLAtualizacao(MessageFormat.format("DROP TRIGGER {0}", nomeTrigger),
				MessageFormat.format("Removendo trigger {0}.", nomeTrigger),
				MessageFormat.format("Erro ao remover trigger {0}.", nomeTrigger));
	}

	/**
	 * Counts the RDB$TRIGGERS rows whose upper-cased name equals the entity's toString() plus
	 * _RBOSS. It returns true for a positive count and also when the query yields no row, so only
	 * an explicit count of 0 reports the trigger as absent.
	 */
	private boolean isTriggerPresente(Entidade entidade) {
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection()
					.prepareStatement(getSQLExisteTrigger(entidade.toString()));
			final ResultSet result = statement.executeQuery();

			return !result.next() || result.getInt("QNTD") > 0;
		} catch (SQLException e) {
			throw new RuntimeException(MessageFormat.format(
					"Erro ao verificar a existência de trigger da entidade {0}.", entidade), e);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * MessageFormat needs doubled quotes here: ''{1}'' renders the value inside single SQL quotes,
	 * while a lone quote would start a literal section and leave the placeholder unexpanded. {0}
	 * is the table and {1} is the index, matching the parameter order even though the WHERE lines
	 * name them in reverse. Any failure, including a RuntimeException from consultaUniqueInt, is
	 * rewrapped with both names.
	 */
	private boolean isIndicePresente(String nomeTabela, String nomeIndice) {
		try {
			final String sql = MessageFormat.format(
					"select count(RDB$INDEX_NAME) as qtd from RDB$INDICES\n" +
					"where RDB$INDEX_NAME = ''{1}''\n" +
					"and RDB$RELATION_NAME = ''{0}''",
					nomeTabela, nomeIndice);

			return consultaUniqueInt(sql, "qtd") > 0;
		} catch (Exception e) {
			throw new RuntimeException(MessageFormat.format(
					"Erro ao verificar a existência do índice {1} da tabela {0}.",
					nomeTabela, nomeIndice), e);
		}
	}

	/**
	 * Reads campo from the first row only. It returns 0 when the query yields no rows and ignores
	 * any further rows.
	 */
	private int consultaUniqueInt(String sql, String campo) {
		PreparedStatement statement = null;
		try {
			statement = ConnectionFactory.getInstance().getConnection()
					.prepareStatement(sql);
			final ResultSet result = statement.executeQuery();

			return result.next() ? result.getInt(campo) : 0;
		} catch (SQLException e) {
			throw new RuntimeException("Erro ao executar SQL de contagem.", e);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Inserts the marker row that checaBaseDados looks for; for example, versao "22.01" inserts
	 * 'ATUALIZANDO BOSS 22.01'. Every script calls this as its last step, so a marker exists only
	 * if all of that script's earlier steps succeeded.
	 */
	private void registraExecucaoAtualizacao(String versao) {
		executaSQLAtualizacao(
			getSQLScriptAtualizaBD(versao),
			MessageFormat.format("Inserindo registro \"SCRIPT\" {0}.", versao),
			MessageFormat.format("Erro na inserção do registro \"SCRIPT\" {0}.", versao));
	}

	/**
	 * Works in two steps. For PRETERC, SALDOST, DOCUPAG, DOCUREC and PREDATA, a resource script
	 * first adds that table's rows that have no SINCRONIZACAOBOSS entry. Then, for every entity
	 * including those in the default branch such as PEDIDOC and MOVIBAN, all queued rows of that
	 * entity get sincronizado 0. Because the backfill runs first, the rows it inserts are covered
	 * by the update as well.
	 */
	private void mandaRessincronizar(Entidade entidade){
		switch(entidade) {
		case PRETERC :
			marcaSincronizacaoFaltanteBossPreterc();
			break;
		case SALDOST : 
			marcaSincronizacaoFaltanteBossSaldosT(); 
			break;
		case DOCUPAG: 
			marcaSincronizacaoFaltanteBossDocuPag(); 
			break;
		case DOCUREC:
			marcaSincronizacaoFaltanteBossDocuRec(); 
			break;
		case PREDATA:
			marcaSincronizacaoFaltanteBossPreData(); 
			break;
		default: break;
		}

		marcaSincronizacaoComoPendente(entidade);
	}

	/**
	 * Loads and runs /atualizabasedados/marcaSincronizacaoFaltanteBossSaldosT.sql. The
	 * two-argument executaSQLAtualizacao reuses the description as error text, with "Erro ao "
	 * placed in front.
	 */
	private void marcaSincronizacaoFaltanteBossSaldosT() {
		executaSQLAtualizacao(
			scriptSQL("marcaSincronizacaoFaltanteBossSaldosT"),
			"Adiciona os registros de \"SALDOST\" que não constem de \"SINCRONIZACAOBOSS\".");
	}

	private void marcaSincronizacaoFaltanteBossDocuPag() {
		executaSQLAtualizacao(
			scriptSQL("marcaSincronizacaoFaltanteBossDocuPag"),
			"Adiciona os registros de \"DOCUPAG\" que não constem de \"SINCRONIZACAOBOSS\".");
	}

	private void marcaSincronizacaoFaltanteBossDocuRec() {
		executaSQLAtualizacao(
			scriptSQL("marcaSincronizacaoFaltanteBossDocuRec"),
			"Adicionar os registros de \"DOCUREC\" que não constem de \"SINCRONIZACAOBOSS\".");
	}

	/**
	 * The resource name is spelled marcaSincronizacaoFaltanteBossPreTerc, with a capital T, unlike
	 * this method's name; renaming either one requires keeping the file name exact.
	 */
	private void marcaSincronizacaoFaltanteBossPreterc() {
		executaSQLAtualizacao(scriptSQL("marcaSincronizacaoFaltanteBossPreTerc"),			
			"Adicionar os registros de \"PRETERC\" que não constem de \"SINCRONIZACAOBOSS\".");
	}
	
	private void marcaSincronizacaoFaltanteBossPreData() {
		executaSQLAtualizacao(scriptSQL("marcaSincronizacaoFaltanteBossPreData"),			
			"Adicionar os registros de \"PREDATA\" que não constem de \"SINCRONIZACAOBOSS\".");
	}

	/**
	 * Builds the update from the enum constant's name(). For example, SALDOST gives update
	 * SINCRONIZACAOBOSS set sincronizado = 0 where entidade = 'SALDOST'. This matches the queued
	 * rows because each trigger writes the same upper-case literal into ENTIDADE.
	 */
	private void marcaSincronizacaoComoPendente(Entidade entidade){
		final String tabela = entidade.name();

		final String sql = MessageFormat.format(
				"update SINCRONIZACAOBOSS set sincronizado = 0 where entidade = ''{0}''",
				tabela);

		executaSQLAtualizacao(
				sql, 
				MessageFormat.format("Marcar todos os registros de \"{0}\" já sincronizados como pendentes de nova sincronização.", tabela));
	}

	/**
	 * Derives the index name as IDX_<enum name>_<sufixo>, so (SINCRONIZACAOBOSS, "SINC") gives
	 * IDX_SINCRONIZACAOBOSS_SINC. The table name comes from the same enum name.
	 */
	private void recriaIndice(Entidade entidade, String sufixo, String... campos){
		final String tabela = entidade.name();
		final String nomeIndice = MessageFormat.format("IDX_{0}_{1}", tabela, sufixo);
		recriaIndice(tabela, nomeIndice, campos);
	}

	/**
	 * Drops and then creates, so the index always ends up with exactly the given columns even if
	 * an older definition exists. If the create fails after the drop, the index is left absent and
	 * the calling script throws before writing its marker, so the next run repeats both steps.
	 */
	private void recriaIndice(String tabela, String nomeIndice, String... campos){
		if(isIndicePresente(tabela, nomeIndice)){
			dropIndice(nomeIndice);
		}

		criaIndice(tabela, nomeIndice, campos);
	}

	/**
	 * StringUtils.join lists the columns in the order given. For example, ("CHAVEERP", "ENTIDADE",
	 * "ID") produces CREATE INDEX IDX_SINCRONIZACAOBOSS_CHAVEERP ON SINCRONIZACAOBOSS
	 * (CHAVEERP,ENTIDADE,ID).
	 */
	private void criaIndice(String tabela, String nomeIndice, String... campos) {
		final String sql = MessageFormat.format(
				"CREATE INDEX {1} ON {0} ({2})",
				tabela, nomeIndice, StringUtils.join(campos,","));

		executaSQLAtualizacao(sql,
				MessageFormat.format("Criando índice \"{1}\" na tabela \"{0}\".", tabela, nomeIndice),
				MessageFormat.format("Erro ao criar índice \"{1}\" na tabela \"{0}\".", tabela, nomeIndice));
	}

	/**
	 * DROP INDEX takes only the index name, which is why recriaIndice checks presence against both
	 * the table and the index before calling this.
	 */
	private void dropIndice(String nomeIndice) {
		final String sql = MessageFormat.format("DROP INDEX {0}", nomeIndice);
		executaSQLAtualizacao(sql,
				MessageFormat.format("Apagando índice \"{0}\".", nomeIndice),
				MessageFormat.format("Erro ao apagar índice \"{0}\".", nomeIndice));
	}

	/**
	 * Derives the error text by prefixing "Erro ao " to the action description, so the logs and
	 * the exception reuse the same wording.
	 */
	private void executaSQLAtualizacao(String sql, String descricaoAcao) {
		executaSQLAtualizacao(sql, descricaoAcao, "Erro ao " + descricaoAcao);
	}
	
	/**
	 * Every update step passes through this method. It logs the action at debug level, then
	 * prepares and executes the SQL on the shared connection. On SQLException it logs the error
	 * text together with the full SQL at warn level, then throws AtualizacaoEstruturaException
	 * with the cause. execute() is used so that DDL, updates and inserts are all accepted; no
	 * result is read back.
	 */
	private void executaSQLAtualizacao(String sql, String descricaoAcao, String descricaoErro) {
		PreparedStatement statement = null;
		try {
			logger.debug(descricaoAcao);
			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(sql);

			statement.execute();

		} catch (SQLException e) {
			logger.warn(MessageFormat.format("{0} --- SQL: {1}", descricaoErro, sql));
			throw new AtualizacaoEstruturaException(descricaoErro, e);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Calls fechaOutrasConexoesDesteAplicativo before counting, so any connection it closes is not
	 * included in the count. The method then counts the rows in MON$ATTACHMENTS and returns true
	 * for a count of 0 or 1, and false for 2 or more.
	 */
	public boolean checaConexao(){

		logger.debug("Entrando no método checaConexao()");

		PreparedStatement statement = null;
		ResultSet result = null;

		try
		{
			ConnectionFactory.getInstance().fechaOutrasConexoesDesteAplicativo();

			statement = ConnectionFactory.getInstance().getConnection().prepareStatement(getSQLChecaConexao());
			result = statement.executeQuery();
			result.next();
			
			return (result.getInt("QNTD") <= 1);

		} catch (SQLException e) {
			throw new RuntimeException("Erro na checagem do numero de usuarios conectados no banco. \n" + e.getMessage(), e);
		} finally {
			closeStatement(statement);
		}
		
	}

	/**
	 * Closes only a non-null statement that is still open, so it is harmless after an inline
	 * close. A close failure is logged and rethrown; when that happens inside a finally block, the
	 * new exception replaces any exception already propagating.
	 */
	private void closeStatement(PreparedStatement statement){
		logger.debug("Entrando no Método: closeStatement(PreparedStatement statement)");
		try {
			if (statement != null) {
				if (!statement.isClosed()) {
					statement.close();
				}
			}
		} catch (SQLException e) {
			logger.error("Erro no Método: closeStatement(PreparedStatement statement)", e);
			throw new RuntimeException("Erro ao tentar fechar a conexão.", e);
		}
		logger.debug("Saindo do Método: closeStatement(PreparedStatement statement)");
	}

	/**
	 * Same RDB$RELATIONS filter as getSQLExisteTabela; the count column is named QNTD because
	 * checaAtualizaBDResulth reads it by that name.
	 */
	private String getSQLChecaLiberaResulthGestor(){
		return "SELECT COUNT(*) QNTD FROM RDB$RELATIONS WHERE RDB$FLAGS = 1 AND RDB$RELATION_NAME = 'LIBERARESULTHGESTOR'";
	}

	/**
	 * Every row of the MON$ATTACHMENTS monitoring table is counted; the result is read by name as
	 * QNTD.
	 */
	private String getSQLChecaConexao(){
		return "SELECT COUNT(MON$ATTACHMENTS.MON$ATTACHMENT_ID) AS QNTD FROM MON$ATTACHMENTS;";
	}
	/**
	 * Only the SCRIPT column is read from these rows. The LIKE prefix is the same text that
	 * chaveVersao prepends, so changing one requires changing the other, or no marker will ever be
	 * found.
	 */
	private String getSQLAtualizaBD(){
		return "SELECT * FROM SCRIPTS WHERE SCRIPT LIKE 'ATUALIZANDO BOSS%'";
	}

	private String getSQLExisteTabela(){
		return "SELECT COUNT(*) QNTD "
				+ " FROM RDB$RELATIONS "
				+ "WHERE RDB$FLAGS=1 "
				+ "    AND RDB$RELATION_NAME = 'SINCRONIZACAOBOSS'";
	}


	/**
	 * Compares the stored generator name exactly against the upper-case GENRBOSS that
	 * getSQLCriaGenerator creates.
	 */
	private String getSQLExisteGenerator(){
		return "SELECT COUNT(*) QNTD FROM RDB$GENERATORS WHERE RDB$GENERATOR_NAME = 'GENRBOSS'";
	}

	/**
	 * Creates the sequence from which every trigger, and the MOVIBAN insert in script22_11da,
	 * draws IDs through NEXT VALUE FOR GENRBOSS.
	 */
	private String getSQLCriaGenerator(){
		return "CREATE SEQUENCE GENRBOSS; ";
	}

	/**
	 * The name is concatenated into the query text, and both sides are upper-cased. For example,
	 * "FILIAIS" builds ... = UPPER('FILIAIS_RBOSS'), which matches the stored trigger name
	 * whatever its case.
	 */
	private String getSQLExisteTrigger(String nomeTrigger){
		return "SELECT COUNT(*) QNTD FROM RDB$TRIGGERS " 
		+  "   WHERE UPPER(RDB$TRIGGER_NAME)    = UPPER('"+ nomeTrigger +"_RBOSS') ";
	}

	/**
	 * Uses the same toString() plus _RBOSS rule as getSQLExisteTrigger, so the presence checks,
	 * drops and recreation messages all refer to the same trigger.
	 */
	private String nomeTrigger(Entidade entidade) {
		return entidade.toString() + "_RBOSS";
	}

	private String getSQLPrimaryKeySincronizacaoBoss(){
		return "ALTER TABLE SINCRONIZACAOBOSS ADD CONSTRAINT PK_SINCRONIZACAOBOSS PRIMARY KEY (ID);";
	}

	/**
	 * In this table, ID comes from GENRBOSS. CHAVEERP is the concatenated business key, and CHAVE1
	 * to CHAVE6 hold its parts. TIPO gets 'I', 'A' or 'D' from the triggers, SINCRONIZADO 0 marks
	 * a pending row, and ENTIDADE names the source table. CHAVEERP starts at 30 characters; the
	 * 21.11 update widens it to 40.
	 */
	private String getSQLCreateSincronizacaoBoss(){
		return " CREATE TABLE SINCRONIZACAOBOSS(" +
				"        ID INTEGER NOT NULL,                " +
				"                CHAVEERP VARCHAR(30),               " +
				"               VERSIONERP TIMESTAMP,               " +
				"               CHAVE1 VARCHAR(30),                 " +
				"               CHAVE2 VARCHAR(30),                 " +
				"               CHAVE3 VARCHAR(30),                 " +
				"               CHAVE4 VARCHAR(30),                 " +
				"               CHAVE5 VARCHAR(30),                 " +
				"               CHAVE6 VARCHAR(30),                 " +
				"               TIPO VARCHAR(1) NOT NULL,           " +
				"               SINCRONIZADO INTEGER NOT NULL,      " +
				"       ENTIDADE VARCHAR(20) NOT NULL    );                                   ";
	}

	/**
	 * Returns the first-generation trigger bodies. Each is an AFTER row trigger at position 1 that
	 * writes a SINCRONIZACAOBOSS row with ID from GENRBOSS, VERSIONERP set to the current
	 * timestamp, SINCRONIZADO 0 and ENTIDADE set to the table name. CHAVEERP joins the trimmed key
	 * columns with no separator; for example, CODEMPRESA '01', TIPOPEDIDO '1' and CODPEDIDO '123'
	 * give '011123'. Delete rows use OLD values and fill only CHAVEERP. An entity with no case
	 * returns null, which ends the fallback chain in getSQLRecriaTrigger21_11.
	 */
	private String getSQLCreateTrigger(Entidade tabela){
		switch(tabela){
		// Queues only invoiced orders: inserts and updates with NEW.FATURADO = 'S', and deletes of
		// rows whose OLD.FATURADO was 'S'. Before that, it deletes any queued rows whose CHAVE1 to
		// CHAVE3 equal the new key parts and whose TIPO equals the current operation.
		case PEDIDOC:		
			return  "  CREATE TRIGGER PEDIDOC_RBOSS FOR PEDIDOC    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  DECLARE IDSINC INT;  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  ELSE       TIPO_OPER = 'D';      DELETE         FROM SINCRONIZACAOBOSS       WHERE SINCRONIZACAOBOSS.CHAVE1 = NEW.CODEMPRESA         AND SINCRONIZACAOBOSS.CHAVE2 = NEW.TIPOPEDIDO         AND SINCRONIZACAOBOSS.CHAVE3 = NEW.CODPEDIDO         AND SINCRONIZACAOBOSS.TIPO   = :TIPO_OPER;    IF (NEW.FATURADO = 'S' AND (INSERTING OR UPDATING)) THEN    BEGIN	 	     	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3,	                                        TIPO, SINCRONIZADO, ENTIDADE)	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||	                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2)))  ||	                         TRIM(CAST(NEW.CODPEDIDO AS VARCHAR(8))),	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),	                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2))),	                         TRIM(CAST(NEW.CODPEDIDO AS VARCHAR(8))),	                         :TIPO_OPER, 0, 'PEDIDOC');    END    ELSE IF((DELETING) AND (OLD.FATURADO = 'S')) THEN    BEGIN	    	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP,	                                        TIPO, SINCRONIZADO, ENTIDADE)	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),	                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2)))||	                         TRIM(CAST(OLD.TIPOPEDIDO AS VARCHAR(2)))  ||	                         TRIM(CAST(OLD.CODPEDIDO AS VARCHAR(8))),	                         :TIPO_OPER, 0, 'PEDIDOC');    END  END;";
		case CADUSUA:
			return  "CREATE TRIGGER CADUSUA_RBOSS FOR CADUSUA    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  ELSE      TIPO_OPER = 'D';  IF (INSERTING OR UPDATING) THEN      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1,                                    TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.USUARIO AS VARCHAR(10))),                         TRIM(CAST(NEW.USUARIO AS VARCHAR(10))),                         :TIPO_OPER, 0, 'CADUSUA');  ELSE      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1,                                    TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(OLD.USUARIO AS VARCHAR(10))),                         TRIM(CAST(OLD.USUARIO AS VARCHAR(10))),                         :TIPO_OPER, 0, 'CADUSUA');  END;";
		// Fires on insert and update only. It reads ESTMINIMO for the same product, company and
		// grade, and queues a row only when that minimum is positive and NEW.ESTOQUE is at or
		// below it. Example: ESTMINIMO 10 with ESTOQUE 8 queues a row, ESTOQUE 12 does not, and
		// ESTMINIMO 0 never does.
		case COMPPROD:		
			return  "CREATE TRIGGER COMPPROD_RBOSS FOR COMPPROD    ACTIVE    AFTER INSERT OR UPDATE    POSITION 1  AS   DECLARE ESTMIN FLOAT;  DECLARE TIPO_OPER VARCHAR(1);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';      SELECT COMPPROD.ESTMINIMO        FROM COMPPROD       WHERE COMPPROD.CODPROD = NEW.CODPROD         AND COMPPROD.CODEMPRESA = NEW.CODEMPRESA         AND COMPPROD.CODGRADE = NEW.CODGRADE        INTO :ESTMIN;      IF ((:ESTMIN > 0) AND (NEW.ESTOQUE <= :ESTMIN)) THEN         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,                                       CHAVE3, TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.CODPROD AS VARCHAR(6)))   ||                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||                         TRIM(CAST(NEW.CODGRADE AS VARCHAR(4))),                         TRIM(CAST(NEW.CODPROD AS VARCHAR(6))),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         TRIM(CAST(NEW.CODGRADE AS VARCHAR(4))),                         :TIPO_OPER, 0, 'COMPPROD');  END;";
		// Formats DATAMOVIMENTO as day/month/year, with LPAD padding the day and month to two
		// digits (day 5 becomes 05). The resulting text goes into CHAVEERP, between company and
		// user, and into CHAVE2. Delete rows repeat the formatting from OLD.
		case FECHACXAC:		
			return  "CREATE TRIGGER FECHACXAC_RBOSS FOR FECHACXAC    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  DECLARE DATAMOVIMENTO VARCHAR(10);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  ELSE  	  TIPO_OPER = 'D';  IF (INSERTING OR UPDATING) THEN  BEGIN  	DATAMOVIMENTO = CAST(LPAD(EXTRACT(DAY FROM NEW.DATAMOVIMENTO),2,'0') || '/' || LPAD(EXTRACT(MONTH FROM            NEW.DATAMOVIMENTO), 2, '0') || '/' || EXTRACT(YEAR FROM NEW.DATAMOVIMENTO) AS VARCHAR10);    INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,                                  CHAVE3, TIPO, SINCRONIZADO, ENTIDADE)                VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                       (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                       TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||                       :DATAMOVIMENTO ||                       TRIM(CAST(NEW.USUARIO AS VARCHAR(10))),                       TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                       :DATAMOVIMENTO,                       TRIM(CAST(NEW.USUARIO AS VARCHAR(10))),                       :TIPO_OPER, 0, 'FECHACXAC');  END  ELSE  BEGIN  	DATAMOVIMENTO = CAST(LPAD(EXTRACT(DAY FROM OLD.DATAMOVIMENTO),2,'0') || '/' || LPAD(EXTRACT(MONTH FROM            OLD.DATAMOVIMENTO), 2, '0') || '/' || EXTRACT(YEAR FROM OLD.DATAMOVIMENTO) AS VARCHAR10);    INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)                VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                       (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                       TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||                       :DATAMOVIMENTO ||                       TRIM(CAST(OLD.USUARIO AS VARCHAR(10))),                       :TIPO_OPER, 0, 'FECHACXAC');  END  END;";
		// Queues six key parts: company, formatted date, user, shift, operator and till column
		// CAIXA. All six are concatenated into CHAVEERP in that order.
		case FECHAMENTOCXAECFC:		
			return  "CREATE TRIGGER FECHAMENTOCXAECFC_RBOSS FOR FECHAMENTOCXAECFC    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  DECLARE DATAMOVIMENTO VARCHAR(10);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  ELSE      TIPO_OPER = 'D';      IF (INSERTING OR UPDATING) THEN  BEGIN  	DATAMOVIMENTO = CAST(LPAD(EXTRACT(DAY FROM NEW.DATAMOVIMENTO),2,'0') || '/' || LPAD(EXTRACT(MONTH FROM            NEW.DATAMOVIMENTO), 2, '0') || '/' || EXTRACT(YEAR FROM NEW.DATAMOVIMENTO) AS VARCHAR10);    INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,                                  CHAVE3, CHAVE4, CHAVE5, CHAVE6, TIPO, SINCRONIZADO, ENTIDADE)                VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                       (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                       TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||                       :DATAMOVIMENTO ||                       TRIM(CAST(NEW.USUARIO AS VARCHAR(10))) ||                       TRIM(CAST(NEW.CODTURNO AS VARCHAR(2))) ||                       TRIM(CAST(NEW.CODOPERADOR AS VARCHAR(3))) ||                       TRIM(CAST(NEW.CAIXA AS VARCHAR(3))),                       TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                       :DATAMOVIMENTO,                       TRIM(CAST(NEW.USUARIO AS VARCHAR(10))),                       TRIM(CAST(NEW.CODTURNO AS VARCHAR(2))),                       TRIM(CAST(NEW.CODOPERADOR AS VARCHAR(3))),                       TRIM(CAST(NEW.CAIXA AS VARCHAR(3))),                       :TIPO_OPER, 0, 'FECHAMENTOCXAECFC');  END  ELSE  BEGIN  	DATAMOVIMENTO = CAST(LPAD(EXTRACT(DAY FROM OLD.DATAMOVIMENTO),2,'0') || '/' || LPAD(EXTRACT(MONTH FROM        OLD.DATAMOVIMENTO), 2, '0') || '/' || EXTRACT(YEAR FROM OLD.DATAMOVIMENTO) AS VARCHAR10);  	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)                VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                       (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                       TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||                       :DATAMOVIMENTO ||                       TRIM(CAST(OLD.USUARIO AS VARCHAR(10))) ||                       TRIM(CAST(OLD.CODTURNO AS VARCHAR(2))) ||                       TRIM(CAST(OLD.CODOPERADOR AS VARCHAR(3))) ||                       TRIM(CAST(OLD.CAIXA AS VARCHAR(3))),                       :TIPO_OPER, 0, 'FECHAMENTOCXAECFC');  END  END;";
		// Keyed by CODEMPRESA alone, which fills both CHAVEERP and CHAVE1; deletes write the OLD
		// value into the same two columns.
		case FILIAIS:		
			return  "CREATE TRIGGER FILIAIS_RBOSS FOR FILIAIS    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  ELSE      TIPO_OPER = 'D';  IF (INSERTING OR UPDATING) THEN      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1,                                    TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         :TIPO_OPER, 0, 'FILIAIS');  ELSE      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1,                                    TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))),                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))),                         :TIPO_OPER, 0, 'FILIAIS');   END;";
		// Fires on insert only, so it writes the literal 'I' rather than a computed operation
		// type. The key order is CODLIBERACAO, TIPOPEDIDO, CODEMPRESA.
		case LIBERAPEDIDO:		
			return  "CREATE TRIGGER LIBERAPEDIDO_RBOSS FOR LIBERAPEDIDO    ACTIVE    AFTER INSERT    POSITION 1  AS  BEGIN      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,                                    CHAVE3, TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.CODLIBERACAO AS VARCHAR(8))) ||                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2)))   ||                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         TRIM(CAST(NEW.CODLIBERACAO AS VARCHAR(8))),                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2))),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         'I', 0, 'LIBERAPEDIDO');  END;";
		// Fires on insert and update, and queues nothing for rows whose CODEMPRESA is 'ZZ'. CHAVE5
		// holds DATAMOV cast straight to text and CHAVE6 holds NUMORD; neither value is part of
		// CHAVEERP.
		case MOVIBAN:		
			return  "CREATE TRIGGER MOVIBAN_RBOSS FOR MOVIBAN    ACTIVE    AFTER INSERT OR UPDATE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  IF (NEW.CODEMPRESA <> 'ZZ') THEN      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3,                                    CHAVE4, CHAVE5, CHAVE6, TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4)))  ||                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))   ||                         TRIM(CAST(NEW.CONTA AS VARCHAR(15))),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))),                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))),                         TRIM(CAST(NEW.CONTA AS VARCHAR(15))),                         TRIM(CAST(NEW.DATAMOV AS VARCHAR(20))),                         TRIM(CAST(NEW.NUMORD AS VARCHAR(30))),                         :TIPO_OPER, 0, 'MOVIBAN');  END;";
		// Fires on insert and update. The key is CODEMPRESA plus DATASALDO formatted as
		// day/month/year, and both parts also go into CHAVE1 and CHAVE2.
		case SALDOST:		
			return  "CREATE TRIGGER SALDOST_RBOSS FOR SALDOST    ACTIVE    AFTER INSERT OR UPDATE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  DECLARE DATASALDO VARCHAR(10);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  DATASALDO = CAST(LPAD(EXTRACT(DAY FROM NEW.DATASALDO),2,'0') || '/' || LPAD(EXTRACT(MONTH FROM                        NEW.DATASALDO), 2, '0') || '/' || EXTRACT(YEAR FROM NEW.DATASALDO) AS VARCHAR10);      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,                                    TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||                         :DATASALDO,                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         :DATASALDO,                         :TIPO_OPER, 0, 'SALDOST');  END;";		
		// The key order is CODEMPRESA, TIPODOCTO, CODDOCTO, CODFORNEC; on delete only the
		// concatenated CHAVEERP is written.
		case DOCUPAG:		
			return  "CREATE TRIGGER DOCUPAG_RBOSS FOR DOCUPAG    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  BEGIN	  IF (INSERTING) THEN	      TIPO_OPER = 'I';	  ELSE IF (UPDATING) THEN	      TIPO_OPER = 'A';	  ELSE	      TIPO_OPER = 'D';	  IF(INSERTING OR UPDATING) THEN	      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,	                                    CHAVE3, CHAVE4, TIPO, SINCRONIZADO, ENTIDADE)	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||	                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2)))  ||	                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15)))  ||	                         TRIM(CAST(NEW.CODFORNEC AS VARCHAR(6))),	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),	                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2))),	                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),	                         TRIM(CAST(NEW.CODFORNEC AS VARCHAR(6))),	                         :TIPO_OPER, 0, 'DOCUPAG');	  ELSE	  	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),	                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||	                         TRIM(CAST(OLD.TIPODOCTO AS VARCHAR(2)))  ||	                         TRIM(CAST(OLD.CODDOCTO AS VARCHAR(15)))  ||	                         TRIM(CAST(OLD.CODFORNEC AS VARCHAR(6))),	                         :TIPO_OPER, 0, 'DOCUPAG');  END;";		
		// The key order is CODEMPRESA, CODCLIENTE, TIPODOCTO, CODDOCTO. The client code comes
		// second here, while DOCUPAG places the supplier code last.
		case DOCUREC:
			return  "CREATE TRIGGER DOCUREC_RBOSS FOR DOCUREC    ACTIVE    AFTER INSERT OR UPDATE OR DELETE    POSITION 1  AS   DECLARE TIPO_OPER VARCHAR(1);  BEGIN  IF (INSERTING) THEN      TIPO_OPER = 'I';  ELSE IF (UPDATING) THEN      TIPO_OPER = 'A';  ELSE      TIPO_OPER = 'D';  IF(INSERTING OR UPDATING) THEN      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,                                    CHAVE3, CHAVE4, TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||                         TRIM(CAST(NEW.CODCLIENTE AS VARCHAR(8))) ||                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2)))  ||                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),                         TRIM(CAST(NEW.CODCLIENTE AS VARCHAR(8))),                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2))),                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),                         :TIPO_OPER, 0, 'DOCUREC');  ELSE  	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||                         TRIM(CAST(OLD.CODCLIENTE AS VARCHAR(8))) ||                         TRIM(CAST(OLD.TIPODOCTO AS VARCHAR(2)))  ||                         TRIM(CAST(OLD.CODDOCTO AS VARCHAR(15))),                         :TIPO_OPER, 0, 'DOCUREC');  END;";
		default:
			return  null;
		}
	}

	/**
	 * Returns the second-generation bodies, which use CREATE OR ALTER so they apply whether or not
	 * the trigger exists, with lines joined by CRLF breaks. For SINCRONIZACAOBOSS it returns the
	 * CHAVEERP widening ALTER instead of a trigger, and every entity without a case gets null.
	 */
	public String getSQL21_10dd(Entidade tabela){
		switch(tabela){	
		// Differs from the first version in two ways. CHAVE5 now holds DATAMOV formatted as
		// day/month/year. Before inserting, the trigger deletes every queued MOVIBAN row whose
		// VERSIONERP is at or before the current timestamp. Rows with a null VERSIONERP do not
		// satisfy that comparison and are kept.
		case MOVIBAN:
			return "  CREATE OR ALTER TRIGGER MOVIBAN_RBOSS FOR MOVIBAN"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"  AS "+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"  DECLARE DATAMOVIMENTO VARCHAR(10);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"    IF (INSERTING) THEN"+"\r\n"+
					"        TIPO_OPER = 'I';"+"\r\n"+
					"    ELSE IF (UPDATING) THEN"+"\r\n"+
					"        TIPO_OPER = 'A';"+"\r\n"+
					"    IF (NEW.CODEMPRESA <> 'ZZ') THEN"+"\r\n"+
					"    BEGIN"+"\r\n"+
					"        DELETE FROM SINCRONIZACAOBOSS " + "\r\n" + 
					"         WHERE ENTIDADE = 'MOVIBAN'"+"\r\n"+
					"           AND VERSIONERP <= (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE);"+"\r\n\r\n"+
					"        DATAMOVIMENTO = CAST(LPAD(EXTRACT(DAY FROM NEW.DATAMOV),2,'0') || '/' || LPAD(EXTRACT(MONTH FROM"+"\r\n"+
					"            NEW.DATAMOV), 2, '0') || '/' || EXTRACT(YEAR FROM NEW.DATAMOV) AS VARCHAR10);"+"\r\n"+
					"\r\n"+
					"        INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3,"+"\r\n"+
					"                                      CHAVE4, CHAVE5, CHAVE6, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                    VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                           (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                           TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||"+"\r\n"+
					"                           TRIM(CAST(NEW.CODBANCO AS VARCHAR(4)))  ||"+"\r\n"+
					"                           TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))   ||"+"\r\n"+
					"                           TRIM(CAST(NEW.CONTA AS VARCHAR(15))),"+"\r\n"+
					"                           TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"                           TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))),"+"\r\n"+
					"                           TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))),"+"\r\n"+
					"                           TRIM(CAST(NEW.CONTA AS VARCHAR(15))),"+"\r\n"+
					"                           :DATAMOVIMENTO,"+"\r\n"+
					"                           TRIM(CAST(NEW.NUMORD AS VARCHAR(30))),"+"\r\n"+
					"                           :TIPO_OPER, 0, 'MOVIBAN');"+"\r\n"+
					"\r\n"+
					"    END"+"\r\n"+
					"  END;"+"\r\n"+
					"  ";
		// A row with LANCADO = 'S' is queued as TIPO 'D' with only CHAVEERP, whether it was
		// inserted or updated. Other rows carry the five key parts (company, bank, agency,
		// account, cheque number) and the real operation type. Deletes use OLD values and fill
		// only CHAVEERP.
		case PRETERC:
			return "CREATE OR ALTER TRIGGER PRETERC_RBOSS FOR PRETERC"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"    AS"+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"  IF (INSERTING) THEN"+"\r\n"+
					"      TIPO_OPER = 'I';"+"\r\n"+
					"  ELSE IF (UPDATING) THEN"+"\r\n"+
					"      TIPO_OPER = 'A';"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"  IF(INSERTING OR UPDATING) THEN"+"\r\n"+
					"     IF (NEW.LANCADO = 'S') THEN"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         'D', 0, 'PRETERC');"+"\r\n"+
					"     ELSE"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,"+"\r\n"+
					"                                       CHAVE3, CHAVE4, CHAVE5, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15))),"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PRETERC');"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PRETERC');"+"\r\n"+
					"  END;";
		// When SITUACAO is 2 or 4, an insert or update is queued as TIPO 'D' with only CHAVEERP;
		// any other SITUACAO carries all four key parts and the real operation type.
		case DOCUPAG:
			return "CREATE OR ALTER TRIGGER DOCUPAG_RBOSS FOR DOCUPAG"+"\r\n"+ 
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"  AS "+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+ 
					"	  IF (INSERTING) THEN"+"\r\n"+
					"	      TIPO_OPER = 'I';"+"\r\n"+
					"	  ELSE IF (UPDATING) THEN"+"\r\n"+
					"	      TIPO_OPER = 'A';"+"\r\n"+
					"	  ELSE"+"\r\n"+
					"	      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"	  IF(INSERTING OR UPDATING) THEN"+"\r\n"+
			       "       IF (NEW.SITUACAO IN (2, 4)) THEN"+"\r\n"+
			       "          INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
			       "                    VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
			       "                           (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
			       "                           TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
			       "                           TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2)))  ||"+"\r\n"+
			       "                           TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15)))  ||"+"\r\n"+
			       "                           TRIM(CAST(NEW.CODFORNEC AS VARCHAR(6))),"+"\r\n"+
			       "                           'D', 0, 'DOCUPAG');"+"\r\n"+
			       "        ELSE"+"\r\n"+
			       "	         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,"+"\r\n"+
					"	                                    CHAVE3, CHAVE4, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"	                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2)))  ||"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15)))  ||"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODFORNEC AS VARCHAR(6))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODFORNEC AS VARCHAR(6))),"+"\r\n"+
					"	                         :TIPO_OPER, 0, 'DOCUPAG');"+"\r\n"+
					"	  ELSE"+"\r\n"+
					"	  	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"	                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"	                         TRIM(CAST(OLD.TIPODOCTO AS VARCHAR(2)))  ||"+"\r\n"+
					"	                         TRIM(CAST(OLD.CODDOCTO AS VARCHAR(15)))  ||"+"\r\n"+
					"	                         TRIM(CAST(OLD.CODFORNEC AS VARCHAR(6))),"+"\r\n"+
					"	                         :TIPO_OPER, 0, 'DOCUPAG');"+"\r\n"+
					"  END;";
		// Applies the same SITUACAO 2 or 4 rule as the DOCUPAG body, using the DOCUREC key order
		// (CODEMPRESA, CODCLIENTE, TIPODOCTO, CODDOCTO) and ENTIDADE 'DOCUREC'.
		case DOCUREC:
			return  "  CREATE OR ALTER TRIGGER DOCUREC_RBOSS FOR DOCUREC"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"    AS"+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"  IF (INSERTING) THEN"+"\r\n"+
					"      TIPO_OPER = 'I';"+"\r\n"+
					"  ELSE IF (UPDATING) THEN"+"\r\n"+
					"      TIPO_OPER = 'A';"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"  IF(INSERTING OR UPDATING) THEN"+"\r\n"+
		            "     IF (NEW.SITUACAO IN (2, 4)) THEN"+"\r\n"+
		      		"        INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
		      		"                 VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
		      		"                        (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
		                      "                        TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
		      		"                        TRIM(CAST(NEW.CODCLIENTE AS VARCHAR(8))) ||"+"\r\n"+
		      		"                        TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2)))  ||"+"\r\n"+
		      		"                        TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),"+"\r\n"+
					"                        'D', 0, 'DOCUREC');"+"\r\n"+
		      		"     ELSE"+"\r\n"+
		      	    "         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,"+"\r\n"+
		      		"                                       CHAVE3, CHAVE4, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
		      		"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
		      		"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
		                      "                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
		      		"                         TRIM(CAST(NEW.CODCLIENTE AS VARCHAR(8))) ||"+"\r\n"+
		      		"                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2)))  ||"+"\r\n"+
		      		"                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),"+"\r\n"+
		      		"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
		      		"                         TRIM(CAST(NEW.CODCLIENTE AS VARCHAR(8))),"+"\r\n"+
		      		"                         TRIM(CAST(NEW.TIPODOCTO AS VARCHAR(2))),"+"\r\n"+
		      		"                         TRIM(CAST(NEW.CODDOCTO AS VARCHAR(15))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'DOCUREC');"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
	                "                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
	                "                         TRIM(CAST(OLD.CODCLIENTE AS VARCHAR(8))) ||"+"\r\n"+
	                "                         TRIM(CAST(OLD.TIPODOCTO AS VARCHAR(2)))  ||"+"\r\n"+
	                "                         TRIM(CAST(OLD.CODDOCTO AS VARCHAR(15))),"+"\r\n"+
	                "                         :TIPO_OPER, 0, 'DOCUREC');"+"\r\n"+
					"  END;";
		// Uses the same logic as the PRETERC body, with ENTIDADE 'PREDATA'.
		// getSQLRecriaTrigger21_11 checks getSQL21_11 first, and that copy differs from this one
		// only in blank lines.
		case PREDATA:
			return  "CREATE OR ALTER TRIGGER PREDATA_RBOSS FOR PREDATA"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"    AS"+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"  IF (INSERTING) THEN"+"\r\n"+
					"      TIPO_OPER = 'I';"+"\r\n"+
					"  ELSE IF (UPDATING) THEN"+"\r\n"+
					"      TIPO_OPER = 'A';"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"  IF(INSERTING OR UPDATING) THEN"+"\r\n"+
					"     IF (NEW.LANCADO = 'S') THEN"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         'D', 0, 'PREDATA');"+"\r\n"+
					" "+"\r\n"+
					"     ELSE"+"\r\n"+
					" "+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,"+"\r\n"+
					"                                       CHAVE3, CHAVE4, CHAVE5, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15))),"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PREDATA');"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PREDATA');"+"\r\n"+
					"  END;";
		// Widens CHAVEERP from 30 to 40 characters, the largest width any trigger body here casts
		// a single key part to.
		case SINCRONIZACAOBOSS:
			return  "ALTER TABLE SINCRONIZACAOBOSS ALTER COLUMN CHAVEERP TYPE VARCHAR(40);";
		default:
			return  null;
		}
	}

	/**
	 * Returns the 21.11 trigger bodies for PEDIDOC, PRETERC and PREDATA, plus the same CHAVEERP
	 * widening as getSQL21_10dd. script21_11 runs the SINCRONIZACAOBOSS case only after the
	 * dependent triggers have been dropped.
	 */
	public String getSQL21_11(Entidade tabela){
		switch(tabela){
		case PEDIDOC:		
			// Adds one step to the first version: when NEW.FATURADO = 'S', it also deletes every
			// queued PEDIDOC row with VERSIONERP at or before now, and then inserts the new row if
			// the operation was an insert or update. The delete of rows matching the same key
			// parts and TIPO still runs first, for every operation.
			return  "  CREATE OR ALTER TRIGGER PEDIDOC_RBOSS FOR PEDIDOC"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"  AS "+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"  DECLARE IDSINC INT;"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"  IF (INSERTING) THEN"+"\r\n"+
					"      TIPO_OPER = 'I';"+"\r\n"+
					"  ELSE IF (UPDATING) THEN"+"\r\n"+
					"      TIPO_OPER = 'A';"+"\r\n"+
					"  ELSE "+"\r\n"+
					"      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"\r\n"+
					"      DELETE "+"\r\n"+
					"        FROM SINCRONIZACAOBOSS"+"\r\n"+
					"       WHERE SINCRONIZACAOBOSS.CHAVE1 = NEW.CODEMPRESA"+"\r\n"+
					"         AND SINCRONIZACAOBOSS.CHAVE2 = NEW.TIPOPEDIDO"+"\r\n"+
					"         AND SINCRONIZACAOBOSS.CHAVE3 = NEW.CODPEDIDO"+"\r\n"+
					"         AND SINCRONIZACAOBOSS.TIPO   = :TIPO_OPER;"+"\r\n" +
					"\r\n\r\n"+
					"    IF (NEW.FATURADO = 'S') THEN"+"\r\n"+
					"    BEGIN"+"\r\n\n"+
					"      DELETE FROM SINCRONIZACAOBOSS " + "\r\n"
                    + "         WHERE ENTIDADE = 'PEDIDOC'"+"\r\n"
					+ "           AND VERSIONERP <= (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE);"+"\r\n"+
					"    	IF (INSERTING OR UPDATING) THEN"+"\r\n"+
					"	     	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3,"+"\r\n"+
					"	                                        TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||"+"\r\n"+
					"	                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2)))  ||"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODPEDIDO AS VARCHAR(8))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2))),"+"\r\n"+
					"	                         TRIM(CAST(NEW.CODPEDIDO AS VARCHAR(8))),"+"\r\n"+
					"	                         :TIPO_OPER, 0, 'PEDIDOC');"+"\r\n"+
					"    END"+"\r\n"+
					"    ELSE IF((DELETING) AND (OLD.FATURADO = 'S')) THEN"+"\r\n"+
					"    BEGIN"+"\r\n"+
					"	    	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP,"+"\r\n"+
					"	                                        TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"	                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2)))||"+"\r\n"+
					"	                         TRIM(CAST(OLD.TIPOPEDIDO AS VARCHAR(2)))  ||"+"\r\n"+
					"	                         TRIM(CAST(OLD.CODPEDIDO AS VARCHAR(8))),"+"\r\n"+
					"	                         :TIPO_OPER, 0, 'PEDIDOC');"+"\r\n"+
					"    END"+"\r\n"+
					"  END;"  ;
		// Uses the same PRETERC rules as the 21.10dd body: LANCADO = 'S' queues TIPO 'D' with
		// CHAVEERP only, other inserts and updates queue five key parts, and deletes use OLD
		// values.
		case PRETERC:
			return "CREATE OR ALTER TRIGGER PRETERC_RBOSS FOR PRETERC"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"    AS"+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"  IF (INSERTING) THEN"+"\r\n"+
					"      TIPO_OPER = 'I';"+"\r\n"+
					"  ELSE IF (UPDATING) THEN"+"\r\n"+
					"      TIPO_OPER = 'A';"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"  IF(INSERTING OR UPDATING) THEN"+"\r\n"+
					"     IF (NEW.LANCADO = 'S') THEN"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         'D', 0, 'PRETERC');"+"\r\n"+
					"     ELSE"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,"+"\r\n"+
					"                                       CHAVE3, CHAVE4, CHAVE5, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15))),"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PRETERC');"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PRETERC');"+"\r\n"+
					"  END;";
		// Same rules as the PRETERC body, with ENTIDADE 'PREDATA'. script21_11 applies this text
		// directly, and recriaTriggers21_11 also selects it for PREDATA.
		case PREDATA:
			return "CREATE OR ALTER TRIGGER PREDATA_RBOSS FOR PREDATA"+"\r\n"+
					"    ACTIVE"+"\r\n"+
					"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
					"    POSITION 1"+"\r\n"+
					"    AS"+"\r\n"+
					"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
					"\r\n"+
					"  BEGIN"+"\r\n"+
					"  IF (INSERTING) THEN"+"\r\n"+
					"      TIPO_OPER = 'I';"+"\r\n"+
					"  ELSE IF (UPDATING) THEN"+"\r\n"+
					"      TIPO_OPER = 'A';"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      TIPO_OPER = 'D';"+"\r\n"+
					"\r\n"+
					"  IF(INSERTING OR UPDATING) THEN"+"\r\n"+
					"     IF (NEW.LANCADO = 'S') THEN"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         'D', 0, 'PREDATA');"+"\r\n"+
					"     ELSE"+"\r\n"+
					"         INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2,"+"\r\n"+
					"                                       CHAVE3, CHAVE4, CHAVE5, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))),"+"\r\n"+
					"                         TRIM(CAST(NEW.CONTA AS VARCHAR(15))),"+"\r\n"+
					"                         TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PREDATA');"+"\r\n"+
					"  ELSE"+"\r\n"+
					"      INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
					"                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
					"                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
					"                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODBANCO AS VARCHAR(4))) ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CODAGEN AS VARCHAR(5)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.CONTA AS VARCHAR(15)))  ||"+"\r\n"+
					"                         TRIM(CAST(OLD.NUMCHEQUE AS VARCHAR(10))),"+"\r\n"+
					"                         :TIPO_OPER, 0, 'PREDATA');"+"\r\n"+
					"  END;";
		case SINCRONIZACAOBOSS:
			return  "ALTER TABLE SINCRONIZACAOBOSS ALTER COLUMN CHAVEERP TYPE VARCHAR(40);";
		default:
			return  null;
		}
	}

	/**
	 * Returns only the COMPPROD body; every other entity gets null. Before re-checking the
	 * minimum, the trigger deletes queued rows whose CHAVEERP equals this product's key, so at
	 * most the current evaluation stays queued. Example: CODPROD 123, CODEMPRESA 01 and CODGRADE 7
	 * give the key '123017', which is removed and then inserted again only if the stock is still
	 * at or below the minimum.
	 */
	public String getSQL22_11bd(Entidade tabela) 
	{
		switch(tabela){
			case COMPPROD: 
				return  	"CREATE OR ALTER TRIGGER COMPPROD_RBOSS FOR COMPPROD " + 
							"ACTIVE AFTER INSERT OR UPDATE POSITION 1 AS " + 
							"DECLARE ESTMIN FLOAT; " + 
							"DECLARE TIPO_OPER VARCHAR(1); " + 
							"BEGIN " + 
							"IF (INSERTING) THEN TIPO_OPER = 'I'; " + 
							"ELSE  IF (UPDATING) THEN TIPO_OPER = 'A';" + 
							"SELECT COMPPROD.ESTMINIMO " + 
							"FROM COMPPROD " + 
							"WHERE COMPPROD.CODPROD = NEW.CODPROD " + 
							"AND COMPPROD.CODEMPRESA = NEW.CODEMPRESA " + 
							"AND COMPPROD.CODGRADE = NEW.CODGRADE  " + 
							"INTO :ESTMIN;  " + 
							"DELETE FROM SINCRONIZACAOBOSS WHERE CHAVEERP = TRIM(CAST(NEW.CODPROD AS VARCHAR(6))) || TRIM(CAST(NEW.CODEMPRESA AS  VARCHAR(2)))|| TRIM(CAST(NEW.CODGRADE AS VARCHAR(4)));  " + 
							"IF ((:ESTMIN > 0) AND  (NEW.ESTOQUE <= :ESTMIN)) THEN " + 
							"INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3, TIPO, SINCRONIZADO, ENTIDADE) " + 
							"VALUES( (SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE), " + 
							"(SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),  " + 
							"TRIM(CAST(NEW.CODPROD AS VARCHAR(6))) " + 
							"|| TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))|| TRIM(CAST(NEW.CODGRADE AS VARCHAR(4))),TRIM(CAST(NEW.CODPROD AS VARCHAR(6))), TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))), TRIM(CAST(NEW.CODGRADE AS VARCHAR(4))), :TIPO_OPER, 0, 'COMPPROD'); " + 
							"END; ";
			default: return null;
		}
		
	}
	
	/**
	 * Returns bodies for PEDIDOC and PRETERC; every other entity gets null.
	 */
	public String getSQL22_11da(Entidade tabela) 
	{
		switch(tabela){
			case PEDIDOC:		
				// Unlike the 21.11 body, this PEDIDOC version deletes no earlier queue rows. Every
				// insert or update of an invoiced order adds a new row, and deleting an order
				// whose OLD.FATURADO was 'S' adds one more.
				return  "  CREATE OR ALTER TRIGGER PEDIDOC_RBOSS FOR PEDIDOC"+"\r\n"+
						"    ACTIVE"+"\r\n"+
						"    AFTER INSERT OR UPDATE OR DELETE"+"\r\n"+
						"    POSITION 1"+"\r\n"+
						"  AS "+"\r\n"+
						"  DECLARE TIPO_OPER VARCHAR(1);"+"\r\n"+
						"  DECLARE IDSINC INT;"+"\r\n"+
						"\r\n"+
						"  BEGIN"+"\r\n"+
						"  IF (INSERTING) THEN"+"\r\n"+
						"      TIPO_OPER = 'I';"+"\r\n"+
						"  ELSE IF (UPDATING) THEN"+"\r\n"+
						"      TIPO_OPER = 'A';"+"\r\n"+
						"  ELSE "+"\r\n"+
						"      TIPO_OPER = 'D';"+"\r\n"+
						"\r\n"+
						"\r\n"+
						

						"\r\n\r\n"+
						"    IF (NEW.FATURADO = 'S') THEN"+"\r\n"+
						"    BEGIN"+"\r\n\n"+
						
						"    	IF (INSERTING OR UPDATING) THEN"+"\r\n"+
						"	     	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3,"+"\r\n"+
						"	                                        TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
						"	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
						"	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
						"	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2)))||"+"\r\n"+
						"	                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2)))  ||"+"\r\n"+
						"	                         TRIM(CAST(NEW.CODPEDIDO AS VARCHAR(8))),"+"\r\n"+
						"	                         TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))),"+"\r\n"+
						"	                         TRIM(CAST(NEW.TIPOPEDIDO AS VARCHAR(2))),"+"\r\n"+
						"	                         TRIM(CAST(NEW.CODPEDIDO AS VARCHAR(8))),"+"\r\n"+
						"	                         :TIPO_OPER, 0, 'PEDIDOC');"+"\r\n"+
						"    END"+"\r\n"+
						"    ELSE IF((DELETING) AND (OLD.FATURADO = 'S')) THEN"+"\r\n"+
						"    BEGIN"+"\r\n"+
						"	    	INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP,"+"\r\n"+
						"	                                        TIPO, SINCRONIZADO, ENTIDADE)"+"\r\n"+
						"	                  VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE),"+"\r\n"+
						"	                         (SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE),"+"\r\n"+
						"	                         TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2)))||"+"\r\n"+
						"	                         TRIM(CAST(OLD.TIPOPEDIDO AS VARCHAR(2)))  ||"+"\r\n"+
						"	                         TRIM(CAST(OLD.CODPEDIDO AS VARCHAR(8))),"+"\r\n"+
						"	                         :TIPO_OPER, 0, 'PEDIDOC');"+"\r\n"+
						"    END"+"\r\n"+
						"  END;"  ;
			case PRETERC:
				// Applies the same PRETERC rules as the earlier bodies, written as single
				// space-joined text instead of CRLF-separated lines.
				return "CREATE OR ALTER TRIGGER PRETERC_RBOSS FOR PRETERC "+
						"ACTIVE AFTER INSERT OR UPDATE OR DELETE "+
						"POSITION 1 "+
						"AS "+
						"DECLARE TIPO_OPER VARCHAR(1); "+
						"BEGIN "+
						"IF (INSERTING) THEN "+
						"TIPO_OPER = 'I'; "+
						"ELSE IF (UPDATING) THEN "+
						"TIPO_OPER = 'A'; "+
						"ELSE "+
						"TIPO_OPER = 'D'; "+
						"IF(INSERTING OR UPDATING) THEN "+
						"IF (NEW.LANCADO = 'S') THEN "+
						"INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE) "+
						"VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE), "+
						"(SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE), "+
						"TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) || "+
						"TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) || "+
						"TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  || "+
						"TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  || "+
						"TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))), "+
						"'D', 0, 'PRETERC'); "+
						"ELSE "+
						"INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, CHAVE1, CHAVE2, CHAVE3, CHAVE4, CHAVE5, TIPO, SINCRONIZADO, ENTIDADE) "+
						"VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE), "+
						"(SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE), "+
						"TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))) || "+
						"TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))) || "+
						"TRIM(CAST(NEW.CODAGEN AS VARCHAR(5)))  || "+
						"TRIM(CAST(NEW.CONTA AS VARCHAR(15)))  || "+
						"TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))), "+
						"TRIM(CAST(NEW.CODEMPRESA AS VARCHAR(2))), "+
						"TRIM(CAST(NEW.CODBANCO AS VARCHAR(4))), "+
						"TRIM(CAST(NEW.CODAGEN AS VARCHAR(5))), "+
						"TRIM(CAST(NEW.CONTA AS VARCHAR(15))), "+
						"TRIM(CAST(NEW.NUMCHEQUE AS VARCHAR(10))), "+
						":TIPO_OPER, 0, 'PRETERC'); "+
						"ELSE "+
						"INSERT INTO SINCRONIZACAOBOSS(ID, VERSIONERP, CHAVEERP, TIPO, SINCRONIZADO, ENTIDADE) "+
						"VALUES((SELECT NEXT VALUE FOR GENRBOSS FROM RDB$DATABASE), "+
						"(SELECT CAST('NOW' AS TIMESTAMP) FROM RDB$DATABASE), "+
						"TRIM(CAST(OLD.CODEMPRESA AS VARCHAR(2))) || "+
						"TRIM(CAST(OLD.CODBANCO AS VARCHAR(4))) || "+
						"TRIM(CAST(OLD.CODAGEN AS VARCHAR(5)))  || "+
						"TRIM(CAST(OLD.CONTA AS VARCHAR(15)))  || "+
						"TRIM(CAST(OLD.NUMCHEQUE AS VARCHAR(10))), "+
						":TIPO_OPER, 0, 'PRETERC'); "+
						"END ";
			default: 
				return null;
		}
	}

	/**
	 * The version text is concatenated into the literal. It only ever receives the fixed labels
	 * used in this class, which contain no quote characters.
	 */
	private String getSQLScriptAtualizaBD(String versao) {
		return "INSERT INTO SCRIPTS(SCRIPT) VALUES('" + chaveVersao(versao) + "');";
	}

	/**
	 * Every marker key, whether stored or looked up, passes through this prefix, which
	 * getSQLAtualizaBD's LIKE pattern also depends on.
	 */
	private String chaveVersao(String versao) {
		return "ATUALIZANDO BOSS " + versao;
	}
	
	/**
	 * Reads /atualizabasedados/<nome>.sql from the classpath as UTF-8 text; for example,
	 * "recriaTriggerPedidoC" loads /atualizabasedados/recriaTriggerPedidoC.sql. The leading slash
	 * makes the path absolute rather than relative to this class's package. A resource that cannot
	 * be found and a read error both raise AtualizacaoEstruturaException, and try-with-resources
	 * closes the stream in every case.
	 */
	private String scriptSQL(String nome) {
		final String caminho = MessageFormat.format("/atualizabasedados/{0}.sql", nome);
		try (final InputStream in = getClass().getResourceAsStream(caminho)) {
			if (in == null) {
				throw new AtualizacaoEstruturaException("Não encontrou o script SQL " + caminho);
			}
			return IOUtils.toString(in, "utf-8");
		} catch (IOException e) {
			throw new AtualizacaoEstruturaException("Erro ao ler o script SQL " + caminho, e);
		}
	}
	
}
