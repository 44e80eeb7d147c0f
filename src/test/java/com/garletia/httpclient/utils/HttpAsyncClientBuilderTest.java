/*
 * Tests the asynchronous builder's clients against local servers. It covers response transformers
 * and callbacks, proxy credentials, the response cache, pool cleaning and shutdown, and Future
 * timeout and interrupt behavior. Each test keeps its server and client in fields so stop can
 * release them; the retry test starts neither.
 */
package com.garletia.httpclient.utils;

import static com.garletia.httpclient.TestServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.garletia.httpclient.RestClientException;
import com.garletia.httpclient.TestServer;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient.GatewayFutureCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.junit.After;
import org.junit.Test;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class HttpAsyncClientBuilderTest
{

    private HttpServer server;
    private GatewayHttpAsyncClient client;

    @After
    public void stop()
    {
        // server stays null in the retry test, which builds no client, so the null check also
        // keeps client.shutdown from a NullPointerException.
        if (server != null)
        {
            client.shutdown();
            server.stop(0);
        }
    }

    @Test
    public void transformerAndCallbacksGetTheResponse() throws Exception
    {
        server = TestServer.start(TestServer.ECHO);
        client = new HttpAsyncClientBuilder().build();
        HttpGet get = new HttpGet(url(server, "/items"));

        Future<String> body = client.execute(get, TestServer.BODY);
        // Calling get a second time must return the same value: the future stays completed and
        // does not run the transformer again.
        assertEquals("GET /items ", body.get());
        assertEquals("GET /items ", body.get());

        Callback completed = new Callback();
        Future<String> completedBody = client.execute(get, TestServer.BODY, completed);
        assertEquals("GET /items ", completed.result.get(5, TimeUnit.SECONDS));
        assertEquals("GET /items ", completedBody.get());

        Callback failed = new Callback();
        // An exception thrown by the transformer must reach the callback's failed method, whose
        // future then wraps it, so the cause message is "cannot transform".
        client.execute(get, response -> {
            throw new IllegalStateException("cannot transform");
        }, failed);
        try
        {
            failed.result.get(5, TimeUnit.SECONDS);
            fail("failed was not called");
        }
        catch (ExecutionException e)
        {
            assertEquals("cannot transform", e.getCause().getMessage());
        }

        // Casting null to FutureCallback picks the overload that returns the raw HttpResponse, and
        // a null callback must still complete the future.
        assertEquals(200, client.execute(get, (FutureCallback<HttpResponse>) null).get().getStatusLine().getStatusCode());
    }

    @Test
    public void proxyIsAskedAndAnsweredWithTheCredentials() throws Exception
    {
        server = TestServer.start(TestServer.PROXY);
        client = new HttpAsyncClientBuilder().proxy("127.0.0.1", server.getAddress().getPort(), "user", "secret").build();

        assertEquals("via proxy http://target.example/x", client.execute(new HttpGet("http://target.example/x"), TestServer.BODY).get());
    }

    @Test
    public void cacheAnswersARepeatedGetOnlyWhenConfiguredAndEnabled() throws Exception
    {
        AtomicInteger hits = new AtomicInteger();
        server = TestServer.start(exchange -> TestServer.answer(exchange, 200, "hit " + hits.incrementAndGet(), "Cache-Control", "max-age=60"));

        // Only the first call's "hit 1" shows a cache hit; disableCache after cache must turn it
        // off again, and no cache call means none, so both later calls reach the server and see
        // "hit 2".
        assertEquals("hit 1", secondGet(new HttpAsyncClientBuilder().cache(10, 1024), hits));
        assertEquals("hit 2", secondGet(new HttpAsyncClientBuilder().cache(10, 1024).disableCache(), hits));
        assertEquals("hit 2", secondGet(new HttpAsyncClientBuilder(), hits));

        // Zero entries or zero size are each rejected at configuration time with a
        // RestClientException of status 500.
        for (int[] invalid : new int[][] {{0, 1}, {1, 0}})
        {
            try
            {
                new HttpAsyncClientBuilder().cache(invalid[0], invalid[1]);
                fail("an invalid cache size was accepted");
            }
            catch (RestClientException e)
            {
                assertEquals(500, e.getStatus());
            }
        }
    }

    /**
     * Returns the body of the second of two GETs: "hit 1" when it came from the cache.
     */
    private String secondGet(HttpAsyncClientBuilder builder, AtomicInteger hits) throws Exception
    {
        // Resets the counter so the first GET always sees "hit 1", whatever earlier builders did.
        hits.set(0);
        client = builder.build();
        HttpGet get = new HttpGet(url(server, "/cached"));
        assertEquals("hit 1", client.execute(get, TestServer.BODY).get());
        String second = client.execute(get, TestServer.BODY).get();
        client.shutdown();
        return second;
    }

    @Test
    public void cleanConnectionsClosesIdleConnectionsAndShutdownClosesThePool() throws Exception
    {
        server = TestServer.start(TestServer.CLIENT_PORT);
        // A connect timeout of 0 makes the idle threshold 0, so every idle connection counts.
        client = new HttpAsyncClientBuilder().timeouts(0, 2000).build();
        HttpGet get = new HttpGet(url(server, "/"));

        String port = client.execute(get, TestServer.BODY).get();
        // ECHO is not used here; CLIENT_PORT returns the client's port, so an equal port means the
        // same pooled connection was reused.
        assertEquals("the connection is kept", port, client.execute(get, TestServer.BODY).get());
        client.cleanConnections();
        // With an idle threshold of 0, cleanConnections closes the kept connection, so this GET
        // has to open a new one on a new port.
        assertNotEquals(port, client.execute(get, TestServer.BODY).get());

        client.shutdown();
        try
        {
            client.execute(get, TestServer.BODY).get();
            fail("the pool is still open");
        }
        catch (ExecutionException expected)
        {
            // After shutdown the failure must come wrapped only once, not as an ExecutionException
            // inside another ExecutionException.
            assertFalse(expected.getCause() instanceof ExecutionException);
        }
    }

    @Test
    public void getPassesTimeoutsAndInterruptsThrough() throws Exception
    {
        // Holds the server's answer back for up to five seconds, so the future stays pending until
        // countDown.
        CountDownLatch answer = new CountDownLatch(1);
        server = TestServer.start(exchange -> {
            try
            {
                answer.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
            TestServer.answer(exchange, 200, "late");
        });
        client = new HttpAsyncClientBuilder().build();
        Future<String> late = client.execute(new HttpGet(url(server, "/")), TestServer.BODY);

        try
        {
            late.get(50, TimeUnit.MILLISECONDS);
            fail("the answer came early");
        }
        catch (TimeoutException expected)
        {
        }
        // With the interrupt flag set beforehand, a blocking get must throw InterruptedException
        // rather than wait or time out.
        Thread.currentThread().interrupt();
        try
        {
            late.get();
            fail("the interrupt was lost");
        }
        catch (InterruptedException expected)
        {
        }
        // Releasing the server lets the pending request finish, and the same future must then
        // still deliver "late".
        answer.countDown();
        assertEquals("late", late.get());
    }

    /**
     * The test expects retry to throw NotImplementedException as soon as it is called.
     */
    @Test(expected = NotImplementedException.class)
    public void retryIsNotImplemented()
    {
        new HttpAsyncClientBuilder().retry(1);
    }

    /**
     * Turns the callback into a CompletableFuture, so the test thread can wait with a timeout and
     * see a failure as an ExecutionException.
     */
    private static class Callback implements GatewayFutureCallback<String>
    {
        final CompletableFuture<String> result = new CompletableFuture<String>();

        public void completed(String body)
        {
            result.complete(body);
        }

        public void failed(Exception e)
        {
            result.completeExceptionally(e);
        }
    }
}
