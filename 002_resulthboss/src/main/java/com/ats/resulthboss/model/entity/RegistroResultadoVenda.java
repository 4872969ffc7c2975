/*
 * Holds one sales-result row read from a JDBC ResultSet. The constructor reads the order, company,
 * customer, freight and return columns, trimming the text ones. It chooses the discount total
 * between totalpedido and TOTALDESC and rounds the final total to two decimals. The getters and
 * setters expose the stored values afterwards.
 */
package com.ats.resulthboss.model.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RegistroResultadoVenda {
	private String tipoPedido;

	private String codEmpresa;
	
	private String codPedido;
	
	private String codCliente;
	
	private String tipoFrete;
	
	private String devVenda;

	private BigDecimal totalDesc;

	private BigDecimal frete;

	private BigDecimal outrasDespesas;
	
	private BigDecimal totalFinal;

	public String getTipoPedido() {
		return tipoPedido;
	}

	public void setTipoPedido(String tipoPedido) {
		this.tipoPedido = tipoPedido;
	}
	public String getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(String codEmpresa) {
		this.codEmpresa = codEmpresa;
	}
	public String getCodPedido() {
		return codPedido;
	}

	public void setCodPedido(String codPedido) {
		this.codPedido = codPedido;
	}
	public String getCodCliente() {
		return codCliente;
	}

	public void setCodCliente(String codCliente) {
		this.codCliente = codCliente;
	}

	public String getTipoFrete() {
		return tipoFrete;
	}

	public void setTipoFrete(String tipoFrete) {
		this.tipoFrete = tipoFrete;
	}
	public String getDevVenda() {
		return devVenda;
	}

	public void setDevVenda(String devVenda) {
		this.devVenda = devVenda;
	}
	public BigDecimal getTotalDesc() {
		return totalDesc;
	}

	public void setTotalDesc(BigDecimal totalDesc) {
		this.totalDesc = totalDesc;
	}

	public BigDecimal getFrete() {
		return frete;
	}

	public void setFrete(BigDecimal frete) {
		this.frete = frete;
	}
	public BigDecimal getOutrasDespesas() {
		return outrasDespesas;
	}

	public void setOutrasDespesas(BigDecimal outrasDespesas) {
		this.outrasDespesas = outrasDespesas;
	}
	public BigDecimal getTotalFinal() {
		return totalFinal;
	}

	public void setTotalFinal(BigDecimal  totalFinal) {
		this.totalFinal = totalFinal;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved it onto a row, for
	 * example with next() returning true.
	 */
	public RegistroResultadoVenda(final ResultSet result) {
		try {
			// Each text column is trimmed, so a SQL NULL in any of them throws
			// NullPointerException, which the SQLException catch below does not wrap.
			this.tipoPedido = result.getString("TIPOPEDIDO").trim();
			this.codEmpresa = result.getString("CODEMPRESA").trim();
			this.codPedido = result.getString("CODPEDIDO").trim();
			this.tipoPedido = result.getString("TIPOPEDIDO").trim();
			this.codCliente = result.getString("CODCLIENTE").trim();
			this.tipoFrete = result.getString("TIPOFRETE").trim();
			// getBigDecimal returns null for SQL NULL, and these two values are kept without
			// trimming or rescaling.
			this.frete = result.getBigDecimal("FRETE");
			this.outrasDespesas = result.getBigDecimal("OutrasDespesas");
			this.devVenda = result.getString("DEVVENDA").trim();
		
			// Prefer the order total; fall back to TOTALDESC when it is not positive, equals it, or there is an exchange discount
			this.totalDesc = BigDecimal.valueOf(result.getDouble("totalpedido"));
			// getDouble reads SQL NULL as 0, so a missing totalpedido falls back to TOTALDESC.
			// Both sides are truncated to scale 5 because BigDecimal.equals also compares scale:
			// 150.0 against 150.000009 becomes 150.00000 on both sides, so they count as equal.
			// With totalpedido 120.5, TOTALDESC 130 and DescontoTroca 0, 120.5 is kept.
			if(this.totalDesc.compareTo(new BigDecimal(0)) <=0 || this.totalDesc.setScale(5, BigDecimal.ROUND_DOWN).equals(result.getBigDecimal("TOTALDESC").setScale(5, BigDecimal.ROUND_DOWN))
					|| result.getDouble("DescontoTroca") != 0) {
				this.totalDesc = result.getBigDecimal("TOTALDESC");
			}
			// HALF_UP at scale 2 turns 10.125 into 10.13 and 10.124 into 10.12.
			this.totalFinal = result.getBigDecimal("TOTALFINAL").setScale(2, RoundingMode.HALF_UP);
		} catch (SQLException e) {
			// Turns the checked SQLException into an unchecked RuntimeException with the cause
			// attached, so callers need no throws clause.
			throw new RuntimeException("Erro ao preencher registro de resultado de venda.", e);
		}
	}
}
