/*
 * Wraps an HttpClient together with a ClientConnectionManager and passes every HttpClient call
 * straight to the wrapped client, adding pool upkeep on top. cleanConnections closes expired
 * connections and then idle ones, and shutdown shuts the manager down. After shutdown the tests
 * expect execute to throw IllegalStateException. The wrapper keeps only the three references it is
 * given, so callers set the order: execute as often as needed, clean between calls if wanted, and
 * shut down last.
 */
package com.garletia.httpclient.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Wrapper around {@link HttpClient} that adds pool upkeep, like {@link GatewayHttpAsyncClient}.
 *
 */
public class GatewayHttpClient implements HttpClient{

	private final HttpClient httpClient;
	/**
	 * cleanConnections and shutdown act on this field, while getConnectionManager asks the wrapped
	 * client, so the two refer to the same pool only when the builder passes the client's own
	 * manager.
	 */
	private final ClientConnectionManager connectionManager;
	/**
	 * Idle threshold in milliseconds for cleanConnections. The builder passes half the connect
	 * timeout.
	 */
	private final int timeout;

	/**
	 * Stores the references without checks; a null manager makes cleanConnections and shutdown
	 * throw NullPointerException.
	 */
	public GatewayHttpClient(HttpClient httpClient, ClientConnectionManager connectionManager, int timeout){
		this.httpClient = httpClient;
		this.connectionManager = connectionManager;
		this.timeout = timeout;
	}

	/**
	 * Closes expired connections and those idle longer than timeout.
	 */
	public void cleanConnections(){
		// Expired connections are dropped first, whatever their idle time; then any connection
		// idle longer than timeout goes. With timeout 1000, a connection idle for 1500 ms is
		// closed; with 0, every idle connection is closed, which the tests rely on.
		connectionManager.closeExpiredConnections();
		connectionManager.closeIdleConnections(timeout, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		// Closes the pooled connections through the manager; the wrapped client gets no separate
		// close call.
		connectionManager.shutdown();
	}

	@Override
	public HttpParams getParams() {
		return httpClient.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return httpClient.getConnectionManager();
	}

	/**
	 * A response entity must be read or consumed before its connection goes back to the pool,
	 * which is why callers read each body, for example with EntityUtils.toString.
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return httpClient.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return httpClient.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return httpClient.execute(target, request);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return httpClient.execute(target, request, context);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
		return httpClient.execute(request, responseHandler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
		return httpClient.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
		return httpClient.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
		return httpClient.execute(target, request, responseHandler, context);
	}
}
