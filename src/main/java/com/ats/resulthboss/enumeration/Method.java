package com.ats.resulthboss.enumeration;

/**
 * HTTP methods of the web service calls; the label is the verb itself.
 */
public enum Method {
	GET("GET"), POST("POST"), DELETE("DELETE");

	private final String label;

	private Method(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
