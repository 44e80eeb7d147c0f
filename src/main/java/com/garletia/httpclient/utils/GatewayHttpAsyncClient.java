/*
 * Wraps an Apache asynchronous client and its connection manager, passing the standard execute
 * calls straight through. It adds overloads that turn the HttpResponse into a typed result through
 * a ResponseTransformer. The transformer is wrapped in CachingTransformer, so the callback and
 * each get() on the returned CombinedFuture share one run. When a trace interceptor is present,
 * those overloads send the request through a request producer and the interceptor's response
 * consumer, sharing one context. cleanConnections and shutdown act on the connection manager the
 * client was built with.
 */
package com.garletia.httpclient.utils;

import com.garletia.httpclient.AsyncTraceInterceptor;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around {@link HttpAsyncClient} that adds response transformers and Future callbacks.
 *
 */
public class GatewayHttpAsyncClient implements HttpAsyncClient{

	private final HttpAsyncClient httpClient;
	private final NHttpClientConnectionManager connectionManager;
	/**
	 * Idle cutoff in milliseconds for cleanConnections; the builder passes half its connect
	 * timeout, e.g. 10000 gives 5000.
	 */
	private final int timeout;
	/**
	 * Null means requests take the plain path without the trace consumer.
	 */
	private AsyncTraceInterceptor traceInterceptor;


    private final Logger logger = LoggerFactory.getLogger(GatewayHttpAsyncClient.class);
	
	public GatewayHttpAsyncClient(HttpAsyncClient httpClient, NHttpClientConnectionManager connectionManager, int timeout, AsyncTraceInterceptor traceInterceptor){
		this.httpClient = httpClient;
		this.connectionManager = connectionManager;
		this.timeout = timeout;
		this.traceInterceptor = traceInterceptor;
	}

	/**
	 * Nothing in this class calls this, so the owner must call it to drop expired connections and
	 * those idle longer than timeout.
	 */
	public void cleanConnections(){
		connectionManager.closeExpiredConnections();
		connectionManager.closeIdleConnections(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * No callback is used here. The transformer runs lazily on the first get() of the returned
	 * future, on the calling thread; later calls get its result.
	 */
	public <T> Future<T> execute(HttpUriRequest request, ResponseTransformer<T> transformer){
        Future<HttpResponse> responseFuture;
        if (traceInterceptor != null) {
            // The same context object goes to the interceptor's response consumer and to the
            // execution, so the consumer sees the state the request records in it.
            HttpContext context = HttpClientContext.create();
            responseFuture = httpClient.execute(HttpAsyncMethods.create(request), traceInterceptor.createResponseConsumer(context), context, null);
        } else {
            // No callback: the result is seen only through get() on the returned future.
            responseFuture = httpClient.execute(request, HttpClientContext.create(), null);
        }

        return new CombinedFuture<T>(responseFuture, new CachingTransformer<T>(transformer));
	}


	public Future<HttpResponse> execute(HttpUriRequest request, final GatewayFutureCallback<HttpResponse> callback){

        // An identity transformer, so the callback and the future both receive the raw response.
        return execute(request, new ResponseTransformer<HttpResponse>() {
            @Override
            public HttpResponse transform(HttpResponse response) throws Exception {
                return response;
            }
        }, callback);
	}

	/**
	 * The transformer runs once for one response, as its entity can be read once: the callback and
	 * each get() of the returned CombinedFuture share its result.
	 */
	public <T> Future<T> execute(HttpUriRequest request, ResponseTransformer<T> responseTransformer, final GatewayFutureCallback<T> callback){
        // One wrapped instance is shared by the callback below and the returned future, so the
        // wrapped transformer runs at most once.
        final ResponseTransformer<T> transformer = new CachingTransformer<T>(responseTransformer);

        FutureCallback<HttpResponse> httpCallback = new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse result) {
                try {
                    // An exception from the transformer, or from callback.completed itself, is
                    // passed to callback.failed.
                    callback.completed(transformer.transform(result));
                } catch (Exception e) {
                    callback.failed(e);
                }
            }

            public void failed(Exception e) {
                callback.failed(e);
            }

            // Cancellation is not forwarded to the callback; it shows only through the returned
            // future.
            public void cancelled() {
            }
        };

        Future<HttpResponse> responseFuture;
        if (traceInterceptor != null) {
            HttpContext context = HttpClientContext.create();
            responseFuture = httpClient.execute(HttpAsyncMethods.create(request), traceInterceptor.createResponseConsumer(context), context, httpCallback);
        } else {
            responseFuture = httpClient.execute(request, HttpClientContext.create(), httpCallback);
        }

        return new CombinedFuture<T>(responseFuture, transformer);
	}

	public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> responseCallback) {
		// Always takes the direct path with a fresh context, even when a trace interceptor is set.
		return httpClient.execute(request, HttpClientContext.create(), responseCallback);
	}

    @Override
    public Future<HttpResponse> execute(HttpUriRequest request, HttpContext context, FutureCallback<HttpResponse> responseCallback) {
        return httpClient.execute(request, context, responseCallback);
    }

    public Future<HttpResponse> execute(HttpHost target, HttpRequest request, FutureCallback<HttpResponse> responseCallback) {
		// Same as the overload with a context, but creates a fresh context per call.
		return httpClient.execute(target, request, HttpClientContext.create(), responseCallback);
	}

    @Override
    public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, HttpContext context, FutureCallback<T> responseCallback) {
        return httpClient.execute(requestProducer, responseConsumer, context, responseCallback);
    }

    public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, FutureCallback<T> responseCallback) {
		// Same as the overload with a context, but creates a fresh context per call.
		return httpClient.execute(requestProducer, responseConsumer, HttpClientContext.create(), responseCallback);
	}

    @Override
    public Future<HttpResponse> execute(HttpHost target, HttpRequest request, HttpContext context, FutureCallback<HttpResponse> responseCallback) {
        return httpClient.execute(target, request, context, responseCallback);
    }

    /**
     * cancel, isCancelled and isDone reflect only the response future, so isDone can be true
     * before the transformer has run.
     */
    public class CombinedFuture<T> implements Future<T>{

		Future<HttpResponse> future;
		ResponseTransformer<T> responseTransformer;

		public CombinedFuture(Future<HttpResponse> futureToCombine, ResponseTransformer<T> responseTransformer){
			this.future = futureToCombine;
			this.responseTransformer = responseTransformer;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return future.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return future.isCancelled();
		}

		@Override
		public boolean isDone() {
			return future.isDone();
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			// An interrupt, a failed request or a cancellation surfaces from the wrapped future's
			// get unchanged.
			HttpResponse response = future.get();
			try {
				return responseTransformer.transform(response);
			} catch (Exception e) {
				// Only the transformer's exceptions are wrapped; an interrupt, a timeout or a
				// failed request come from the wrapped future as they are.
				throw new ExecutionException(e);
			}
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// The timeout limits only the wait for the response; the transformer then runs without
			// a limit.
			HttpResponse response = future.get(timeout, unit);
			try {
				return responseTransformer.transform(response);
			} catch (Exception e) {
				throw new ExecutionException(e);
			}
		}
	}

	/**
	 * Any exception it throws reaches callers as an ExecutionException from get(), or through
	 * failed on a GatewayFutureCallback.
	 */
	public interface ResponseTransformer<T>{
		public T transform(HttpResponse response) throws Exception;
	}

	/**
	 * Runs the wrapped transformer on the first call only; later calls get its result or its
	 * exception again.
	 */
	private static class CachingTransformer<T> implements ResponseTransformer<T>{

		private final ResponseTransformer<T> transformer;
		/**
		 * Tracked apart from result so that a null result is also cached and not computed again.
		 */
		private boolean transformed;
		private T result;
		private Exception failure;

		CachingTransformer(ResponseTransformer<T> transformer){
			this.transformer = transformer;
		}

		@Override
		public synchronized T transform(HttpResponse response) throws Exception {
			if (!transformed) {
				transformed = true;
				try {
					result = transformer.transform(response);
				} catch (Exception e) {
					failure = e;
				}
			}
			if (failure != null) {
				throw failure;
			}
			return result;
		}
	}

	/**
	 * completed may throw; the execute overload above passes that exception on to failed.
	 */
	public interface GatewayFutureCallback<T> {
		public void completed(T result) throws Exception;
		public void failed(final Exception e);
	}


	public void shutdown() {
		try {
			// An IOException is logged and not rethrown, so the caller is not told the shutdown
			// failed.
			connectionManager.shutdown();
		} catch (IOException e) {
			logger.error("failed to shutdown connections.", e);
		}
	}
}
