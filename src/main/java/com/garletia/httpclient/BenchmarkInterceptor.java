/*
 * Times each HTTP exchange at DEBUG level. The request side stores "METHOD URI" and a start time
 * in the HttpContext. The response side reads them back and logs one line such as "GET /items 200
 * (took 35ms)". For that example, a start of 1000 ms and an end of 1035 ms give 35.
 */
package com.garletia.httpclient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Logger;

public class BenchmarkInterceptor implements HttpRequestResponseInterceptor
{
    /**
     * The keys carry the full class name so they cannot clash with other interceptors' attributes
     * in the same context.
     */
    private static final String START_TIME_ATTRIBUTE = "com.garletia.httpclient.BenchmarkInterceptor.START_TIME";
    private static final String REQUEST_INFO_ATTRIBUTE = "com.garletia.httpclient.BenchmarkInterceptor.REQUEST_INFO";
    private final Logger logger;

    public BenchmarkInterceptor(Logger logger)
    {
        this.logger = logger;
    }

    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException
    {
        // Nothing is stored when DEBUG is off, which the response side detects through a null
        // start time.
        if (logger.isDebugEnabled())
        {
            final StringBuilder b = new StringBuilder();
            b.append(httpRequest.getRequestLine().getMethod()).append(" ");
            b.append(httpRequest.getRequestLine().getUri());
            httpContext.setAttribute(REQUEST_INFO_ATTRIBUTE, b.toString());
            httpContext.setAttribute(START_TIME_ATTRIBUTE, System.currentTimeMillis());
        }
    }

    public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException
    {
        final Long startTime = (Long) httpContext.getAttribute(START_TIME_ATTRIBUTE);
        // The start time and request info are always set together, so a non-null start time means
        // the info string is present.
        if (logger.isDebugEnabled() && startTime != null)
        {
            final long elapsed = System.currentTimeMillis() - startTime;

            final StringBuilder b = new StringBuilder((String) httpContext.getAttribute(REQUEST_INFO_ATTRIBUTE));
            b.append(" ").append(httpResponse.getStatusLine().getStatusCode()).append(" ");
            b.append("(took ").append(elapsed).append("ms)");
            // Status code and elapsed time come from the response; method and URI come from the
            // request.
            logger.debug(b.toString());
        }
    }
}
