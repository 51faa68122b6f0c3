/*
 * Enumerates the error and warning messages reported for package objects; each constant carries
 * fixed message text.
 */
package com.ixvedex.packaging.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ObjectErrorWarnings {
	ERROR_466_101_JSON("Invalid Json Object."),
	ERROR_466_101("Object has incorrect structure."),
	ERROR_466_102("Object with invalid name."),
	ERROR_466_103("Object with reference to required object is missing."),
	WARNING_250_201("Object with reference to object is missing"),
	WARNING_250_202("Object is missing webhook_name"),
	WARNING_250_203("Object is missing webhook_url"),
	WARNING_250_204("Object webhook_name does not have a url configured in env.properties.");
	
    private String m_description;

    ObjectErrorWarnings(String description)
    {
        m_description = description;
    }

    @JsonValue
    public String getDescription()
    {
        return m_description;
    }
}
