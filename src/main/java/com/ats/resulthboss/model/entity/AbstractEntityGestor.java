package com.ats.resulthboss.model.entity;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base of every entity sent to the web service: the local sync id, the ERP key and version, the
 * company token and the version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractEntityGestor implements Serializable {

	private static final long serialVersionUID = 4385906151783462917L;

	private Long id;
	private String chaveERP;
	private Date versionERP;
	private String token;
	private Date version;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getChaveERP() {
		return chaveERP;
	}

	public void setChaveERP(String chaveERP) {
		this.chaveERP = chaveERP;
	}

	public Date getVersionERP() {
		return versionERP;
	}

	public void setVersionERP(Date versionERP) {
		this.versionERP = versionERP;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Date getVersion() {
		return version;
	}

	public void setVersion(Date version) {
		this.version = version;
	}

}
