/*
 * Tests the synchronous client builder against local servers. It covers echoing a GET and a POST,
 * rejection of invalid timeouts and pool sizes, proxy credentials, and connection reuse, cleaning
 * and shutdown. Each test starts the server that stopServer later stops.
 */
package com.garletia.httpclient.utils;

import static com.garletia.httpclient.TestServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.garletia.httpclient.RestClientException;
import com.garletia.httpclient.TestServer;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

public class HttpClientBuilderTest
{
    private HttpServer server;

    @After
    public void stopServer()
    {
        // Every test assigns server before anything can fail, so this never sees null.
        server.stop(0);
    }

    @Test
    public void getAndPostReturnTheServersStatusAndBody() throws Exception
    {
        server = TestServer.start(TestServer.ECHO);
        // Both timeouts are in milliseconds; the pool arguments only need to be positive, as the
        // next test shows.
        GatewayHttpClient client = new HttpClientBuilder().timeouts(2000, 2000).pool(2, 1).build();

        HttpResponse get = client.execute(new HttpGet(url(server, "/items")));
        assertEquals(200, get.getStatusLine().getStatusCode());
        assertEquals("GET /items ", EntityUtils.toString(get.getEntity()));

        HttpPost post = new HttpPost(url(server, "/items"));
        post.setEntity(new StringEntity("name=a"));
        HttpResponse posted = client.execute(post);
        // ECHO answers a POST with 201 and echoes the form body after the method and path.
        assertEquals(201, posted.getStatusLine().getStatusCode());
        assertEquals("POST /items name=a", EntityUtils.toString(posted.getEntity()));
    }

    @Test
    public void invalidTimeoutsAndPoolSizesAreRejected() throws Exception
    {
        server = TestServer.start(TestServer.ECHO);
        // Zero timeouts are valid: they mean no timeout.
        HttpClientBuilder builder = new HttpClientBuilder().timeouts(0, 0);
        // Each setter must reject its own bad value on the spot, whether a negative timeout or a
        // zero pool argument, by throwing RestClientException with status 500.
        for (Runnable invalid : new Runnable[] {() -> builder.timeouts(-1, 0), () -> builder.timeouts(0, -1), () -> builder.pool(0, 1), () -> builder.pool(1, 0)})
        {
            try
            {
                invalid.run();
                fail("an invalid setting was accepted");
            }
            catch (RestClientException e)
            {
                assertEquals(500, e.getStatus());
            }
        }
        // The rejected calls must leave the builder usable, still holding the earlier zero
        // timeouts, so it can build a working client.
        assertEquals(200, builder.build().execute(new HttpGet(url(server, "/"))).getStatusLine().getStatusCode());
    }

    @Test
    public void proxyIsAskedAndAnsweredWithTheCredentials() throws Exception
    {
        server = TestServer.start(TestServer.PROXY);
        GatewayHttpClient client = new HttpClientBuilder().proxy("127.0.0.1", server.getAddress().getPort(), "user", "secret").build();

        // The target host is never resolved; the proxy answers with the absolute URI it was sent.
        HttpResponse response = client.execute(new HttpGet("http://target.example/x"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("via proxy http://target.example/x", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void cleanConnectionsClosesIdleConnectionsAndShutdownClosesThePool() throws Exception
    {
        server = TestServer.start(TestServer.CLIENT_PORT);
        // A connect timeout of 0 makes the idle threshold 0, so every idle connection counts.
        GatewayHttpClient client = new HttpClientBuilder().timeouts(0, 2000).build();
        HttpGet get = new HttpGet(url(server, "/"));

        String port = EntityUtils.toString(client.execute(get).getEntity());
        // CLIENT_PORT echoes the client's port, so the same value means the connection was kept in
        // the pool; reading each body releases it for reuse.
        assertEquals("the connection is kept", port, EntityUtils.toString(client.execute(get).getEntity()));
        client.cleanConnections();
        // An idle threshold of 0 lets cleanConnections close the kept connection, so this request
        // comes from a new port.
        assertNotEquals(port, EntityUtils.toString(client.execute(get).getEntity()));

        client.shutdown();
        try
        {
            // Once the pool is shut down, the synchronous client is expected to throw
            // IllegalStateException directly.
            client.execute(get);
            fail("the pool is still open");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
