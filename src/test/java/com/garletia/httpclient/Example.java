/*
 * Serves as a hand-run demo rather than a JUnit test: it builds a synchronous client with trace
 * and benchmark interceptors and an asynchronous client with an asynchronous trace interceptor. It
 * sends the same GET through each one in turn and shuts each client down after its body has been
 * printed.
 */
package com.garletia.httpclient;

import com.garletia.httpclient.utils.GatewayHttpAsyncClient;
import com.garletia.httpclient.utils.GatewayHttpClient;
import com.garletia.httpclient.utils.HttpAsyncClientBuilder;
import com.garletia.httpclient.utils.HttpClientBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Sends a GET to the URL given as first argument with a synchronous and an asynchronous client,
 * with their traces at TRACE, and prints each status and body.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // The interceptors log at TRACE and DEBUG, so without this level their output would be
        // filtered out.
        Configurator.setLevel(Example.class.getName(), Level.TRACE);
        Logger logger = LogManager.getLogger(Example.class);

        GatewayHttpClient client = new HttpClientBuilder()
                .addRequestResponseInterceptors(new TraceInterceptor(logger), new BenchmarkInterceptor(logger))
                .build();
        // Throws ArrayIndexOutOfBoundsException when no URL argument is given.
        HttpResponse response = client.execute(new HttpGet(args[0]));
        System.out.println("sync: " + response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
        // Shutdown comes after the body is read, because reading the entity needs the connection
        // to still be open.
        client.shutdown();

        GatewayHttpAsyncClient asyncClient = new HttpAsyncClientBuilder()
                .addRequestResponseInterceptors(new AsyncTraceInterceptor(logger))
                .build();
        // get() blocks until transform has produced the string; an exception thrown in transform
        // comes out of get() wrapped in an ExecutionException.
        String answer = asyncClient.execute(new HttpGet(args[0]), new GatewayHttpAsyncClient.ResponseTransformer<String>()
        {
            @Override
            public String transform(HttpResponse asyncResponse) throws Exception
            {
                return asyncResponse.getStatusLine().getStatusCode() + " " + EntityUtils.toString(asyncResponse.getEntity());
            }
        }).get();
        System.out.println("async: " + answer);
        asyncClient.shutdown();
    }
}
