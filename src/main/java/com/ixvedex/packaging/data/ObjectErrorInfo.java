/*
 * Describes a problem with one package object: its name and type, a numeric sub code, a warning or
 * error message, and exception text.
 */
package com.ixvedex.packaging.data;

public class ObjectErrorInfo {
	public String name;
	public String type;
	public Double sub_code;
	public ObjectErrorWarnings message;
	public String exception;
	public ObjectErrorInfo() {
	}
	public ObjectErrorInfo(String name, String type, Double code, ObjectErrorWarnings message, String exception) {
		this.name = name;
		this.type = type;
		this.sub_code = code;
		this.message = message;
		this.exception = exception;
	}

}
