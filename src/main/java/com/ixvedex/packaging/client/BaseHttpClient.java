/*
 * Sends HTTP requests to a server whose base address and secret are fixed at construction, and
 * returns response bodies as strings. The post overloads, postMultiPart, get and delete each join
 * the base url with an endpoint, build an Apache HttpClient request and pass it to doRequest.
 * doRequest adds the secret header, runs the request on the instance's single client and turns the
 * status code into a body, null or an exception. Subclasses call these protected helpers and share
 * the static mapper to parse replies.
 */
package com.ixvedex.packaging.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvedex.packaging.client.request.HttpDeleteWithBody;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class BaseHttpClient {
	private String url;

	private String secret;
	private HttpClient client;

	/**
	 * Static, so one mapper serves every instance; IntentDataClient and PingClient parse replies
	 * with it.
	 */
	protected static ObjectMapper mapper = new ObjectMapper();
	
	public BaseHttpClient(String url, String secret) {
		this.url = url;
		this.secret = secret;
		this.client = HttpClientBuilder.create().build();
	}
	
	private HttpClient getClient() {
		return client;
	}
	 
	protected String post(String endpoint) throws IOException
	{
		return post(endpoint, null, null);
	}
	
	protected String post(String endpoint, String body) throws IOException
	{
		return post(endpoint, body, null);
	}

	protected String post(String endpoint, File file) throws IOException
	{
		return post(endpoint, null, file);
	}

	/**
	 * With both arguments null the POST has no body; if both are given, the file entity is set
	 * second and replaces the JSON body.
	 */
	protected String post(String endpoint, String body, File file) throws IOException
	{
		String fullPath = url + endpoint;
		System.out.println("Sending POST request to: " + fullPath);
		
		HttpPost post = new HttpPost(fullPath);
		if (body != null) {
			post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		}
		if (file != null) {
			post.setEntity(EntityBuilder.create().setFile(file).build());
		}
		
		return doRequest(post);
	}
	
	protected String postMultiPart(String endpoint, File file) throws IOException {
		String fullPath = url + endpoint;
		System.out.println("Sending POST request to: " + fullPath);
		
		HttpEntity entity = MultipartEntityBuilder.create()
				.addPart("package", new FileBody(file)).build();
		
		HttpPost request = new HttpPost(fullPath);
		request.setEntity(entity);
		
		return doRequest(request);
	}
	
	protected String get(String endpoint) throws IOException
	{
		String fullPath = url + endpoint;
		System.out.println("Sending GET request to: " + fullPath);
		return doRequest(new HttpGet(fullPath));
	}
	
	protected String delete(String endpoint, String body) throws IOException
	{
		String fullPath = url + endpoint;
		System.out.println("Sending DELETE request to: " + fullPath);
		HttpDeleteWithBody delete = new HttpDeleteWithBody(fullPath);
		if (body != null) {
			delete.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));

		}
		return doRequest(delete);
	}
	
	private String doRequest(HttpRequestBase request) throws IOException {
		request.addHeader("secret", secret);

		HttpResponse rawResponse = client.execute(request, new HttpClientContext());
		
		int statusCode = rawResponse.getStatusLine().getStatusCode();
		// Any status of 300 or above, e.g. 404, prints the body when there is one and throws
		// IllegalArgumentException rather than IOException.
		if (statusCode >= 300) {
			if (rawResponse.getEntity() != null) {
				System.out.println(EntityUtils.toString(rawResponse.getEntity(), "UTF-8"));
			}
			throw new IllegalArgumentException("Request returned invalid response code.");
		} else if (rawResponse.getEntity() == null) {
			return null;
		} else {
			return EntityUtils.toString(rawResponse.getEntity(), "UTF-8");
		}
	}
}
