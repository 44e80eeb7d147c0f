/*
 * Holds the proxy, timeout and connection-pool settings shared by the synchronous and asynchronous
 * builders. Its fluent setters check their input and return the concrete subclass through
 * getThis(). Subclasses read the values back through the getters when they build a client. The
 * constructor prepares a TLS configuration whose enabled protocols and cipher suites the
 * subclasses pass to their secure socket setup, and getSslContext supplies the matching TLS
 * context. Bad settings and setup failures are raised as RestClientException with status 500.
 */
package com.garletia.httpclient.utils;

import com.garletia.httpclient.RestClientException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.security.tls.TlsConfiguration;

/**
 * Builder for working with HTTP connections.
 */
public abstract class AbstractHttpClientBuilder<T extends AbstractHttpClientBuilder<T>> {
	
	/**
	 * Timeouts are in milliseconds, so 10 * 1000 is ten seconds.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
	private static final int DEFAULT_READ_TIMEOUT = 10 * 1000;

	private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 200;
	private static final int DEFAULT_MAX_TOTAL_CONNECTIONS_PER_ROUTE = 20;

	private String proxyHost;
	/**
	 * Default proxy port; the subclasses also map an explicit -1 to 80 when they build the proxy
	 * host.
	 */
	private int proxyPort = 80;
	private String proxyUsername;
	private String proxyPassword;

	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
	private int maxConnectionsPerRoute = DEFAULT_MAX_TOTAL_CONNECTIONS_PER_ROUTE;
	
	/**
	 * Created and initialised once per builder; subclasses read its enabled protocols and cipher
	 * suites for https.
	 */
	protected TlsConfiguration tls;
	
	public AbstractHttpClientBuilder(){
		tls = new TlsConfiguration(null);
		try {
			tls.initialise(true, null);
		} catch (CreateException e) {
			// The checked CreateException is rethrown unchecked, so a TLS setup failure makes the
			// builder's construction fail.
			throw new RestClientException(e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * No checks here: a null host means the subclasses configure no proxy, and a null username
	 * means no proxy credentials.
	 */
	public T proxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		
		return getThis();
	}

	/**
	 * @param connectTimeout {milisec} Set to 0 for no timeout or a positive value.
	 * @param readTimeout     {milisec} Set to 0 for no timeout or a positive value.
	 */
	public T timeouts(int connectTimeout, int readTimeout) {

		// Zero is allowed and means no timeout. The check runs before either field changes, so a
		// rejected call keeps both old values.
		if(connectTimeout < 0 || readTimeout < 0){
			throw new RestClientException("Invalid timeout configuration", HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
		
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;

		return getThis();
	}

	public T pool(int maxTotalConnections, int maxConnectionsPerRoute) {
		
		// Both limits must be at least 1. Fields are written only after the check passes.
		if(maxTotalConnections <= 0 || maxConnectionsPerRoute <= 0){
			throw new RestClientException("Invalid pool configuration", HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}

		this.maxConnectionsPerRoute = maxConnectionsPerRoute;
		this.maxTotalConnections = maxTotalConnections;

		return getThis();
	}

	protected SSLContext getSslContext() throws RestClientException {
		SSLContext ctx;
		try {
			// A new context is made on each call, so each built client gets its own.
			ctx = SSLContext.getInstance("TLS");
			// the default trust managers validate the server certificates
			ctx.init(null, null, new SecureRandom());
		} catch (GeneralSecurityException ex) {
			throw new RestClientException("General Security Exception when initializing SSL context", HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
		return ctx;

	}

	/**
	 * Lets the setters above return the subclass type, so chained calls keep access to the
	 * subclass's own methods.
	 */
	protected abstract T getThis();

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public int getMaxConnectionsPerRoute() {
		return maxConnectionsPerRoute;
	}
}
