/*
 * Builds a started GatewayHttpAsyncClient from the base builder's settings plus cache limits and
 * interceptor lists. build creates a pooling non-blocking connection manager with http and https
 * schemes, registers the interceptors in order, adds a proxy when a host is set, starts the client
 * and, if configured, wraps it in a private cache. An AsyncTraceInterceptor found among the
 * interceptors is handed to the gateway client, which then consumes responses through it.
 * Interceptor lists and cache limits stay on the builder, so a second build reuses them.
 */
package com.garletia.httpclient.utils;

import com.garletia.httpclient.AsyncTraceInterceptor;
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
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpAsyncClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Builder for creating asynchronous HTTP connections. 
 * You should always reuse the clients obtained with the builder as a thread safe singleton. 
 * 
 */
public class HttpAsyncClientBuilder extends AbstractHttpClientBuilder<HttpAsyncClientBuilder> {
	
	/**
	 * -1 marks "not set"; cache() accepts only positive values, so -1 comes only from these
	 * defaults.
	 */
	private int maxCacheEntries = -1;
	private int maxCacheObjectSize = -1;
	/**
	 * True by default, yet setupCache still returns the client unwrapped unless cache() was
	 * called.
	 */
	private boolean cacheEnabled = true;
	
	private List<HttpRequestInterceptor> requestInterceptors = new ArrayList<HttpRequestInterceptor>();
	private List<HttpResponseInterceptor> responseInterceptors = new ArrayList<HttpResponseInterceptor>();
	/**
	 * Filled from the request interceptors on each build, so a repeated build appends them again.
	 */
	private List<ResettableInterceptor> resettableInterceptors = new ArrayList<ResettableInterceptor>();
	/**
	 * Set during setupInterceptors to the last AsyncTraceInterceptor found, request list first and
	 * then response list; stays null if there is none.
	 */
	private AsyncTraceInterceptor traceInterceptor = null;
	
	/**
	 * Creates a new asynchronous http client. 
	 * 
	 * Following features are configured: Proxy Configuration, Caching, Request/Response Interceptors, Pools and Timeouts. 
	 * All features are optional and configurable via builder methods. 
	 * 
	 * Notices:
	 * <ul>
	 *  <li><b>Retry:</b> Does not currently have support.</li>
	 *  <li><b>Authentication:</b> Credentials are only set for the proxy.</li>
	 *  <li><b>Caching:</b> Caching is only set when cache limits are configured and the cache is not disabled.</li>
	 *  <li><b>Proxy:</b> Proxy configuration is enabled if a proxy host is present.</li>
	 *  <li><b>Interceptors:</b> Request/Response interceptors can be configured using builder methods.</li>
	 *  <li><b>Tracing:</b> When a trace interceptor is registered, responses are consumed through it.</li>
	 *  <li><b>Pools and timeouts:</b> Always on.</li>
	 * </ul>
	 * @return the started client.
	 */
	public GatewayHttpAsyncClient build(){

		// Made first because the same manager goes to the Apache builder and to the gateway
		// client, which uses it for cleanup and shutdown.
		NHttpClientConnectionManager connectionManager = setupConnectionManager();

		org.apache.http.impl.nio.client.HttpAsyncClientBuilder builder =  
					org.apache.http.impl.nio.client.HttpAsyncClientBuilder.create()
					.setConnectionManager(connectionManager);

		// Must run before the gateway client is created below, as it sets the traceInterceptor
		// field passed to it.
		setupInterceptors(builder);

		if(getProxyHost() != null){
			setupProxy(builder);
		}

		// The Apache builder's build returns a CloseableHttpAsyncClient, which the cast below
		// relies on; it must be started before it can run requests.
		HttpAsyncClient client = builder.build();

        ((CloseableHttpAsyncClient) client).start();

        if(cacheEnabled){
            // The cache wraps the already started client and delegates to it on a cache miss.
            client = setupCache(client);
        }


		// Idle cutoff for cleanConnections is half the connect timeout, e.g. the 10000 ms default
		// gives 5000 ms.
		return new GatewayHttpAsyncClient(client, connectionManager, getConnectTimeout()/2, traceInterceptor);
	}

    private NHttpClientConnectionManager setupConnectionManager(){

        // One I/O thread per available processor; connect and socket timeouts come from the base
        // settings in milliseconds.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                .setConnectTimeout(getConnectTimeout())
                .setSoTimeout(getReadTimeout())
                .build();

        // Create a registry of custom connection session strategies for supported
        // protocol schemes.
        Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
                .register("http", NoopIOSessionStrategy.INSTANCE)
                .register("https", new SSLIOSessionStrategy(getSslContext(), tls.getEnabledProtocols(), tls.getEnabledCipherSuites(), SSLIOSessionStrategy.getDefaultHostnameVerifier()))
                .build();

        try {
            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(
                    new DefaultConnectingIOReactor(ioReactorConfig), sessionStrategyRegistry);
            // With the defaults, 200 connections in total and 20 per route, so ten busy routes can
            // fill the pool.
            connectionManager.setMaxTotal(getMaxTotalConnections());
            connectionManager.setDefaultMaxPerRoute(getMaxConnectionsPerRoute());

            return connectionManager;
        } catch (IOReactorException e) {
            // Creating the I/O reactor can fail; that is rethrown as a RestClientException with
            // status 500.
            throw new RestClientException(e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }

	private void setupInterceptors(org.apache.http.impl.nio.client.HttpAsyncClientBuilder httpAsyncClientBuilder) {
		for(HttpRequestInterceptor requestInterceptor : requestInterceptors){
			// If several are present, the last one checked wins.
			if(requestInterceptor instanceof AsyncTraceInterceptor) {
                traceInterceptor = (AsyncTraceInterceptor) requestInterceptor;
            }
			// Added last each time, so interceptors run in the order they were registered.
			httpAsyncClientBuilder.addInterceptorLast(requestInterceptor);
			if(requestInterceptor instanceof ResettableInterceptor) {
                resettableInterceptors.add((ResettableInterceptor) requestInterceptor);
            }
		}

		for(HttpResponseInterceptor responseInterceptor : responseInterceptors){
            if(responseInterceptor instanceof AsyncTraceInterceptor) {
                traceInterceptor = (AsyncTraceInterceptor) responseInterceptor;
            }
			httpAsyncClientBuilder.addInterceptorLast(responseInterceptor);
		}
	}

	private void setupProxy(org.apache.http.impl.nio.client.HttpAsyncClientBuilder httpAsyncClientBuilder) {

		// -1 becomes port 80; any other value is used as given, e.g. 8080 stays 8080.
		int actualProxyPort = getProxyPort() == -1 ? 80 : getProxyPort();

		HttpHost proxy = new HttpHost(getProxyHost(), actualProxyPort);

		httpAsyncClientBuilder.setProxy(proxy);

		// Credentials are added only when a username is set; the password may be null.
		if(getProxyUsername() != null){
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getProxyUsername(), getProxyPassword());
			// The credentials apply only to the proxy's host and port, for any realm.
			AuthScope authscope = new AuthScope(getProxyHost(), actualProxyPort, AuthScope.ANY_REALM);

			credentialsProvider.setCredentials(authscope, credentials);

			httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		}
	}

	private HttpAsyncClient setupCache(HttpAsyncClient httpClient) {
		
		// -1 means cache() was never called, so the client is returned unwrapped.
		if(maxCacheEntries == -1){
			return httpClient;
		}
		
		CacheConfig.Builder cacheConfig = CacheConfig.custom();

		cacheConfig.setMaxCacheEntries(maxCacheEntries);
	    cacheConfig.setMaxObjectSize(maxCacheObjectSize);
	    // A non-shared cache, so it behaves as a private cache for this client.
	    cacheConfig.setSharedCache(false);
		
	    return new CachingHttpAsyncClient(httpClient, cacheConfig.build());
	}

	public HttpAsyncClientBuilder addRequestInterceptors(HttpRequestInterceptor... interceptors){
		// Appended without removing duplicates; the order here is the order of registration at
		// build.
		requestInterceptors.addAll(Arrays.asList(interceptors));
		return this;
	}

	public HttpAsyncClientBuilder addResponseInterceptors(HttpResponseInterceptor... interceptors){
		responseInterceptors.addAll(Arrays.asList(interceptors));
		return this;
	}

	public HttpAsyncClientBuilder addRequestResponseInterceptors(HttpRequestResponseInterceptor... interceptors){
		// Each interceptor is added to both lists, so it is registered once as a request
		// interceptor and once as a response interceptor.
		addRequestInterceptors(interceptors);
		addResponseInterceptors(interceptors);
		return this;
	}
	
	/**
	 * Adds cache to requests.
	 * 
	 * @param maxCacheEntries
	 * @param maxCacheObjectSize
	 * @return http client builder.
	 */
	public HttpAsyncClientBuilder cache(int maxCacheEntries, int maxCacheObjectSize){

        // Both values must be at least 1; a rejected call keeps the old limits.
        if(maxCacheEntries <=0 || maxCacheObjectSize <= 0){
            throw new RestClientException("Invalid cache configuration", HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

		this.maxCacheEntries = maxCacheEntries;
		this.maxCacheObjectSize = maxCacheObjectSize;
		
		return this;
	}

	public HttpAsyncClientBuilder disableCache() {
		// Wins over cache() in either order, since build checks this flag before the limits.
		this.cacheEnabled = false;
		return this;
	}

    /**
     * Retry is not implemented yet.
     *
     * @param count
     * @return never returns, always throws {@link NotImplementedException}.
     */
    public HttpAsyncClientBuilder retry(int count){
        throw new NotImplementedException();
    }

    @Override
    protected HttpAsyncClientBuilder getThis() {
        return this;
    }

}
