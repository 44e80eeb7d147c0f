package com.garletia.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.garletia.httpclient.utils.GatewayHttpAsyncClient.ResponseTransformer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EntityUtils;

/**
 * Starts JDK HTTP servers on 127.0.0.1 for the tests.
 */
public class TestServer
{
    /**
     * Turns an asynchronous response into its body.
     */
    public static final ResponseTransformer<String> BODY = response -> EntityUtils.toString(response.getEntity());

    /**
     * Answers "METHOD /path body", with status 201 for a POST and 200 otherwise.
     */
    public static final HttpHandler ECHO = exchange -> {
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        answer(exchange, method.equals("POST") ? 201 : 200, method + " " + exchange.getRequestURI() + " " + body);
    };

    /**
     * Answers with the client's port, which tells whether a connection was kept or a new one opened.
     */
    public static final HttpHandler CLIENT_PORT = exchange -> answer(exchange, 200, String.valueOf(exchange.getRemoteAddress().getPort()));

    /**
     * Acts as a proxy that asks for the Basic credentials user:secret, then answers with the URI it
     * was asked for.
     */
    public static final HttpHandler PROXY = exchange -> {
        if ("Basic dXNlcjpzZWNyZXQ=".equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")))
        {
            answer(exchange, 200, "via proxy " + exchange.getRequestURI());
        }
        else
        {
            answer(exchange, 407, "credentials needed", "Proxy-Authenticate", "Basic realm=\"proxy\"");
        }
    };

    public static HttpServer start(HttpHandler handler) throws IOException
    {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), handler);
    }

    public static <S extends HttpServer> S start(S server, HttpHandler handler)
    {
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends a text/plain answer; headers are given as name, value pairs.
     */
    public static void answer(HttpExchange exchange, int status, String body, String... headers) throws IOException
    {
        for (int i = 0; i < headers.length; i += 2)
        {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
