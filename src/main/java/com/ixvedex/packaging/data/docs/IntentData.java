package com.ixvedex.packaging.data.docs;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One intent_data record, as read from package/data/intent_data/ and from the intent_data API.
 * Fields other than id and intent_name are kept as they came and written back unchanged.
 */
public class IntentData {
    @JsonProperty("id")
    private String id;

    @JsonProperty("intent_name")
    private String intentName;

    private Map<String, Object> fields = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public String getIntentName() {
        return intentName;
    }

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    public void setField(String name, Object value) {
        fields.put(name, value);
    }
}
