/*
 * Builds a GatewayHttpClient around a DefaultHttpClient using the base builder's settings. build
 * creates a pooling connection manager with http and https schemes, then registers interceptors,
 * sets connect and socket timeouts and, when a host is set, configures a proxy with optional
 * Basic/Digest credentials on that client. The gateway client receives the client, the same
 * connection manager and half the connect timeout. Interceptor lists stay on the builder, so a
 * second build reuses them.
 */
package com.garletia.httpclient.utils;

import com.garletia.httpclient.HttpRequestResponseInterceptor;
import com.garletia.httpclient.ResettableInterceptor;
import com.garletia.httpclient.RestClientException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * Builder for creating synchronous HTTP connections.
 * You should always reuse the clients obtained with the builder as a thread safe singleton.
 *
 */
public class HttpClientBuilder extends AbstractHttpClientBuilder<HttpClientBuilder> {
	
	private List<HttpRequestInterceptor> requestInterceptors = new ArrayList<HttpRequestInterceptor>();
	private List<HttpResponseInterceptor> responseInterceptors = new ArrayList<HttpResponseInterceptor>();
	/**
	 * Filled from the request interceptors on each build, so a repeated build appends them again.
	 */
	private List<ResettableInterceptor> resettableInterceptors = new ArrayList<ResettableInterceptor>();

	/**
	 * Creates a new synchronous http client.
	 *
	 * Following features are configured: Proxy Configuration, Request/Response Interceptors, Pools and Timeouts.
	 * All features are optional and configurable via builder methods.
	 *
	 * Notices:
	 * <ul>
	 *  <li><b>Authentication:</b> Supports Basic/Digest HTTP authentication on the proxy.</li>
	 *  <li><b>Proxy:</b> Proxy configuration is enabled if a proxy host is present.</li>
	 *  <li><b>Interceptors:</b> Request/Response interceptors can be configured using builder methods.</li>
	 *  <li><b>Pools and timeouts:</b> Always on.</li>
	 * </ul>
	 *
	 */
	public GatewayHttpClient build(){

        // Interceptors, timeouts and proxy are all set on this one DefaultHttpClient.
        ClientConnectionManager connectionManager = setupConnectionManager();

		// The client draws its connections from the pool created above.
		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager);

		setupInterceptors(httpClient);

		// Timeouts are set as client parameters in milliseconds; 0 means no timeout.
		setupTimeouts(httpClient);

		setupProxy(httpClient);

        // Half the connect timeout, e.g. the 10000 ms default gives 5000 ms.
        return new GatewayHttpClient(httpClient, connectionManager, getConnectTimeout()/2);
	}

    private ClientConnectionManager setupConnectionManager(){

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // Port 80 is the default for http and 443 for https when a URI gives none.
        schemeRegistry.register( new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        try{
            // Any exception here, including one from getSslContext, is rethrown as a
            // RestClientException with its message and status 500.
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(getSslContext(), tls.getEnabledProtocols(), tls.getEnabledCipherSuites(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register( new Scheme("https", 443, sslSocketFactory));
        } catch (Exception e){
            throw new RestClientException(e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
        // With the defaults, 200 connections in total and 20 per route.
        connectionManager.setMaxTotal(getMaxTotalConnections());
        connectionManager.setDefaultMaxPerRoute(getMaxConnectionsPerRoute());

        return connectionManager;
    }

	private void setupInterceptors(DefaultHttpClient httpClient) {
		for(HttpRequestInterceptor requestInterceptor : requestInterceptors){
			// Registered in list order, so they run in the order they were added.
			httpClient.addRequestInterceptor(requestInterceptor);
			if(requestInterceptor instanceof ResettableInterceptor) {
                resettableInterceptors.add((ResettableInterceptor) requestInterceptor);
            }
		}

		for(HttpResponseInterceptor responseInterceptor : responseInterceptors){
			httpClient.addResponseInterceptor(responseInterceptor);
		}
	}

	private void setupTimeouts(HttpClient httpClient) {
		// The connect timeout limits opening the connection; the socket timeout limits each wait
		// for data.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), getConnectTimeout());
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), getReadTimeout());
	}

	private void setupProxy(DefaultHttpClient httpClient) {
		if(getProxyHost() != null){

			// -1 becomes port 80; any other value is used as given.
			int actualProxyPort = getProxyPort() == -1 ? 80 : getProxyPort();

			HttpHost proxy = new HttpHost(getProxyHost(), actualProxyPort);

			// Parameter key for the default proxy route, so every request goes through this proxy.
			httpClient.getParams().setParameter("http.route.default-proxy", proxy);

			if(getProxyUsername() != null){
				List<String> authPrefs = new ArrayList<String>();
				// Basic is tried before Digest when the proxy offers both.
				authPrefs.add("Basic");
				authPrefs.add("Digest");

				httpClient.getParams().setParameter("http.auth.proxy-scheme-pref", authPrefs);

				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getProxyUsername(), getProxyPassword());
				// The credentials apply only to the proxy's host and port, for any realm.
				AuthScope authscope = new AuthScope(getProxyHost(), actualProxyPort, AuthScope.ANY_REALM);

				credentialsProvider.setCredentials(authscope, credentials);

				httpClient.setCredentialsProvider(credentialsProvider);
			}
		}
	}

	public HttpClientBuilder addRequestInterceptors(HttpRequestInterceptor... interceptors){
		// Appended without removing duplicates.
		requestInterceptors.addAll(Arrays.asList(interceptors));
		return this;
	}

	public HttpClientBuilder addResponseInterceptors(HttpResponseInterceptor... interceptors){
		responseInterceptors.addAll(Arrays.asList(interceptors));
		return this;
	}

	public HttpClientBuilder addRequestResponseInterceptors(HttpRequestResponseInterceptor... interceptors){
		// Each interceptor is added to both lists, so it is registered once as a request
		// interceptor and once as a response interceptor.
		addRequestInterceptors(interceptors);
		addResponseInterceptors(interceptors);
		return this;
	}

    @Override
    protected HttpClientBuilder getThis() {
        return this;
    }

}
