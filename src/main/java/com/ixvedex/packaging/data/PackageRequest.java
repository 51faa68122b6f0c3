/*
 * Builds the JSON body for a package export request; the annotated accessors keep the snake_case
 * JSON keys type, include_intent_data and include_models.
 */
package com.ixvedex.packaging.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PackageRequest {
	
	/**
	 * Unless changed, a request asks for type ASSISTANT with include_intent_data ALL and no
	 * include_models value.
	 */
	private String type = "ASSISTANT";
	
	private String include_intent_data = "ALL";
	
	private String include_models;

	@JsonProperty("type")
	public String getType() {
		return type;
	}
	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}
	@JsonProperty("include_intent_data")
	public String getIncludeIntentData() {
		return include_intent_data;
	}
	@JsonProperty("include_intent_data")
	public void setIncludeIntentData(String include_intent_data) {
		this.include_intent_data = include_intent_data;
	}
	@JsonProperty("include_models")
	public String getIncludeModels() {
		return include_models;
	}
	@JsonProperty("include_models")
	public void setIncludeModels(String include_models) {
		this.include_models = include_models;
	}
}
