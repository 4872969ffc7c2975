/*
 * Runs one synchronization pass at a time. It reads the pending SincronizacaoBoss rows from the
 * local DAO and sorts them by entity and operation into per-type inclusion and exclusion lists
 * held in instance fields. It then sends each list through its web service client and collects the
 * ids that went through. Until a persisted flag says otherwise, it first gathers base data
 * (filiais, usuarios, fechamentos, saldos, cheques and sales results) from the local DAOs into the
 * same lists. Each send step sets its list to null, and limparDados rebuilds all lists at the
 * start of the next pass. The collected ids are finally marked synchronized in one DAO update.
 */
package com.ats.resulthboss.bo;

import com.ats.resulthboss.configuration.PropertyService;
import com.ats.resulthboss.connection.ConnectionFactory;
import com.ats.resulthboss.dao.ChequeEmitidoDao;
import com.ats.resulthboss.dao.ChequeRecebidoDao;
import com.ats.resulthboss.dao.DocumentoPagarDao;
import com.ats.resulthboss.dao.FechamentoCaixaDao;
import com.ats.resulthboss.dao.FilialDao;
import com.ats.resulthboss.dao.SaldoBancoDao;
import com.ats.resulthboss.dao.SaldoCaixaDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.dao.UsuarioDao;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.enumeration.TipoCheque;
import com.ats.resulthboss.enumeration.TipoOperacao;
import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.exception.ConfiguracaoException;
import com.ats.resulthboss.messaging.MessageSender;
import com.ats.resulthboss.model.entity.AbstractEntityGestor;
import com.ats.resulthboss.model.entity.Cheque;
import com.ats.resulthboss.model.entity.Documento;
import com.ats.resulthboss.model.entity.EstoqueMinimo;
import com.ats.resulthboss.model.entity.FechamentoCaixa;
import com.ats.resulthboss.model.entity.Filial;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.model.entity.ResultadoVenda;
import com.ats.resulthboss.model.entity.SaldoBanco;
import com.ats.resulthboss.model.entity.SaldoCaixa;
import com.ats.resulthboss.model.entity.SincronizacaoBoss;
import com.ats.resulthboss.model.entity.Tendencia;
import com.ats.resulthboss.model.entity.TendenciaVendas;
import com.ats.resulthboss.model.entity.Usuario;
import com.ats.resulthboss.sincronizador.Sincronizador;
import com.ats.resulthboss.tray.TrayMessage;
import com.ats.resulthboss.tray.TrayServer;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;
import com.ats.resulthboss.ws.ChequeWS;
import com.ats.resulthboss.ws.DocumentoWS;
import com.ats.resulthboss.ws.EstoqueMinimoWS;
import com.ats.resulthboss.ws.FechamentoCaixaWS;
import com.ats.resulthboss.ws.FilialWS;
import com.ats.resulthboss.ws.ResultadoVendaWS;
import com.ats.resulthboss.ws.SaldoBancoWS;
import com.ats.resulthboss.ws.SaldoCaixaWS;
import com.ats.resulthboss.ws.TendenciaVendasWS;
import com.ats.resulthboss.ws.UsuarioWS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SincronizadorBo {

	/**
	 * Static lock, so passes started from any instance of this class run one after another, not
	 * just passes on the same instance.
	 */
	private static final Object MUTEX_SINCRONIZACAO = new Object();

	/**
	 * Sends each remote release gathered in a pass as one message, before any web-service upload
	 * runs.
	 */
	MessageSender sender = new MessageSender();

	/**
	 * Per-pass flags, created fresh inside each sincroniza call. error is set by any failed send.
	 * subiuDadosBase means base data was gathered and no filial, usuario or fechamento inclusion
	 * failed. processouTendencia keeps tendencia from being built twice in one pass.
	 * sincronizouDadosBase holds the persisted flag as read at the start of the pass.
	 */
	private static final class ContextoSincronizacao {
		boolean error = false;
		boolean subiuDadosBase = false;
		boolean processouTendencia = false;
		boolean sincronizouDadosBase = false;
	}

	private final SincronizacaBossDao dao;
	/**
	 * Not final because limparDados reloads it from the DAO at every pass, and processaDadosBase
	 * reloads it again when it is null or empty.
	 */
	private String token;
	private final FilialWS filialWS;
	private final DocumentoWS documentoWS;
	private final ChequeWS chequeWS;
	private final EstoqueMinimoWS estoqueMinimoWS;
	private final UsuarioWS usuarioWS;
	private final SaldoCaixaWS saldoCaixaWS;
	private final SaldoBancoWS saldoBancoWS;
	private final TendenciaVendasWS tendenciaVendasWS;
	private final ResultadoVendaWS resultadoVendaWS;
	private final FechamentoCaixaWS fechamentoCaixaWS;
	private final PropertyService propertyService;

	private static Logger logger = Logger.getLogger(SincronizadorBo.class);
	/**
	 * Ids to be marked synchronized at the end of the pass, from both SincronizacaoBoss rows and
	 * sent entities. processaEstoqueMinimo and processaFechamentoCaixa also read it to skip ids
	 * already recorded. It is set to null once consumed.
	 */
	private List<String> listaIdsSincronizado = new ArrayList<String>();
	private List<Filial> filiaisInclusao = new ArrayList<Filial>();
	private List<Filial> filiaisExclusao = new ArrayList<Filial>();
	private List<LiberacaoRemota> listaLiberacao = new ArrayList<LiberacaoRemota>();
	private List<Documento> documentoInclusao = new ArrayList<Documento>();
	private List<Documento> documentoExclusao = new ArrayList<Documento>();
	private List<EstoqueMinimo> listaEstoqueMinimo = new ArrayList<EstoqueMinimo>();
	private List<Usuario> usuariosInclusao = new ArrayList<Usuario>();
	private List<Usuario> usuariosExclusao = new ArrayList<Usuario>();
	private List<SaldoCaixa> listaSaldoCaixa = new ArrayList<SaldoCaixa>();
	private List<SaldoBanco> listaSaldoBanco = new ArrayList<SaldoBanco>();
	private List<TendenciaVendas> listaTendenciaVendas = new ArrayList<TendenciaVendas>();
	private List<ResultadoVenda> listaResultadoVenda = new ArrayList<ResultadoVenda>();
	/**
	 * Null means the tendencia configuration has not been fetched in this pass. It is fetched
	 * lazily, and fetched again only if the previous call returned null.
	 */
	private List<Tendencia> filterTendencia = null;
	private List<FechamentoCaixa> fechamentoInclusao = new ArrayList<FechamentoCaixa>();
	private List<FechamentoCaixa> fechamentoExclusao = new ArrayList<FechamentoCaixa>();
	private List<Cheque> chequeInclusao = new ArrayList<Cheque>();
	private List<Cheque> chequeExclusao = new ArrayList<Cheque>();

	/**
	 * The token is read once here, but every pass replaces it through limparDados. The web service
	 * clients are built once and reused by every pass of this instance.
	 */
	public SincronizadorBo() {
		super();
		this.dao = new SincronizacaBossDao();
		this.token = dao.getToken();
		this.filialWS = new FilialWS();
		this.documentoWS = new DocumentoWS();
		this.chequeWS = new ChequeWS();
		this.estoqueMinimoWS = new EstoqueMinimoWS();
		this.usuarioWS = new UsuarioWS();
		this.saldoCaixaWS = new SaldoCaixaWS();
		this.saldoBancoWS = new SaldoBancoWS();
		this.tendenciaVendasWS = new TendenciaVendasWS();
		this.resultadoVendaWS = new ResultadoVendaWS();
		this.fechamentoCaixaWS = new FechamentoCaixaWS();
		this.propertyService = PropertyService.instance();
	}

	/**
	 * Every list needs a fresh instance here because the send steps of the previous pass left each
	 * one null. This must run before anything in the pass adds to a list.
	 */
	private void limparDados() {
		token = getToken();
		listaIdsSincronizado = new ArrayList<String>();
		listaIdsSincronizado = new ArrayList<String>();
		filiaisInclusao = new ArrayList<Filial>();
		filiaisExclusao = new ArrayList<Filial>();
		listaLiberacao = new ArrayList<LiberacaoRemota>();
		documentoInclusao = new ArrayList<Documento>();
		documentoExclusao = new ArrayList<Documento>();
		listaEstoqueMinimo = new ArrayList<EstoqueMinimo>();
		usuariosInclusao = new ArrayList<Usuario>();
		usuariosExclusao = new ArrayList<Usuario>();
		listaSaldoCaixa = new ArrayList<SaldoCaixa>();
		listaSaldoBanco = new ArrayList<SaldoBanco>();
		listaTendenciaVendas = new ArrayList<TendenciaVendas>();
		listaResultadoVenda = new ArrayList<ResultadoVenda>();
		filterTendencia = null;
		fechamentoInclusao = new ArrayList<FechamentoCaixa>();
		fechamentoExclusao = new ArrayList<FechamentoCaixa>();
		chequeInclusao = new ArrayList<Cheque>();
		chequeExclusao = new ArrayList<Cheque>();
	}

	/**
	 * With no entity the up-front tendencia block is skipped and the log lines show null.
	 * Tendencia can still be built later inside processaResultadoVenda.
	 */
	public void sincroniza() {
		sincroniza(null);
	}

	public void sincroniza(final Entidade entidade) {

		synchronized (MUTEX_SINCRONIZACAO) {
			try {

				logger.info("Iniciando a sincronização de " + entidade);
				limparDados();
				logger.debug("Entrando no Método: Sincroniza()");

				// Thrown before the sincronizando flag is set. The finally block still clears the
				// flag and logs, and the exception goes to the caller.
				if (!dao.existeLiberacaoResulthBoss()) {
					throw new ConfiguracaoException(
							"No aplicativo, escaneie o QRCode ou use a senha temporária!");
				}

				logger.debug("===================>INICIANDO SINCRONIZAÇÃO<===================");

				// Kept true for the whole pass; the finally block resets it even when a step
				// throws.
				ConnectionFactory.getInstance().setSincronizando(true);

				final ContextoSincronizacao ctx = new ContextoSincronizacao();

				// Runs before dao.all(), so the rows read next already reflect this DAO update.
				dao.desmarcaExclusoesDeRecriados();

				final List<SincronizacaoBoss> lista = dao.all();

				logger.debug(lista.size() + " registro(s) a sincronizar.");

				logger.debug("Verificando token de segurança");
				ConnectionFactory.getInstance().getTokenAuth();

				// False means no earlier pass has completed the base-data upload.
				ctx.sincronizouDadosBase = propertyService.sincro()
						.isSincronizouDadosBase();

				// Base data is loaded until the flag is persisted. A thrown error is only logged
				// and leaves subiuDadosBase unset, as does a failed filial, usuario or fechamento
				// inclusion, so the flag stays unset and the next run reloads the whole base.
				if (!ctx.sincronizouDadosBase) {
					try {
						processaDadosBase();
						ctx.subiuDadosBase = true;
					} catch (final Exception e) {
						logger.error("Erro ao gerar dados base.", e);
					}
				}

				// Only PEDIDOC requests build tendencia up front; setting processouTendencia stops
				// processaResultadoVenda from building it a second time. Example: the
				// configuration fetch returns two entries, processaTendenciaVendas fills
				// listaTendenciaVendas, the flag becomes true, and the later check in
				// processaResultadoVenda is skipped.
				if (Entidade.PEDIDOC.equals(entidade)) {
					if (filterTendencia == null) {
						filterTendencia = tendenciaVendasWS
								.allTendenciaConfiguracao(token);
					}

					if (filterTendencia != null && filterTendencia.size() > 0) {
						processaTendenciaVendas();
						ctx.processouTendencia = true;
					}

				}

				// Runs after processaDadosBase, so items from pending rows are appended to the
				// lists the base data already filled, and before every send step that reads those
				// lists.
				processaListaSincronizacoes(ctx, lista);

				// Each step sends one list, records ids on success and sets ctx.error on failure.
				// A failure in one step does not stop the steps after it.
				sincronizaFilialInclusao(ctx);
				sincronizaFilialExclusao(ctx);
				sincronizaUsuarioInclusao(ctx);
				sincronizaUsuarioExclusao(ctx);
				sincronizaDocumentoInclusao(ctx);
				sincronizaDocumentoExclusao(ctx);
				sincronizaChequeInclusao(ctx);
				sincronizaChequeExclusao(ctx);
				sincronizaEstoqueMinimo(ctx);
				sincronizaSaldoCaixa(ctx);
				sincronizaSaldoBanco(ctx);
				sincronizaTendenciaVendas(ctx);
				sincronizaResultadosVenda(ctx);
				sincronizaFechamentoInclusao(ctx);
				sincronizaFechamentoExclusao(ctx);

				// Runs last because it consumes the ids recorded by every gathering and send step
				// above it.
				verificaResultadosSincronizacao(ctx);

			} finally {
				ConnectionFactory.getInstance().setSincronizando(false);
				logger.debug("Saindo do Método: Sincroniza()");
				logger.info("Finalizada a sincronização de " + entidade);
			}
		}
	}

	/**
	 * Calls the DAO without taking MUTEX_SINCRONIZACAO, so it does not wait for a pass in
	 * progress.
	 */
	public void resetaSincronizacao() throws Exception {
		dao.resetSincronizacao();
	}

	private void processaListaSincronizacoes(
			final ContextoSincronizacao ctx,
			final List<SincronizacaoBoss> lista) {

		// With no pending rows, the saldo, resultado, pending-document and liberacao steps are
		// skipped. Lists already filled by processaDadosBase are kept and still sent.
		if (FuncoesUtil.empty(lista)) {
			return;
		}

		for (final SincronizacaoBoss sincronizacaoBoss : FuncoesUtil
				.listNotNull(lista)) {

			// Rows with a null entity are ignored. SALDOST, MOVIBAN and PEDIDOC rows fall to the
			// default branch and are handled by the list-wide steps after the loop.
			if (sincronizacaoBoss.getEntidade() != null) {
				switch (sincronizacaoBoss.getEntidade()) {

				case LIBERAPEDIDO:
					processaLiberacao(sincronizacaoBoss);
					break;

				case FILIAIS:
					processaFilial(sincronizacaoBoss);
					break;

				case DOCUREC:
				case DOCUPAG:
					processaDocumento(sincronizacaoBoss);
					break;

				case COMPPROD:
					// Before base data has been uploaded in an earlier pass, COMPPROD rows build
					// nothing and no id is recorded for them, so they stay pending for a later
					// pass.
					if (ctx.sincronizouDadosBase) {
						processaEstoqueMinimo(sincronizacaoBoss);
					}
					break;

				case CADUSUA:
					processaUsuario(sincronizacaoBoss);
					break;

				case FECHAMENTOCXAECFC:
				case FECHACXAC:
					processaFechamentoCaixa(sincronizacaoBoss);
					break;

				case PRETERC:
				case PREDATA:
					processaCheque(sincronizacaoBoss);
					break;
				default:
					break;

				}
			}
		}

		// These steps scan the whole row list themselves, and each marks its entity's rows as
		// synchronized while gathering, before any send result is known.
		processaSaldoCaixa(lista);
		processaSaldoBanco(lista);
		processaResultadoVenda(ctx, lista);
		// Whatever processaDocumento put in documentoInclusao is replaced by the pending list from
		// DocumentoPagarDao. Its ids are not recorded through processaIdsSincronizado; the list
		// goes to the paged send together with listaIdsSincronizado.
		documentoInclusao.clear();
		documentoInclusao.addAll(new DocumentoPagarDao()
				.listaPagarReceberPendentesSincronizacao(token));

		if (!FuncoesUtil.empty(lista)) {
			for (final LiberacaoRemota liberacao : FuncoesUtil
					.listNotNull(listaLiberacao)) {
				if (liberacao != null && liberacao.getId() != null) {
					// Each release with an id is sent as a message and its id recorded at once,
					// independent of any web-service outcome.
					sender.sendMessage(liberacao);
					listaIdsSincronizado.add(liberacao.getId().toString());
				}
			}
		}
	}

	/**
	 * Same shape as the other send steps: an empty list returns early, success records the sent
	 * entities' ids, and failure sets ctx.error and shows a tray alert when configured. A failure
	 * here also clears subiuDadosBase.
	 */
	private void sincronizaFilialInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(filiaisInclusao)) {
			return;
		}

		if (filialWS.gravarRegisterAll(filiaisInclusao)) {
			processaIdsSincronizado(filiaisInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.FILIAL.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			ctx.subiuDadosBase = false;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.FILIAL.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.FILIAL.getUrl(getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		// Nulled after either outcome; limparDados builds a new list at the next pass.
		filiaisInclusao = null;
	}

	/**
	 * Unlike the inclusion step, a failed deletion leaves subiuDadosBase as it was, so it never
	 * blocks the base-data flag.
	 */
	private void sincronizaFilialExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(filiaisExclusao)) {
			return;
		}

		if (filialWS.deleteRegisterAll(filiaisExclusao)) {
			processaIdsSincronizado(filiaisExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.FILIAL.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.FILIAL.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.FILIAL.getUrl(getWebServiceServer(),
								WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		filiaisExclusao = null;
	}

	/**
	 * Failure clears subiuDadosBase, as with filiais, because usuarios are part of the base data.
	 */
	private void sincronizaUsuarioInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(usuariosInclusao)) {
			return;
		}

		if (usuarioWS.gravarRegisterAll(usuariosInclusao)) {
			processaIdsSincronizado(usuariosInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.USUARIO.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			ctx.subiuDadosBase = false;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.USUARIO.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.USUARIO.getUrl(getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		usuariosInclusao = null;
	}

	/**
	 * A failed deletion only sets ctx.error; the ids of these usuarios stay unrecorded, so their
	 * rows remain pending.
	 */
	private void sincronizaUsuarioExclusao(final ContextoSincronizacao ctx) {

		if (FuncoesUtil.empty(usuariosExclusao)) {
			return;
		}

		if (usuarioWS.deleteRegisterAll(usuariosExclusao)) {
			processaIdsSincronizado(usuariosExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.USUARIO.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.USUARIO.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.USUARIO.getUrl(getWebServiceServer(),
								WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		usuariosExclusao = null;
	}

	/**
	 * The paged send receives listaIdsSincronizado directly, so success here makes no
	 * processaIdsSincronizado call. Failure only sets ctx.error.
	 */
	private void sincronizaDocumentoInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(documentoInclusao)) {
			return;
		}

		if (documentoWS.gravarRegisterAllPaginado(documentoInclusao,
				listaIdsSincronizado)) {
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.DOCUMENTO.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.DOCUMENTO.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.DOCUMENTO.getUrl(
								getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		documentoInclusao = null;
	}

	/**
	 * Holds only entities built by processaDocumento, since that method queues nothing for
	 * inclusion.
	 */
	private void sincronizaDocumentoExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(documentoExclusao)) {
			return;
		}

		if (documentoWS.deleteRegisterAll(documentoExclusao)) {
			processaIdsSincronizado(documentoExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.DOCUMENTO.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.DOCUMENTO.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.DOCUMENTO.getUrl(
								getWebServiceServer(),
								WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		documentoExclusao = null;
	}

	/**
	 * Carries both row-based cheques and, on a base-data pass, every EMITIDO and RECEBIDO cheque
	 * read in processaDadosBase. A failure does not affect subiuDadosBase.
	 */
	private void sincronizaChequeInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(chequeInclusao)) {
			return;
		}

		if (chequeWS.gravarRegisterAll(chequeInclusao)) {
			processaIdsSincronizado(chequeInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.CHEQUE.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.CHEQUE.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.CHEQUE.getUrl(getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		chequeInclusao = null;
	}

	/**
	 * Deletion of cheques from PRETERC or PREDATA rows with EXCLUSAO tipo.
	 */
	private void sincronizaChequeExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(chequeExclusao)) {
			return;
		}

		if (chequeWS.deleteRegisterAll(chequeExclusao)) {
			processaIdsSincronizado(chequeExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.CHEQUE.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.CHEQUE.getUrl(getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.CHEQUE.getUrl(getWebServiceServer(),
								WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		chequeExclusao = null;
	}

	/**
	 * Uses a notification call rather than a register upload. Success records the ids of the
	 * notified entities.
	 */
	private void sincronizaEstoqueMinimo(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(listaEstoqueMinimo)) {
			return;
		}

		if (estoqueMinimoWS.emiteNotificacaoAll(listaEstoqueMinimo)) {
			processaIdsSincronizado(listaEstoqueMinimo);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.ESTOQUEMINIMO.getUrl(
							getWebServiceServer(),
							WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO)
					+ " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.ESTOQUEMINIMO.getUrl(
							getWebServiceServer(),
							WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO)
					+ " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.ESTOQUEMINIMO.getUrl(
								getWebServiceServer(),
								WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO));
			}
		}

		listaEstoqueMinimo = null;
	}

	/**
	 * On a base-data pass this list holds the saldos from processaDadosBase plus those built from
	 * rows, because processaSaldoCaixa appends without clearing.
	 */
	private void sincronizaSaldoCaixa(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(listaSaldoCaixa)) {
			return;
		}

		if (saldoCaixaWS.gravarRegisterAll(listaSaldoCaixa)) {
			processaIdsSincronizado(listaSaldoCaixa);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.SALDOCAIXA.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.SALDOCAIXA.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.SALDOCAIXA.getUrl(
								getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		listaSaldoCaixa = null;
	}

	/**
	 * By this point processaSaldoBanco has replaced the base-data balances whenever there were
	 * pending rows. So this holds a single DAO read, or the base-data read alone when no rows were
	 * pending.
	 */
	private void sincronizaSaldoBanco(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(listaSaldoBanco)) {
			return;
		}

		if (saldoBancoWS.gravarRegisterAll(listaSaldoBanco)) {
			processaIdsSincronizado(listaSaldoBanco);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.SALDOBANCO.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.SALDOBANCO.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.SALDOBANCO.getUrl(
								getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		listaSaldoBanco = null;
	}

	/**
	 * Filled only when a tendencia configuration was found and processaTendenciaVendas ran in this
	 * pass.
	 */
	private void sincronizaTendenciaVendas(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(listaTendenciaVendas)) {
			return;
		}

		if (tendenciaVendasWS.gravarRegisterAll(listaTendenciaVendas)) {
			processaIdsSincronizado(listaTendenciaVendas);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.TENDENCIA.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.TENDENCIA.getUrl(getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.TENDENCIA.getUrl(
								getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		listaTendenciaVendas = null;
	}

	/**
	 * A list that validaResultadoVenda rejects is dropped whole. No ctx.error is set and no alert
	 * is shown, but the PEDIDOC rows were already marked synchronized in processaResultadoVenda.
	 */
	private void sincronizaResultadosVenda(final ContextoSincronizacao ctx) {

		// Validando lista de ResultadoVenda antes do envio
		if (FuncoesUtil.empty(listaResultadoVenda)
				|| !FuncoesUtil.validaResultadoVenda(listaResultadoVenda)) {
			listaResultadoVenda.clear();
			listaResultadoVenda = null;
			return;
		}

		if (resultadoVendaWS.gravarRegisterAll(listaResultadoVenda)) {
			processaIdsSincronizado(listaResultadoVenda);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.RESULTADOVENDA.getUrl(
							getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.RESULTADOVENDA.getUrl(
							getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice no link: "
						+ WebServiceLink.RESULTADOVENDA.getUrl(
								getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		listaResultadoVenda = null;
	}

	/**
	 * Failure clears subiuDadosBase because fechamentos are part of the base data. It also holds
	 * row-based fechamentos, so a failure on those alone can still block the flag.
	 */
	private void sincronizaFechamentoInclusao(final ContextoSincronizacao ctx) {

		if (FuncoesUtil.empty(fechamentoInclusao)) {
			return;
		}

		if (fechamentoCaixaWS.gravarRegisterAll(fechamentoInclusao)) {
			processaIdsSincronizado(fechamentoInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.FECHAMENTOCAIXA.getUrl(
							getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			ctx.subiuDadosBase = false;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.FECHAMENTOCAIXA.getUrl(
							getWebServiceServer(),
							WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.FECHAMENTOCAIXA.getUrl(getWebServiceServer(),
								WebServiceAction.POST_REGISTER_ALL));
			}
		}

		fechamentoInclusao = null;
	}

	/**
	 * A failed deletion only sets ctx.error and leaves subiuDadosBase as it was.
	 */
	private void sincronizaFechamentoExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(fechamentoExclusao)) {
			return;
		}

		if (fechamentoCaixaWS.deleteRegisterAll(fechamentoExclusao)) {
			processaIdsSincronizado(documentoExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: "
					+ WebServiceLink.FECHAMENTOCAIXA.getUrl(
							getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: "
					+ WebServiceLink.FECHAMENTOCAIXA.getUrl(
							getWebServiceServer(),
							WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (isExibeAlerta()) {
				exibeErro("Falha na sincronização com webservice: "
						+ WebServiceLink.FECHAMENTOCAIXA.getUrl(
								getWebServiceServer(),
								WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		fechamentoExclusao = null;
	}

	/**
	 * One update on a fresh DAO marks every recorded id. With no ids recorded, nothing is updated
	 * and no result message is shown, even if ctx.error is set. When the update fails, the alert
	 * shows only if a send also failed. Example: update succeeds and ctx.error is true, so the
	 * ALERTA message shows when alerts are on.
	 */
	private void verificaResultadosSincronizacao(final ContextoSincronizacao ctx) {
		if (listaIdsSincronizado.size() > 0) {

			if (new SincronizacaBossDao()
					.updateSynchronized(listaIdsSincronizado)) {
				if (!ctx.error) {
					logger.debug("===================>SINCRONIZAÇÃO REALIZADA COM SUCESSO.<===================");
				} else {
					logger.debug("===================>SINCRONIZAÇÃO REALIZADA COM ALGUNS ERROS.<===================");

					if (isExibeAlerta()) {
						exibeMensagem(
								"Sincronização realizada com alguns erros. Favor verificar o arquivo de log.",
								TrayMessage.Severidade.ALERTA);
					}
				}
			} else {
				logger.error("===================>FALHA EM CONSOLIDAR OS DADOS SINCRONIZADO.<===================");

				if (ctx.error && isExibeAlerta()) {
					exibeMensagem(
							"Sincronização realizada com alguns erros. Favor verificar o arquivo de log.",
							TrayMessage.Severidade.ALERTA);
				}
			}

			// Nulled once consumed; limparDados builds a new list at the next pass.
			listaIdsSincronizado = null;
		}

		// Checked whether or not any id was recorded. The flag is persisted only when it was false
		// at the start and no base step undid subiuDadosBase.
		if (!ctx.sincronizouDadosBase && ctx.subiuDadosBase) {
			PropertyService.instance().sincro().setSincronizouDadosBase(true);
		}
	}

	/**
	 * Records the ids of the entities themselves, not of their SincronizacaoBoss rows. Items whose
	 * id FuncoesUtil.empty rejects are skipped.
	 */
	public void processaIdsSincronizado(final List<? extends AbstractEntityGestor> listaSincronizada) {
		for (final AbstractEntityGestor item : FuncoesUtil
				.listNotNull(listaSincronizada)) {
			if (!FuncoesUtil.empty(item.getId())) {
				listaIdsSincronizado.add(item.getId().toString());
			}
		}
	}

	/**
	 * Gathers base data straight from the local DAOs, not from pending rows. Each filial gets its
	 * sales results, its latest fechamento and yesterday's fechamento, each fechamento only when
	 * it has formaPagamentos. Any exception propagates to sincroniza, which logs it and leaves
	 * subiuDadosBase unset.
	 */
	public void processaDadosBase() throws Exception {
		if (token == null || token.isEmpty()) {
			token = dao.getToken();
		}

		logger.debug("Entrando no Método: processaDadosBase(List<Filial> filialInclusao, List<Usuario> usuarioInclusao, List<SaldoCaixa> listaCaixa, List<SaldoBanco> listaBanco)");
		FilialDao filialDao = new FilialDao();
		// Replaces the list limparDados created; rows handled later in processaFilial append to
		// this same list.
		filiaisInclusao = filialDao.all();
		for (Filial filial : FuncoesUtil.listNotNull(filiaisInclusao)) {
			// Filiais are keyed for the ERP by codigoFilial, stamped with the current time and
			// marked active.
			filial.setToken(token);
			filial.setChaveERP(filial.getCodigoFilial());
			filial.setVersion(new Date());
			filial.setVersionERP(new Date());
			filial.setAtivo(true);
		}

		new SaldoCaixaDao();
		new SaldoBancoDao();
		FechamentoCaixaDao fechamentoDao = new FechamentoCaixaDao();

		for (Filial filial : FuncoesUtil.listNotNull(filiaisInclusao)) {

			List<ResultadoVenda> listaResultados = Sincronizador
					.montaListaResultadoVenda(filial.getCodigoFilial(), token);

			// validaResultadoVenda compares the new results with those already gathered and
			// decides whether they join the list.
			if (listaResultados != null
					&& FuncoesUtil.validaResultadoVenda(listaResultadoVenda,
							listaResultados)) {
				listaResultadoVenda.addAll(listaResultados);
				logger.debug("Resultados adicionados a lista.");
			} else {
				logger.debug("Resultados não adicionados a lista.");
			}

			FechamentoCaixa fechamento = fechamentoDao.last(filial
					.getCodigoFilial());

			if (fechamento != null && fechamento.getFormaPagamentos() != null) {
				fechamento.setToken(token);
				fechamento.setChaveFilialERP(filial.getCodigoFilial());
				fechamento.setVersion(new Date());
				fechamento.setVersionERP(new Date());

				fechamentoInclusao.add(fechamento);
			}

			// Pegar fechamento do dia anterior
			Date ontem = new Date();
			DateUtil.setDia(ontem, DateUtil.getDia(ontem) - 1);
			ontem = DateUtil.somenteData(ontem);

			FechamentoCaixa fechamentoOntem = fechamentoDao
					.find(new FechamentoCaixa(filial.getCodigoFilial(), ontem));

			if (fechamentoOntem != null
					&& fechamentoOntem.getFormaPagamentos() != null) {

				fechamentoOntem.setToken(token);
				fechamentoOntem.setChaveFilialERP(filial.getCodigoFilial());
				fechamentoOntem.setVersion(new Date());
				fechamentoOntem.setVersionERP(new Date());

				fechamentoInclusao.add(fechamentoOntem);
			}
		}

		// The bank balances read here are replaced in processaSaldoBanco when pending rows exist.
		// The cash balances stay and are appended to in processaSaldoCaixa.
		listaSaldoBanco.addAll(new SaldoBancoDao().SaldoBancoFilial(token));
		listaSaldoCaixa.addAll(new SaldoCaixaDao().saldoFiliais(token));
		UsuarioDao usuarioDao = new UsuarioDao();
		// Usuarios are keyed for the ERP by login; the list replaces the one limparDados created.
		usuariosInclusao = usuarioDao.all();
		for (Usuario usuario : FuncoesUtil.listNotNull(usuariosInclusao)) {
			usuario.setToken(token);
			usuario.setChaveERP(usuario.getLogin());
			usuario.setVersion(new Date());
			usuario.setVersionERP(new Date());
		}

		ChequeEmitidoDao emitidoDao = new ChequeEmitidoDao();
		for (Cheque ch : emitidoDao.all()) {
			// The tipo is compared on every cheque the DAO returns. A cheque with a null tipo
			// throws here, which ends base-data gathering for this pass.
			if (ch.getTipoCheque().equals(TipoCheque.EMITIDO)) {
				ch.setToken(token);
				ch.setVersion(new Date());
				ch.setVersionERP(new Date());
				chequeInclusao.add(ch);
			}
		}

		ChequeRecebidoDao recebidoDao = new ChequeRecebidoDao();
		for (Cheque ch : recebidoDao.all()) {
			if (ch.getTipoCheque().equals(TipoCheque.RECEBIDO)) {
				ch.setToken(token);
				ch.setVersion(new Date());
				ch.setVersionERP(new Date());
				chequeInclusao.add(ch);
			}
		}
		logger.debug("Saindo do Método: processaDadosBase(List<Filial> filialInclusao, List<Usuario> usuarioInclusao, List<SaldoCaixa> listaCaixa, List<SaldoBanco> listaBanco)");
	}

	/**
	 * Empty or unbuilt releases are dropped. The rest are sent as messages at the end of
	 * processaListaSincronizacoes.
	 */
	public void processaLiberacao(final SincronizacaoBoss sincr) {
		logger.debug("Entrando no Método: processaLiberacao(SincronizacaoBoss sincr, List<LiberacaoRemota> listaLiberacao)");
		if (!FuncoesUtil.empty(sincr)) {
			LiberacaoRemota liberacao = Sincronizador.montaLiberacaoRemota(
					sincr, token);
			if (!FuncoesUtil.empty(liberacao)) {
				listaLiberacao.add(liberacao);
			}
		}
		logger.debug("Saindo do Método: processaLiberacao(SincronizacaoBoss sincr, List<LiberacaoRemota> listaLiberacao)");
	}

	/**
	 * INCLUSAO rows are always queued. ALTERACAO rows are queued only when verificaFilialDuplicado
	 * returns true for the chaveERP against the inclusion list gathered so far, and EXCLUSAO rows
	 * go to deletion. Rows with an empty tipo build an entity but queue nothing.
	 */
	public void processaFilial(final SincronizacaoBoss sincronizacao) {
		logger.debug("Entrando no Método: processaFilial(SincronizacaoBoss sincronizacao, List<Filial> listaInclusao, List<Filial> listaExclusao)");
		if (!FuncoesUtil.empty(sincronizacao)) {
			Filial entity = Sincronizador.montaFilial(sincronizacao, token);
			if (!FuncoesUtil.empty(sincronizacao.getTipo())) {
				if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo())
						|| (TipoOperacao.ALTERACAO.equals(sincronizacao
								.getTipo()) && FuncoesUtil
									.verificaFilialDuplicado(filiaisInclusao,
											entity.getChaveERP()))) {
					filiaisInclusao.add(entity);
				} else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
					filiaisExclusao.add(entity);
				}
			}
		}
		logger.debug("Saindo do Método: processaFilial(SincronizacaoBoss sincronizacao, List<Filial> listaInclusao, List<Filial> listaExclusao)");
	}

	/**
	 * INCLUSAO and ALTERACAO rows return before anything is built. Only rows with another tipo are
	 * built and checked, and inclusions come from DocumentoPagarDao in
	 * processaListaSincronizacoes.
	 */
	public void processaDocumento(final SincronizacaoBoss sincronizacao) {
		if (!FuncoesUtil.empty(sincronizacao)) {

			if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo())
					|| TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) {
				return;
			}

			Documento entity;
			// DOCUREC builds a receivable; the only other entity routed here, DOCUPAG, builds a
			// payable.
			if (Entidade.DOCUREC.equals(sincronizacao.getEntidade())) {
				entity = Sincronizador.montaDocumentoReceber(sincronizacao,
						token);
			} else {
				entity = Sincronizador
						.montaDocumentoPagar(sincronizacao, token);
			}

			if (entity != null && !FuncoesUtil.empty(sincronizacao.getTipo())) {

				if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo())
						|| (TipoOperacao.ALTERACAO.equals(sincronizacao
								.getTipo()) && FuncoesUtil
								.verificaDocumentoDuplicado(documentoInclusao,
										entity.getChaveERP()))) {
					documentoInclusao.add(entity);

				} else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
					documentoExclusao.add(entity);
				}
			}
		}
	}

	/**
	 * Queues like processaFilial, with verificaChequeDuplicado deciding for ALTERACAO. A null
	 * build result queues nothing.
	 */
	public void processaCheque(final SincronizacaoBoss sincronizacao) {
		logger.debug("Entrando no Método: processaCheque(SincronizacaoBoss sincronizacao)");
		if (!FuncoesUtil.empty(sincronizacao)) {

			Cheque entity;
			// PRETERC rows build received cheques; the other entity routed here, PREDATA, builds
			// issued ones.
			if (Entidade.PRETERC.equals(sincronizacao.getEntidade())) {
				entity = Sincronizador.montaChequeRecebido(sincronizacao, token);
			} else {
				entity = Sincronizador.montaChequeEmitido(sincronizacao, token);
			}

			if (entity != null && !FuncoesUtil.empty(sincronizacao.getTipo())) {

				if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo())
						|| (TipoOperacao.ALTERACAO.equals(sincronizacao
								.getTipo()) && FuncoesUtil
								.verificaChequeDuplicado(chequeInclusao,
										entity.getChaveERP()))) {
					chequeInclusao.add(entity);
				} else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
					chequeExclusao.add(entity);
				}

			}

		}
		logger.debug("Saindo do Método: processaCheque(SincronizacaoBoss sincronizacao)");
	}

	/**
	 * INCLUSAO and ALTERACAO rows are queued only when the entity's id is not already in
	 * listaIdsSincronizado. Rows of any other tipo build an entity but queue nothing.
	 */
	public void processaEstoqueMinimo(final SincronizacaoBoss sincronizacao) {
		logger.debug("Entrando no Método: processaEstoqueMinimo(SincronizacaoBoss sincronizacao, List<EstoqueMinimo> listaInclusao, List<EstoqueMinimo> listaExclusao)");
		if (!FuncoesUtil.empty(sincronizacao)) {
			EstoqueMinimo entity = Sincronizador.montaEstoqueMinimo(
					sincronizacao, token);
			if (!FuncoesUtil.empty(sincronizacao.getTipo())) {
				if ((TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || TipoOperacao.ALTERACAO
						.equals(sincronizacao.getTipo()))
						&& !listaIdsSincronizado.contains(entity.getId()
								.toString())) {
					listaEstoqueMinimo.add(entity);
				}
			}
		}
		logger.debug("Saindo do Método: processaEstoqueMinimo(SincronizacaoBoss sincronizacao, List<EstoqueMinimo> listaInclusao, List<EstoqueMinimo> listaExclusao)");
	}

	/**
	 * Same queuing rules as processaFilial, with verificaUsuarioDuplicado deciding for ALTERACAO
	 * and a null entity skipped.
	 */
	public void processaUsuario(final SincronizacaoBoss sincronizacao) {
		logger.debug("Entrando no Método: processaUsuario(SincronizacaoBoss sincronizacao, List<Usuario> listaInclusao, List<Usuario> listaExclusao)");
		if (!FuncoesUtil.empty(sincronizacao)) {
			Usuario entity = Sincronizador.montaUsuario(sincronizacao, token);
			if (entity != null && !FuncoesUtil.empty(sincronizacao.getTipo())) {
				if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo())
						|| (TipoOperacao.ALTERACAO.equals(sincronizacao
								.getTipo()) && FuncoesUtil
								.verificaUsuarioDuplicado(usuariosInclusao,
										entity.getChaveERP()))) {
					usuariosInclusao.add(entity);
				} else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
					usuariosExclusao.add(entity);
				}
			}
		}
		logger.debug("Saindo do Método: processaUsuario(SincronizacaoBoss sincronizacao, List<Usuario> listaInclusao, List<Usuario> listaExclusao)");
	}

	/**
	 * Builds cash balances from the whole row list and appends them to any base-data balances.
	 * Every SALDOST row is marked before the send runs.
	 */
	private void processaSaldoCaixa(final List<SincronizacaoBoss> lista) {
		listaSaldoCaixa.addAll(Sincronizador.montaListaSaldoCaixa(lista, token));
		marcatodosComoSincronizados(lista, Entidade.SALDOST);
	}

	/**
	 * Balances come from SaldoBancoDao for all filiais, not from the rows. MOVIBAN rows only
	 * trigger this read and are marked synchronized.
	 */
	public void processaSaldoBanco(final List<SincronizacaoBoss> lista) {
		logger.debug("Entrando no Método: processaSaldoBanco()");
		// Replaces the balances the base data read, so none is sent twice.
		listaSaldoBanco.clear();
		listaSaldoBanco.addAll(new SaldoBancoDao().SaldoBancoFilial(token));
		marcatodosComoSincronizados(lista, Entidade.MOVIBAN);
		logger.debug("Sando do Método: processaSaldoBanco()");
	}

	/**
	 * Compares enums by identity. The ids are recorded at gathering time, so these rows are marked
	 * synchronized by the final update even when their later send fails.
	 */
	private void marcatodosComoSincronizados(List<SincronizacaoBoss> lista,
			Entidade entidade) {
		for (final SincronizacaoBoss sincro : FuncoesUtil.listNotNull(lista)) {
			if (sincro.getEntidade() == entidade) {
				listaIdsSincronizado.add(sincro.getId().toString());
			}
		}
	}

	/**
	 * Expects filterTendencia already fetched and non-empty; both callers check this first.
	 */
	public void processaTendenciaVendas() {
		logger.debug("Entrando no Método: processaTendenciaVendas(SincronizacaoBoss sincronizacao)");
		listaTendenciaVendas.addAll(Sincronizador.montaListaTendenciaVendas(
				filterTendencia, token));
		logger.debug("Saindo do Método: processaTendenciaVendas(SincronizacaoBoss sincronizacao)");
	}

	/**
	 * Builds one set of sales results per filial: one taken from the PEDIDOC rows and one derived
	 * for every other filial known to FilialDao. It then fetches and builds tendencia if not done
	 * yet in this pass and marks every PEDIDOC row.
	 */
	public void processaResultadoVenda(ContextoSincronizacao ctx,
			List<SincronizacaoBoss> lista) {
		logger.debug("Entrando no Método: processaResultadoVenda(SincronizacaoBoss sincronizacao)");

		Map<String, SincronizacaoBoss> sincPorFilial = new HashMap<String, SincronizacaoBoss>();

		// Colocando PEDIDOC separados por filial (Chave1)
		for (SincronizacaoBoss sinc : lista) {
			if (sinc.getEntidade() == Entidade.PEDIDOC) {
				// A later row with the same chave1 replaces an earlier one. Example: rows A with
				// "01", B with "01" and C with "02" leave {01: B, 02: C}.
				sincPorFilial.put(sinc.getChave1(), sinc);
			}
		}

		FilialDao filialDao = new FilialDao();
		List<Filial> filiais = filialDao.all();
		Boolean pertence = false;
		// Colocando um objeto SincronizacaoBoss vazio caso nao exista nenhum
		// objeto na lista
		SincronizacaoBoss aux = new SincronizacaoBoss();
		try {
			// For each filial without a row, a new SincronizacaoBoss is derived from aux with that
			// filial's code. Example: filiais 01, 02 and 03 with the map above add an entry for
			// 03. A NullPointerException here, such as from a filial with a null code, stops the
			// filling and the pass continues with the entries added so far.
			for (Filial filial : filiais) {
				pertence = false;

				for (SincronizacaoBoss sinc : sincPorFilial.values()) {
					// aux ends as the last row visited, and HashMap order is not defined, so which
					// row a derived entry copies can vary between runs. With an empty map it stays
					// the blank object.
					aux = sinc;
					if (filial.getCodigoFilial().equals(sinc.getChave1())) {
						pertence = true;
						break;
					}
				}

				if (!pertence) {
					aux = new SincronizacaoBoss(aux, filial.getCodigoFilial());
					sincPorFilial.put(aux.getChave1(), aux);
				}
			}
		} catch (NullPointerException e) {
			// n precisa fazer nada
		}

		for (SincronizacaoBoss sinc : sincPorFilial.values()) {

			List<ResultadoVenda> listaResultados = Sincronizador
					.montaListaResultadoVenda(sinc, token);

			if (listaResultados != null
					&& FuncoesUtil.validaResultadoVenda(listaResultadoVenda,
							listaResultados)) {
				listaResultadoVenda.addAll(listaResultados);
				logger.debug("Resultados adicionados à lista.");
			} else {
				logger.debug("Resultados não adicionados à lista.");
			}
		}

		// This also builds tendencia on passes that did not ask for PEDIDOC, unless
		// processouTendencia was already set at the start of sincroniza.
		if (filterTendencia == null) {
			filterTendencia = tendenciaVendasWS
					.allTendenciaConfiguracao(token);
		}

		if (filterTendencia != null && filterTendencia.size() > 0
				&& !ctx.processouTendencia) {
			processaTendenciaVendas();
			ctx.processouTendencia = true;
		}

		// Marked after gathering, so these rows count as synchronized even if the resultado list
		// is later rejected or its send fails.
		marcatodosComoSincronizados(lista, Entidade.PEDIDOC);

		logger.debug("Saindo do Método: processaResultadoVenda(SincronizacaoBoss sincronizacao)");
	}

	/**
	 * INCLUSAO and ALTERACAO rows are queued only when the id is not already recorded and
	 * verificaFechamentoDuplicado returns true against the current inclusion list, which may
	 * already hold base-data fechamentos.
	 */
	public void processaFechamentoCaixa(SincronizacaoBoss sincronizacao) {
		logger.debug("Entrando no Método: processaFechamentoCaixa(SincronizacaoBoss sincronizacao)");
		if (!FuncoesUtil.empty(sincronizacao)) {
			FechamentoCaixa entity = Sincronizador.montaFechamentoCaixa(
					sincronizacao, token);
			if (entity != null && !FuncoesUtil.empty(sincronizacao.getTipo())) {
				if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo())
						|| TipoOperacao.ALTERACAO.equals(sincronizacao
								.getTipo())) {
					if (!listaIdsSincronizado.contains(entity.getId()
							.toString())
							&& FuncoesUtil.verificaFechamentoDuplicado(
									fechamentoInclusao, entity)) {
						fechamentoInclusao.add(entity);

					}
				} else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
				}
			}
		}
		logger.debug("Saindo do Método: processaFechamentoCaixa(SincronizacaoBoss sincronizacao)");
	}

	/**
	 * Reads the DAO on every call; nothing is cached here.
	 */
	public String getToken() {
		return dao.getToken();
	}

	private boolean isExibeAlerta() {
		return propertyService.sincro().isExibeAlerta();
	}

	// URL do servidor de webservice configurado
	private String getWebServiceServer() {
		return propertyService.ws().getUrl();
	}

	private void exibeErro(final String texto) {
		exibeMensagem(texto, TrayMessage.Severidade.ERRO);
	}

	/**
	 * Any tray exception is logged and swallowed, so a failed alert never interrupts the pass.
	 */
	private void exibeMensagem(final String texto, final TrayMessage.Severidade severidade) {
		try {
			TrayServer.instance().add(TrayMessage.mensagem(severidade, texto));
		} catch (final Exception e) {
			logger.error("Erro ao exibir a mensagem " + texto, e);
		}
	}

}
