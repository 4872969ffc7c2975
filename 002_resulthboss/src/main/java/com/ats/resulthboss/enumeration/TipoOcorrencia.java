/*
 * Lists occurrence types, each pairing a numeric code with a Portuguese description, and maps a
 * code back to its type by scanning all constants.
 */
package com.ats.resulthboss.enumeration;

public enum TipoOcorrencia {
	
	PRECO_VENDA_ABAIXO_CUSTO(1, "Preço de venda menor do que o preço de custo"),
	PRECO_VENDA_ABAIXO_PROMOCIONAL(2, "Preço de venda menor do que o preço promocional"),
	PRECO_VENDA_ABAIXO_VISTA(3, "Preço de venda menor do que o preço a vista"),
	CLIENTE_EM_DEBITO(4, "Cliente em débito"),
	DESCONTO_VENDA_ACIMA_CONFIGURADO(5, "Desconto na venda maior do que desconto configurado"),
	LIMITE_CLIENTE_ULTRAPASSADO(6, "Limite do cliente ultrapassado"),
	CONTRATO_SALDO_INSUFICIENTE(7, "Contrato com saldo insuficiente"),
	MODIFICOU_PECA_OS_APROVADA(8, "Incluiu/Alterou/Excluiu peças em OS aprovada"),
	MODIFICOU_SERVICO_OS_APROVADA(9, "Incluiu/Alterou/Excluiu serviços em OS aprovada"),
	MODIFICOU_OS_FECHADA(10, "Alterando OS fechada"),
	MODIFICOU_VALOR_NEGOCIADO_OS(11, "O valor negociado da O.S foi alterado"),
	ABRIU_REQUISICAO_OS_APROVADA(12, "Abriu requisição para OS aprovada"),
	BAIXANDO_REQUISICAO_FECHAMENTO_OS(13, "Baixando requisição no fechamento da OS"),
	PRECO_UNITARIO_SERVICO_ALTERADO(14, "O preço unitário do serviço foi alterado"),
	PRECO_UNITARIO_PECA_ALTERADO(15, "O preço unitário da peça foi alterado"),
	PECA_ESTOQUE_INDISPONIVEL(16, "Peças com estoque indisponível"),
	ALTEROU_FORMA_FATURAMENTO_SERVICOS(17, "Alterou forma de faturamento dos serviços"),
	CLIENTE_BLOQUEADO(18, "Cliente bloqueado"),
	DESCONTO_VENDA_ACIMA_PERMITIDO_USUARIO(19, "Desconto na venda maior do que o permitido ao usuário");
	
	/**
	 * Codes run from 1 to 19 in declaration order with no repeats, so at most one constant can
	 * match a given code.
	 */
	private final int codigo;
	private final String descricao;
	
	private TipoOcorrencia(int codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	public int getCodigo() {
		return codigo;
	}
	
	public String getDescricao() {
		return descricao;
	}

	/**
	 * Compares each constant's code in turn, so 4 returns CLIENTE_EM_DEBITO; a null code, or one
	 * with no constant such as 0 or 20, returns null.
	 */
	public static TipoOcorrencia deCodigo(final Integer codigo) {
		if (codigo == null) return null;
		for (TipoOcorrencia tipo : values()) {
			if (tipo.getCodigo() == codigo.intValue()) return tipo;
		}
		return null;
	}

}
