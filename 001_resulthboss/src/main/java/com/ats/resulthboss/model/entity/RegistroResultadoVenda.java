/*
 * Builds one sales-result row from the current row of a JDBC ResultSet, copying order, company,
 * customer and freight columns into fields that have plain getters and setters. The constructor is
 * the only place the discount total is worked out. It starts from the order total and falls back
 * to the stored discount column under the conditions checked below.
 */
package com.ats.resulthboss.model.entity;

import java.math.BigDecimal;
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

	/**
	 * Reads only the cursor's current row, so the caller must first position it with next(). Every
	 * column read with trim() must be non-null. Any SQLException is rethrown unchecked with its
	 * cause, so callers need not declare it.
	 */
	public RegistroResultadoVenda(ResultSet result) {
		try {
			this.tipoPedido = result.getString("TIPOPEDIDO").trim();
			this.codEmpresa = result.getString("CODEMPRESA").trim();
			this.codPedido = result.getString("CODPEDIDO").trim();
			this.tipoPedido = result.getString("TIPOPEDIDO").trim();
			this.codCliente = result.getString("CODCLIENTE").trim();
			this.tipoFrete = result.getString("TIPOFRETE").trim();
			this.frete = result.getBigDecimal("FRETE");
			this.outrasDespesas = result.getBigDecimal("OutrasDespesas");
			this.devVenda = result.getString("DEVVENDA").trim();
			// The order total is read as a double and converted through the double's string form,
			// so its digits follow the double value rather than the column's scale.
			this.totalDesc = BigDecimal.valueOf(result.getDouble("totalpedido"));

			// VERIFCAÇÃO DO TOTAL DO DESCONTO NOS PEDIDOS
			if (this.totalDesc.compareTo(new BigDecimal(0)) <= 0
					|| this.totalDesc.setScale(5, BigDecimal.ROUND_DOWN)
							.equals(result.getBigDecimal("TOTALDESC").setScale(5, BigDecimal.ROUND_DOWN))
					|| result.getDouble("DescontoTroca") != 0) {
				// TOTALDESC replaces the order total in three cases: the order total is zero or
				// negative; both values agree after truncation to five decimals (e.g. 100.123456
				// and 100.123459 both become 100.12345); or DescontoTroca is non-zero. Otherwise
				// the order total stays.
				this.totalDesc = result.getBigDecimal("TOTALDESC");
			}
		} catch (SQLException e) {
			throw new RuntimeException("Erro ao preencher registro de resultado de venda.", e);
		}

	}

}
