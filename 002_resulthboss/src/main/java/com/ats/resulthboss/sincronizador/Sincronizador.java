/*
 * Turns queued sync records (SincronizacaoBoss) into entities ready to send, stamping each with
 * the queue record's id, the caller's token and, for most types, the ERP key and ERP version. Each
 * list method filters the queue by Entidade and hands every matching record to a per-entity
 * builder. For an EXCLUSAO operation, a builder creates a bare entity carrying only the ERP key
 * and current dates, with no database read. Otherwise it reads the row through a DAO using the
 * record's chave fields, and if nothing is found it deletes the queue record and returns null.
 * Every method creates its own DAO per call, and no state is kept between calls.
 */
package com.ats.resulthboss.sincronizador;

import com.ats.resulthboss.dao.AutorizacaoRemotaDao;
import com.ats.resulthboss.dao.ChequeEmitidoDao;
import com.ats.resulthboss.dao.ChequeRecebidoDao;
import com.ats.resulthboss.dao.DocumentoPagarDao;
import com.ats.resulthboss.dao.DocumentoReceberDao;
import com.ats.resulthboss.dao.EstoqueMinimoDao;
import com.ats.resulthboss.dao.FechamentoCaixaDao;
import com.ats.resulthboss.dao.FilialDao;
import com.ats.resulthboss.dao.LiberacaoRemotaDao;
import com.ats.resulthboss.dao.ResultadoVendaDao;
import com.ats.resulthboss.dao.SaldoCaixaDao;
import com.ats.resulthboss.dao.SincronizacaBossDao;
import com.ats.resulthboss.dao.TendenciaVendasDao;
import com.ats.resulthboss.dao.UsuarioDao;
import com.ats.resulthboss.enumeration.Entidade;
import com.ats.resulthboss.enumeration.TipoCheque;
import com.ats.resulthboss.enumeration.TipoDocumento;
import com.ats.resulthboss.enumeration.TipoOperacao;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaC;
import com.ats.resulthboss.model.entity.Cheque;
import com.ats.resulthboss.model.entity.Documento;
import com.ats.resulthboss.model.entity.DocumentoPagar;
import com.ats.resulthboss.model.entity.DocumentoReceber;
import com.ats.resulthboss.model.entity.EstoqueMinimo;
import com.ats.resulthboss.model.entity.FechamentoCaixa;
import com.ats.resulthboss.model.entity.Filial;
import com.ats.resulthboss.model.entity.LiberacaoRemota;
import com.ats.resulthboss.model.entity.ResultadoVenda;
import com.ats.resulthboss.model.entity.SaldoCaixa;
import com.ats.resulthboss.model.entity.SincronizacaoBoss;
import com.ats.resulthboss.model.entity.Tendencia;
import com.ats.resulthboss.model.entity.TendenciaVendas;
import com.ats.resulthboss.model.entity.Usuario;
import com.ats.resulthboss.util.DateUtil;
import com.ats.resulthboss.util.FuncoesUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Sincronizador {
	/**
	 * Removes a queue record by the string form of its id; a null id throws NullPointerException
	 * at toString.
	 */
	private static void delete(Long id) {
		SincronizacaBossDao sincDao = new SincronizacaBossDao();
		sincDao.delete(id.toString());
	}

	/**
	 * Keeps queue order and adds each builder result as returned, so a record whose row was not
	 * found adds a null entry.
	 */
	public static List<Documento> montaListaReceber(List<SincronizacaoBoss> lista, String token) {
		List<Documento> resposta = new ArrayList<>();
		Iterator<SincronizacaoBoss> bossItr = lista.iterator();
		SincronizacaoBoss boss = null;
		while (bossItr.hasNext()) {
			boss = bossItr.next();
			if (Entidade.DOCUREC.equals(boss.getEntidade())) {
				resposta.add(montaDocumentoReceber(boss, token));
			}
		}
		return resposta;
	}

	/**
	 * Builds a receivable document from one queue record; it returns either a deletion stub, the
	 * stored document stamped with sync data, or null.
	 */
	public static Documento montaDocumentoReceber(SincronizacaoBoss sinc, String token) {
		Documento entity = null;
		DocumentoReceberDao docDao = new DocumentoReceberDao();
		// An exclusion record has no stored row to read, so the entity carries only chaveERP plus
		// the current time as both versions and the RECEBER type.
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			entity = new DocumentoReceber();
			entity.setChaveERP(sinc.getChaveERP());
			entity.setToken(token);
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());
			entity.setTipoDocumento(TipoDocumento.RECEBER);
			// The queue id is copied onto the entity only when present, and becomes the entity's
			// id.
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
			return entity;
		}
		// Looks the document up by the four composite keys carried in chave1 to chave4, fixed to
		// the RECEBER type.
		entity = docDao.find(
				new DocumentoReceber(sinc.getChave1(), sinc.getChave2(), sinc.getChave3(), sinc.getChave4(), TipoDocumento.RECEBER));
		if (entity != null) {
			entity.setChaveERP(sinc.getChaveERP());
			entity.setVersionERP(sinc.getVersionERP());
			entity.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
		} else {
			// The row no longer exists, so the queue record is removed and is not picked up again;
			// the method then returns null.
			delete(sinc.getId());
		}
		return entity;
	}

	/**
	 * Same filtering as the receivable list, for DOCUPAG records.
	 */
	public static List<Documento> montaListaPagar(List<SincronizacaoBoss> lista, String token) {
		List<Documento> resposta = new ArrayList<>();
		Iterator<SincronizacaoBoss> bossItr = lista.iterator();
		SincronizacaoBoss boss = null;
		while (bossItr.hasNext()) {
			boss = bossItr.next();
			if (Entidade.DOCUPAG.equals(boss.getEntidade())) {
				resposta.add(montaDocumentoPagar(boss, token));
			}
		}
		return resposta;
	}

	/**
	 * Mirrors the receivable builder with DocumentoPagar, DocumentoPagarDao and the PAGAR type.
	 */
	public static Documento montaDocumentoPagar(SincronizacaoBoss sinc, String token) {
		Documento entity = null;
		DocumentoPagarDao docDao = new DocumentoPagarDao();
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			entity = new DocumentoPagar();
			entity.setChaveERP(sinc.getChaveERP());
			entity.setToken(token);
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());
			entity.setTipoDocumento(TipoDocumento.PAGAR);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
			return entity;
		}
		entity = docDao.find(
				new DocumentoPagar(sinc.getChave1(), sinc.getChave2(), sinc.getChave3(), sinc.getChave4(), TipoDocumento.PAGAR));
		if (entity != null) {
			entity.setChaveERP(sinc.getChaveERP());
			entity.setVersionERP(sinc.getVersionERP());
			entity.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
		} else {
			delete(sinc.getId());
		}
		return entity;
	}

	/**
	 * Collects FILIAIS records in queue order, null results included.
	 */
	public static List<Filial> montaListaFilial(List<SincronizacaoBoss> lista, String token) {
		List<Filial> resposta = new ArrayList<>();
		Iterator<SincronizacaoBoss> bossItr = lista.iterator();
		SincronizacaoBoss boss = null;
		while (bossItr.hasNext()) {
			boss = bossItr.next();
			if (Entidade.FILIAIS.equals(boss.getEntidade())) {
				resposta.add(montaFilial(boss, token));
			}
		}
		return resposta;
	}

	/**
	 * A deleted branch is rebuilt from chaveERP alone, while an existing branch is looked up by
	 * chave1 only.
	 */
	public static Filial montaFilial(SincronizacaoBoss sinc, String token) {
		Filial filial = null;
		FilialDao filialDao = new FilialDao();
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			filial = new Filial(sinc.getChaveERP());
			filial.setToken(token);
			filial.setVersion(new Date());
			filial.setVersionERP(new Date());
			if (sinc != null && sinc.getId() != null) {
				filial.setId(sinc.getId());
			}
			return filial;
		}
		filial = filialDao.find(new Filial(sinc.getChave1()));
		if (filial != null) {
			filial.setChaveERP(sinc.getChaveERP());
			filial.setVersionERP(sinc.getVersionERP());
			filial.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				filial.setId(sinc.getId());
			}
		} else {
			delete(sinc.getId());
		}
		return filial;
	}

	/**
	 * Collects CADUSUA records in queue order, null results included.
	 */
	public static List<Usuario> montaListaUsuario(List<SincronizacaoBoss> lista, String token) {
		List<Usuario> resposta = new ArrayList<>();
		Iterator<SincronizacaoBoss> bossItr = lista.iterator();
		SincronizacaoBoss boss = null;
		while (bossItr.hasNext()) {
			boss = bossItr.next();
			if (Entidade.CADUSUA.equals(boss.getEntidade())) {
				resposta.add(montaUsuario(boss, token));
			}
		}
		return resposta;
	}

	/**
	 * Follows the branch pattern: an exclusion stub is built from chaveERP, and any other
	 * operation looks the user up by chave1, deleting the queue record on a miss.
	 */
	public static Usuario montaUsuario(SincronizacaoBoss sinc, String token) {
		UsuarioDao usuarioDao = new UsuarioDao();
		Usuario entity = null;
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			entity = new Usuario(sinc.getChaveERP());
			entity.setToken(token);
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
			return entity;
		}
		entity = usuarioDao.find(new Usuario(sinc.getChave1()));
		if (entity != null) {
			entity.setChaveERP(sinc.getChaveERP());
			entity.setVersionERP(sinc.getVersionERP());
			entity.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
		} else {
			delete(sinc.getId());
		}
		return entity;
	}

	/**
	 * Deduplicates product records by the string chave1 + "-" + chave2, so only the first record
	 * per key is built and later duplicates skip the DAO call. A null result is not stored, so a
	 * later record with the same key queries again. TreeMap orders the output by key text, so
	 * "10-5" comes before "2-1".
	 */
	public static List<EstoqueMinimo> montaListaEstoque(List<SincronizacaoBoss> lista, String token) {
		Map<String, EstoqueMinimo> estoquePorChave = new TreeMap<>();
		for (SincronizacaoBoss boss : lista) {
			if (Entidade.COMPPROD == boss.getEntidade()) {
				String chave = boss.getChave1() + "-" + boss.getChave2();
				if (!estoquePorChave.containsKey(chave)) {
					EstoqueMinimo estoque = montaEstoqueMinimo(boss, token);
					if (estoque != null) {
						estoquePorChave.put(chave, estoque);
					}
				}
			}
		}
		return new ArrayList<>(estoquePorChave.values());
	}

	/**
	 * Has no exclusion branch and does not delete the queue record when the stock row is missing;
	 * it simply returns null.
	 */
	public static EstoqueMinimo montaEstoqueMinimo(SincronizacaoBoss sinc, String token) {
		EstoqueMinimo estoque = null;
		EstoqueMinimoDao estoqueDao = new EstoqueMinimoDao();
		estoque = estoqueDao.busca(sinc.getChave1(), sinc.getChave2());
		if (estoque == null) {
			return null;
		}
		estoque.setChaveERP(sinc.getChaveERP());
		estoque.setVersionERP(sinc.getVersionERP());
		estoque.setToken(token);
		if (sinc != null && sinc.getId() != null) {
			estoque.setId(sinc.getId());
		}
		return estoque;
	}

	/**
	 * Looks up by chave1; the id and token are set only when the queue record has an id, and
	 * chaveERP and versionERP are left as loaded.
	 */
	public static LiberacaoRemota montaLiberacaoRemota(SincronizacaoBoss sinc, String token) {
		LiberacaoRemota liberacao = null;
		LiberacaoRemotaDao liberacaoDao = new LiberacaoRemotaDao();
		liberacao = liberacaoDao.find(new LiberacaoRemota(sinc.getChave1()));
		if (liberacao != null) {
			if (sinc != null && sinc.getId() != null) {
				liberacao.setId(sinc.getId());
				liberacao.setToken(token);
			}
		} else {
			delete(sinc.getId());
		}
		return liberacao;
	}

	/**
	 * Looks up by chave1 and chave2; id, token and chaveERP are all set only when the queue record
	 * has an id.
	 */
	public static AutorizacaoRemotaC montaAutorizacaoRemota(SincronizacaoBoss sinc, String token) {
		AutorizacaoRemotaC autorizacao = null;
		AutorizacaoRemotaDao dao = new AutorizacaoRemotaDao();
		autorizacao = dao.find(new AutorizacaoRemotaC(sinc.getChave1(), sinc.getChave2()));
		if (autorizacao != null) {
			if (sinc != null && sinc.getId() != null) {
				autorizacao.setId(sinc.getId());
				autorizacao.setToken(token);
				autorizacao.setChaveERP(sinc.getChaveERP());
			}
		} else {
			delete(sinc.getId());
		}
		return autorizacao;
	}

	/**
	 * The queue records only act as a trigger here: if any SALDOST record exists, every pending
	 * balance for the token is loaded from the DAO, whatever the individual records say. Otherwise
	 * an immutable empty list is returned.
	 */
	public static List<SaldoCaixa> montaListaSaldoCaixa(List<SincronizacaoBoss> lista, String token) {
		if (!possuiSaldoCaixa(lista)) {
			return Collections.emptyList();
		}
		return new SaldoCaixaDao().listaSincronizacoesPendentes(token);
	}

	/**
	 * Stops at the first SALDOST record found.
	 */
	private static boolean possuiSaldoCaixa(List<SincronizacaoBoss> lista) {
		for (SincronizacaoBoss boss : lista) {
			if (Entidade.SALDOST == boss.getEntidade()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the balance for branch chave1 on the current date. When none exists, it builds a new
	 * zero-balance entity, so this method does not return null.
	 */
	public static SaldoCaixa montaSaldoCaixa(SincronizacaoBoss sinc, String token) {
		SaldoCaixaDao dao = new SaldoCaixaDao();
		SaldoCaixa saldo = dao.find(new SaldoCaixa(sinc.getChave1(), new Date()));
		if (saldo == null) {
			saldo = new SaldoCaixa(sinc.getChave1(), new Date());
			saldo.setValorSaldo(BigDecimal.ZERO);
		}
		if (saldo != null) {
			saldo.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				saldo.setId(sinc.getId());
			}
		}
		return saldo;
	}

	/**
	 * Builds the current result and the one at the same date a year earlier (year Y-1 when today
	 * is in year Y). The current entry gets today's date as version and the older one a day before
	 * that, so the two versions differ. The list order is current first, then previous. If either
	 * lookup misses, null is returned, and the miss has already deleted the queue record.
	 */
	public static List<ResultadoVenda> montaListaResultadoVenda(SincronizacaoBoss sinc, String token) {

		List<ResultadoVenda> listaResultados = new ArrayList<ResultadoVenda>();
		ResultadoVenda resultadoAnoAnterior = montaResultadoVenda(DateUtil.setAno(new Date(), DateUtil.ano(new Date()) - 1), sinc, token);
		ResultadoVenda resultadoAtual = montaResultadoVenda(new Date(), sinc, token);

		if (resultadoAnoAnterior != null && resultadoAtual != null) {
			resultadoAtual.setVersion(DateUtil.getDataAtual());
			resultadoAnoAnterior.setVersion(DateUtil.decrementaDia(resultadoAtual.getVersion()));
			listaResultados.add(resultadoAtual);
			listaResultados.add(resultadoAnoAnterior);
			return listaResultados;
		}
		return null;
	}

	/**
	 * The period label comes from DateUtil.mesAno of the queried date, so the two calls above get
	 * different periods.
	 */
	public static ResultadoVenda montaResultadoVenda(Date data, SincronizacaoBoss sinc, String token) {
		ResultadoVendaDao dao = new ResultadoVendaDao();
		ResultadoVenda resultado = dao.resultadoVendas(sinc.getChave1(), data);
		if (resultado != null) {
			resultado.setChaveFilialERP(sinc.getChave1());
			String periodo = DateUtil.mesAno(data);
			resultado.setPeriodo(periodo);
			resultado.setToken(token);
			resultado.setId(sinc.getId());
		} else {
			delete(sinc.getId());
		}

		// chaveFilialERP is copied from chave1, so a record without chave1 is treated as not found
		// even when the DAO returned data.
		if (resultado == null || resultado.getChaveFilialERP() == null) {
			return null;
		}

		return resultado;
	}

	/**
	 * Queue-free variant keyed by branch code: it never deletes anything or sets ids, and it adds
	 * results unchecked, so entries may be null. The order is previous year first, then current
	 * year, the reverse of the queue-based overload.
	 */
	public static List<ResultadoVenda> montaListaResultadoVenda(String codFilial, String token) {
		List<ResultadoVenda> listaResultados = new ArrayList<ResultadoVenda>();
		listaResultados.add(montaResultadoVenda(DateUtil.setAno(new Date(), DateUtil.ano(new Date()) - 1), codFilial, token));
		listaResultados.add(montaResultadoVenda(new Date(), codFilial, token));
		return listaResultados;
	}

	/**
	 * Same lookup and stamping as the queue-based builder, but with no id, no deletion and no null
	 * filtering beyond the DAO result.
	 */
	public static ResultadoVenda montaResultadoVenda(Date data, String codFilial, String token) {
		ResultadoVendaDao dao = new ResultadoVendaDao();
		ResultadoVenda resultado = dao.resultadoVendas(codFilial, data);
		if (resultado != null) {
			resultado.setChaveFilialERP(codFilial);
			String periodo = DateUtil.mesAno(data);
			resultado.setPeriodo(periodo);
			resultado.setToken(token);
		}
		return resultado;
	}

	/**
	 * Produces one trend entity per input filter, in input order.
	 */
	public static List<TendenciaVendas> montaListaTendenciaVendas(List<Tendencia> lista, String token) {
		List<TendenciaVendas> listaVendas = new ArrayList<>();
		for (Tendencia tendenciaFilter : lista) {
			listaVendas.add(montaTendenciaVendas(tendenciaFilter, token));
		}
		return listaVendas;
	}

	/**
	 * The branch id is padded with FuncoesUtil.leftPad to length 2 with '0', and the same padded
	 * code serves both for the lookup and as chaveFilialERP, so the two always match. The goal
	 * passes through doubleValue before BigDecimal.valueOf. The DAO result is used without a null
	 * check.
	 */
	public static TendenciaVendas montaTendenciaVendas(Tendencia filter, String token) {
		TendenciaVendasDao dao = new TendenciaVendasDao();
		TendenciaVendas entity = dao.retornaTendencia(FuncoesUtil.leftPad(filter.getIdFilial().toString(), 2, '0'));
		entity.setMeta(BigDecimal.valueOf(filter.getMeta().doubleValue()));
		entity.setToken(token);
		entity.setChaveFilialERP(FuncoesUtil.leftPad(filter.getIdFilial().toString(), 2, '0'));
		return entity;
	}

	/**
	 * Both the FECHACXAC and FECHAMENTOCXAECFC entity kinds map to the same cash-closing builder;
	 * null results are added as returned.
	 */
	public static List<FechamentoCaixa> montaListaFechamentoCaixa(List<SincronizacaoBoss> lista, String token) {
		List<FechamentoCaixa> resposta = new ArrayList<FechamentoCaixa>();
		for (SincronizacaoBoss boss : lista) {
			if (Entidade.FECHACXAC.equals(boss.getEntidade()) || Entidade.FECHAMENTOCXAECFC.equals(boss.getEntidade())) {
				resposta.add(montaFechamentoCaixa(boss, token));
			}
		}
		return resposta;
	}

	/**
	 * The stub path matches the other exclusions. Otherwise the closing is found by branch chave1
	 * and a date parsed from chave2 by DateUtil.stringParaData, and id and token are set only when
	 * the queue record has an id.
	 */
	public static FechamentoCaixa montaFechamentoCaixa(SincronizacaoBoss sinc, String token) {
		FechamentoCaixa entity = null;
		FechamentoCaixaDao fechamentoDao = new FechamentoCaixaDao();
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			entity = new FechamentoCaixa();
			entity.setChaveERP(sinc.getChaveERP());
			entity.setToken(token);
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
			return entity;
		}
		entity = fechamentoDao
				.find(new FechamentoCaixa(sinc.getChave1(), DateUtil.stringParaData(sinc.getChave2())));
		if (entity != null) {
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
				entity.setToken(token);
			}
		} else {
			delete(sinc.getId());
		}
		return entity;
	}

	/**
	 * Builds an issued cheque: an exclusion stub typed EMITIDO, or a lookup over five composite
	 * keys (chave1 to chave5) restricted to EMITIDO, deleting the queue record on a miss.
	 */
	public static Cheque montaChequeEmitido(SincronizacaoBoss sinc, String token) {
		Cheque entity = null;
		ChequeEmitidoDao chequeDao = new ChequeEmitidoDao();
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			entity = new Cheque();
			entity.setChaveERP(sinc.getChaveERP());
			entity.setToken(token);
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());
			entity.setTipoCheque(TipoCheque.EMITIDO);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
			return entity;
		}
		entity = chequeDao.find(new Cheque(sinc.getChave1(), sinc.getChave2(), sinc.getChave3(), sinc.getChave4(),
				sinc.getChave5(), TipoCheque.EMITIDO));
		if (entity != null) {
			entity.setChaveERP(sinc.getChaveERP());
			entity.setVersionERP(sinc.getVersionERP());
			entity.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
		} else {
			delete(sinc.getId());
		}
		return entity;
	}

	/**
	 * Same flow as the issued-cheque builder, but through ChequeRecebidoDao and with the RECEBIDO
	 * type on both the stub and the lookup key.
	 */
	public static Cheque montaChequeRecebido(SincronizacaoBoss sinc, String token) {
		Cheque entity = null;
		ChequeRecebidoDao chequeDao = new ChequeRecebidoDao();
		if (TipoOperacao.EXCLUSAO.equals(sinc.getTipo())) {
			entity = new Cheque();
			entity.setChaveERP(sinc.getChaveERP());
			entity.setToken(token);
			entity.setVersion(new Date());
			entity.setVersionERP(new Date());
			entity.setTipoCheque(TipoCheque.RECEBIDO);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
			return entity;
		}
		entity = chequeDao.find(new Cheque(sinc.getChave1(), sinc.getChave2(), sinc.getChave3(), sinc.getChave4(),
				sinc.getChave5(), TipoCheque.RECEBIDO));
		if (entity != null) {
			entity.setChaveERP(sinc.getChaveERP());
			entity.setVersionERP(sinc.getVersionERP());
			entity.setToken(token);
			if (sinc != null && sinc.getId() != null) {
				entity.setId(sinc.getId());
			}
		} else {
			delete(sinc.getId());
		}
		return entity;
	}
}
