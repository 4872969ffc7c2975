/*
 * Runs one synchronization pass: it reads pending change records from the local database, turns
 * them into entity lists and pushes those lists to the remote web services, then marks the
 * accepted record ids as synchronized. sincroniza takes a static lock and resets every per-run
 * list. It then builds base data (filiais, usuarios, cheques, fechamentos, saldos, resultados),
 * but only until a persisted flag says this has been done. Next it hands each pending record to a
 * processa method, which fills an inclusion or exclusion list. The sincroniza methods then send
 * each list in a fixed order, collect the ids of accepted items into listaIdsSincronizado and
 * record failures in a ContextoSincronizacao. Finally, verificaResultadosSincronizacao writes
 * those ids back and can persist the base-data flag. All lists are instance fields shared across
 * these steps, so the processa methods must run before the sends within the same pass.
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
import com.ats.resulthboss.enumeration.StatusAutorizacao;
import com.ats.resulthboss.enumeration.StatusLiberacao;
import com.ats.resulthboss.enumeration.TipoCheque;
import com.ats.resulthboss.enumeration.TipoOperacao;
import com.ats.resulthboss.enumeration.WebServiceAction;
import com.ats.resulthboss.enumeration.WebServiceLink;
import com.ats.resulthboss.exception.ConfiguracaoException;
import com.ats.resulthboss.messaging.MessageSender;
import com.ats.resulthboss.model.dto.LiberacaoRemotaDto;
import com.ats.resulthboss.model.entity.AbstractEntityGestor;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaC;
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
import com.ats.resulthboss.service.AutorizacaoRemotaService;
import com.ats.resulthboss.sincronizador.Sincronizador;
import com.ats.resulthboss.tray.TrayMessage;
import com.ats.resulthboss.tray.TrayMessage.Severidade;
import com.ats.resulthboss.tray.TrayServer;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;
import com.ats.resulthboss.ws.ChequeWS;
import com.ats.resulthboss.ws.DocumentoWS;
import com.ats.resulthboss.ws.EstoqueMinimoWS;
import com.ats.resulthboss.ws.FechamentoCaixaWS;
import com.ats.resulthboss.ws.FilialWS;
import com.ats.resulthboss.ws.LiberacaoRemotaWS;
import com.ats.resulthboss.ws.ResultadoVendaWS;
import com.ats.resulthboss.ws.SaldoBancoWS;
import com.ats.resulthboss.ws.SaldoCaixaWS;
import com.ats.resulthboss.ws.TendenciaVendasWS;
import com.ats.resulthboss.ws.UsuarioWS;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StopWatch;

/**
 * Holds the state of one pass at a time; the instance can be reused, because limparDados reassigns
 * every list field and refreshes the token at the start of each sincroniza call.
 */
public class SincronizadorBo {

	/**
	 * Static, so only one pass runs at a time in the JVM, even when several SincronizadorBo
	 * instances exist.
	 */
	private static final Object MUTEX_SINCRONIZACAO = new Object();
	
	MessageSender sender = new MessageSender();
    
    /**
     * Supplies the token, the pending records, the license check and the final id update; one
     * instance per SincronizadorBo.
     */
    private final SincronizacaBossDao dao;
    
    /**
     * Stamped on every entity this class builds and passed to every Sincronizador montagem call;
     * it is read at construction and again by limparDados at the start of each pass.
     */
    private String token;
    private final FilialWS filialWS;
    private final DocumentoWS documentoWS;
    private final ChequeWS chequeWS;
    private final EstoqueMinimoWS estoqueMinimoWS;
    private final LiberacaoRemotaWS liberacaoRemotaWS;
    private final UsuarioWS usuarioWS;
    private final SaldoCaixaWS saldoCaixaWS;
    private final SaldoBancoWS saldoBancoWS; 
    private final TendenciaVendasWS tendenciaVendasWS;
    private final ResultadoVendaWS resultadoVendaWS;
    private final FechamentoCaixaWS fechamentoCaixaWS;
    
    private final PropertyService propertyService;
    
    private static Logger logger = Logger.getLogger(SincronizadorBo.class);

    /**
     * Ids (as strings) that will be written back by updateSynchronized at the end of the pass;
     * processaEstoqueMinimo and processaFechamentoCaixa also consult it to skip entities whose id
     * is already queued.
     */
    private List<String> listaIdsSincronizado = new ArrayList<>();
    
    /**
     * Each inclusion list takes INCLUSAO records, plus ALTERACAO records when the matching
     * FuncoesUtil duplicate check returns true; each exclusion list takes EXCLUSAO records.
     */
    private List<Filial> filiaisInclusao = new ArrayList<>();
    private List<Filial> filiaisExclusao = new ArrayList<>();
    
    /**
     * Remote releases and authorizations are sent one at a time at the end of
     * processaListaSincronizacoes, not by a sincroniza step.
     */
    private List<LiberacaoRemota> listaLiberacao = new ArrayList<>();
    private List<AutorizacaoRemotaC> listaAutorizacao = new ArrayList<>();
    
    private List<Documento> documentoInclusao = new ArrayList<>();
    private List<Documento> documentoExclusao = new ArrayList<>();
    
    private List<EstoqueMinimo> listaEstoqueMinimo = new ArrayList<>();
    
    private List<Usuario> usuariosInclusao = new ArrayList<>();
    private List<Usuario> usuariosExclusao = new ArrayList<>();

    private List<SaldoCaixa> listaSaldoCaixa = new ArrayList<>();
    private List<SaldoBanco> listaSaldoBanco = new ArrayList<>();
    
    private List<TendenciaVendas> listaTendenciaVendas = new ArrayList<>();
    private List<ResultadoVenda> listaResultadoVenda = new ArrayList<>();

    /**
     * Null means the tendency configuration has not been fetched in this pass; it is fetched at
     * most once, either by sincroniza for PEDIDOC or by processaResultadoVenda, and set back to
     * null by limparDados.
     */
    private List<Tendencia> filterTendencia = null;    
    
    private List<FechamentoCaixa> fechamentoInclusao = new ArrayList<>();
    private List<FechamentoCaixa> fechamentoExclusao = new ArrayList<>();
    
    private List<Cheque> chequeInclusao = new ArrayList<Cheque>();
    private List<Cheque> chequeExclusao = new ArrayList<Cheque>();
    
    /**
     * Construction already queries the database for the token, and it creates one web service
     * client per entity type; PropertyService is shared through its singleton.
     */
    public SincronizadorBo(){
    	 this.dao = new SincronizacaBossDao();
    	 this.token = this.dao.getToken();
         this.filialWS = new FilialWS();
         this.documentoWS = new DocumentoWS();
         this.chequeWS = new ChequeWS();
         this.estoqueMinimoWS = new EstoqueMinimoWS();
         this.liberacaoRemotaWS = new LiberacaoRemotaWS();
         this.usuarioWS = new UsuarioWS();
         this.saldoCaixaWS = new SaldoCaixaWS();
         this.saldoBancoWS = new SaldoBancoWS();
         this.tendenciaVendasWS = new TendenciaVendasWS();
         this.resultadoVendaWS = new ResultadoVendaWS();
         this.fechamentoCaixaWS = new FechamentoCaixaWS();
         this.propertyService = PropertyService.instance();
    }
    
    /**
     * Reassigns each list instead of clearing it, so every pass starts empty even if the previous
     * pass stopped on an exception halfway through.
     */
    private void limparDados() {
    	this.token = this.getToken();
        this.listaIdsSincronizado = new ArrayList<>();
        this.listaIdsSincronizado = new ArrayList<>();
        this.chequeInclusao = new ArrayList<>();
        this.chequeExclusao = new ArrayList<>();
        this.filiaisInclusao = new ArrayList<>();
        this.filiaisExclusao = new ArrayList<>();
        this.listaLiberacao = new ArrayList<>();
        this.listaAutorizacao = new ArrayList<>();
        this.documentoInclusao = new ArrayList<>();
        this.documentoExclusao = new ArrayList<>();
        this.listaEstoqueMinimo = new ArrayList<>();
        this.usuariosInclusao = new ArrayList<>();
        this.usuariosExclusao = new ArrayList<>();
        this.listaSaldoCaixa = new ArrayList<>();
        this.listaSaldoBanco = new ArrayList<>();
        this.listaTendenciaVendas = new ArrayList<>();
        this.listaResultadoVenda = new ArrayList<>();
        this.filterTendencia = null;
        this.fechamentoInclusao = new ArrayList<>();
        this.fechamentoExclusao = new ArrayList<>();
    }
 
    /**
     * Passing null means the PEDIDOC-only tendency step at the start is skipped;
     * processaResultadoVenda can still load tendencies later in the pass.
     */
    public void sincroniza() {
    	this.sincroniza(null);
    }

	/**
	 * The entidade argument only decides whether tendencies are loaded up front and what the log
	 * messages say; every pending record is processed regardless of it.
	 */
	public void sincroniza(Entidade entidade) {
		synchronized (MUTEX_SINCRONIZACAO) {
			try {
				logger.info("Iniciando a sincronização de " + entidade);
				// Restores the database connection before the first DAO call of the pass.
				ConnectionFactory.getInstance().recuperaConexaoSeNecessario();
				// Runs before the license check, so even a pass that is refused starts from fresh
				// lists and a freshly read token.
				this.limparDados();

				logger.debug("Entrando no Método: Sincroniza()");

				// Without a release, ConfiguracaoException propagates to the caller and nothing is
				// sent; the finally block still resets the sincronizando flag.
				if (!dao.existeLiberacaoResulthBoss())
					throw new ConfiguracaoException("No aplicativo, escaneie o QRCode ou use a senha temporária!");

				logger.info("===================>INICIANDO SINCRONIZAÇÃO<===================");
				// Cleared in the finally block, so an exception thrown by any step below never
				// leaves the connection marked as synchronizing.
				ConnectionFactory.getInstance().setSincronizando(true);

				// A new context for each pass, so error and base-data flags never carry over from
				// an earlier pass.
				final ContextoSincronizacao ctx = new ContextoSincronizacao();
				// Runs before the records are listed, so the listing already reflects it.
				dao.desmarcaExclusoesDeRecriados();

				List<SincronizacaoBoss> lista = this.listaRegistrosSincronizar();

				logger.debug("Verificando token de segurança");
				// Only the call itself matters here; its returned value is discarded.
				ConnectionFactory.getInstance().getTokenAuth();
				// This persisted flag controls whether base data is built and whether COMPPROD
				// records are processed in this pass.
				ctx.sincronizouDadosBase = this.propertyService.sincro().isSincronizouDadosBase();

				// Base data is built only until the persisted flag is set. An exception is logged
				// and swallowed and leaves subiuDadosBase unset, so the next run builds the base
				// data again. A failed filial, usuario or fechamento inclusion clears it too.
				if (!ctx.sincronizouDadosBase) {
					try {
						this.processaDadosBase();
						ctx.subiuDadosBase = true;
					} catch (Exception e) {
						logger.error("Erro ao gerar dados base.", e);
					}
				}
				// Loading tendencies here sets ctx.processouTendencia, so processaResultadoVenda
				// later does not add the same tendencies a second time.
				if (Entidade.PEDIDOC.equals(entidade)) {

					if (this.filterTendencia == null) {
						this.filterTendencia = this.tendenciaVendasWS.allTendenciaConfiguracao(this.token);
					}
					
					// A null or empty configuration list means no tendency is generated in this
					// step.
					if ((this.filterTendencia != null) && (this.filterTendencia.size() > 0)) {
						this.processaTendenciaVendas();
						ctx.processouTendencia = true;
					}
				}

				// Fills every inclusion and exclusion list from the pending records; this must
				// happen before the sends below, which only read those lists.
				this.processaListaSincronizacoes(ctx, lista);

				// Each entity's inclusions are sent before its exclusions. Every send resets its
				// list afterwards whatever the outcome; a failed batch simply adds no ids, so its
				// records are not marked synchronized by this pass.
				this.sincronizaFilialInclusao(ctx);
				this.sincronizaFilialExclusao(ctx);
				this.sincronizaUsuarioInclusao(ctx);
				this.sincronizaUsuarioExclusao(ctx);				
				this.sincronizaDocumentoInclusao(ctx);
				this.sincronizaDocumentoExclusao(ctx);
				this.sincronizaChequeInclusao(ctx);
				this.sincronizaChequeExclusao(ctx);
				this.sincronizaEstoqueMinimo(ctx);
				this.sincronizaSaldoCaixa(ctx);
				this.sincronizaSaldoBanco(ctx);
				this.sincronizaTendenciaVendas(ctx);
				this.sincronizaResultadosVenda(ctx);
				this.sincronizaFechamentoInclusao(ctx);
				this.sincronizaFechamentoExclusao(ctx);
				// Must come last, because it consumes the ids gathered by every send above.
				this.verificaResultadosSincronizacao(ctx);

			} finally {
				ConnectionFactory.getInstance().setSincronizando(false);

				logger.debug("Saindo do Método: Sincroniza()");
				logger.info("Finalizada a sincronização de " + entidade);
			}
		}
    
    }
	

	/**
	 * The StopWatch only feeds the debug log. The size call expects dao.all to return a list,
	 * never null.
	 */
	private List<SincronizacaoBoss> listaRegistrosSincronizar() {
		logger.debug("Listando registros a sincronizar.");
		StopWatch sw = new StopWatch("Listagem de registro a sincronizar");

		sw.start();
		List<SincronizacaoBoss> lista = this.dao.all();
		sw.stop();
		logger.debug(lista.size() + " registro(s) a sincronizar. Tempo consumido para listagem: " + sw.getTotalTimeMillis());
		return lista;
	}
    
	/**
	 * Exceptions from the DAO propagate to the caller unchanged.
	 */
	public void resetaSincronizacao() throws Exception {
		this.dao.resetSincronizacao();
	}
	
	/**
	 * When the list is empty, the method returns before the grouped steps. The saldo lists filled
	 * by processaDadosBase are then sent unchanged, and no pending Pagar/Receber documents are
	 * listed.
	 */
	private void processaListaSincronizacoes(final ContextoSincronizacao ctx, List<SincronizacaoBoss> lista) {

		if (FuncoesUtil.empty(lista)) {
			return;
		}

		logger.info("Processando as sincronizações individuais.");
		for (SincronizacaoBoss sincronizacaoBoss : FuncoesUtil.listNotNull(lista)) {
			
			// Records with no entidade are ignored and are not queued for marking here.
			if (sincronizacaoBoss.getEntidade() != null) {
				switch (sincronizacaoBoss.getEntidade()) {
				case LIBERAPEDIDO:
					this.processaLiberacao(sincronizacaoBoss);
					break;

				case AUTORIZACAOREMOTAC:
					this.processaAutorizacao(sincronizacaoBoss);
					break;

				case FILIAIS:
					this.processaFilial(sincronizacaoBoss);
					break;
					
				case DOCUREC:
				case DOCUPAG:
					this.processaDocumento(sincronizacaoBoss);
					break;
					
				// Stock-minimum records are skipped until base data was synchronized in an earlier
				// pass; the current pass's subiuDadosBase does not count.
				case COMPPROD:
					if (ctx.sincronizouDadosBase) {
						this.processaEstoqueMinimo(sincronizacaoBoss);
					}
					break;
					
				case CADUSUA:
					this.processaUsuario(sincronizacaoBoss);
					break;
					
				case FECHAMENTOCXAECFC:
				case FECHACXAC:
					this.processaFechamentoCaixa(sincronizacaoBoss);
					break;

				case PRETERC:
				case PREDATA:
					this.processaCheque(sincronizacaoBoss);
					break;

                // SALDOST, MOVIBAN and PEDIDOC records fall through here and are handled as a
                // group after the loop; any other entity is ignored.
                default:
                    break;
				}
			}
		}
		
		logger.info("Processando as sincronizações agrupadas.");
		// These grouped steps receive the whole record list, not single records.
		this.processaSaldoCaixa(lista);
		this.processaSaldoBanco(lista);
		this.processaResultadoVenda(ctx, lista);
		
		logger.info("Listando Pagar/Receber pendentes de sincronização");
		// processaDocumento returns early for INCLUSAO and ALTERACAO, so the document inclusions
		// come only from this DAO query.
		this.documentoInclusao.clear();
		this.documentoInclusao.addAll(new DocumentoPagarDao().listaPagarReceberPendentesSincronizacao(this.token));
		
		logger.info("Listando liberações remotas.");
		if (!FuncoesUtil.empty(lista)) {
			for (LiberacaoRemota liberacao : FuncoesUtil.listNotNull(this.listaLiberacao)) {
				if ((liberacao != null) && (liberacao.getId() != null)) {
					// A null justification becomes an empty string and a null status becomes
					// AGUARDANDO_RESPOSTA before the DTO is built. Each release is sent with its
					// own call, and its id is queued right after that call.
					liberacao.setJustificativaSolicitacao(StringUtils.defaultString(liberacao.getJustificativaSolicitacao()));
					liberacao.setStatus((StatusLiberacao)ObjectUtils.defaultIfNull(liberacao.getStatus(), StatusLiberacao.AGUARDANDO_RESPOSTA));
					this.liberacaoRemotaWS.gravarRegister(LiberacaoRemotaDto.from(liberacao));
					this.listaIdsSincronizado.add(liberacao.getId().toString());
				}
			}
		}
		
		logger.info("Listando autorizações remotas.");
		if (!FuncoesUtil.empty(lista) && !FuncoesUtil.empty(this.listaAutorizacao)) {
			// Created only when at least one authorization was collected.
			AutorizacaoRemotaService autorizacaoRemotaService = new AutorizacaoRemotaService();
			for (AutorizacaoRemotaC autorizacao : FuncoesUtil.listNotNull(this.listaAutorizacao)) {
				if ((autorizacao != null) && (autorizacao.getId() != null)) {
					// The status is stored as an Integer, so the default is the ordinal of
					// AGUARDANDO_RESPOSTA rather than the enum constant.
					autorizacao.setStatus((Integer)ObjectUtils.defaultIfNull(autorizacao.getStatus(), StatusAutorizacao.AGUARDANDO_RESPOSTA.ordinal()));
					this.liberacaoRemotaWS.gravarRegister(autorizacaoRemotaService.montaDto(autorizacao));
					this.listaIdsSincronizado.add(autorizacao.getId().toString());
				}
			}
		}
		
		logger.info("Finalizada a listagem das sincronizações a processar.");
	}

	/**
	 * Sends all filiais in one call. A failure also clears subiuDadosBase, so the base data is
	 * rebuilt on the next pass. Alerts appear only when the exibeAlerta property is on.
	 */
	private void sincronizaFilialInclusao(final ContextoSincronizacao ctx) {

		if (FuncoesUtil.empty(this.filiaisInclusao)) {
			return;
		}

		logger.info("Processando inclusão de " + FuncoesUtil.size(this.filiaisInclusao) + " filiais...");

		if (this.filialWS.gravarRegisterAll(this.filiaisInclusao)) {
			this.processaIdsSincronizado(this.filiaisInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.FILIAL.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			ctx.subiuDadosBase = false;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.FILIAL.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.FILIAL.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}

		this.filiaisInclusao = new ArrayList<>();
		logger.info("Terminou de processar a inclusão de filiais.");
	}

	/**
	 * Unlike the inclusion step, a failure here does not clear subiuDadosBase; only inclusion
	 * failures affect the base-data flag.
	 */
	private void sincronizaFilialExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.filiaisExclusao)) {
			return;
		}
		logger.info("Processando exclusão de " + FuncoesUtil.size(this.filiaisExclusao) + " filiais...");

		if (this.filialWS.deleteRegisterAll(this.filiaisExclusao)) {
			this.processaIdsSincronizado(this.filiaisExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.FILIAL.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.FILIAL.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.FILIAL.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		this.filiaisExclusao = new ArrayList<>();
		logger.info("Terminou de processar a exclusão de filiais.");

	}
    
	
	/**
	 * Same contract as the filial inclusion: one call for the whole list, and a failure clears
	 * subiuDadosBase.
	 */
	private void sincronizaUsuarioInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.usuariosInclusao)) {
			return;
		}

		logger.info("Processando inclusão de " + FuncoesUtil.size(this.usuariosInclusao) + " usuários...");

		if (this.usuarioWS.gravarRegisterAll(this.usuariosInclusao)) {
			this.processaIdsSincronizado(this.usuariosInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.USUARIO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			ctx.subiuDadosBase = false;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.USUARIO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.USUARIO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}

		this.usuariosInclusao = new ArrayList<>();
		logger.info("Terminou de processar a inclusão de usuários.");
	}

	private void sincronizaUsuarioExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.usuariosExclusao)) {
			return;
		}
		logger.info("Processando exclusão de " + FuncoesUtil.size(this.usuariosExclusao) + " usuários...");

		if (this.usuarioWS.deleteRegisterAll(this.usuariosExclusao)) {
			this.processaIdsSincronizado(this.usuariosExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.USUARIO.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.USUARIO.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.USUARIO.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL));
			}
		}
		this.usuariosExclusao = new ArrayList<>();
		logger.info("Terminou de processar a exclusão de usuários.");

	}


	/**
	 * DocumentoWS pages the request itself and receives listaIdsSincronizado directly, so this
	 * method does not call processaIdsSincronizado on success.
	 */
	private void sincronizaDocumentoInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.documentoInclusao)) {
			return;
		}

		logger.info("Processando inclusão de " + FuncoesUtil.size(this.documentoInclusao) + " documentos...");

		if (this.documentoWS.gravarRegisterAllPaginado(this.documentoInclusao, this.listaIdsSincronizado)) {
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.DOCUMENTO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.DOCUMENTO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.DOCUMENTO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}

		this.documentoInclusao = new ArrayList<>();
		logger.info("Terminou de processar a inclusão de documentos.");
	}

	private void sincronizaDocumentoExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.documentoExclusao)) {
			return;
		}
		logger.info("Processando exclusão de " + FuncoesUtil.size(this.documentoExclusao) + " documentos...");

		if (this.documentoWS.deleteRegisterAll(this.documentoExclusao)) {
			this.processaIdsSincronizado(this.documentoExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.DOCUMENTO.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.DOCUMENTO.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.DOCUMENTO.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		this.documentoExclusao = new ArrayList<>();
		logger.info("Terminou de processar a exclusão de documentos.");
	}

	
	/**
	 * Cheques are part of the base data, but a failure here sets only ctx.error and leaves
	 * subiuDadosBase as it was.
	 */
	private void sincronizaChequeInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.chequeInclusao)) {
			return;
		}

		logger.info("Processando inclusão de " + FuncoesUtil.size(this.chequeInclusao) + " cheques...");

		if (this.chequeWS.gravarRegisterAll(this.chequeInclusao)) {
			this.processaIdsSincronizado(this.chequeInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.CHEQUE.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.CHEQUE.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.CHEQUE.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}

		this.chequeInclusao = new ArrayList<>();
		logger.info("Terminou de processar a inclusão de cheques.");
	}

	private void sincronizaChequeExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.chequeExclusao)) {
			return;
		}
		logger.info("Processando exclusão de " + FuncoesUtil.size(this.chequeExclusao) + " cheques...");

		if (this.chequeWS.deleteRegisterAll(this.chequeExclusao)) {
			this.processaIdsSincronizado(this.chequeExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.CHEQUE.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.CHEQUE.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.CHEQUE.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		this.chequeExclusao = new ArrayList<>();
		logger.info("Terminou de processar a exclusão de cheques.");
	}

	/**
	 * Sends a notification for each stock-minimum entity in one call; on success, their ids are
	 * queued like any other send.
	 */
	private void sincronizaEstoqueMinimo(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.listaEstoqueMinimo)) {
			return;
		}

		logger.info("Processando " + FuncoesUtil.size(this.listaEstoqueMinimo) + " estoques mínimos...");

		if (this.estoqueMinimoWS.emiteNotificacaoAll(this.listaEstoqueMinimo)) {
			this.processaIdsSincronizado(this.listaEstoqueMinimo);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.ESTOQUEMINIMO.getUrl(this.getWebServiceServer(), WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.ESTOQUEMINIMO.getUrl(this.getWebServiceServer(), WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.ESTOQUEMINIMO.getUrl(this.getWebServiceServer(), WebServiceAction.ESTOQUE_MINIMO_NOTIFICACAO));
			}
		}

		this.listaEstoqueMinimo = new ArrayList<>();
		logger.info("Terminou de processar estoques mínimos.");
	}
	
	/**
	 * Balances go out in pages of 100, and each page succeeds or fails on its own. For example,
	 * with 250 balances the pages hold 100, 100 and 50; if the second page fails, the ids of the
	 * other 150 are still queued and ctx.error is set.
	 */
	private void sincronizaSaldoCaixa(final ContextoSincronizacao ctx) {

		if (FuncoesUtil.empty(this.listaSaldoCaixa)) {
			return;
		}

		logger.info("Processando " + FuncoesUtil.size(this.listaSaldoCaixa) + " saldos de caixa...");

		// Built once and reused in the log and alert messages for every page.
		final String urlSaldoCaixa = WebServiceLink.SALDOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL);

		for (List<SaldoCaixa> itensPagina : Iterables.partition(this.listaSaldoCaixa, 100)) {
			if (this.saldoCaixaWS.gravarRegisterAll(itensPagina)) {
				this.processaIdsSincronizado(itensPagina);
				logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + urlSaldoCaixa + " <=====");
			} else {
				ctx.error = true;
				logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + urlSaldoCaixa + " <=====");

				if (this.isExibeAlerta()) {
					this.exibeErro("Falha na sincronização com webservice: " + urlSaldoCaixa);
				}
			}
		}
		logger.debug("=====>FINALIZADA SINCRONIZAÇÃO COM WEBSERVICE: " + urlSaldoCaixa + " <=====");

		this.listaSaldoCaixa = new ArrayList<>();
		logger.info("Terminou de processar saldos de caixa.");
	}

	/**
	 * Unlike the cash balances, all bank balances are sent in a single call.
	 */
	private void sincronizaSaldoBanco(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.listaSaldoBanco)) {
			return;
		}

		logger.info("Processando " + FuncoesUtil.size(this.listaSaldoBanco) + " saldos bancários...");

		if (this.saldoBancoWS.gravarRegisterAll(this.listaSaldoBanco)) {
			this.processaIdsSincronizado(this.listaSaldoBanco);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.SALDOBANCO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.SALDOBANCO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.SALDOBANCO.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}

		this.listaSaldoBanco = new ArrayList<>();
		logger.info("Terminou de processar saldos bancários.");
	}

	/**
	 * Holds whatever processaTendenciaVendas collected; it is empty unless a tendency
	 * configuration was found.
	 */
	private void sincronizaTendenciaVendas(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.listaTendenciaVendas)) {
			return;
		}

		logger.info("Processando " + FuncoesUtil.size(this.listaTendenciaVendas) + " tendências de venda...");

		if (this.tendenciaVendasWS.gravarRegisterAll(this.listaTendenciaVendas)) {
			this.processaIdsSincronizado(this.listaTendenciaVendas);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.TENDENCIA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.TENDENCIA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.TENDENCIA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}

		this.listaTendenciaVendas = new ArrayList<>();
		logger.info("Terminou de processar tendências de venda.");
	}

	/**
	 * The count is logged before the empty check, so it can report zero. A list rejected by
	 * validaResultadoVenda is dropped without a send, and ctx.error is not set.
	 */
	private void sincronizaResultadosVenda(final ContextoSincronizacao ctx) {
		logger.info("Processando " + FuncoesUtil.size(this.listaResultadoVenda) + " resultados de venda...");

		if (FuncoesUtil.empty(this.listaResultadoVenda) || !FuncoesUtil.validaResultadoVenda(this.listaResultadoVenda)) {
			this.listaResultadoVenda.clear();
		} else {

			if (this.resultadoVendaWS.gravarRegisterAll(this.listaResultadoVenda)) {
				this.processaIdsSincronizado(this.listaResultadoVenda);
				logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.RESULTADOVENDA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
			} else {
				ctx.error = true;
				logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.RESULTADOVENDA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

				if (this.isExibeAlerta()) {
					this.exibeErro("Falha na sincronização com webservice no link: " + WebServiceLink.RESULTADOVENDA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
				}
			}
		}

		this.listaResultadoVenda = new ArrayList<>();
		logger.info("Terminou de processar resultados de venda.");
	}

	/**
	 * A failure clears subiuDadosBase, like the filial and usuario inclusions, so the base data is
	 * rebuilt on the next pass.
	 */
	private void sincronizaFechamentoInclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.fechamentoInclusao)) {
			return;
		}

		logger.info("Processando inclusão de " + FuncoesUtil.size(this.fechamentoInclusao) + " fechamentos de caixa...");

		if (this.fechamentoCaixaWS.gravarRegisterAll(this.fechamentoInclusao)) {
			this.processaIdsSincronizado(this.fechamentoInclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.FECHAMENTOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			ctx.subiuDadosBase = false;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.FECHAMENTOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.FECHAMENTOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.POST_REGISTER_ALL));
			}
		}
		this.fechamentoInclusao = new ArrayList<>();
		logger.info("Terminou de processar inclusões de fechamentos de caixa.");
	}

	/**
	 * Exclusion failures set only ctx.error.
	 */
	private void sincronizaFechamentoExclusao(final ContextoSincronizacao ctx) {
		if (FuncoesUtil.empty(this.fechamentoExclusao)) {
			return;
		}
		logger.info("Processando exclusão de " + FuncoesUtil.size(this.fechamentoExclusao) + " fechamentos de caixa...");

		if (this.fechamentoCaixaWS.deleteRegisterAll(this.fechamentoExclusao)) {
			this.processaIdsSincronizado(this.fechamentoExclusao);
			logger.debug("=====>SINCRONIZADO COM WEBSERVICE: " + WebServiceLink.FECHAMENTOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");
		} else {
			ctx.error = true;
			logger.error("=====>FALHA NA SINCRONIZAÇÃO COM WEBSERVICE: " + WebServiceLink.FECHAMENTOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL) + " <=====");

			if (this.isExibeAlerta()) {
				this.exibeErro("Falha na sincronização com webservice: " + WebServiceLink.FECHAMENTOCAIXA.getUrl(this.getWebServiceServer(), WebServiceAction.DELETE_REGISTER_ALL));
			}
		}

		this.fechamentoExclusao = new ArrayList<>();
		logger.info("Terminou de processar exclusões de fechamentos de caixa.");
	}
    
 
    /**
     * Writes the queued ids back in one DAO call and then decides whether to persist the base-data
     * flag; this is the only place the flag is set.
     */
    private void verificaResultadosSincronizacao(final ContextoSincronizacao ctx) {
    	// Retornos dos Webservices Server!

    	logger.info("Verificando os resultados de " + FuncoesUtil.size(this.listaIdsSincronizado) + " ids sincronizados...");
    	// With no ids queued, nothing is updated and no message is shown, even if ctx.error is
    	// set.
    	if (this.listaIdsSincronizado.size() > 0) {
    		// Faz a chamada no banco para Update das Entidades
    		if (new SincronizacaBossDao().updateSynchronized(this.listaIdsSincronizado)) {
    			// Exibe mensagem ao usuário se algum processo falhou.
    			if (!ctx.error) {
    				logger.debug("===================>SINCRONIZAÇÃO REALIZADA COM SUCESSO.<===================");
    			} else {
    				logger.debug("===================>SINCRONIZAÇÃO REALIZADA COM ALGUNS ERROS.<===================");
    				if (this.isExibeAlerta()) {
    					this.exibeMensagem("Sincronização realizada com alguns erros. Favor verificar o arquivo de log.", Severidade.ALERTA);
    				}
    			}
    		} else {
    			// When the write-back fails, the alert appears only if a send also failed; a
    			// write-back failure alone is only logged.
    			logger.error("===================>FALHA EM CONSOLIDAR OS DADOS SINCRONIZADO.<===================");
    			if (ctx.error && this.isExibeAlerta()) {
    				this.exibeMensagem("Sincronização realizada com alguns erros. Favor verificar o arquivo de log.", Severidade.ALERTA);
    			}
    		}
    		this.listaIdsSincronizado = new ArrayList<>();
    	}

    	// Persists the flag whenever base data was built in this pass and no filial, usuario or
    	// fechamento inclusion failed. Other send errors and the outcome of the write-back do not
    	// block it.
    	if (!ctx.sincronizouDadosBase && ctx.subiuDadosBase) {
    		PropertyService.instance().sincro().setSincronizouDadosBase(true);
    	}

    	logger.info("Terminou de processar os ids sincronizados.");
    }
    
    /**
     * Adiciona os ids dos itens sincronizados à lista global de ids sincronizados.
     *
     * @param listaSincronizada
     */
    public void processaIdsSincronizado(List<? extends AbstractEntityGestor> listaSincronizada) {
        // Items with an empty id are skipped and stay pending.
        for (AbstractEntityGestor item : FuncoesUtil.listNotNull(listaSincronizada)) {
            // FuncoesUtil.empty decides what counts as an empty id; the id is stored as its
            // toString value.
            if (!FuncoesUtil.empty(item.getId())) {
            	this.listaIdsSincronizado.add(item.getId().toString());
            }
        }
    }
    
	 /**
	  * Fills the base lists: filiais and usuarios replace their lists, while cheques, fechamentos,
	  * saldos and resultados are appended. Any exception propagates to sincroniza, which logs it
	  * and leaves subiuDadosBase false.
	  */
	 public void processaDadosBase() throws Exception {   	
    	// Falls back to the DAO when the token is null or empty, because this public method may
    	// run before limparDados has set it.
    	if ((this.token == null) || this.token.isEmpty()) {
    		this.token = this.dao.getToken();
    	}
    	
        logger.debug("Entrando no Método: processaDadosBase(List<Filial> filialInclusao, List<Usuario> usuarioInclusao, List<SaldoCaixa> listaCaixa, List<SaldoBanco> listaBanco)");
        
        FilialDao filialDao = new FilialDao();
        // Every filial in the local table is sent, keyed in the ERP by its own codigoFilial and
        // marked active, with both versions set to now.
        this.filiaisInclusao = filialDao.all();
        

            for (Filial filial : FuncoesUtil.listNotNull(this.filiaisInclusao)) {
            	filial.setToken(this.token);
                filial.setChaveERP(filial.getCodigoFilial());
                filial.setVersion(new Date());
                filial.setVersionERP(new Date());
                filial.setAtivo(true);
            }
        
            /* Saldos de caixa e banco */
            SaldoCaixaDao caixaDao = new SaldoCaixaDao();
            SaldoBancoDao bancoDao = new SaldoBancoDao();
            FechamentoCaixaDao fechamentoDao = new FechamentoCaixaDao();

			for (Filial filial : FuncoesUtil.listNotNull(this.filiaisInclusao)) {
				// validaResultadoVenda gets both the accumulated list and the new results and
				// decides whether this filial's results are appended.
				List<ResultadoVenda> listaResultados = Sincronizador.montaListaResultadoVenda(filial.getCodigoFilial(), this.token);
				if ((listaResultados != null) && FuncoesUtil.validaResultadoVenda(this.listaResultadoVenda, listaResultados)) {
					this.listaResultadoVenda.addAll(listaResultados);
					logger.debug("Resultados adicionados a lista.");
				} else {
					logger.debug("Resultados não adicionados a lista.");
				}
								
				// The filial's latest fechamento is added only when it has payment forms; a
				// fechamento with null formaPagamentos is skipped.
				FechamentoCaixa f =  fechamentoDao.last(filial.getCodigoFilial());
				if (f != null) {
					if (f.getFormaPagamentos() != null){
						f.setToken(this.token);
			            f.setChaveFilialERP(filial.getCodigoFilial());
			            f.setVersion(new Date());
			            f.setVersionERP(new Date());

			            this.fechamentoInclusao.add(f);
					}
				}
				
				// Inclusão do fechamento do dia anterior
				Date ontem = new Date();
			    // Subtracts one from the day of the month of the current date and strips the time,
			    // so the lookup matches a fechamento stored for that calendar day.
			    ontem = DateUtil.setDia(ontem, DateUtil.getDia(ontem)-1);
			    ontem = DateUtil.somenteData(ontem);
			    // Both the latest fechamento and yesterday's fechamento can be added for the same
			    // filial; each needs non-null payment forms.
			    FechamentoCaixa fontem = fechamentoDao.find(new FechamentoCaixa(filial.getCodigoFilial(), ontem));
			    if (fontem != null) {
					if (fontem.getFormaPagamentos() != null){
						fontem.setToken(this.token);
						fontem.setChaveFilialERP(filial.getCodigoFilial());
						fontem.setVersion(new Date());
						fontem.setVersionERP(new Date());

			            this.fechamentoInclusao.add(fontem);
					}
				}
			}

                // Saldos de bancos e de caixa
                this.listaSaldoBanco.addAll(bancoDao.listaSincronizacoesPendentes(this.token));
                // These pending balances are kept only when the record list turns out empty;
                // otherwise processaSaldoCaixa and processaSaldoBanco replace them.
                this.listaSaldoCaixa.addAll(caixaDao.listaSincronizacoesPendentes(this.token));

        UsuarioDao usuarioDao = new UsuarioDao();
        // Usuarios are keyed in the ERP by their login, and both versions are stamped with the
        // current time.
        this.usuariosInclusao = usuarioDao.all();
            for (Usuario usuario : FuncoesUtil.listNotNull(this.usuariosInclusao)) {
            	usuario.setToken(this.token);
                usuario.setChaveERP(usuario.getLogin());
                usuario.setVersion(new Date());
                usuario.setVersionERP(new Date());
            }
        List<Cheque> listaAux = new ArrayList<Cheque>();
        
        ChequeEmitidoDao emitidoDao = new ChequeEmitidoDao();
        listaAux = emitidoDao.all();
        
        for(Cheque ch : listaAux){
        	// Keeps only cheques typed EMITIDO from the emitted-cheque DAO, and below only
        	// RECEBIDO from the received-cheque DAO; every kept cheque is appended to
        	// chequeInclusao.
        	if(ch.getTipoCheque().equals(TipoCheque.EMITIDO)){
        		ch.setToken(this.token);
        		ch.setVersion(new Date());
        		ch.setVersionERP(new Date());
        		this.chequeInclusao.add(ch);
        	}
        }
        
        ChequeRecebidoDao recebidoDao = new ChequeRecebidoDao();
        listaAux = recebidoDao.all();
        
        for(Cheque ch : listaAux){
        	if(ch.getTipoCheque().equals(TipoCheque.RECEBIDO)){
        		ch.setToken(this.token);
        		ch.setVersion(new Date());
        		ch.setVersionERP(new Date());
        		this.chequeInclusao.add(ch);
        	}
        }
        
        logger.debug("Saindo do Método: processaDadosBase(List<Filial> filialInclusao, List<Usuario> usuarioInclusao, List<SaldoCaixa> listaCaixa, List<SaldoBanco> listaBanco)");
    }
    
    /**
    * Monta a liberação remota e a adiciona à lista de liberações.
    *
    * @param sincr
    */
    public void processaLiberacao(SincronizacaoBoss sincr) {
        // Builds a release through Sincronizador with the current token and queues it only when
        // FuncoesUtil.empty says the result is not empty; it is sent later in
        // processaListaSincronizacoes.
        logger.debug("Entrando no Método: processaLiberacao(SincronizacaoBoss sincr, List<LiberacaoRemotaDto> listaLiberacao)");
        if (!FuncoesUtil.empty(sincr)) {
            LiberacaoRemota liberacao = Sincronizador.montaLiberacaoRemota(sincr, this.token);

            if (!FuncoesUtil.empty(liberacao)) {
                this.listaLiberacao.add(liberacao);
            }
        }
        logger.debug("Saindo do Método: processaLiberacao(SincronizacaoBoss sincr, List<LiberacaoRemotaDto> listaLiberacao)");
    }
    
    /**
    * Monta a autorização remota e a adiciona à lista de autorizações.
    *
    * @param sincr
    */
    public void processaAutorizacao(SincronizacaoBoss sincr) {
        logger.debug("Entrando no Método: processaAutorizacao(sincr)");
        // Same pattern as processaLiberacao; authorizations are sent together with the releases
        // after the record loop.
        if (!FuncoesUtil.empty(sincr)) {
            AutorizacaoRemotaC autorizacao = Sincronizador.montaAutorizacaoRemota(sincr, this.token);

            if (!FuncoesUtil.empty(autorizacao)) {
                this.listaAutorizacao.add(autorizacao);
            }
        }
        logger.debug("Saindo do Método: processaAutorizacao(sincr)");
    }
    
    /**
     * Monta a filial e a adiciona à lista de inclusão ou de exclusão conforme o tipo da operação.
     *
     * @param sincronizacao
     */
    public void processaFilial(SincronizacaoBoss sincronizacao) {
        logger.debug("Entrando no Método: processaFilial(SincronizacaoBoss sincronizacao, List<Filial> listaInclusao, List<Filial> listaExclusao)");
        // INCLUSAO always adds the filial, and ALTERACAO adds it only when verificaFilialDuplicado
        // returns true for its chaveERP. EXCLUSAO goes to the exclusion list; any other or empty
        // tipo is ignored.
        if (!FuncoesUtil.empty(sincronizacao)) {
            Filial entity = Sincronizador.montaFilial(sincronizacao, this.token);
            
            if (!FuncoesUtil.empty(sincronizacao.getTipo())) {
                if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || ( 
                		(TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) && 
                		(FuncoesUtil.verificaFilialDuplicado(this.filiaisInclusao, entity.getChaveERP())))) {
                	this.filiaisInclusao.add(entity);
                } else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
                	this.filiaisExclusao.add(entity);
                }
            }
        }
        logger.debug("Saindo do Método: processaFilial(SincronizacaoBoss sincronizacao, List<Filial> listaInclusao, List<Filial> listaExclusao)");
    }
    
    /**
     * Monta o documento a pagar ou a receber; inclusões e alterações são ignoradas.
     *
     * @param sincronizacao
     */
    public void processaDocumento(SincronizacaoBoss sincronizacao) {
        // Only EXCLUSAO records get past this check and are built; INCLUSAO and ALTERACAO
        // documents come from the Pagar/Receber query in processaListaSincronizacoes.
        if (!FuncoesUtil.empty(sincronizacao)) {
        	if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) ||
        		TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) {
        		return;
        	}

        	Documento entity;
        	
        	// DOCUREC builds a receivable, and every other entity routed here, DOCUPAG, builds a
        	// payable.
        	if (Entidade.DOCUREC.equals(sincronizacao.getEntidade())) {
        		entity = Sincronizador.montaDocumentoReceber(sincronizacao, this.token);
        	} else {
        		entity = Sincronizador.montaDocumentoPagar(sincronizacao, this.token);
        	}
            
            if ((entity != null) && !FuncoesUtil.empty(sincronizacao.getTipo())) {
                if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || ( 
                	(TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) && 
                	(FuncoesUtil.verificaDocumentoDuplicado(this.documentoInclusao, entity.getChaveERP())))) {
                    this.documentoInclusao.add(entity);
                } else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
                    this.documentoExclusao.add((entity));
                }
            }
        }
    }
    
    
    /**
     * Monta o cheque recebido ou emitido e o adiciona à lista de inclusão ou de exclusão.
     *
     * @param sincronizacao
     */
    public void processaCheque(SincronizacaoBoss sincronizacao) {
        logger.debug("Entrando no Método: processaCheque(SincronizacaoBoss sincronizacao)");
        if (!FuncoesUtil.empty(sincronizacao)) {
        	Cheque entity;

        	// PRETERC builds a received cheque, and every other entity routed here, PREDATA,
        	// builds an emitted cheque; the list rules match processaFilial.
        	if (Entidade.PRETERC.equals(sincronizacao.getEntidade())) {
        		entity = Sincronizador.montaChequeRecebido(sincronizacao, this.token);
        	} else {
        		entity = Sincronizador.montaChequeEmitido(sincronizacao, this.token);
        	}

            if ((entity != null) && !FuncoesUtil.empty(sincronizacao.getTipo())) {
                if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || ( 
                	(TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) && 
                	(FuncoesUtil.verificaChequeDuplicado(this.chequeInclusao, entity.getChaveERP())))) {
                    this.chequeInclusao.add(entity);
                } else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
                    this.chequeExclusao.add(entity);
                }
            }
        }

        logger.debug("Saindo do Método: processaCheque(SincronizacaoBoss sincronizacao)");
    }

    /**
     * Processa o Estoque Minimo
     *
     * @param sincronizacao
     */
    public void processaEstoqueMinimo(SincronizacaoBoss sincronizacao) {
        logger.debug("Entrando no Método: processaEstoqueMinimo(SincronizacaoBoss sincronizacao, List<EstoqueMinimo> listaInclusao, List<EstoqueMinimo> listaExclusao)");
        if (!FuncoesUtil.empty(sincronizacao)) {
        	EstoqueMinimo entity = Sincronizador.montaEstoqueMinimo(sincronizacao, this.token);

            // Only INCLUSAO and ALTERACAO with a built entity and a non-null id qualify;
            // exclusions of stock minimums are ignored.
            if (!FuncoesUtil.empty(sincronizacao.getTipo()) && (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) && (entity != null) && (entity.getId() != null)) {
                // Skips an entity whose id is already queued for marking, so the same id does not
                // produce a second notification.
                if (!this.listaIdsSincronizado.contains(entity.getId().toString())) {
                	this.listaEstoqueMinimo.add(entity);
                }
            }
        }
        logger.debug("Saindo do Método: processaEstoqueMinimo(SincronizacaoBoss sincronizacao, List<EstoqueMinimo> listaInclusao, List<EstoqueMinimo> listaExclusao)");
    }

    
    /**
     * Processa o Usuário
     *
     * @param sincronizacao
     */
    public void processaUsuario(SincronizacaoBoss sincronizacao) {
        logger.debug("Entrando no Método: processaUsuario(SincronizacaoBoss sincronizacao, List<Usuario> listaInclusao, List<Usuario> listaExclusao)");
        if (!FuncoesUtil.empty(sincronizacao)) {
            // Same rules as processaFilial, with verificaUsuarioDuplicado deciding whether an
            // ALTERACAO is added.
            Usuario entity = Sincronizador.montaUsuario(sincronizacao, this.token);

            if ((entity != null) && !FuncoesUtil.empty(sincronizacao.getTipo())) {
                if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || ( 
                	(TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) && 
                	(FuncoesUtil.verificaUsuarioDuplicado(this.usuariosInclusao, entity.getChaveERP())))) {
                    this.usuariosInclusao.add((entity));
                } else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
                    this.usuariosExclusao.add((entity));
                }
            }
        }
        logger.debug("Saindo do Método: processaUsuario(SincronizacaoBoss sincronizacao, List<Usuario> listaInclusao, List<Usuario> listaExclusao)");
    }

    /**
     * Processa o saldo do caixa
     *
     * @param lista
     */
    private void processaSaldoCaixa(List<SincronizacaoBoss> lista) {
        logger.debug("Entrando em processaSaldoCaixa(lista)");
        
        // Replaces what the base data read from the same query, so no balance is sent twice.
        this.listaSaldoCaixa.clear();
        // Balances are built from the SALDOST records. Those records are queued as synchronized
        // right away, so updateSynchronized marks them even if sending a page later fails.
        this.listaSaldoCaixa.addAll(Sincronizador.montaListaSaldoCaixa(lista, this.token));
        this.marcatodosComoSincronizados(lista, Entidade.SALDOST);
        logger.debug("Saindo de processaSaldoCaixa(lista)");
    }

    /**
     * Processa o saldo bancário
     *
     * @param lista
     */
    public void processaSaldoBanco(List<SincronizacaoBoss> lista) {
        logger.debug("Entrando no Método: processaSaldoBanco()");
        
        // Replaces what the base data read from the same query, so no balance is sent twice.
        this.listaSaldoBanco.clear();
        // Bank balances come from the pending query, not from the record list; the list is used
        // only to mark its MOVIBAN records as synchronized.
        this.listaSaldoBanco.addAll(new SaldoBancoDao().listaSincronizacoesPendentes(this.token));
        this.marcatodosComoSincronizados(lista, Entidade.MOVIBAN);
        logger.debug("Sando do Método: processaSaldoBanco()");
    }

    
    /**
     * Marca os registros da entidade informada como sincronizados
     *
     * @param lista - registros a verificar
     * @param entidade - entidade informada para validação
     */
    private void marcatodosComoSincronizados(List<SincronizacaoBoss> lista, Entidade entidade) {
        // Compares enum constants by reference and expects every matching record to have a
        // non-null id.
        for (SincronizacaoBoss sincro : FuncoesUtil.listNotNull(lista)) {
            if (sincro.getEntidade() == entidade) {
            	this.listaIdsSincronizado.add(sincro.getId().toString());
            }
        }
    }
    
    /**
     * Processa as tendências de venda
     */
    public void processaTendenciaVendas() {
        logger.debug("Entrando no Método: processaTendenciaVendas(SincronizacaoBoss sincronizacao)");
        // Appends rather than replaces, so callers guard with ctx.processouTendencia to avoid
        // adding the same tendencies twice in a pass.
        this.listaTendenciaVendas.addAll(Sincronizador.montaListaTendenciaVendas(this.filterTendencia, this.token));
        logger.debug("Saindo do Método: processaTendenciaVendas(SincronizacaoBoss sincronizacao)");
    }
    
    /**
     * Processa os resultados de vendas
     *
     * @param ctx
     * @param lista
     */
    public void processaResultadoVenda(ContextoSincronizacao ctx, List<SincronizacaoBoss> lista) {
        logger.debug("Entrando no Método: processaResultadoVenda(SincronizacaoBoss sincronizacao)");
        
        // Keyed by chave1, so a later PEDIDOC record for the same key replaces an earlier one. For
        // example, three PEDIDOC records with keys A, A and B leave two entries, the second A
        // record and B.
        Map<String, SincronizacaoBoss> sincPorFilial = new HashMap<>();
        for (SincronizacaoBoss sinc : lista) {
        	if (sinc.getEntidade() == Entidade.PEDIDOC) {
        		sincPorFilial.put(sinc.getChave1(), sinc);
        	}
        }
        
        // Lista as filiais
        FilialDao filialDao = new FilialDao();
        List<Filial> filiais = filialDao.all();
        
        // aux holds the last record seen in the inner loop, or the previous synthesized one, and
        // starts as an empty record; it is the template for filiais that have no PEDIDOC record.
        Boolean pertence = false;
        SincronizacaoBoss aux = new SincronizacaoBoss();
        
        // Verifica se todas filiais possuem sincronização de pedido
        try {
	        // Each filial without a matching key gets a synthesized record built from aux and its
	        // own code, so results are produced for every filial. The put runs after the inner
	        // loop ends, never while the map is being iterated.
	        for (Filial filial : filiais){
				pertence = false;
				for (SincronizacaoBoss sinc : sincPorFilial.values()){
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
        } catch (NullPointerException ex) {
        	logger.error("Erro ao verificar a lista de filiais", ex);
        }
        
        // Builds results from each real or synthesized record; validaResultadoVenda compares them
        // with the list accumulated so far, which may already hold base-data results.
        for(SincronizacaoBoss sinc : sincPorFilial.values()) {
        	List<ResultadoVenda> listaResultados = Sincronizador.montaListaResultadoVenda(sinc, this.token);
			if ((listaResultados != null) && FuncoesUtil.validaResultadoVenda(this.listaResultadoVenda, listaResultados)) {
				this.listaResultadoVenda.addAll(listaResultados);
				logger.debug("Resultados adicionados à lista.");
			} else {
				logger.debug("Resultados não adicionados à lista.");
			}
        }
        
		if (this.filterTendencia == null) {
			this.filterTendencia = this.tendenciaVendasWS.allTendenciaConfiguracao(this.token);
		}
		// Loads tendencies only when sincroniza has not already done so for PEDIDOC, so they are
		// added at most once per pass.
		if ((this.filterTendencia != null) && (this.filterTendencia.size() > 0) && !ctx.processouTendencia) {
			this.processaTendenciaVendas();
			ctx.processouTendencia = true;
		}
		
		// The PEDIDOC records are queued as synchronized here, before the results are sent.
		this.marcatodosComoSincronizados(lista, Entidade.PEDIDOC);
        logger.debug("Saindo do Método: processaResultadoVenda(SincronizacaoBoss sincronizacao)");
    }
    
    /**
     * Processa os fechamentos de caixa
     *
     * @param sincronizacao
     */
    public void processaFechamentoCaixa(SincronizacaoBoss sincronizacao) {
        logger.debug("Entrando no Método: processaFechamentoCaixa(SincronizacaoBoss sincronizacao)");
        if (!FuncoesUtil.empty(sincronizacao)) {
            // Inclusions and alterations go into one list. An entity is skipped when its id is
            // already queued or when verificaFechamentoDuplicado returns false; EXCLUSAO adds it
            // to the exclusion list without those checks.
            FechamentoCaixa entity = Sincronizador.montaFechamentoCaixa(sincronizacao, this.token);

            if ((entity != null) && !FuncoesUtil.empty(sincronizacao.getTipo())) {
                if (TipoOperacao.INCLUSAO.equals(sincronizacao.getTipo()) || 
                        TipoOperacao.ALTERACAO.equals(sincronizacao.getTipo())) {
                    if (!this.listaIdsSincronizado.contains(entity.getId().toString())) {
                    	if (FuncoesUtil.verificaFechamentoDuplicado(this.fechamentoInclusao, entity)) {
                    		this.fechamentoInclusao.add(entity);
                    	}
                    }
                } else if (TipoOperacao.EXCLUSAO.equals(sincronizacao.getTipo())) {
                    this.fechamentoExclusao.add(entity);
                }
            }
        }
        logger.debug("Saindo do Método: processaFechamentoCaixa(SincronizacaoBoss sincronizacao)");
    }
    
    /**
     * Queries the DAO on every call; nothing here caches the value.
     */
    public String getToken() {
    	return this.dao.getToken();
    }
    
    /**
     * Read on every failure, so a property change takes effect within the same pass.
     */
    private boolean isExibeAlerta() {
    	return this.propertyService.sincro().isExibeAlerta();
    }

    /**
     * The base URL used only to build the log and alert messages here.
     */
    private String getWebServiceServer() {
    	return this.propertyService.ws().getUrl();
    }
    
	private void exibeErro(String texto) {
		this.exibeMensagem(texto, Severidade.ERRO);

	}

	/**
	 * Any failure to post to the tray is only logged, so showing a message never aborts a
	 * synchronization pass.
	 */
	private void exibeMensagem(String texto, Severidade severidade) {
		try {
			TrayServer.instance().add(TrayMessage.mensagem(severidade, texto));
		} catch (Exception e) {
			logger.error("Erro ao exibir a mensagem " + texto, e);
		}
	}
	
	/**
	 * Per-pass flags. error records any failed send. subiuDadosBase records that base data was
	 * built and its inclusions did not fail. processouTendencia prevents a second tendency load.
	 * sincronizouDadosBase is the persisted flag as read at the start of the pass.
	 */
	private static final class ContextoSincronizacao {
		boolean error = false;
		boolean subiuDadosBase = false;
		boolean processouTendencia = false;
		boolean sincronizouDadosBase = false;
	}

    
}
