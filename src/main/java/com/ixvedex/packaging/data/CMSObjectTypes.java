/*
 * Lists the CMS document kinds and converts between three spellings: the constant, its description
 * as used in API paths, and the packaging name used in revision trees. getEnum maps descriptions
 * back to constants, the mapDocTypeToPackagingName overloads rename three descriptions for
 * packaging, and mapPackagingNameToDocType reverses that, falling back to getEnum. Every constant
 * round-trips: getPackagingName followed by mapPackagingNameToDocType returns the same constant.
 */
package com.ixvedex.packaging.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum CMSObjectTypes
{
    RESPONSE("cta"),
    INTENT("intent_def"),
    ENTITY("custom_type_def"),
    SEGMENT("segment"),
    CONFIGURATION("configuration"),
    DATA("intent_data"),
    ASSISTANT("assistant"),
    WEBHOOK("webhook"),
    VGKNOWDEF("vg_know_def"),
    DOCUMENT_TYPE("type"),
    CUSTOM("custom");

    private String m_description;

    CMSObjectTypes(String description)
    {
        m_description = description;
    }

    public String getDescription()
    {
        return m_description;
    }

    public static CMSObjectTypes getEnum(String type)
    {
        // Input is trimmed and lower-cased first, so " Intent_Def " gives INTENT; a null type
        // throws NullPointerException.
        type = type.trim().toLowerCase();
        switch (type)
        {
            case "cta":
                return RESPONSE;
            case "intent_def":
                return INTENT;
            case "custom_type_def":
                return ENTITY;
            case "segment":
                return SEGMENT;
            case "assistant":
                return ASSISTANT;
            case "configuration":
                return CONFIGURATION;
            case "intent_data":
                return DATA;
            case "webhook":
                return WEBHOOK;
            case "vg_know_def":
                return VGKNOWDEF;
            case "type":
                return DOCUMENT_TYPE;
            // Any unrecognised text, and custom itself, becomes CUSTOM.
            default:
                return CUSTOM;
        }
    }

    /**
     * Returns the packaging-specific name for this enum value. (e.g., "intent_def" vs "intent").
     */
    public String getPackagingName()
    {
        return mapDocTypeToPackagingName(this);
    }

    /**
     * Translates the object's name for packaging (e.g., "intent_def" -> "intent")
     */
    public static String mapDocTypeToPackagingName(CMSObjectTypes type)
    {
        return mapDocTypeToPackagingName(type.getDescription());
    }

    /**
     * Translates the object's name for packaging (e.g., "intent_def" -> "intent")
     */
    public static String mapDocTypeToPackagingName(String name)
    {
        if (name == null)
        {
            return null;
        }

        // Only intent_def, cta and custom_type_def are renamed; other names, e.g. segment, pass
        // through unchanged.
        switch (name)
        {
            case "intent_def":
                return "intent";
            case "cta":
                return "response";
            case "custom_type_def":
                return "entity";
            default:
                return name;
        }
    }

    public static CMSObjectTypes mapPackagingNameToDocType(String name)
    {
        // Matching here is case-sensitive: intent gives INTENT, but Intent falls to getEnum, which
        // does not list intent, and so yields CUSTOM. A null name throws NullPointerException.
        switch (name)
        {
            case "intent":
                return INTENT;
            case "response":
                return RESPONSE;
            case "entity":
                return ENTITY;
            case "vg_know_def": 
            	return VGKNOWDEF;
            // Descriptions are accepted too, e.g. intent_def also gives INTENT.
            default:
                return getEnum(name);
        }
    }
    /**
     * Returns a new HashSet of every constant except CONFIGURATION and ASSISTANT, nine in all;
     * RevisionTree builds its per-type maps from it.
     */
    public static Set<CMSObjectTypes> getPackagingCMSObjects() {
    	Set <CMSObjectTypes> packagingObjects = new HashSet <>();
    	Collections.addAll(packagingObjects, CMSObjectTypes.values());
    	packagingObjects.remove(CONFIGURATION);
    	packagingObjects.remove(ASSISTANT);
		return packagingObjects;
    	
    }
}
