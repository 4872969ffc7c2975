/*
 * Turns a remote authorization header record into the liberation DTO shown to approvers, including
 * a text body built from its items. montaDto copies the header fields, maps the numeric status and
 * calls montaDadosLiberacao, which loads the items through the DAO and appends one block per item
 * according to its occurrence type. Lines describing an occurrence are wrapped to 38 columns by
 * appendLineWrap, while value lines are appended unwrapped. One DAO instance is created per
 * service object and reused across calls.
 */
package com.ats.resulthboss.service;

import com.ats.resulthboss.dao.AutorizacaoRemotaDao;
import com.ats.resulthboss.enumeration.OrigemLiberacao;
import com.ats.resulthboss.enumeration.StatusAutorizacao;
import com.ats.resulthboss.enumeration.StatusLiberacao;
import com.ats.resulthboss.enumeration.TipoOcorrencia;
import com.ats.resulthboss.model.dto.LiberacaoRemotaDto;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaC;
import com.ats.resulthboss.model.entity.AutorizacaoRemotaI;
import com.ats.resulthboss.util.FuncoesUtil;
import com.ats.resulthboss.util.NumberUtil;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class AutorizacaoRemotaService {
    
    /**
     * Occurrence types whose block also gets the product code and description plus a quantity,
     * price, discount and total line after the description line.
     */
    private static final Set<TipoOcorrencia> OCORRENCIAS_DADO_PRODUTO = ImmutableSet.of(
            TipoOcorrencia.PRECO_VENDA_ABAIXO_CUSTO,
            TipoOcorrencia.PRECO_VENDA_ABAIXO_PROMOCIONAL,
            TipoOcorrencia.PRECO_VENDA_ABAIXO_VISTA,
            TipoOcorrencia.PRECO_UNITARIO_SERVICO_ALTERADO,
            TipoOcorrencia.PRECO_UNITARIO_PECA_ALTERADO
            );
    
    private AutorizacaoRemotaDao dao = new AutorizacaoRemotaDao();

    /**
     * The response date and user and both cancellation fields are always set to null here; of the
     * response data, only the text comes from the entity.
     */
    public LiberacaoRemotaDto montaDto(AutorizacaoRemotaC entidade) {
        LiberacaoRemotaDto dto = new LiberacaoRemotaDto();
        
        dto.setOrigem(OrigemLiberacao.AUTORIZACAO_REMOTA);
        
        dto.setId(entidade.getId());
        dto.setChaveERP(entidade.getChaveERP());
        dto.setVersionERP(entidade.getVersionERP());
        dto.setToken(entidade.getToken());
        dto.setVersion(entidade.getVersion());
        
        // A blank or null seller note falls back to a fixed text, so the request justification is
        // never empty.
        dto.setJustificativaSolicitacao(StringUtils.defaultIfBlank(entidade.getObsVendedor(), "???"));
        dto.setDataHoraSolicitacao(entidade.getDataDocto());
        dto.setChaveUsuarioSolicitacao(entidade.getUsuario());
        
        dto.setJustificativaResposta(entidade.getObsLiberacao());
        dto.setDataHoraResposta(null);
        dto.setChaveUsuarioResposta(null);
        
        dto.setChaveFilial(entidade.getCodEmpresa());
        
        // The stored status is used as an index into StatusAutorizacao's declaration order, and
        // that constant's name must also exist in StatusLiberacao; a status of 2 picks the third
        // constant, an out-of-range value throws ArrayIndexOutOfBoundsException and a name with no
        // match throws IllegalArgumentException.
        dto.setStatus(StatusLiberacao.valueOf(StatusAutorizacao.values()[entidade.getStatus()].name()));
        
        dto.setDataHoraCancelamento(null);
        dto.setChaveUsuarioCancelamento(null);
        
        dto.setTituloLiberacao("Liberação remota nº " + entidade.getCodLiberacao());
        
        // Each DTO built runs a DAO query for the header's items.
        dto.setDadosLiberacao(montaDadosLiberacao(entidade));
        
        return dto;
    }

    /**
     * Builds the body as a header followed by one block per item, each ending in a blank line; an
     * item whose occurrence code deCodigo does not resolve contributes only that blank line.
     */
    private String montaDadosLiberacao(AutorizacaoRemotaC entidade) {
        StringBuilder sb = new StringBuilder("Itens a autorizar:\n\n"); //TODO INTERNACIONALIZAR!!!
        List<AutorizacaoRemotaI> itens = dao.listaItens(entidade);
        
        for (AutorizacaoRemotaI item : itens) {
            String prefixo = "Ocorrência..: "; //TODO INTERNACIONALIZAR!!!
            TipoOcorrencia tipo = TipoOcorrencia.deCodigo(item.getOcorrencia());
            if (tipo != null) {
                switch (tipo) {
                case DESCONTO_VENDA_ACIMA_CONFIGURADO:
                    appendLineWrap(sb, prefixo + "Desconto na venda maior do que desconto configurado."); //TODO INTERNACIONALIZAR!!!
                    sb.append("Total de descontos: ").append(NumberUtil.formatMoney(item.getDesconto())).append("%\n").append("Desconto configurado no documento: ").append("???").append("%\n"); //TODO INTERNACIONALIZAR!!!
                    break;
                case DESCONTO_VENDA_ACIMA_PERMITIDO_USUARIO:
                    // Shows the first non-blank of the item's user and the header's user, or
                    // nothing if both are blank.
                    appendLineWrap(sb, prefixo + "Desconto na venda maior do que o permitido ao usuário " + FuncoesUtil.coalesceBlanks(item.getUsuario(), entidade.getUsuario(), "")); //TODO INTERNACIONALIZAR!!!
                    sb.append("Total de descontos: ").append(NumberUtil.formatMoney(item.getDesconto())).append("%.\n").append("Desconto configurado: ").append("???").append("%\n"); //TODO INTERNACIONALIZAR!!!
                    break;
                case PECA_ESTOQUE_INDISPONIVEL:
                    appendLineWrap(sb, prefixo + "Peças com estoque indisponível.");
                    sb.append(item.getCodProd()).append('-').append(item.getDescricaoProduto()).append('\n');
                    sb.append("Produto(s):\n"); //TODO faltou descrição...
                    sb.append("???\n");
                    break;
                case CLIENTE_EM_DEBITO:
                    // Only documents whose type is exactly "OS" get the detailed debt breakdown;
                    // any other type gets a single debt-value line.
                    if (isOrdemServico(entidade)) {
                        appendLineWrap(sb, prefixo + "O cliente possui documentos e/ou cheques em atraso."); //TODO INTERNACIONALIZAR!!!
                        // In this case the item's price holds the open receivable and its discount
                        // the overdue amount; the pair prints only when defaultDouble of the
                        // discount exceeds 0.001.
                        if (NumberUtil.defaultDouble(item.getDesconto()) > 0.001) sb.append("Valor a receber em aberto: R$ ").append(NumberUtil.formatMoney(item.getPreco())).append('\n').append("Valor atrasado: R$ ").append(NumberUtil.formatMoney(item.getDesconto())).append('\n'); //TODO INTERNACIONALIZAR!!!
                        // For cheques the quantity field carries the open amount and the original
                        // price the overdue amount, with the same 0.001 threshold on the overdue
                        // value.
                        if (NumberUtil.defaultDouble(item.getPrecoOriginal()) > 0.001) sb.append("Valor dos cheques em aberto: ").append(NumberUtil.formatMoney(item.getQuantidade())).append('\n').append("Valor atrasado: ").append(NumberUtil.formatMoney(item.getPrecoOriginal())).append('\n'); //TODO INTERNACIONALIZAR!!!
                    }
                    else {
                        appendLineWrap(sb, prefixo + "Cliente em débito."); //TODO INTERNACIONALIZAR!!!
                        sb.append("Valor venda: ").append("???").append('\n').append("Valor em débito: ").append(NumberUtil.formatMoney(item.getPreco())).append('\n'); //TODO INTERNACIONALIZAR!!!
                    }
                    break;
                case LIMITE_CLIENTE_ULTRAPASSADO:
                    appendLineWrap(sb, prefixo + "Limite do cliente ultrapassado."); //TODO INTERNACIONALIZAR!!!
                    sb.append("Valor venda: ").append("???").append('\n').append("Limite de crédito: ").append("???").append('\n'); //TODO INTERNACIONALIZAR!!!
                    break;
                case CLIENTE_BLOQUEADO:
                    // These cases print only the enum's own description as the occurrence text.
                    appendLineWrap(sb, prefixo + tipo.getDescricao());
                    break;
                case ALTEROU_FORMA_FATURAMENTO_SERVICOS:
                case CONTRATO_SALDO_INSUFICIENTE:
                case MODIFICOU_PECA_OS_APROVADA:
                case MODIFICOU_SERVICO_OS_APROVADA:
                case MODIFICOU_OS_FECHADA:
                case MODIFICOU_VALOR_NEGOCIADO_OS:
                case ABRIU_REQUISICAO_OS_APROVADA:
                case BAIXANDO_REQUISICAO_FECHAMENTO_OS:
                case PRECO_VENDA_ABAIXO_CUSTO:
                case PRECO_VENDA_ABAIXO_PROMOCIONAL:
                case PRECO_VENDA_ABAIXO_VISTA:
                case PRECO_UNITARIO_SERVICO_ALTERADO:
                case PRECO_UNITARIO_PECA_ALTERADO:
                    appendLineWrap(sb, prefixo + tipo.getDescricao());
                    break;
                // Resolved types not listed above add no description line.
                default:
                    //não faz nada...
                    break;
                }
                
                // Runs after the switch, so the product lines follow the description line. The
                // total is quantity times (price minus discount), so the discount counts per unit:
                // 2 × (50.00 − 5.00) gives 90.00.
                if (OCORRENCIAS_DADO_PRODUTO.contains(tipo)) {
                    sb.append(item.getCodProd()).append('-').append(item.getDescricaoProduto()).append('\n');
                    sb.append("Qtde.: ").append(NumberUtil.formatMoney(item.getQuantidade())).append("   ").append("Preço: ").append(NumberUtil.formatMoney(item.getPreco())).append("   ").append("Desconto: ").append(NumberUtil.formatMoney(item.getDesconto())).append("   ").append("Total: ").append(NumberUtil.formatMoney(item.getQuantidade() * (item.getPreco() - item.getDesconto()))).append('\n'); //TODO INTERNACIONALIZAR!!!
                }
                
                if (tipo == TipoOcorrencia.PRECO_VENDA_ABAIXO_CUSTO) sb.append("Preço de custo: ").append("???").append('\n');
                if (tipo == TipoOcorrencia.PRECO_VENDA_ABAIXO_VISTA) sb.append("Preço a vista: ").append("???").append('\n'); //TODO INTERNACIONALIZAR!!!
                // Both altered-price types also show the item's original price next to the changed
                // one.
                if (tipo == TipoOcorrencia.PRECO_UNITARIO_SERVICO_ALTERADO || tipo == TipoOcorrencia.PRECO_UNITARIO_PECA_ALTERADO) sb.append("Preço original: ").append(NumberUtil.formatMoney(item.getPrecoOriginal())).append('\n'); //TODO INTERNACIONALIZAR!!!
            }
            
            sb.append('\n');
        }
        
        return sb.toString();
    }

    /**
     * The comparison is case-sensitive, and a null type yields false.
     */
    private boolean isOrdemServico(AutorizacaoRemotaC entidade) {
        return "OS".equals(entidade.getTipo());
    }

    /**
     * WordUtils.wrap breaks at spaces so no line exceeds 38 columns, uses the platform line
     * separator and leaves words longer than 38 characters unbroken; the appended '\n' ends the
     * last line.
     */
    private void appendLineWrap(StringBuilder sb, String texto) {
        sb.append(WordUtils.wrap(texto, 38)).append('\n'); //TODO QUANTIDADE DE CARACTERES POR LINHA NO CUPOM DEVE SER CONFIGURÁVEL!!!
    }

}
