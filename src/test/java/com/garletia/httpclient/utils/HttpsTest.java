/*
 * Starts HTTPS servers from two self-signed PKCS12 key stores and checks that both the synchronous
 * and the asynchronous client accept only the one in the JVM trust store. The class sets the
 * javax.net.ssl trust store properties before any test runs and clears them after all have run.
 * start builds each server's TLS context from the named key store and serves ECHO on a random
 * port.
 */
package com.garletia.httpclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garletia.httpclient.TestServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trust store holds the certificate of tls/trusted.p12 and not that of tls/untrusted.p12; both
 * are self-signed for 127.0.0.1.
 */
public class HttpsTest
{
    /**
     * Used both as the key store password and as the private key password in start and in the
     * trust store setting.
     */
    private static final String PASSWORD = "changeit";

    @BeforeClass
    public static void trustOneCertificate() throws Exception
    {
        // The JVM reads these properties only when it first builds its default TLS context, so
        // they must be set before any TLS connection is opened. Turning the resource into a File
        // requires it to be on disk rather than inside a jar.
        System.setProperty("javax.net.ssl.trustStore", new File(HttpsTest.class.getResource("/tls/trusted.p12").toURI()).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    @AfterClass
    public static void restoreTrustStore()
    {
        // Cleared after the class has run so that later test classes do not inherit this trust
        // store setting.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void trustedServerAnswersBothClients() throws Exception
    {
        HttpsServer server = start("trusted");
        try
        {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/secure";
            // ECHO returns "GET /secure " only if the handshake succeeded, so a matching body
            // proves that the trusted certificate was accepted.
            assertEquals("GET /secure ", EntityUtils.toString(new HttpClientBuilder().build().execute(new HttpGet(url)).getEntity()));
            GatewayHttpAsyncClient client = new HttpAsyncClientBuilder().build();
            assertEquals("GET /secure ", client.execute(new HttpGet(url), TestServer.BODY).get());
            client.shutdown();
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void untrustedServerFailsTheHandshakeOnBothClients() throws Exception
    {
        HttpsServer server = start("untrusted");
        try
        {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/secure";
            try
            {
                // The synchronous client must let the handshake failure through as
                // SSLHandshakeException itself.
                new HttpClientBuilder().build().execute(new HttpGet(url));
                fail("the synchronous client trusted the server");
            }
            catch (SSLHandshakeException expected)
            {
            }
            GatewayHttpAsyncClient client = new HttpAsyncClientBuilder().build();
            try
            {
                client.execute(new HttpGet(url), TestServer.BODY).get();
                fail("the asynchronous client trusted the server");
            }
            catch (ExecutionException e)
            {
                // The asynchronous client must report the same failure as the direct cause of the
                // ExecutionException, with exactly that class.
                assertEquals(SSLHandshakeException.class, e.getCause().getClass());
            }
            client.shutdown();
        }
        finally
        {
            server.stop(0);
        }
    }

    private static HttpsServer start(String name) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The resource name comes from the argument, so only "trusted" and "untrusted" match
        // existing files; a missing one makes load receive null.
        try (InputStream in = HttpsTest.class.getResourceAsStream("/tls/" + name + ".p12"))
        {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The private key is unlocked with the same password as the store.
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers and the default random source are passed: the server presents its
        // certificate and does not check client certificates.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, which the tests read back with getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return TestServer.start(server, TestServer.ECHO);
    }
}
