/*
 * Carries a branch's sales goal, its sales so far and its projected totals. It offers two
 * projections that scale a value from the days already elapsed in a month up to the whole month.
 * One counts business days through DateUtil and the other counts calendar days. Both divide by the
 * elapsed count and log their inputs at debug level under App's logger.
 */
package com.ats.resulthboss.model.entity;

import com.ats.resulthboss.App;
import com.ats.resulthboss.util.DateUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Logger;

public class TendenciaVendas extends AbstractEntityGestor {

	private static final long serialVersionUID = 574048953819040566L;
	private BigDecimal meta;
	private BigDecimal valorVendas;
	private BigDecimal valorTendencia;
	private BigDecimal valorTendenciaDiasCorridos;
	private String periodo;
	private String chaveFilialERP;
	private Long idUsuario;
	private static Logger logger = Logger.getLogger(App.class);

	public TendenciaVendas() {
	}

	/**
	 * Only the branch key is set; the amounts, period and user id start null.
	 */
	public TendenciaVendas(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}

	public BigDecimal getValorTendenciaDiasCorridos() {
		return valorTendenciaDiasCorridos;
	}

	public void setValorTendenciaDiasCorridos(BigDecimal valorTendenciaDiasCorridos) {
		this.valorTendenciaDiasCorridos = valorTendenciaDiasCorridos;
	}

	public BigDecimal getMeta() {
		return meta;
	}

	public BigDecimal getValorVendas() {
		return valorVendas;
	}

	public BigDecimal getValorTendencia() {
		return valorTendencia;
	}

	public String getPeriodo() {
		return periodo;
	}

	public void setMeta(BigDecimal meta) {
		this.meta = meta;
	}

	public void setValorVendas(BigDecimal valorVendas) {
		this.valorVendas = valorVendas;
	}

	public void setValorTendencia(BigDecimal valorTendencia) {
		this.valorTendencia = valorTendencia;
	}

	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}

	public Long getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Long idUsuario) {
		this.idUsuario = idUsuario;
	}

	public String getChaveFilialERP() {
		return chaveFilialERP;
	}

	public void setChaveFilialERP(String chaveFilialERP) {
		this.chaveFilialERP = chaveFilialERP;
	}

	/**
	 * Realiza a projeção de vendas por dias uteis para o mês da data passada como
	 * parâmetro.
	 * 
	 * @param data
	 * @return A projeção de vendas
	 */
	public double projecaoDiasUteis(Date data, double valor) {
		
		// Business days from the first of data's month to one day past the last day of that month.
		int totalDias = DateUtil.diferencaDiasUteis(DateUtil.setDia(data, 1), DateUtil.setDia(DateUtil.getFinalMes(data), DateUtil.getDia(DateUtil.getFinalMes(data)) + 1));
		
		logger.debug("##DU#   Valor     : " + valor);
		logger.debug("##DU#   Total Dias: " + totalDias);
		
		// Elapsed business days are counted from data against the month's first and last day.
		int transcorridos = DateUtil.diasUteisTranscorridos(data, DateUtil.setDia(data, 1), DateUtil.getFinalMes(data));	
		logger.debug("Dias Transcorridos: " + transcorridos);
		
		// Forces a divisor of at least one, so at the start of the month the result is valor times
		// the month total instead of a division by zero. For example, valor 10000 with 22 total
		// days and 10 elapsed gives 10000 * 22 / 10 = 22000.
		if (transcorridos == 0) {
			transcorridos = 1;
		}

		logger.debug(valor + " * " + totalDias + " / " + transcorridos);
		logger.debug((valor * totalDias / transcorridos));

		return transcorridos == 0 ? 0.0d : (valor * totalDias / transcorridos);
	}
	
	/**
	 * Realiza a projeção de vendas por dias corridos.
	 * 
	 * @param data
	 * @return A projeção de vendas
	 */
	public double projecaoDiasCorridos(Date data, double valor) {
		
		// Same span as the business-day version, but counted in calendar days with diferencaDias.
		int totalDias = DateUtil.diferencaDias(DateUtil.setDia(data, 1), DateUtil.setDia(DateUtil.getFinalMes(data), DateUtil.getDia(DateUtil.getFinalMes(data)) + 1));
		
		logger.debug("##DC#   Valor     : " + valor);
		logger.debug("##DC#   Total Dias: " + totalDias);
		
		// Elapsed calendar days up to data within the month, with the last three arguments passed
		// as null.
		int transcorridos = DateUtil.diasTranscorridos(data, DateUtil.setDia(data, 1), DateUtil.getFinalMes(data), null, null, null);	
		logger.debug("Dias Transcorridos: " + transcorridos);
		
		// Same guard as above: zero elapsed days becomes one, so valor 3000 with totalDias 30
		// yields 90000 rather than failing.
		if (transcorridos == 0) {
			transcorridos = 1;
		}

		logger.debug(valor + " * " + totalDias + " / " + transcorridos);
		logger.debug((valor * totalDias / transcorridos));

		return transcorridos == 0 ? 0.0d : (valor * totalDias / transcorridos);

	}

}
