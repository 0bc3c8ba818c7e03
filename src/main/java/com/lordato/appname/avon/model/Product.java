package com.lordato.appname.avon.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A product the user can get notifications about, as the backend sends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

	/**
	 * JSON keys are capitalised the way the backend sends them. Other keys are skipped because of
	 * ignoreUnknown.
	 */
	@JsonProperty("Id")
	private int id;

	@JsonProperty("Name")
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
