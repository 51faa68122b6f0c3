/*
 * A DELETE request built on the entity-enclosing base class, so a body can be set on it; the
 * constructor turns the string into a URI with URI.create.
 */
package com.ixvedex.packaging.client.request;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

// DELETE request that can carry a request body
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
	public static final String METHOD_NAME = "DELETE";

	public String getMethod() {
		return METHOD_NAME;
	}

	public HttpDeleteWithBody(final String uri) {
		super();
		setURI(URI.create(uri));
	}
}
