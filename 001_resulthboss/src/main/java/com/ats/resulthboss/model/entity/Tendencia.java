/*
 * Serialisable holder pairing a Double goal with a Long branch id; both stay null until set.
 */
package com.ats.resulthboss.model.entity;

import java.io.Serializable;

public class Tendencia implements Serializable {

	private static final long serialVersionUID = 574048953819040566L;

	
	private Double meta;
	private Long idFilial;
	
	public Double getMeta() {
		return meta;
	}
	public void setMeta(Double meta) {
		this.meta = meta;
	}
	public Long getIdFilial() {
		return idFilial;
	}
	public void setIdFilial(Long idFilial) {
		this.idFilial = idFilial;
	}
	
	
}
