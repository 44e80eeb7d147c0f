/*
 * Checks the logging interceptors against an ECHO server that each test starts on a free port and
 * that is stopped afterwards. Before a client is built, capture binds a logger name to a fresh
 * StringWriter at a chosen level, so each test can assert the exact traced text. The tests cover
 * four cases: request numbering and bodies for the synchronous trace, secret masking and late body
 * logging for the asynchronous trace, logging in an application's own context, and the one-line
 * benchmark at DEBUG.
 */
package com.garletia.httpclient;

import static com.garletia.httpclient.TestServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garletia.httpclient.utils.GatewayHttpAsyncClient;
import com.garletia.httpclient.utils.GatewayHttpClient;
import com.garletia.httpclient.utils.HttpAsyncClientBuilder;
import com.garletia.httpclient.utils.HttpClientBuilder;

import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InterceptorsTest
{
    /**
     * The synchronous test expects this form verbatim in its trace, while the asynchronous test
     * expects the client_secret value replaced by sixteen X characters.
     */
    private static final String FORM = "client_id=a&client_secret=abc-123_x.y~z%2F";

    private HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        server = TestServer.start(TestServer.ECHO);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void synchronousTraceLogsRequestsResponsesAndBodies() throws Exception
    {
        StringWriter log = capture(LoggerContext.getContext(false), "trace.sync", Level.TRACE);
        GatewayHttpClient client = new HttpClientBuilder().addRequestResponseInterceptors(new TraceInterceptor(LogManager.getLogger("trace.sync"))).build();
        HttpPost post = new HttpPost(url(server, "/token"));
        post.setEntity(new StringEntity(FORM));

        // ECHO appends the request body after a space, so a GET with no body yields a trailing
        // space.
        assertEquals("GET /items ", EntityUtils.toString(client.execute(new HttpGet(url(server, "/items"))).getEntity()));
        assertEquals("POST /token " + FORM, EntityUtils.toString(client.execute(post).getEntity()));

        String traced = log.toString();
        // The port is random, so the check stops at the colon after the host; #1 shows that
        // numbering starts at 1 for this interceptor instance.
        assertTrue(traced, traced.contains("REQUEST #1: GET " + url(server, "/items") + " HTTP/1.1\nHost: 127.0.0.1:"));
        assertTrue(traced, traced.contains("RESPONSE #1: Status Code: 200\n"));
        assertTrue(traced, traced.contains("Content-type: text/plain\n"));
        assertTrue(traced, traced.contains("RESPONSE BODY #1: GET /items \n"));
        // Checks order, not just presence: the POST request line comes first, then the body line
        // tagged #2, then the 201 status of response #2.
        int request = traced.indexOf("REQUEST #2: POST " + url(server, "/token") + " HTTP/1.1\n");
        assertTrue(traced, request > 0 && traced.indexOf("#2: " + FORM + "\n") > request);
        assertTrue(traced, traced.indexOf("RESPONSE #2: Status Code: 201\n") > traced.indexOf("#2: " + FORM + "\n"));
        assertTrue(traced, traced.contains("RESPONSE BODY #2: POST /token " + FORM + "\n"));

        // This logger sits at DEBUG, so TRACE output from a second interceptor must leave the
        // writer empty; the same post is sent again, which works because its StringEntity can be
        // sent more than once.
        StringWriter quiet = capture(LoggerContext.getContext(false), "trace.quiet", Level.DEBUG);
        client = new HttpClientBuilder().addRequestResponseInterceptors(new TraceInterceptor(LogManager.getLogger("trace.quiet"))).build();
        assertEquals("POST /token " + FORM, EntityUtils.toString(client.execute(post).getEntity()));
        assertEquals("", quiet.toString());
    }

    @Test
    public void asynchronousTraceMasksTheSecretAndLogsTheBodyOnceReceived() throws Exception
    {
        StringWriter log = capture(LoggerContext.getContext(false), "trace.async", Level.TRACE);
        GatewayHttpAsyncClient client = new HttpAsyncClientBuilder().addRequestResponseInterceptors(new AsyncTraceInterceptor(LogManager.getLogger("trace.async"))).build();
        HttpPost post = new HttpPost(url(server, "/token"));
        post.setEntity(new StringEntity(FORM));

        assertEquals("POST /token " + FORM, client.execute(post, TestServer.BODY).get());
        client.shutdown();

        String traced = log.toString();
        // Searching the whole log proves that the unmasked secret appears nowhere, neither in the
        // request body nor in the echoed response body.
        assertFalse(traced, traced.contains("abc-123"));
        assertTrue(traced, traced.contains("REQUEST #1: POST " + url(server, "/token") + " HTTP/1.1\n"));
        assertTrue(traced, traced.contains("\nclient_id=a&client_secret=XXXXXXXXXXXXXXXX\n"));
        int headers = traced.indexOf("RESPONSE #1: Status Code: 201\n");
        assertTrue(traced, headers > 0 && traced.indexOf("Content-type: text/plain\n") > headers);
        // The response body line has to come after the response headers and is masked as well,
        // because the server echoes the form back.
        assertTrue(traced, traced.indexOf("RESPONSE BODY #1: POST /token client_id=a&client_secret=XXXXXXXXXXXXXXXX\n") > headers);
    }

    @Test
    public void asynchronousTraceLogsInTheApplicationsContext() throws Exception
    {
        // A URL-less loader with no parent is distinct from the test's own loader; the test relies
        // on Log4j giving it a separate LoggerContext.
        ClassLoader application = new URLClassLoader(new URL[0], null);
        StringWriter applicationLog = capture((LoggerContext) LogManager.getContext(application, false), "trace.application", Level.TRACE);
        // The same logger name is captured in the default context too, so that an empty defaultLog
        // proves nothing was logged outside the application's context.
        StringWriter defaultLog = capture(LoggerContext.getContext(false), "trace.application", Level.TRACE);
        GatewayHttpAsyncClient client = new HttpAsyncClientBuilder().addRequestResponseInterceptors(new AsyncTraceInterceptor(LogManager.getLogger("trace.application"), application)).build();

        assertEquals("GET /items ", client.execute(new HttpGet(url(server, "/items")), TestServer.BODY).get());
        client.shutdown();

        assertTrue(applicationLog.toString(), applicationLog.toString().contains("REQUEST #1: GET "));
        assertTrue(applicationLog.toString(), applicationLog.toString().contains("RESPONSE BODY #1: GET /items "));
        assertEquals("", defaultLog.toString());
    }

    @Test
    public void benchmarkLogsOneLineAtDebugOnly() throws Exception
    {
        StringWriter log = capture(LoggerContext.getContext(false), "benchmark.debug", Level.DEBUG);
        StringWriter quiet = capture(LoggerContext.getContext(false), "benchmark.info", Level.INFO);
        // Two benchmark interceptors share one client; only the one whose logger allows DEBUG may
        // write.
        GatewayHttpClient client = new HttpClientBuilder().addRequestResponseInterceptors(new BenchmarkInterceptor(LogManager.getLogger("benchmark.debug")), new BenchmarkInterceptor(LogManager.getLogger("benchmark.info"))).build();

        assertEquals("GET /items ", EntityUtils.toString(client.execute(new HttpGet(url(server, "/items"))).getEntity()));

        // The regex matches exactly one line of method, path, status and elapsed milliseconds, so
        // a second line or a missing time fails.
        assertTrue(log.toString(), log.toString().matches("GET /items 200 \\(took \\d+ms\\)\n"));
        assertEquals("", quiet.toString());
    }

    /**
     * Sets the logger of that name in the context to the level and returns what it then logs.
     */
    private static StringWriter capture(LoggerContext context, String name, Level level)
    {
        // Must run before the interceptor logs anything; the tests call it before building the
        // client.
        StringWriter out = new StringWriter();
        // The pattern keeps only the message and a line separator, so the assertions can match raw
        // trace text ending in a newline.
        Appender appender = WriterAppender.newBuilder().setName(name).setTarget(out).setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        // Additivity is false, so these events do not also reach the root logger's appenders.
        LoggerConfig config = new LoggerConfig(name, level, false);
        config.addAppender(appender, null, null);
        context.getConfiguration().addLogger(name, config);
        // Makes loggers that were already handed out pick up the new LoggerConfig; without it, a
        // logger fetched earlier would keep its old level and appenders.
        context.updateLoggers();
        return out;
    }
}
